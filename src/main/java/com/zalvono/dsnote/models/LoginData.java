package com.zalvono.dsnote.models;

import com.zalvono.sylib.data.SynoURL;

import java.net.URL;
import java.util.List;

/**
 * What one login attempt needs: the candidate server addresses (tried in order), the account,
 * and the one-time code and trust-device choice asked for when 2-step verification is on. url is
 * set to the candidate that answered.
 */
public class LoginData {
    private List<SynoURL> urlCandidates;
    private URL url;
    private String account;
    private String password;
    private String otpCode;
    private boolean trustDevice;

    public List<SynoURL> getUrlCandidates() {
        return urlCandidates;
    }

    public LoginData setUrlCandidates(List<SynoURL> urlCandidates) {
        this.urlCandidates = urlCandidates;
        return this;
    }

    public URL getUrl() {
        return url;
    }

    public LoginData setUrl(URL url) {
        this.url = url;
        return this;
    }

    public String getAccount() {
        return account;
    }

    public LoginData setAccount(String account) {
        this.account = account;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public LoginData setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getOtpCode() {
        return otpCode;
    }

    public LoginData setOtpCode(String otpCode) {
        this.otpCode = otpCode;
        return this;
    }

    public boolean isTrustDevice() {
        return trustDevice;
    }

    public LoginData setTrustDevice(boolean trustDevice) {
        this.trustDevice = trustDevice;
        return this;
    }
}
