/*
 * Hosts the app-log settings screen. It reads serialized section arguments and an optional
 * parcelable custom section from the launching intent, keeps the info sections so they can be
 * served through IInfoSectionHolder, and puts one AppLogSettingFragment into the container.
 */
package com.zalvono.sylibx.applog.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.data.CustomSection
import com.zalvono.sylibx.applog.ui.data.InfoSection
import com.zalvono.sylibx.applog.ui.fragment.AppLogSettingFragment
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.ktx.addFragment
import com.zalvono.sylibx.ui.style.InsetsHelper

/**
 * 顯示 app log/info settings list
 */
internal class AppLogMainActivity : AppCompatActivity(), IInfoSectionHolder {

    /**
     * Stays null until onCreate reads the intent; getInfoSectionList turns a null here into an
     * empty list.
     */
    private var mInfoSections: List<InfoSection>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before setContentView.
        InsetsHelper.enableEdgeToEdge(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.applog_activity_main)

        // The safe cast gives null both when the extra is missing and when it holds another type,
        // so args and mInfoSections may be null.
        val args = intent.extras?.getSerializable("arguments") as? IInfoSectionHolder.Argument
        mInfoSections = args?.infoList

        val customArgs = intent.getParcelableExtra<CustomSection>("custom_arguments")
        // After recreation the fragment manager restores the tagged fragment itself, so this check
        // keeps a second copy from being added.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            addFragment(
                this,
                AppLogSettingFragment.newInstance(args, customArgs),
                R.id.fragment_container,
                FRAGMENT_TAG,
                allowStateLoss = false
            )
        }
    }

    override fun getInfoSectionList(): List<InfoSection> = mInfoSections ?: emptyList()

    companion object {
        private const val FRAGMENT_TAG = "sylibx_applog_setting_fragment"
    }
}
