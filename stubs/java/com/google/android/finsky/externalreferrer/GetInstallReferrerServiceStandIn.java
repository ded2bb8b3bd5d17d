package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

/**
 * STAND-IN for the store's install referrer service, which is a host program these machines lack.
 * The install referrer library binds it (action com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE,
 * component com.android.vending / com.google.android.finsky.externalreferrer.GetInstallReferrerService)
 * and asks it through the library's own AIDL interface, whose single call is named {@code c}.
 * It answers, for the one package it was given, the referrer it was given: the referrer url and the
 * click and install-begin times in seconds; for any other package an empty answer.
 */
public class GetInstallReferrerServiceStandIn extends IGetInstallReferrerService.Stub {
    private final String packageName;
    private final String referrerUrl;
    private final long referrerClickTimestampSeconds;
    private final long installBeginTimestampSeconds;

    public GetInstallReferrerServiceStandIn(String packageName, String referrerUrl, long referrerClickTimestampSeconds, long installBeginTimestampSeconds) {
        this.packageName = packageName;
        this.referrerUrl = referrerUrl;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
    }

    /**
     * The request carries the asking app's "package_name".
     */
    @Override
    public Bundle c(Bundle request) {
        Bundle answer = new Bundle();

        // The answer never holds the "google_play_instant" flag that the store's service also
        // sends, so the library reads that flag as false.
        if (request != null && packageName.equals(request.getString("package_name"))) {
            answer.putString("install_referrer", referrerUrl);
            answer.putLong("referrer_click_timestamp_seconds", referrerClickTimestampSeconds);
            answer.putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds);
        }

        return answer;
    }
}
