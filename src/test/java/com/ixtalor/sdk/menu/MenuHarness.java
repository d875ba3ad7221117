package com.ixtalor.sdk.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixtalor.sdk.JobHarness;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.common.FloatingView;
import com.ixtalor.sdk.ui.menu.MenuFragment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/** The menu jobs start from a logged-in player who taps the float button. */
public abstract class MenuHarness extends JobHarness {

    /** Taps the float button the SDK shows after login and waits for the account tab. */
    protected AccountFragment openMenu() {
        FloatingView ball = windowView(FloatingView.class);
        // The float button is a window view, not a fragment, so a missing one fails here and does
        // not leave a wait hanging.
        if (ball == null || !ball.isShown()) fail("no float button shown");
        ball.performClick();
        await(MenuFragment.class);
        return await(AccountFragment.class);
    }

    /** A shown screen of that class whose argument {@code key} is {@code value}, e.g. one page of a pager. */
    protected <F extends Fragment> F page(Class<F> type, String key, String value) {
        List<F> found = new ArrayList<>();
        waitFor(type.getSimpleName() + " " + value, () -> {
            // Cleared on each poll, so it holds only the matches from the latest pass.
            found.clear();
            collect(activity.getFragmentManager(), type, key, value, found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static <F extends Fragment> void collect(FragmentManager manager, Class<F> type, String key, String value, List<F> out) {
        // Iterates over a copy, so changes to the manager's list during the walk cannot break the
        // loop.
        for (Fragment fragment : new ArrayList<>(manager.getFragments())) {
            if (!fragment.isAdded()) continue;
            // A page counts only once it has a view and its argument matches.
            if (type.isInstance(fragment) && fragment.getView() != null && fragment.getArguments() != null
                    && value.equals(fragment.getArguments().getString(key))) out.add(type.cast(fragment));
            // Recurses because pager pages sit in child fragment managers.
            collect(fragment.getChildFragmentManager(), type, key, value, out);
        }
    }

    /** Taps an entry of the account tab and waits for the screen it opens. */
    protected <F extends Fragment> F entry(AccountFragment account, String id, Class<F> screen) {
        click(account, id);
        return await(screen);
    }

    /** The shown row of a list at this position, once the list has it. */
    protected View row(ListView list, int position) {
        // Children are indexed from the first visible row; for example, position 1 with first
        // visible 0 needs 2 children.
        waitFor("row " + position, () -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected void tapRow(ListView list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(row(list, position), position, position);
    }

    /** The player pulls a list up past its end, which asks for the next page. */
    protected static void pullUp(View springView) {
        long t = SystemClock.uptimeMillis();
        // A drag from y 2000 to 0 at x 10, with every event stamped at the same time t.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 2000}, {MotionEvent.ACTION_MOVE, 1900},
                {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            MotionEvent event = MotionEvent.obtain(t, t, step[0], 10, step[1], 0);
            springView.dispatchTouchEvent(event);
            // Each event goes back to the pool after it is dispatched.
            event.recycle();
        }
    }
}
