/*
 * Gives names to texts that are exactly an app string resource or a probe string, and anonymizes
 * every other text. getResourceName checks the table of app strings first and the probe strings
 * second. getAnonymousText passes a named text through unchanged. The table is read from the
 * running app's resources under a lock and is rebuilt when the locale changes. The probe strings
 * are swapped as a whole through a volatile field.
 */
package com.raldavio.runtime.integrations;

import android.app.Application;
import android.content.res.Resources;

import com.raldavio.runtime.RT;
import com.raldavio.runtime.network.AnonymizedText;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's string resources and the probes' strings. Text that is exactly one of them is named
 * by it: a string resource by its entry name, a probe string by itself; any other text only
 * leaves the device anonymized.
 * <p>
 * The table of the app's strings is built on first use from the running app's resources, by
 * walking the ids of the app package (0x7fTTEEEE) for the type named "string": this needs no R
 * class (a shrinker may remove them, and their package may differ from the application id). It
 * holds the texts of the current locale and is built again when the locale changes. Empty texts
 * name nothing; when two resources have the same text, the one with the lower id names it.
 */
public class AppStringResources {
    private static final int APP_PACKAGE_ID = 0x7f;

    /**
     * Replaced as a whole and never changed in place, so readers on any thread see either the old
     * set or the new one. The set is a copy, so later changes to the caller's list have no effect.
     */
    private volatile Set<String> probesStrings = Collections.emptySet();
    private Map<String, String> namesByText;
    private String namesLocale;

    /**
     * The entry name of the app string resource whose text is exactly this text, else the text
     * itself when it is one of the probes' strings, else null (also for null).
     */
    public String getResourceName(CharSequence text) {
        if (text == null) return null;
        String s = text.toString();
        // The resource table is checked first, so a text that is both a resource and a probe
        // string yields the resource's entry name.
        String name = getNamesByText().get(s);
        if (name != null) return name;
        return probesStrings.contains(s) ? s : null;
    }

    /**
     * The text itself when it is an app string resource or a probe string, else its anonymized
     * form.
     */
    public String getAnonymousText(CharSequence text) {
        return getResourceName(text) != null ? text.toString() : AnonymizedText.anonymize(text);
    }

    public void setProbesStrings(List<String> probesStrings) {
        this.probesStrings = probesStrings == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(probesStrings));
    }

    @SuppressWarnings("deprecation")
    private synchronized Map<String, String> getNamesByText() {
        Application application = RT.getApplication();
        // Not cached, so a later call retries once the application exists.
        if (application == null) return Collections.emptyMap();
        Resources resources = application.getResources();
        String locale = String.valueOf(resources.getConfiguration().locale);
        if (namesByText == null || !locale.equals(namesLocale)) {
            namesByText = readAppStrings(resources);
            namesLocale = locale;
        }
        return namesByText;
    }

    private static Map<String, String> readAppStrings(Resources resources) {
        Map<String, String> names = new HashMap<String, String>();
        for (int type = 1; type <= 0xff; type++) {
            // For example, type 3 gives the base id 0x7f030000, which is entry 0 of that type.
            int typeBase = (APP_PACKAGE_ID << 24) | (type << 16);
            try {
                if (!"string".equals(resources.getResourceTypeName(typeBase))) continue;
            } catch (Resources.NotFoundException noSuchType) {
                continue;
            }
            // The entries of a type are numbered from 0 without gaps: the first id with no entry
            // is past the last. An entry may have no value in the current locale.
            for (int entry = 0; entry <= 0xffff; entry++) {
                int id = typeBase | entry;
                String name;
                try {
                    name = resources.getResourceEntryName(id);
                } catch (Resources.NotFoundException end) {
                    break;
                }
                try {
                    String text = resources.getString(id);
                    // Entries are read in ascending id order, so the first owner of a text keeps
                    // it. For example, if 0x7f030002 and 0x7f030005 both read "OK", "OK" maps to
                    // the entry name of 0x7f030002.
                    if (text.length() > 0 && !names.containsKey(text)) {
                        names.put(text, name);
                    }
                } catch (Resources.NotFoundException noValue) {
                    continue;
                }
            }
            // Only the first type named "string" is read; the walk stops after it.
            break;
        }
        return names;
    }
}
