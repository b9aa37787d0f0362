/*
 * Shows simple alert dialogs through a retained DialogFragment, with the dialog's content carried
 * in an arguments Bundle. Builder.build copies the Bundle, the FragmentManager and the callbacks
 * onto a new AlertFragment; the caller must then call show() on it. When the dialog is created,
 * the fragment prefers a dialog supplied by a DialogProvider and otherwise builds an AlertDialog
 * from the arguments. Button clicks, cancel and dismiss are forwarded with the request code, but
 * only to callbacks that implement the matching sub-interface.
 */
package com.zalvono.sylibx.sycertificatemanager.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.AbstractBuilder
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.CancelCallbacks
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Callbacks
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.ClickCallbacks
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Companion.ARG_IS_CANCELLABLE
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Companion.ARG_MESSAGE
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Companion.ARG_NEGATIVE_BUTTON_TEXT
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Companion.ARG_NEUTRAL_BUTTON_TEXT
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Companion.ARG_POSITIVE_BUTTON_TEXT
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Companion.ARG_REQUEST_CODE
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.Companion.ARG_TITLE
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.DialogProvider
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.DismissCallbacks
import com.zalvono.sylibx.sycertificatemanager.util.AbstractAlertDialogHelper.IAlertFragment

object AlertDialogHelper : AbstractAlertDialogHelper {
    /**
     * The default request code of -1 makes AlertFragment drop its callbacks in onCreateDialog, so
     * a caller must give a request code to receive any events.
     */
    class Builder constructor(context: Context, requestCode: Int = -1) :
        AbstractBuilder(context, requestCode) {
        override fun build(): IAlertFragment {
            // Building fails fast here rather than later in show(), which needs the same manager.
            val fragmentManager = getMSupportFragmentManager()
                ?: throw RuntimeException("need to set FragmentManager before build")
            val args = getArgsBundle()
            val fragment = AlertFragment()
            fragment.arguments = args
            fragment.setFragmentManager(fragmentManager)
            fragment.setCallbacks(getMCallbacks())
            return fragment
        }
    }

    /**
     * Its fields are filled by Builder.build before show(); retainInstance keeps the instance, and
     * with it the FragmentManager and callbacks, across configuration changes.
     */
    class AlertFragment : DialogFragment(), IAlertFragment {
        private var mFragmentManager: FragmentManager? = null
        private var mRequestCode = -1
        private var mProvider: DialogProvider? = null
        private var mDialog: AlertDialog? = null
        private var mCallbacks: Callbacks? = null

        /**
         * The dialog and provider are reset on every attach, so a re-attached retained fragment
         * looks for a provider again. A parent fragment that is a DialogProvider takes precedence
         * over the host context.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)
            mDialog = null
            mProvider = null
            val fragment = parentFragment
            if (fragment is DialogProvider) {
                mProvider = fragment
            } else if (context is DialogProvider) {
                mProvider = context
            }
            retainInstance = true
        }

        /**
         * The arguments must have been set by Builder.build; the !! throws if they are missing.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments!!
            mRequestCode = args.getInt(ARG_REQUEST_CODE, -1)
            if (mRequestCode == -1) {
                mCallbacks = null
            }
            // A provider may return null for a request code, in which case the dialog is built
            // from the arguments.
            if (mProvider != null) {
                mDialog = mProvider!!.getDialog(mRequestCode)
            }
            if (mDialog == null) {
                mDialog = buildAlertDialog(
                    requireActivity(), args, mRequestCode, mCallbacks
                )
            }
            // The cancellable flag defaults to true. When false, both outside touches and the
            // fragment's own cancel are turned off.
            if (!args.getBoolean(ARG_IS_CANCELLABLE, true)) {
                mDialog?.setCanceledOnTouchOutside(false)
            }
            setCancelable(args.getBoolean(ARG_IS_CANCELLABLE, true))
            // Listeners already set on the dialog, such as by a provider, are removed.
            mDialog?.setOnCancelListener(null)
            mDialog?.setOnDismissListener(null)
            return mDialog!!
        }

        override fun onStart() {
            super.onStart()
            // Runs after super.onStart, once the dialog's views exist. LinkMovementMethod makes
            // click spans in the message, such as a certificate-detail span, respond to taps.
            val message = mDialog?.findViewById<TextView>(android.R.id.message)
            message?.movementMethod = LinkMovementMethod.getInstance()
        }

        override fun onDestroyView() {
            val dialog = dialog
            // For the retained fragment, the dialog's stored dismiss message is cleared before the
            // base class tears down the view.
            if (dialog != null && retainInstance) {
                dialog.setDismissMessage(null)
            }
            super.onDestroyView()
        }

        /**
         * Called on both button and outside dismissal; callbacks that do not implement
         * DismissCallbacks are not notified.
         */
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            val newCallbacks = mCallbacks
            val callbacks =
                if (newCallbacks is DismissCallbacks) newCallbacks else null
            callbacks?.onDialogDismiss(mRequestCode)
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            val newCallbacks = mCallbacks
            val callbacks = if (newCallbacks is CancelCallbacks) newCallbacks else null
            callbacks?.onDialogCanceled(mRequestCode)
        }

        override fun setFragmentManager(fm: FragmentManager) {
            mFragmentManager = fm
        }

        fun setCallbacks(callbacks: Callbacks?) {
            mCallbacks = callbacks
        }

        /**
         * Uses the tag "AlertFragment", which the certificate helpers look up to avoid showing a
         * second dialog.
         */
        override fun show() {
            val fragmentManager = mFragmentManager
                ?: throw RuntimeException("FragmentManager is not set yet")
            try {
                show(fragmentManager, TAG)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "show AlertSupportFragment fail")
            }
        }

        companion object {
            private const val TAG = "AlertFragment"
        }
    }

    /**
     * A button is added only when its text argument is non-null. Clicks report fixed indexes:
     * positive is 0, negative is 1, neutral is 2, each together with the request code.
     */
    private fun buildAlertDialog(
        context: Context, args: Bundle, requestCode: Int, callbacks: Callbacks?
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(args.getString(ARG_TITLE))
        // Read as a CharSequence so that spans in a message, such as those from
        // getCertificateAlertMessage, are kept.
        builder.setMessage(args.getCharSequence(ARG_MESSAGE))
        builder.setCancelable(args.getBoolean(ARG_IS_CANCELLABLE, true))
        if (args.getString(ARG_POSITIVE_BUTTON_TEXT) != null) {
            builder.setPositiveButton(
                args.getString(
                    ARG_POSITIVE_BUTTON_TEXT
                )
            ) { dialog, which ->
                val newCallbacks = callbacks
                val clickCallbacks = if (newCallbacks is ClickCallbacks) newCallbacks else null
                clickCallbacks?.onDialogButtonClicked(requestCode, 0)
            }
        }
        if (args.getString(ARG_NEGATIVE_BUTTON_TEXT) != null) {
            builder.setNegativeButton(
                args.getString(
                    ARG_NEGATIVE_BUTTON_TEXT
                )
            ) { dialog, which ->
                val newCallbacks = callbacks
                val clickCallbacks = if (newCallbacks is ClickCallbacks) newCallbacks else null
                clickCallbacks?.onDialogButtonClicked(requestCode, 1)
            }
        }
        if (args.getString(ARG_NEUTRAL_BUTTON_TEXT) != null) {
            builder.setNeutralButton(
                args.getString(
                    ARG_NEUTRAL_BUTTON_TEXT
                )
            ) { dialog, which ->
                val newCallbacks = callbacks
                val clickCallbacks = if (newCallbacks is ClickCallbacks) newCallbacks else null
                clickCallbacks?.onDialogButtonClicked(requestCode, 2)
            }
        }
        return builder.create()
    }
}
