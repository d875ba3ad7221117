/*
 * Builds the fragment for one pager page and gives its title, empty by default.
 */
package com.ixtalor.core.widget.viewpager;

import android.app.Fragment;

public abstract class OnFragmentResult {

    public abstract Fragment createFragment();

    public String createTitle() {
        return "";
    }
}
