/*
 * Immutable description of the widget a user action landed on: its view, plus an item view and
 * that item's position. toString asks the runtime for an identifier.
 */
package com.raldavio.api;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.View;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class UserActionWidget {

    private final View view;

    private final View itemView;

    private final int  itemPosition;

    public UserActionWidget(View view, int itemPosition, View itemView) {
        super();
        this.view = view;
        this.itemView = itemView;
        this.itemPosition = itemPosition;
    }

    /**
     * Read from view, so a null view throws here.
     */
    public Context getContext() {
        return view.getContext();
    }

    public int getItemPosition() {
        return itemPosition;
    }

    public View getItemView() {
        return itemView;
    }

    public View getView() {
        return view;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}
