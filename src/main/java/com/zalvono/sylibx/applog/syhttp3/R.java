package com.zalvono.sylibx.applog.syhttp3;

public final class R {
    private R() {}
}
