package com.raldavio.runtime.network;

/**
 * Free text in a form that never leaves the device as is. SKELETON: body to be written.
 */
public class AnonymizedText {
    public static String anonymize(CharSequence text) {
        return null;
    }
}
