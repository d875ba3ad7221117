/*
 * Checks the welfare tab at menu index 2. With the server up, the grid binds two items, and
 * tapping the second asks to open the game app through a VIEW intent carrying a custom-scheme
 * link. With the server stopped, the tab shows its no-data placeholder instead of the grid.
 */
package com.ixtalor.sdk.menu.tabs;

import android.widget.GridView;

import com.ixtalor.sdk.ui.welfare.WelfareFragment;

import org.junit.Test;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The welfare tab. */
public class WelfareTabTest extends TabsHarness {

    @Test
    public void gridItemOpensTheApp() {
        WelfareFragment welfare = openTab(2, WelfareFragment.class);
        GridView grid = view(welfare, "welfare_grid_view");
        rows(grid, 2);
        assertEquals("签到领元宝", text(row(grid, 0), "xt_tv_title"));
        tapRow(grid, 1);
        // confirmAndOpened returns the started intent's action and data joined by a space.
        assertEquals("android.intent.action.VIEW xt3011://gameapp?page=homepage", confirmAndOpened());
    }

    /** A network error shows 敬请期待, not an empty grid. */
    @Test
    public void networkErrorShowsComingSoon() {
        openMenu();
        // The server stops only after openMenu, so login and the menu load succeed and only the
        // tab's own request fails.
        XtServerStandIn.stop();
        WelfareFragment welfare = tab(2, WelfareFragment.class);
        waitFor("placeholder", () -> visible(welfare, "xt_layout_no_data_root"));
        assertEquals("敬请期待", text(welfare, "xt_tv_no_data"));
        assertFalse(visible(welfare, "welfare_grid_view"));
    }
}
