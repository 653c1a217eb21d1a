/*
 * Wraps one RecyclerView, which can only be built through the createHelper factory because the
 * constructor is private. The layout manager is read again on every call, so a manager set or
 * swapped after the helper was made is still the one asked.
 */
package com.solnevex.peppertalk.ui.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Answers which adapter positions a RecyclerView with a LinearLayoutManager shows.
 */
public class RecyclerViewPositionHelper {

    private final RecyclerView recyclerView;

    private RecyclerViewPositionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        return new RecyclerViewPositionHelper(recyclerView);
    }

    /**
     * The last visible position, or RecyclerView.NO_POSITION when nothing is laid out.
     */
    public int findLastVisibleItemPosition() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Any other layout manager, or none at all, gives NO_POSITION, the same answer as an empty
        // list.
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return RecyclerView.NO_POSITION;
    }
}
