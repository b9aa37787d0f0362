package com.zalvono.dsnote.udc

import android.os.Bundle
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import io.reactivex.Observable

/**
 * UDCHelper Contract.
 */
interface UDCHelperContract {
  /**
   * Determine whether UDC/GDPR features are enabled OR not.
   *
   * @return `true` for enabled; Otherwise, returns `false`.
   */
  fun isEnabled(): Boolean

  /** Enable or disable the UDC/GDPR features. */
  fun setEnabled(enable: Boolean)

  /** Enable or disable change observable */
  fun getEnabledChangeObservable(): Observable<Boolean>

  /**
   * Handle the GDPR result from [GdprHelper].
   *
   * @param fromDialog
   * iff `true` means user agrees or disagrees directly on dialog
   * iff `false` means user changes the agreement setting in the service and restart app.
   * @param info
   * The GDPR agreement info.
   */
  fun onGdprResult(fromDialog: Boolean, info: AgreementInfo)

  /**
   * Log a custom event for this app.
   *
   * This method does not include any user identifying information in the logged data.
   * However, if you specify parameters for an event, make sure none of the data contains personal information.
   *
   * @param event
   * The name of the event that you want to log. To help you keep track of events in your app, create
   * event names that are descriptive, but not personally identifiable. For example, if you want to construct
   * a Bluetooth ticketing app,
   * you want to use the event name: `ticket_purchased`, not `john_bought_bluetooth_ticket`.
   * - The event name can be up to 40 characters long, but shorter, descriptive names work best. For more
   * information, see Guidelines for naming events and parameters.
   * @param bundle
   * You must supply parameter values of the correct type. For example,
   * - if a parameter value is specified in a Double, but you expect a number and set the value in a String (for example: `"leveldifficulty", "1.0"`), it is treated as a string, not a number.
   * - if the number is an Integer, but you set it in a Long (for example: `"difficulty", 1L`) or if the number is a Long, but you set it in an Integer (for example: `"levelID", 1`), it is treated as a number.
   * - if you want to set it as a Float, for example: `"level", 1.0f`), it is treated as a number.
   * - if you want to set it as a Double, make sure it is a double precision number. Simply using a decimal in the code as in  `"level", 1.0`) sets the value as a number of type Double.
   */
  fun logEvent(event: String, bundle: Bundle? = null)

  /**
   * Call this method to delete any pending reports that are currently queued up on-device.
   * This will gracefully clean up any unused resources stored from unsent logs.
   */
  fun deleteUnsentReport()

  /**
   * Log not fatal exception for Firebase report.
   *
   * @param tag TAG string
   * @param msg Message string
   * @param tr Throwable instance if any.
   */
  fun logException(tag: String, msg: String, tr: Throwable? = null)
}
