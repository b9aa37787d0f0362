package com.zalvono.dsnote.activities;

import androidx.annotation.NonNull;

import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.sylibx.sycertificatemanager.CertificateItem;
import com.zalvono.sylibx.sycertificatemanager.ui.activity.BaseAbstractCertificateManageActivity;
import com.zalvono.sylibx.sycertificatemanager.ui.fragment.AbstractAllCertificateFragment;
import com.zalvono.sylibx.sycertificatemanager.ui.fragment.AbstractCertificateInfoFragment;
import com.zalvono.sylibx.sycertificatemanager.ui.fragment.AllCertificateFragment;
import com.zalvono.sylibx.sycertificatemanager.ui.fragment.CertificateInfoFragment;

/**
 * The app's screen for the certificates the user trusts: the list for the address the app connects
 * to, or one certificate's details when opened from a certificate alert.
 */
public class CertificateManageActivity extends BaseAbstractCertificateManageActivity {

    @NonNull
    @Override
    public AbstractAllCertificateFragment provideAllCertificateFragment(@NonNull String userInputAddress) {
        return AllCertificateFragment.Companion.newInstance(userInputAddress);
    }

    @NonNull
    @Override
    public AbstractCertificateInfoFragment provideCertificateInfoFragment(CertificateItem certificateItem, boolean canRemove) {
        return CertificateInfoFragment.newInstance(certificateItem, canRemove);
    }

    @NonNull
    @Override
    public String getUserInputAddress() {
        String address = NetUtils.getAddress(this);
        return address != null ? address : "";
    }
}
