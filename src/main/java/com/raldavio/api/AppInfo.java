/*
 * Immutable value for another installed app: its market, its id and whether the signatures match.
 * HookController passes it as the single arg of other-app hooks. toString asks the runtime in
 * RuntimeHolder for an identifier, so it needs a runtime set.
 */
package com.raldavio.api;

import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

/**
 * Another app on the device: where it came from, its id, and whether it is signed like this app.
 */
@Keep
public class AppInfo {
    private final Market market;
    private final String applicationId;
    private final boolean sameSignature;

    public AppInfo(Market market, String applicationId, boolean sameSignature) {
        this.market = market;
        this.applicationId = applicationId;
        this.sameSignature = sameSignature;
    }

    public Market getMarket() {
        return market;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean hasSameSignature() {
        return sameSignature;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}
