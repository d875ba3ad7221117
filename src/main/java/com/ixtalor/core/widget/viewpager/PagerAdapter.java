package com.ixtalor.core.widget.viewpager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a ViewPager. Each page is an object (such as a fragment) whose view the
 * adapter puts into the container; isViewFromObject matches the two up. The pager calls
 * instantiateItem and destroyItem as pages come and go, then setPrimaryItem and finishUpdate.
 */
public abstract class PagerAdapter {

    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * The page the pager now shows.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Ends a round of instantiateItem, destroyItem and setPrimaryItem calls.
     */
    public void finishUpdate(ViewGroup container) {
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Tells the pager the page count changed. Pages are matched to the data by position.
     */
    public void notifyDataSetChanged() {
        // Every registered pager clamps its current page to the new count and rebuilds its live
        // pages.
        observable.notifyChanged();
    }

    /**
     * Only ViewPager registers here. There is no unregister, so an observer stays for the
     * adapter's lifetime.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }
}
