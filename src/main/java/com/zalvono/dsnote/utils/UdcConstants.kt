/*
 * Holds the shared event names, keys and values used to report image-editing and version events.
 */
package com.zalvono.dsnote.utils

object UdcConstants {
    const val EVENT_EDIT_IMAGE = "event_edit_image"
    const val KEY_EDIT_BY = "edit_image_by"
    const val VALUE_SKITCH = "skitch"
    const val VALUE_PAINTER = "painter"
    const val VALUE_FALLBACK = "fallback"

    const val EVENT_NS_VERSION = "event_ns_version"
    const val KEY_VERSION = "version"
}
