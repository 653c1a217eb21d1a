/*
 * Adds no behavior: the constructor hands the context, anchor and gravity unchanged to the support
 * library's PopupMenu, which uses the gravity to place the menu against the anchor.
 */
package com.solnevex.peppertalk.ui.views;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * The attach menu: the support library's popup menu anchored to a view.
 */
public class PepperPopupMenu extends PopupMenu {

    public PepperPopupMenu(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
    }
}
