/*
 * Shows a horizontally scrolling tab strip with one tab per ViewPager page. setViewPager clears
 * the tabs, swaps the internal page listener and rebuilds tabs from the adapter's titles. Page
 * scroll events move the strip's indicator and scroll position, and tab clicks select the matching
 * page. Events are also forwarded to an optional outside listener, and colors and the colorizer
 * are passed on to the SlidingTabStrip.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bosch.tt.bosch.control.R;

public class SlidingTabLayout extends HorizontalScrollView {
	/**
	 * When non-zero, each tab is inflated from this layout and its title view is looked up by
	 * tabTitleResId.
	 */
	private int tabLayoutResId;
	/**
	 * This is the margin in pixels kept to the left of the selected tab, set to 24dp in the
	 * constructor.
	 */
	private int titleOffset;
	private final SlidingTabStrip tabStrip;
	private int tabTitleResId;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private PageChangeListener internalPageChangeListener;
	/**
	 * Affects only tabs created afterwards by createDefaultTabView. setHighlighted merely
	 * invalidates the strip, so existing tab text keeps its color.
	 */
	private boolean highlighted = false;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void populateTabs() {
		PagerAdapter adapter = viewPager.getAdapter();
		TabClickListener clickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTxtView = null;

			if (tabLayoutResId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTxtView = (TextView) tabView.findViewById(tabTitleResId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			// When the inflated layout lacks the title id, the tab view itself is used if it is a
			// TextView. One of the two must yield a TextView, or setting the title fails.
			if (tabTxtView == null && TextView.class.isInstance(tabView)) {
				tabTxtView = (TextView) tabView;
			}

			tabTxtView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(clickListener);
			tabStrip.addView(tabView);
		}
	}

	private void scrollToTab(int position, int offset) {
		final int tabStripChildCount = this.tabStrip.getChildCount();
		if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(position);
		if (selectedChild != null) {
			// The first tab at offset 0 scrolls flush to its left edge with no margin. For
			// example, tab 2 with left 300px, offset 0 and titleOffset 48 (24dp at density 2)
			// scrolls to 252.
			int extraOffset = (position > 0 || offset > 0) ? titleOffset : 0;
			scrollTo(selectedChild.getLeft() + offset - extraOffset, 0);
		}
	}

	protected TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(17);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
		textView.setTextColor(highlighted ? Color.RED : Color.BLACK);
		textView.setBackgroundResource(R.drawable.list_selector);
		textView.setTypeface(Typeface.create("sans-serif-condensed", 1));
		textView.setAllCaps(true);
		// This is 16dp in pixels, for example 32 at density 2, truncated to an int.
		int padding = (int)(16.0f * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	public void setHighlighted(boolean highlighted) {
		if (highlighted != this.highlighted) {
			this.highlighted = highlighted;
			tabStrip.invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null)
		{
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		tabStrip.setCustomColorizer(colorizer);
	}

	public void setDividerColors(int... colors) {
		tabStrip.setDividerColors(colors);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setIndicatorColors(colors);
	}

	public void setTextColors(int... colors) {
		tabStrip.setTitleColors(colors);
	}

	public void setViewPager(ViewPager viewPager) {
		// Old tabs and the old internal listener are always removed. A null pager leaves an empty
		// strip with no listener attached.
		tabStrip.removeAllViews();
		if (this.viewPager != null && internalPageChangeListener != null) {
			this.viewPager.removeOnPageChangeListener(internalPageChangeListener);
			internalPageChangeListener = null;
		}
		this.viewPager = viewPager;
		if (viewPager != null) {
			internalPageChangeListener = new PageChangeListener();
			viewPager.addOnPageChangeListener(internalPageChangeListener);
			populateTabs();
		}
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int theme) {
		super(context, attrs, theme);
		setHorizontalScrollBarEnabled(false);
		// Fill-viewport stretches the strip to at least the scroll view's width.
		setFillViewport(true);
		titleOffset = (int)(24.0f * getResources().getDisplayMetrics().density);
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, -1, -2);
	}
	/**
	 * Supplies per-position colors to the tab strip in place of the fixed color arrays.
	 */
	public interface TabColorizer {
		int getDividerColor(int position);

		int getIndicatorColor(int position);

		int getTabColor(int position);
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int spos, float spos2, int spos3) {
			final int tabStripChildCount = tabStrip.getChildCount();
			if (tabStripChildCount == 0 || spos < 0 || spos >= tabStripChildCount) {
				return;
			}

			tabStrip.setScrollPosition(spos, spos2);

			View selectedTitle = tabStrip.getChildAt(spos);
			// The scroll follows the drag by the fraction of the current tab's width. For example,
			// 0.5 of a 200px tab adds 100px to the offset.
			int extraOffset = (selectedTitle != null) ? (int) (spos2 * selectedTitle.getWidth()) : 0;
			scrollToTab(spos, extraOffset);

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(spos, spos2, spos3);
			}
		}

		// Scroll state changed
		@Override
		public void onPageScrollStateChanged(int spos) {
			scrollState = spos;
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(spos);
			}
		}

		// Page selected
		@Override
		public void onPageSelected(int spos) {
			// Scroll state 0 is ViewPager's idle state. During a drag or settle, onPageScrolled
			// already positions the strip, so the selection is applied directly only when idle.
			if (scrollState == 0) {
				tabStrip.setScrollPosition(spos, 0.0F);
				scrollToTab(spos, 0);
			}
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(spos);
			}
		}
	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Tabs carry no index, so the clicked view's position is found by scanning the strip's
			// children.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (view == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}
}
