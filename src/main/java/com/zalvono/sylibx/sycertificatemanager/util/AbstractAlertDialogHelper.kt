/*
 * Defines the contracts for alert dialogs and a base builder that gathers their settings. A
 * request code identifies each dialog in the click, dismiss and cancel callbacks. The builder's
 * chained setters store the title, message, button texts, cancellable flag, callbacks and fragment
 * manager. getArgsBundle packs the text and flags into a Bundle under the ARG_ keys. Subclasses
 * implement build to turn this into an IAlertFragment. They get the callbacks and fragment
 * manager, which are not in the bundle, through the protected accessors.
 */
package com.zalvono.sylibx.sycertificatemanager.util

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager

interface AbstractAlertDialogHelper {
    /**
     * This is a marker with no methods, so setCallBack accepts any of the subinterfaces; whoever
     * delivers events must check which ones an object implements.
     */
    interface Callbacks

    interface ClickCallbacks : Callbacks {
        fun onDialogButtonClicked(requestCode: Int, buttonType: Int)
    }

    interface DismissCallbacks : Callbacks {
        fun onDialogDismiss(requestCode: Int)
    }

    interface CancelCallbacks : Callbacks {
        fun onDialogCanceled(requestCode: Int)
    }

    /**
     * Joins the click, dismiss and cancel callbacks for a receiver that handles all three.
     */
    interface FullCallbacks : ClickCallbacks, DismissCallbacks, CancelCallbacks

    interface IAlertFragment {
        fun setFragmentManager(fm: FragmentManager)

        fun show()
    }

    interface DialogProvider {
        fun getDialog(requestCode: Int): AlertDialog
    }

    /**
     * Abstract Builder for all AlertDialog builders.
     */
    abstract class AbstractBuilder(private val mContext: Context, private val mRequestCode: Int = REQUEST_CODE_NONE) {
        /**
         * A FragmentManager cannot go into a Bundle, so it is kept here and never reaches
         * getArgsBundle.
         */
        private var mSupportFragmentManager: FragmentManager? = null

        private var mTitle: String? = null
        private var mMessage: CharSequence? = null
        private var mPositiveButton: String? = null
        private var mNegativeButton: String? = null
        private var mNeutralButton: String? = null

        /**
         * Like the fragment manager, the callbacks live only in the builder and are not written to
         * the args bundle.
         */
        private var mCallbacks: Callbacks? = null
        /**
         * Defaults to true, so a dialog is cancellable unless setCancelable(false) is called.
         */
        private var mCancellable = true

        /**
         * The fields are private, so these protected accessors are the only way a subclass's build
         * can reach the callbacks and fragment manager.
         */
        protected fun getMCallbacks(): Callbacks? {
            return mCallbacks
        }

        protected fun setMCallbacks(mCallbacks: Callbacks?) {
            this.mCallbacks = mCallbacks
        }

        protected fun getMSupportFragmentManager(): FragmentManager? {
            return mSupportFragmentManager
        }

        protected fun setMSupportFragmentManager(mSupportFragmentManager: FragmentManager?) {
            this.mSupportFragmentManager = mSupportFragmentManager
        }

        abstract fun build(): IAlertFragment

        fun setTitle(title: String?): AbstractBuilder {
            mTitle = title
            return this
        }

        /**
         * The resource overloads look up the string right away through the context, so only the
         * text is kept, not the resource id.
         */
        fun setTitle(@StringRes title: Int): AbstractBuilder {
            mTitle = mContext.getString(title)
            return this
        }

        fun setMessage(message: CharSequence?): AbstractBuilder {
            mMessage = message
            return this
        }

        fun setPositiveButton(positiveButtonText: String?): AbstractBuilder {
            mPositiveButton = positiveButtonText
            return this
        }

        fun setPositiveButton(@StringRes buttonTextId: Int): AbstractBuilder {
            mPositiveButton = mContext.getString(buttonTextId)
            return this
        }

        fun setNegativeButton(negativeButtonText: String?): AbstractBuilder {
            mNegativeButton = negativeButtonText
            return this
        }

        fun setNegativeButton(@StringRes buttonTextId: Int): AbstractBuilder {
            mNegativeButton = mContext.getString(buttonTextId)
            return this
        }

        fun setNeutralButton(neutralButtonText: String?): AbstractBuilder {
            mNeutralButton = neutralButtonText
            return this
        }

        fun setNeutralButton(@StringRes buttonTextId: Int): AbstractBuilder {
            mNeutralButton = mContext.getString(buttonTextId)
            return this
        }

        /**
         * Setters return AbstractBuilder rather than the subclass type, so a chain must call
         * subclass-only methods first or cast.
         */
        fun setCancelable(cancellable: Boolean): AbstractBuilder {
            mCancellable = cancellable
            return this
        }

        fun setCallBack(callBack: Callbacks?): AbstractBuilder {
            mCallbacks = callBack
            return this
        }

        /**
         * Has the same effect as setMSupportFragmentManager, but returns the builder for chaining.
         */
        fun setFragmentManger(fm: FragmentManager?): AbstractBuilder {
            mSupportFragmentManager = fm
            return this
        }

        /**
         * Builds a new Bundle on each call; fields never set are written as null, and the request
         * code is REQUEST_CODE_NONE when the constructor was given none.
         */
        fun getArgsBundle(): Bundle {
            return Bundle().apply {
                putInt(ARG_REQUEST_CODE, mRequestCode)
                putBoolean(ARG_IS_CANCELLABLE, mCancellable)
                putString(ARG_TITLE, mTitle)
                putCharSequence(ARG_MESSAGE, mMessage)
                putString(ARG_POSITIVE_BUTTON_TEXT, mPositiveButton)
                putString(ARG_NEGATIVE_BUTTON_TEXT, mNegativeButton)
                putString(ARG_NEUTRAL_BUTTON_TEXT, mNeutralButton)
            }
        }
    }

    companion object {
        /**
         * The request code used when the builder is made without one.
         */
        const val REQUEST_CODE_NONE: Int = -1

        const val TAG: String = "AlertDialogHelper"

        const val TYPE_POSITIVE: Int = 0x0
        const val TYPE_NEGATIVE: Int = 0x1
        const val TYPE_NEUTRAL: Int = 0x2

        /**
         * The key strings under which getArgsBundle stores each value; code reading the bundle
         * back must use the same constants.
         */
        const val ARG_REQUEST_CODE: String = "ARG_REQUEST_CODE"
        const val ARG_IS_CANCELLABLE: String = "ARG_IS_CANCELLABLE"
        const val ARG_TITLE: String = "ARG_TITLE"
        const val ARG_MESSAGE: String = "ARG_MESSAGE"
        const val ARG_POSITIVE_BUTTON_TEXT: String = "ARG_POSITIVE_BUTTON_TEXT"
        const val ARG_NEGATIVE_BUTTON_TEXT: String = "ARG_NEGATIVE_BUTTON_TEXT"
        const val ARG_NEUTRAL_BUTTON_TEXT: String = "ARG_NEUTRAL_BUTTON_TEXT"
    }
}
