/*
 * Stand-in for GridPagerAdapter of the wearable support library (not served here): the members
 * an adapter provides and the watch screen calls.
 */
package android.support.wearable.view;

public abstract class GridPagerAdapter {

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /**
     * The stand-in pager lays out no pages, so there is nothing to refresh.
     */
    public void notifyDataSetChanged() {
    }
}
