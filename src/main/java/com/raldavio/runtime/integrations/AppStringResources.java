package com.raldavio.runtime.integrations;

import java.util.List;

/**
 * The app's string resources and the probes' strings. SKELETON: bodies to be written.
 */
public class AppStringResources {
    public String getResourceName(CharSequence text) {
        return null;
    }

    public String getAnonymousText(CharSequence text) {
        return null;
    }

    public void setProbesStrings(List<String> probesStrings) {
    }
}
