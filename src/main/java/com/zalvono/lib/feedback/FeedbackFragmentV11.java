/*
 * Offers the same feedback form as FeedbackActivity's nested fragment, built on the platform
 * Fragment class, and reuses that activity's keys, length limit and email check. onCreate takes
 * the log path from the arguments, onCreateView binds the widgets, and onActivityCreated wires the
 * watchers, the send checks and the stored email. Unlike that fragment, it sets up no action bar,
 * handles no Up item and does not focus the email field. A successful send shows a confirmation
 * whose OK button finishes the activity.
 */
package com.zalvono.lib.feedback;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zalvono.lib.R;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.utilities.util.NetworkUtil;

@SuppressLint("NewApi")
public class FeedbackFragmentV11 extends Fragment {

    EditText mEmail;
    EditText mMessage;
    CheckBox mContectSupport;
    CheckBox mAttachLog;
    Button mSend;

    /**
     * Null unless a log path arrives in the arguments under FeedbackActivity.KEY_LOG_PATH; it is
     * passed to the task only while the attach box is checked.
     */
    String mLogPath = null;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mLogPath = bundle.getString(FeedbackActivity.KEY_LOG_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflates the same feedback layout and widget ids as FeedbackActivity's fragment.
        View v = inflater.inflate(R.layout.feedback, container, false);
        mEmail = (EditText) v.findViewById(R.id.feedback_email);
        mMessage = (EditText) v.findViewById(R.id.feedback_message);
        mContectSupport = (CheckBox) v.findViewById(R.id.feedback_support_contact);
        mAttachLog = (CheckBox) v.findViewById(R.id.feedback_attach_log);
        mSend = (Button) v.findViewById(R.id.feedback_send);
        // Shows and pre-checks the attach box only when a log path exists.
        if (mLogPath != null) {
            mAttachLog.setVisibility(View.VISIBLE);
            mAttachLog.setChecked(true);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each watcher checks its own new text and the other field's length, so Send turns on only
        // when both fields hold at least one character and turns off as soon as either is emptied.
        mEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && mMessage.length() > 0) {
                    mSend.setEnabled(true);
                    mSend.setTextColor(Color.WHITE);
                } else {
                    mSend.setEnabled(false);
                    mSend.setTextColor(-12698050);
                }
            }
        });

        mMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && mEmail.length() > 0) {
                    mSend.setEnabled(true);
                    mSend.setTextColor(Color.WHITE);
                } else {
                    mSend.setEnabled(false);
                    mSend.setTextColor(-12698050);
                }
            }
        });

        mAttachLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking warns; the stored log path is then not passed to the task.
                if (isChecked == false) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.str_feedback_attach_log_warning)
                            .setPositiveButton(R.string.str_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).show();
                }
            }
        });

        // Disabled until the watchers see text in both fields.
        mSend.setEnabled(false);
        mSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at the first failed check: network, then email format (only when support
                // contact is ticked), then a minimum of FeedbackActivity.MIN_MESSAGE_LENGTH
                // characters. So "too short", with 9 characters against a limit of 10, is
                // rejected.
                if (NetworkUtil.isNetworkConnected(getActivity()) == false) {
                    showErrorDialog(getString(R.string.error),
                            getString(R.string.no_network_connection));
                    return;
                }
                if (mContectSupport.isChecked()
                        && !FeedbackActivity.validEmail(mEmail.getText().toString())) {
                    showErrorDialog(getString(R.string.error), getString(R.string.error_bademail));
                    return;
                }

                if (mMessage.getText().length() < FeedbackActivity.MIN_MESSAGE_LENGTH) {
                    // The limit replaces the [__LENGTH__] placeholder in the localized message.
                    final String atLeastTenWords = getString(R.string.error_character_threshold)
                            .replace("[__LENGTH__]",
                                    String.valueOf(FeedbackActivity.MIN_MESSAGE_LENGTH));
                    showErrorDialog(getString(R.string.error), atLeastTenWords);
                    return;
                }

                // Sending waits for Yes in the privacy dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(R.string.str_feedback_privacy_warning);
                dialog.setPositiveButton(R.string.str_yes, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String email = mEmail.getText().toString();
                        sendFeedBack(email, mMessage.getText().toString());
                    }
                });

                dialog.setNegativeButton(R.string.str_no, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialog.show();
            }
        });
        // The watchers are already registered, so setting the saved email updates the Send state;
        // no saved value leaves the field empty.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mEmail.setText(settings.getString(FeedbackActivity.KEY_EMAIL, null));
        setHasOptionsMenu(true);
    }

    /**
     * Sends only the text passed in, and includes the log path only when the attach box is
     * checked.
     */
    private void sendFeedBack(String email, String message) {
        final NetworkTask<Void, Void, String> task = new SendFeedbackTask(getActivity(), email,
                message, mAttachLog.isChecked() ? mLogPath : null, mContectSupport.isChecked());

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        // Back cancels the dialog and aborts the task; touches outside it do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (task != null)
                    task.abort();
                dialog.dismiss();
            }
        });

        task.setOnCompleteListener(new NetworkTask.OnCompleteListener<String>() {
            @Override
            public void onComplete(String result) {
                // A null result leaves the callback at once. Any other result dismisses the
                // progress, and a detached fragment then stops, since getString and dialogs need
                // an activity.
                if (result == null) {
                    return;
                }
                dialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                // A reply containing "Insert Success" counts as success. The email is stored for
                // the next prefill, and a sent message appears whose OK button finishes the host
                // activity.
                if (result.contains("Insert Success")) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    settings.edit().putString(FeedbackActivity.KEY_EMAIL, email).commit();
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.str_feedback_sent)
                            .setPositiveButton(R.string.str_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().finish();
                                        }
                                    }).show();
                } else {
                    showErrorDialog(getString(R.string.error), "Sent feedback fail");
                }
            }
        });

        // Any exception from the task dismisses the progress and reports the same generic failure
        // as an unsuccessful reply.
        task.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                dialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                showErrorDialog(getString(R.string.error), "Sent feedback fail");
            }
        });

        dialog.show();
        task.execute();
    }

    /**
     * A null title leaves the dialog untitled; OK only closes it.
     */
    public void showErrorDialog(String title, String mesage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(mesage);
        dialog.setPositiveButton(R.string.str_ok, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
    }
}
