package com.zalvono.sylibx.passcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.sylibx.passcode.R;
import com.zalvono.sylibx.passcode.widget.DotBar;

/**
 * View binding of layout passcode_activity_passcode, written as the view binding generator writes
 * it (this build does not run the generator): one field per view with an id.
 */
public final class PasscodeActivityPasscodeBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView delete;

    @NonNull
    public final DotBar dotbar;

    @NonNull
    public final TextView number0;

    @NonNull
    public final TextView number1;

    @NonNull
    public final TextView number2;

    @NonNull
    public final TextView number3;

    @NonNull
    public final TextView number4;

    @NonNull
    public final TextView number5;

    @NonNull
    public final TextView number6;

    @NonNull
    public final TextView number7;

    @NonNull
    public final TextView number8;

    @NonNull
    public final TextView number9;

    @NonNull
    public final TextView textViewDescription;

    private PasscodeActivityPasscodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView delete, @NonNull DotBar dotbar, @NonNull TextView number0, @NonNull TextView number1, @NonNull TextView number2, @NonNull TextView number3, @NonNull TextView number4, @NonNull TextView number5, @NonNull TextView number6, @NonNull TextView number7, @NonNull TextView number8, @NonNull TextView number9, @NonNull TextView textViewDescription) {
        this.rootView = rootView;
        this.delete = delete;
        this.dotbar = dotbar;
        this.number0 = number0;
        this.number1 = number1;
        this.number2 = number2;
        this.number3 = number3;
        this.number4 = number4;
        this.number5 = number5;
        this.number6 = number6;
        this.number7 = number7;
        this.number8 = number8;
        this.number9 = number9;
        this.textViewDescription = textViewDescription;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PasscodeActivityPasscodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PasscodeActivityPasscodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.passcode_activity_passcode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PasscodeActivityPasscodeBinding bind(@NonNull View rootView) {
        ImageView delete = rootView.findViewById(R.id.delete);
        if (delete == null) {
            throw missing(rootView, R.id.delete);
        }
        DotBar dotbar = rootView.findViewById(R.id.dotbar);
        if (dotbar == null) {
            throw missing(rootView, R.id.dotbar);
        }
        TextView number0 = rootView.findViewById(R.id.number0);
        if (number0 == null) {
            throw missing(rootView, R.id.number0);
        }
        TextView number1 = rootView.findViewById(R.id.number1);
        if (number1 == null) {
            throw missing(rootView, R.id.number1);
        }
        TextView number2 = rootView.findViewById(R.id.number2);
        if (number2 == null) {
            throw missing(rootView, R.id.number2);
        }
        TextView number3 = rootView.findViewById(R.id.number3);
        if (number3 == null) {
            throw missing(rootView, R.id.number3);
        }
        TextView number4 = rootView.findViewById(R.id.number4);
        if (number4 == null) {
            throw missing(rootView, R.id.number4);
        }
        TextView number5 = rootView.findViewById(R.id.number5);
        if (number5 == null) {
            throw missing(rootView, R.id.number5);
        }
        TextView number6 = rootView.findViewById(R.id.number6);
        if (number6 == null) {
            throw missing(rootView, R.id.number6);
        }
        TextView number7 = rootView.findViewById(R.id.number7);
        if (number7 == null) {
            throw missing(rootView, R.id.number7);
        }
        TextView number8 = rootView.findViewById(R.id.number8);
        if (number8 == null) {
            throw missing(rootView, R.id.number8);
        }
        TextView number9 = rootView.findViewById(R.id.number9);
        if (number9 == null) {
            throw missing(rootView, R.id.number9);
        }
        TextView textViewDescription = rootView.findViewById(R.id.textView_description);
        if (textViewDescription == null) {
            throw missing(rootView, R.id.textView_description);
        }
        return new PasscodeActivityPasscodeBinding((LinearLayout) rootView, delete, dotbar, number0, number1, number2, number3, number4, number5, number6, number7, number8, number9, textViewDescription);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
