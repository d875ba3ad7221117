/*
 * Serves a pager with fragments built from a list of OnFragmentResult factories, one per page.
 * instantiateItem and destroyItem open a shared FragmentTransaction only when needed and batch
 * their add, attach and detach steps into it; finishUpdate commits that transaction and clears it.
 * Each fragment is tagged by container id and position, so a page that was detached is found again
 * by tag and reattached rather than built anew. setPrimaryItem tracks the current page, switching
 * its menu and user-visible hint on and the previous page's off.
 */
package com.ixtalor.core.widget.viewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentPageAdapter extends PagerAdapter {

    /**
     * Page factories in page order; getCount, getPageTitle and instantiateItem index into it by
     * position. It is public and mutable, so edits made directly rather than through
     * setDataChanged are not followed by notifyDataSetChanged.
     */
    public final List<OnFragmentResult> currentList = new ArrayList<>();

    /**
     * True only while finishUpdate is committing; a nested finishUpdate during that commit skips
     * its own commit and just drops the transaction reference.
     */
    private boolean mExecutingFinishUpdate;
    private final FragmentManager mFragmentManager;
    /**
     * Null when nothing is batched; the first instantiateItem or destroyItem after a commit begins
     * a new one.
     */
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    public FragmentPageAdapter(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    /**
     * Container id 5 and position 2 give "android:switcher:5:2"; the tag depends only on these two
     * values, not on which factory sits at that position.
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach, unlike remove, keeps the fragment in the manager under its tag, so
        // instantiateItem can find and reattach it later.
        mCurTransaction.detach(fragment);
        // Clearing the reference stops setPrimaryItem from later switching the flags of a page
        // that is no longer shown.
        if (fragment.equals(mCurrentPrimaryItem)) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            if (!mExecutingFinishUpdate) {
                try {
                    mExecutingFinishUpdate = true;
                    // Allowing state loss lets the commit run even after the host has saved its
                    // state, at the cost that this change may be missing after a restore.
                    mCurTransaction.commitAllowingStateLoss();
                } finally {
                    mExecutingFinishUpdate = false;
                }
            }
            mCurTransaction = null;
        }
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside currentList throw IndexOutOfBoundsException.
        return currentList.get(position).createTitle();
    }

    public List<String> getTitles() {
        List<String> titles = new ArrayList<>();
        for (OnFragmentResult bean : currentList) {
            titles.add(bean.createTitle());
        }
        return titles;
    }

    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // 根据自定义的方法，生成对应的tag
        String name = makeFragmentName(container.getId(), position);
        // A hit means the page was built before and only detached, so it is reattached; otherwise
        // the factory builds a new fragment, added under the same tag.
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = currentList.get(position).createFragment();
            mCurTransaction.add(container.getId(),
                    fragment,
                    name);
        }

        // New and reattached pages start hidden; only setPrimaryItem turns the menu and visible
        // hint on.
        if (fragment != mCurrentPrimaryItem) {
            // 设置fragment不可见
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }



    @Override
    public boolean isViewFromObject(View view, Object o) {
        return ((Fragment) o).getView() == view;
    }

    /**
     * The elements are copied into currentList, so later changes to the passed list do not reach
     * the adapter.
     */
    public FragmentPageAdapter setDataChanged(List<OnFragmentResult> list) {
        currentList.clear();
        currentList.addAll(list);
        notifyDataSetChanged();
        return this;
    }

    public FragmentPageAdapter setDataChanged(OnFragmentResult... arr) {
        return setDataChanged(Arrays.asList(arr));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Calling again with the page that is already current changes nothing.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }
}
