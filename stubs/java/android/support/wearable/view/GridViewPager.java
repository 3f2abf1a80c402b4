/*
 * Stand-in for GridViewPager of the wearable support library (com.google.android.support:wearable),
 * which is not served here. Only the members the watch screen calls: it keeps the adapter and the
 * current page (x = column, y = row) and shows that page alone (no scrolling between pages).
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

    private GridPagerAdapter adapter;
    private final Point currentItem = new Point();

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(GridPagerAdapter adapter) {
        this.adapter = adapter;
        showCurrent();
    }

    public GridPagerAdapter getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        currentItem.set(column, row);
        showCurrent();
    }

    private void showCurrent() {
        if (adapter != null) {
            adapter.instantiateItem(this, currentItem.y, currentItem.x);
        }
    }

    public Point getCurrentItem() {
        return new Point(currentItem);
    }
}
