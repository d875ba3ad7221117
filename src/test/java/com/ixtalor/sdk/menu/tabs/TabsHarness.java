package com.ixtalor.sdk.menu.tabs;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.menu.MenuFragment;

import static org.robolectric.Shadows.shadowOf;

/** The side menu opened by a logged-in player; rows, buttons and dialogs tapped as a player taps them. */
public abstract class TabsHarness extends JobHarness {

    /**
     * Set by openMenu. tab and menuDot need it.
     */
    protected MenuFragment menu;

    /** Logs the seeded player in, opens the menu and taps the tab row at this index. */
    protected <F extends Fragment> F openTab(int index, Class<F> type) {
        openMenu();
        return tab(index, type);
    }

    protected void openMenu() {
        loginAsSeededPlayer();
        XTApiManager.with().showMenu(true);
        menu = await(MenuFragment.class);
    }

    /** Taps the menu's tab row at this index. */
    protected <F extends Fragment> F tab(int index, Class<F> type) {
        tapRow(view(menu.getView(), "menu_list_view"), index);
        return await(type);
    }

    /** Whether the menu row at this index shows its red dot. */
    protected boolean menuDot(int index) {
        AdapterView<?> tabs = view(menu.getView(), "menu_list_view");
        return view(row(tabs, index), "menu_tab_badge").getVisibility() == View.VISIBLE;
    }

    /** Taps the row at this position of a list or grid. */
    protected static void tapRow(AdapterView<?> list, int position) {
        // The clicked view is a freshly bound row, not the one on screen. The item ID comes from
        // the adapter.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    /** The row at this position, bound as the list binds it. */
    protected static View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter inflate and bind anew, so reads reflect its current
        // data.
        return ((ListAdapter) list.getAdapter()).getView(position, null, list);
    }

    /** Waits until the list holds this many rows. */
    protected void rows(AdapterView<?> list, int count) {
        // Waits rather than asserts, since the count can lag the list's load.
        waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
    }

    /** Confirms the "go to the app" prompt and returns the link it opened. */
    protected String confirmAndOpened() {
        click(await(MsgAlertDialog.class), "msg_alert_confirm");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }
}
