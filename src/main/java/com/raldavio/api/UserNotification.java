/*
 * Describes a notification by id and group, with string extras. The typed getters parse the stored
 * text on every call.
 */
package com.raldavio.api;

import android.content.Context;
import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

import java.util.Map;

@Keep
public class UserNotification {

    private final Context           context;
    private final Map<String, String> extras;
    private final int               id;
    private final String            group;

    public UserNotification(Context context, int id, String group,Map<String, String> extras) {
        super();
        this.extras = extras;
        this.context = context;
        this.id = id;
        this.group = group;
    }

    public boolean getBooleanExtra(String name) {
        // parseBoolean gives false for a missing name or for any text other than "true" in any
        // letter case.
        return Boolean.parseBoolean(extras.get(name));
    }

    public Map<String,String> getExtras() {
        return extras;
    }

    public String getGroup(){
        return group;
    }

    public int getId() {
        return id;
    }

    public int getIntExtra(String name) {
        // Integer.parseInt throws NumberFormatException when the extra is missing or is not a
        // decimal int, so check hasExtra first.
        return Integer.parseInt(extras.get(name));
    }

    public String getStringExtra(String name) {
        return extras.get(name);
    }

    public boolean hasExtra(String name) {
        return extras.containsKey(name);
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }

}
