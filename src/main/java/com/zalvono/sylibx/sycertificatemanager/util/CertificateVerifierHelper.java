/*
 * Runs certificate and hostname checks, and decides whether a certificate error on a QuickConnect
 * address can be accepted. The public handler takes the URL's host as the QuickConnect ID and
 * loads the stored relay record for it. It then compares the certificate's normalized SHA-256
 * fingerprint with the record's expected fingerprints. On a miss, it has RelayManager refresh the
 * record's fingerprints, saves the refreshed record and checks again. A non-QuickConnect host, a
 * missing record, an empty fingerprint list, a null certificate or a digest or IO failure each
 * give false.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylibx.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylibx.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylibx.syhttp3.relay.RelayManager;
import com.zalvono.sylibx.syhttp3.relay.RelayRecord;
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLException;

public class CertificateVerifierHelper {

    /**
     * The trust manager runs first. If it throws, the hostname is never checked, and each failure
     * reaches the caller as an exception.
     */
    public static void verifyCertificate(SynoTrustManager trustManager, SynoHostnameVerifier hostnameVerifier, String host)
        throws SSLException, CertificateException {
        trustManager.verify();
        hostnameVerifier.verify(host);
    }

    /**
     * Returns true only when the certificate's fingerprint matches an expected fingerprint for the
     * QuickConnect ID in the URL.
     */
    public static boolean onHandleQuickConnectCertificateRelatedException(Context ctx, String url, X509Certificate certificate) {
        String qcid = getQuickConnectId(url);
        boolean isQuickConnectId = !TextUtils.isEmpty(qcid);
        return onHandleQuickConnectCertificateRelatedException(ctx, isQuickConnectId, qcid, certificate);
    }

    private static boolean onHandleQuickConnectCertificateRelatedException(Context ctx, boolean isQuickConnectId, String qcid, X509Certificate certificate) {
        if (!isQuickConnectId) {
            return false;
        }

        RelayRecord relayRecord = RelayUtil.getRelayRecord(RelayRecordKey.getInstance(qcid, true));
        if (relayRecord == null || relayRecord.getDSExpectedFingerPrints() == null || relayRecord.getDSExpectedFingerPrints().size() == 0) {
            return false;
        }

        try {
            return verifyQuickConnectFingerPrint(ctx, qcid, certificate, relayRecord.getDSExpectedFingerPrints());
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    private static boolean verifyQuickConnectFingerPrint(Context ctx, String qcid, X509Certificate
        certificate, List<String> fingerPrints) throws GeneralSecurityException, IOException {
        if (certificate == null) {
            return false;
        }

        // Normalizing turns the spaced uppercase hex from CertificateDataUtil into compact
        // lowercase, e.g. "0A FF 3C" becomes "0aff3c". Expected fingerprints match only in that
        // form.
        String fingerPrint = trimCertificateFingerPrint(CertificateDataUtil.toSHA256String(certificate));
        if (fingerPrints.contains(fingerPrint)) {
            return true;
        }

        return updateDSExpectedFingerPrint(ctx, qcid, fingerPrint);
    }

    private static boolean updateDSExpectedFingerPrint(Context ctx, String qcid, String fingerPrint) throws IOException {
        RelayRecordKey recordKey = RelayRecordKey.getInstance(qcid, true);
        // The record is looked up again before refreshing, and the method gives false if it is
        // gone.
        if (RelayUtil.getRelayRecord(recordKey) == null) {
            return false;
        }
        RelayRecord updatedRecord = RelayManager.getInstance().updateRecordFingerPrint(recordKey);
        // The refreshed record is stored before the comparison, so later lookups see the new
        // fingerprints even when this certificate still does not match.
        RelayUtil.setRelayRecord(updatedRecord);
        List<String> expectedDSFingerPrint = updatedRecord.getDSExpectedFingerPrints();

        return expectedDSFingerPrint != null && expectedDSFingerPrint.contains(fingerPrint);
    }

    /**
     * Returns the host only when RelayUtil recognizes it as a QuickConnect ID. Ordinary hosts and
     * malformed URLs give "", which the caller treats as not QuickConnect.
     */
    private static String getQuickConnectId(String url) {
        String host = "";
        try {
            SynoURL synoURL = new SynoURL(url);
            host = synoURL.getHost();
            if (RelayUtil.isQuickConnectId(host)) {
                return host;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return "";
    }

    private static String trimCertificateFingerPrint(String fingerPrint) {
        return fingerPrint.replaceAll("\\s", "").toLowerCase();
    }
}
