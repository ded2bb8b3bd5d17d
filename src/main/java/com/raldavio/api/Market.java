/*
 * Immutable holder for an installer package name that may be null, passed as the arg of
 * market-click hooks. toString delegates to the runtime's getIdentifier, so a runtime must be set
 * in RuntimeHolder.
 */
package com.raldavio.api;

import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

/**
 * The store an app came from, named by the installer's package; the name may be null.
 */
@Keep
public class Market {
    private final String packageName;

    public Market(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}
