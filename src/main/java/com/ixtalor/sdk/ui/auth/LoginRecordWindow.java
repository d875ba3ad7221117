/*
 * Shows a dropdown of saved login records under an anchor view, optionally filtered by auth type.
 * create must run first: it stores the anchor, inflates the list and sets the adapter, and show
 * does nothing while no anchor is stored. Choosing a row passes that record to the item callback
 * and closes the popup. Every close, whatever triggers it, clears the showing flag and runs the
 * dismiss callback. The overridden pause, stop and destroy hooks each close the popup.
 */
package com.ixtalor.sdk.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixtalor.core.callback.OnConsumer;
import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.LoginRecord;
import com.ixtalor.sdk.ui.auth.adapter.LoginListAdapter;

public class LoginRecordWindow extends ActivityLifecycleCompat {

    /**
     * PopupWindow
     */
    private final PopupWindow popupWindow;

    /**
     * 父布局
     */
    private View parent;

    /**
     * 适配器
     */
    private LoginListAdapter adapter;

    /**
     * 是否正在显示
     */
    private boolean isShowing;

    /**
     * 点击item回调，返回当前点击的登录记录
     */
    private OnConsumer<LoginRecord> onItemClickCallback;

    /**
     * PopupWindow消失时的回调
     */
    private Runnable onDismissCallback;

    public LoginRecordWindow(Context context) {
        super(context);
        popupWindow = new PopupWindow(context);
        // Closing on an outside touch needs a background drawable on the popup; a transparent one
        // leaves the list's own look unchanged.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void create(View parent) {
        this.parent = parent;
        Activity activity = getActivity();
        View view = LayoutInflater.from(activity).inflate(ResHelper.getLayout(getActivity(), "xt_popwind_login_record"), null);
        popupWindow.setContentView(view);
        // Copies the anchor's width at this moment; show applies the width again because the
        // anchor may not be measured yet.
        popupWindow.setWidth(parent.getWidth());
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView list = ResHelper.findViewById(view, "list");
        list.setAdapter(adapter = new LoginListAdapter(this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemClickCallback != null) {
                    // Skips the callback if the position is past the current data, for example
                    // after the list has changed; the popup closes either way.
                    if (adapter.getCount() > position) {
                        onItemClickCallback.accept(adapter.getItem(position));
                    }
                }
                dismiss();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The flag is cleared in the listener, not in dismiss, so closes caused by outside
                // touches are tracked as well.
                isShowing = false;
                if (onDismissCallback != null) {
                    onDismissCallback.run();
                }
            }
        });
    }

    public void dismiss() {
        // Does nothing when the popup is not showing, so the lifecycle hooks can call it at any
        // time.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    protected void onDestroy(Activity activity) {
        super.onDestroy(activity);
        dismiss();
    }

    @Override
    protected void onPause(Activity activity) {
        super.onPause(activity);
        dismiss();
    }

    @Override
    protected void onStop(Activity activity) {
        super.onStop(activity);
        dismiss();
    }

    public void setOnDismissCallback(Runnable callback) {
        this.onDismissCallback = callback;
    }

    public void setOnItemClickCallback(OnConsumer<LoginRecord> callback) {
        this.onItemClickCallback = callback;
    }

    public void show() {
        // Passes a null type; AccountManager decides which records a null type returns.
        show(null);
    }

    public void show(AuthType authType) {
        if (popupWindow != null && parent != null) {
            // Drops the popup 10 pixels below the anchor, then loads the records for the type and
            // resizes to the anchor's current width.
            popupWindow.showAsDropDown(parent, 0, 10);
            adapter.setDataChanged(AccountManager.with().findLoginRecordByType(authType));
            popupWindow.update(parent.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            isShowing = true;
        }
    }
}
