/*
 * Adds no behavior: the constructor hands the context and orientation unchanged to the support
 * library's DividerItemDecoration.
 */
package com.solnevex.peppertalk.ui.views;

import android.content.Context;

/**
 * List divider drawn with the theme's listDivider, by the support library's decoration.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
