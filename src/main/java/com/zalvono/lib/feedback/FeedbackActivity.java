/*
 * Hosts a feedback form in a fragment and sends it through SendFeedbackTask. The activity copies
 * an optional log path from its intent into the fragment's arguments, and the fragment shows the
 * attach-log box only when that path exists. The Send button is enabled only while both email and
 * message hold text. A tap checks the network, then the email format when support contact is
 * ticked, then the message length, and asks a privacy question before sending. If the reply
 * contains "Insert Success", the email is saved in default SharedPreferences to prefill the form
 * next time, and the activity finishes.
 */
package com.zalvono.lib.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zalvono.lib.R;
import com.zalvono.lib.net.NetworkTask;
import com.zalvono.sylib.utilities.util.NetworkUtil;

import java.util.regex.Pattern;

public class FeedbackActivity extends ActionBarActivity {

    /**
     * Intent extra key for the log file path; onCreate copies the value into the fragment's
     * arguments under the same literal.
     */
    public static final String KEY_LOG_PATH = "log_path";
    /**
     * SharedPreferences key holding the email of the last successful send, read back to prefill
     * the form.
     */
    public static final String KEY_EMAIL = "email_addr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lib_empty_layout);

        // Without the log-path extra no arguments are set, so the fragment's getArguments returns
        // null and mLogPath stays null, leaving the attach-log box as the layout declares it.
        FeedbackFragment feedback = new FeedbackFragment();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(KEY_LOG_PATH)) {
            Bundle b = new Bundle();
            b.putString("log_path", intent.getStringExtra(KEY_LOG_PATH));
            feedback.setArguments(b);
        }
        // Each onCreate, including after recreation, installs a fresh fragment in the frame,
        // replacing whatever it held.
        getSupportFragmentManager().beginTransaction().replace(R.id.empty_layout_frame, feedback)
                .commit();
    }

    public static final Pattern EMAIL_ADDRESS = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * Counted in characters, it is checked on send and substituted for the [__LENGTH__]
     * placeholder in the error text; a 9-character message is rejected and a 10-character one
     * passes.
     */
    public static final int MIN_MESSAGE_LENGTH = 10;

    /**
     * Uses matches(), so leading or trailing spaces make the address invalid; callers use it only
     * when the support-contact box is ticked.
     */
    public static boolean validEmail(String email) {
        return EMAIL_ADDRESS.matcher(email).matches();
    }

    public static class FeedbackFragment extends Fragment {

        private ActionBarActivity mActivity;
        EditText mEmail;
        EditText mMessage;
        CheckBox mContectSupport;
        CheckBox mAttachLog;
        Button mSend;

        /**
         * Null unless the host passed a log path in the arguments; it goes to the task only while
         * mAttachLog is checked.
         */
        String mLogPath = null;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The host must be an ActionBarActivity because onActivityCreated calls
            // getSupportActionBar; any other host fails at once with a RuntimeException.
            if (activity instanceof ActionBarActivity) {
                mActivity = (ActionBarActivity) activity;
            } else {
                throw new RuntimeException("Must attach to a ActionBarActivity");
            }
        }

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

            View v = inflater.inflate(R.layout.feedback, container, false);
            mEmail = (EditText) v.findViewById(R.id.feedback_email);
            mMessage = (EditText) v.findViewById(R.id.feedback_message);
            mContectSupport = (CheckBox) v.findViewById(R.id.feedback_support_contact);
            mAttachLog = (CheckBox) v.findViewById(R.id.feedback_attach_log);
            mSend = (Button) v.findViewById(R.id.feedback_send);
            // The box is made visible and pre-checked only when a log path exists, so logs are
            // attached unless the user opts out.
            if (mLogPath != null) {
                mAttachLog.setVisibility(View.VISIBLE);
                mAttachLog.setChecked(true);
            }
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The support action bar may be absent; then neither the Up arrow nor the title is
            // set.
            if (mActivity.getSupportActionBar() != null) {
                mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mActivity.getSupportActionBar().setTitle(R.string.str_feedback);
            }

            mEmail.requestFocus();
            // The two watchers mirror each other: each tests its own new text plus the other
            // field's length, so Send is enabled only while both are non-empty; email "a" with an
            // empty message leaves it disabled.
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
                    // Unchecking only shows a warning; the box stays unchecked and the log path is
                    // then not handed to the task.
                    if (isChecked == false) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.str_feedback_attach_log_warning)
                                .setPositiveButton(R.string.str_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface,
                                                    int i) {
                                            }
                                        }).show();
                    }
                }
            });

            mSend.setEnabled(false);
            mSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checks stop at the first failure, in this order: network, email format only
                    // when support contact is ticked, then length. Without the box ticked, an
                    // address that fails validEmail still passes.
                    if (NetworkUtil.isNetworkConnected(getActivity()) == false) {
                        showErrorDialog(getString(R.string.error),
                                getString(R.string.no_network_connection));
                        return;
                    }
                    if (mContectSupport.isChecked()
                            && !FeedbackActivity.validEmail(mEmail.getText().toString())) {
                        showErrorDialog(getString(R.string.error),
                                getString(R.string.error_bademail));
                        return;
                    }

                    if (mMessage.getText().length() < MIN_MESSAGE_LENGTH) {
                        final String atLeastTenWords = getString(
                                R.string.error_character_threshold).replace("[__LENGTH__]",
                                String.valueOf(MIN_MESSAGE_LENGTH));
                        showErrorDialog(getString(R.string.error), atLeastTenWords);
                        return;
                    }

                    // Nothing is sent until the user answers Yes; No only closes the dialog.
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
            // This runs after the watchers are registered, so the prefilled email passes through
            // the email watcher too. With no stored value the field stays empty, and Send stays
            // disabled until both fields hold text.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mEmail.setText(settings.getString(KEY_EMAIL, null));
            // Needed for this fragment to receive onOptionsItemSelected for the Up item.
            setHasOptionsMenu(true);
        }

        /**
         * Builds the task with the log path only if its box is checked and with the support flag
         * from mContectSupport. It then shows a progress dialog, wires the completion and
         * exception listeners, and starts the task.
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
                    // progress, and a detached fragment then stops, since getString and the
                    // dialogs need an activity.
                    if (result == null) {
                        return;
                    }
                    dialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    // Success is recognized only by this substring in the reply. The address is
                    // then saved for the next prefill and the activity finishes.
                    if (result.contains("Insert Success")) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        settings.edit().putString(KEY_EMAIL, email).commit();
                        getActivity().finish();
                    } else {
                        showErrorDialog(getString(R.string.error), "Sent feedback fail");
                    }
                }
            });

            // Any exception from the task ends the progress and shows the same generic failure
            // text as an unsuccessful reply.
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
         * A null title gives an untitled dialog; the OK button only closes it.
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

        /**
         * Up from the action bar is handled like Back, and the call still falls through to the
         * superclass.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
