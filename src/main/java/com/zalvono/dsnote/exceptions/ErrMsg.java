/*
 * Collects a title, a message, two optional buttons and a dismiss listener through chainable
 * setters, then show() builds an AlertDialog from them once and keeps it in mDialog. Setters only
 * affect a dialog built later, so they must run before show(). dismiss() closes the dialog and
 * clears mDialog, so the next show() rebuilds it from the current fields.
 */
package com.zalvono.dsnote.exceptions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

@SuppressWarnings("WeakerAccess")
public class ErrMsg {
    private final Context mContext;
    /**
     * Private no-op sentinel: a button is added only when its listener no longer equals this
     * object, so passing null to a button setter still adds that button.
     */
    private final OnClickListener dummyClickListener;

    private String mTitle;
    private String mMessage;
    private String mNegTitle;
    private String mPosTitle;
    private OnDismissListener onDismissListener;
    private OnClickListener onNegClickListener;
    private OnClickListener onPosClickListener;

    private AlertDialog mDialog;

    public ErrMsg(Context context) {
        mContext = context;
        dummyClickListener = (dialog, which) -> {
        };
        onNegClickListener = dummyClickListener;
        onPosClickListener = dummyClickListener;
    }

    public ErrMsg setTitle(int id) {
        setTitle(mContext.getString(id));
        return this;
    }

    public ErrMsg setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ErrMsg setMessage(int id) {
        setMessage(mContext.getString(id));
        return this;
    }

    public ErrMsg setMessage(String message) {
        mMessage = message;
        return this;
    }

    public ErrMsg setPositiveButton(int id, OnClickListener positiveListener) {
        setPositiveButton(mContext.getString(id), positiveListener);
        return this;
    }

    public ErrMsg setPositiveButton(String text, OnClickListener positiveListener) {
        mPosTitle = text;
        onPosClickListener = positiveListener;
        return this;
    }

    public ErrMsg setNegativeButton(int id, OnClickListener negativeListener) {
        setNegativeButton(mContext.getString(id), negativeListener);
        return this;
    }

    public ErrMsg setNegativeButton(String text, OnClickListener negativeListener) {
        mNegTitle = text;
        onNegClickListener = negativeListener;
        return this;
    }

    public ErrMsg setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
        return this;
    }

    public void show() {
        // Nothing is shown for an activity that is already finishing, so no dialog window is
        // attached to it.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }

        // While a dialog is held, show() does nothing. mDialog is cleared only by dismiss(), not
        // when the user closes the dialog, so after a button press a later show() stays silent
        // until dismiss() is called.
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // An empty or null title or message is left unset rather than shown as blank text.
            if (!TextUtils.isEmpty(mTitle)) {
                builder.setTitle(mTitle);
            }
            if (!TextUtils.isEmpty(mMessage)) {
                builder.setMessage(mMessage);
            }
            if (onPosClickListener != dummyClickListener) {
                builder.setPositiveButton(mPosTitle, onPosClickListener);
            }
            if (onNegClickListener != dummyClickListener) {
                builder.setNegativeButton(mNegTitle, onNegClickListener);
            }
            mDialog = builder.create();
            if (onDismissListener != null) {
                mDialog.setOnDismissListener(onDismissListener);
            }
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
