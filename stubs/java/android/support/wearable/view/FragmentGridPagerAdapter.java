/*
 * Stand-in for FragmentGridPagerAdapter of the wearable support library (not served here): an
 * adapter whose pages are android.app fragments, added to the pager when it shows them (the page
 * shown before is hidden).
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    private final FragmentManager fragmentManager;
    private Fragment shown;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    @Override
    public Object instantiateItem(ViewGroup container, int row, int column) {
        Fragment page = getFragment(row, column);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (shown != null && shown != page) {
            transaction.hide(shown);
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            transaction.add(container.getId(), page, "page:" + row + ":" + column);
        }
        transaction.commit();
        shown = page;
        return page;
    }
}
