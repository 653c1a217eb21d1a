package com.solnevex.peppertalk.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An abstract cursor adapter that adds the ability to add section cells.
 *
 *
 * @param <VH> The cursor's viewholder
 */
abstract class SectionCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Returned for adapter positions that hold a section header rather than a cursor row.
     */
    private static final int NO_CURSOR_POSITION = -99;

    /**
     * Keys are adapter positions of header rows: the cursor position plus the number of headers
     * before it. Values are section titles.
     */
    private SortedMap<Integer, String> mSections = new TreeMap<>();

    private int mCursorSectionIndex;

    Context mContext;
    Cursor mCursor;

    public SectionCursorAdapter(Context context, Cursor cursor, int sectionIndex) {
        mCursor = cursor;
        mContext = context;
        mCursorSectionIndex = sectionIndex;
        buildSections();
    }

    protected void swapCursor(Cursor cursor) {
        // A null cursor is ignored, and the previous cursor and sections are kept.
        if (cursor != null) {
            mCursor = cursor;
            buildSections();
        }
    }

    private void buildSections() {
        if (hasOpenCursor()) {
            // Rewind so that moveToNext starts at the first row.
            mCursor.moveToPosition(-1);
            mSections = buildSections(mCursor);
            if (mSections == null) {
                mSections = new TreeMap<>();
            }
        }
    }

    private SortedMap<Integer, String> buildSections(Cursor cursor) {
        TreeMap<Integer, String> sections = new TreeMap<>();
        int cursorPosition = 0;
        while (cursor.moveToNext()) {
            String section = getSectionFromCursor(cursor);
            // A title already seen gets no second header, so rows must be grouped by title for the
            // positions to line up.
            if (!sections.containsValue(section)) {
                // With titles A, A, B: A gets key 0 and B gets key 2 + 1 = 3. Adapter rows are
                // then header A, row, row, header B, row.
                sections.put(cursorPosition + sections.size(), section);
            }
            cursorPosition++;
        }
        return sections;
    }


    /**
     * Return the section title from the current cursor position
     * @param cursor The cursor to get the section from
     * @return A string representing the current text of the section.
     */
    private String getSectionFromCursor(Cursor cursor) {
        return cursor.getString(mCursorSectionIndex);
    }

    /**
     * Return if the viewholder is for a section or not.
     * @param position The viewholder's item position
     * @return true if it is for a section, false otherwise.
     */
    public boolean isSection(int position) {
        return mSections.containsKey(position);
    }

    /**
     * Return the cursors position without sections from a viewholder's position
     * @param position The viewholder position to convert to a cursor position.
     * @return the cursor position that corresponds to the viewholder's position, or NO_CURSOR_POSITION if there is not a corresponding
     * cursor at the location.
     */
    public int getCursorPositionWithoutSections(int position) {
        if (mSections.size() == 0) {
            return position;
        } else if (isSection(position)) {
            return NO_CURSOR_POSITION;
        } else {
            int sectionIndex = getIndexWithinSections(position);
            if (isListPositionBeforeFirstSection(position, sectionIndex)) {
                return position;
            }
            // Subtract the headers up to and including this row's section. For example, position 4
            // maps to 4 - (1 + 1) = 2.
            return position - (sectionIndex + 1);
        }
    }

    /**
     * For a row, returns the index of the section containing it. For a header, returns that
     * header's own index. With headers at 0 and 3, position 4 gives 2 - 1 = 1, and position 1
     * gives 0.
     */
    private int getIndexWithinSections(int listPosition) {
        boolean isSection = false;
        int numPrecedingSections = 0;
        for (Integer sectionPosition : mSections.keySet()) {
            if (listPosition > sectionPosition) {
                numPrecedingSections++;
            } else if (listPosition == sectionPosition) {
                isSection = true;
                break;
            } else {
                break;
            }
        }
        return isSection ? numPrecedingSections : Math.max(numPrecedingSections - 1, 0);
    }

    /**
     * Return the adapter position for a cursor's position
     * @param position The cursor position
     * @return The viewholder position of the cursor's data
     */
    public int getCursorPositionInAdapter(int position) {
        if (mSections.size() == 0) {
            return position;
        }
        // The keys are adapter positions, not cursor positions. A header's key less the headers
        // before it is its first row's cursor position, and each header whose first row is at or
        // before this row shifts it by one. With headers at 0 and 3, cursor position 2 maps to 4.
        int headers = 0;
        for (Integer sectionPosition : mSections.keySet()) {
            if (sectionPosition - headers > position) break;
            headers++;
        }
        return position + headers;
    }

    private boolean isListPositionBeforeFirstSection(int listPosition, int sectionIndex) {
        boolean hasSections = mSections != null && mSections.size() > 0;
        return sectionIndex == 0 && hasSections && listPosition < mSections.firstKey();
    }

    protected boolean hasOpenCursor() {
        return mCursor != null && !mCursor.isClosed();
    }

    @Override
    public int getItemCount() {
        // One extra item per header. A null cursor gives 0.
        return mCursor == null ? 0 : mCursor.getCount() + mSections.size();
    }

    protected int getSectionsSize() {
        return mSections.size();
    }

    protected String getSectionAtPosition (int position) {
        return mSections.get(position);
    }
}
