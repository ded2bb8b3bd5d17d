/*
 * Holds a referrer query string with its market and reads the campaign parameters from it. Every
 * getter parses the string again, and a parse failure yields null (or false) instead of an
 * exception.
 */
package com.raldavio.api;

import android.net.Uri;
import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class MarketReferrer {
    private final Market market;
    private final String url;

    public MarketReferrer(Market market, String url) {
        this.market = market;
        this.url = url;
    }

    /**
     * The referrer is only a query string, so a fixed scheme and host are put in front to let Uri
     * parse it. For example, "utm_source=abc&utm_medium=cpc" gives source "abc".
     */
    private Uri getUri() {
        return Uri.parse("http://link?" + url);
    }

    public String getCampaign() {
        try {
            String value = getUri().getQueryParameter("utm_campaign");
            // The literal "(not set)" counts as absent, so callers get null for it just as for a
            // missing parameter.
            if ("(not set)".equals(value)) {
                value = null;
            }
            return value;
        } catch (Throwable e) {
        }
        return null;
    }

    public Market getMarket() {
        return market;
    }

    public String getMedium() {
        try {
            String value = getUri().getQueryParameter("utm_medium");
            if ("(not set)".equals(value)) {
                value = null;
            }
            return value;
        } catch (Throwable e) {
        }
        return null;
    }

    public String getSource() {
        try {
            String value = getUri().getQueryParameter("utm_source");
            if ("(not set)".equals(value)) {
                value = null;
            }
            return value;
        } catch (Throwable e) {
        }
        return null;
    }

    public String getTerm() {
        try {
            // Unlike the other utm getters, this one returns "(not set)" as is.
            return getUri().getQueryParameter("utm_term");
        } catch (Throwable e) {
        }
        return null;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPcampaignid(){
        try {
            // True when the parameter occurs at all, whatever its value.
            return getUri().getQueryParameter("pcampaignid") != null;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}
