/*
 * Stand-in for FragmentGridPagerAdapter of the wearable support library (not served here): an
 * adapter whose pages are android.app fragments.
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
    }

    public abstract Fragment getFragment(int row, int column);
}
