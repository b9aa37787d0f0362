package com.zalvono.sylibx.applog.ui.ktx

import android.os.Bundle
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder

/**
 * A bundle holding the argument under "arguments", the key the app log screens read it from.
 */
internal fun IInfoSectionHolder.Argument.toBundle(): Bundle =
    Bundle().apply { putSerializable("arguments", this@toBundle) }
