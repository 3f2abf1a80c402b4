/*
 * Stand-in for GridPagerAdapter of the wearable support library (not served here): the members
 * an adapter provides and the watch screen calls.
 */
package android.support.wearable.view;

import android.view.ViewGroup;

public abstract class GridPagerAdapter {

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Puts the page at (row, column) into the pager and returns it. */
    public abstract Object instantiateItem(ViewGroup container, int row, int column);

    /**
     * The pages refresh themselves, so there is nothing to redo here.
     */
    public void notifyDataSetChanged() {
    }
}
