/*
 * Shows a dialog with the app's icon and name, a list of notes, a footer listing the permissions
 * not yet granted, a privacy-policy checkbox, and cancel and confirm buttons. Confirm calls
 * requestPermissions, which either dismisses the dialog and fires the confirm listener when every
 * PERMISSION entry is held (or below API 23), or asks for the permissions under
 * REQUEST_PERMISSION_CODE. The fragment implements PermissionCallbacks, and its granted and denied
 * methods handle the outcome. The isCheckPrivacyPolicy flag decides whether confirm is selected
 * and clickable, and accepting the policy dialog turns it on. onStart and onResume rebuild the
 * missing-permission list and resize the window, so coming back from system settings shows the
 * current state.
 */
package com.ixtalor.sdk.ui.agreement;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.permissions.PermissionCallbacks;
import com.ixtalor.core.permissions.PermissionGranted;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.permissions.RationaleDialogFragment;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.DeviceHelper;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.db.OptionManager;
import com.ixtalor.sdk.data.model.PermissionsDescription;

import java.util.ArrayList;
import java.util.List;

public class PermissionsPromptDialog extends BaseDialogFragment implements PermissionCallbacks {
    private static final int REQUEST_PERMISSION_CODE = 2000;
    /**
     * onPermissionsGranted compares the granted list's size with PERMISSION.length, so confirming
     * through that path needs all three entries granted in a single result.
     */
    public static final String[] PERMISSION = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Created once for the footer list and refilled by refreshPermissionsApplyList.
     */
    private final PermissionsDescriptionListAdapter descriptionListAdapter = new PermissionsDescriptionListAdapter();
    private ImageView applicationIcon = null;
    private TextView applicationName = null;
    private ListView contentListView = null;
    private ListView permissionsListView = null;
    private View.OnClickListener onCancelListener = null;
    private View.OnClickListener onConfirmListener = null;
    private ImageView privacyPolicyCheckIcon = null;
    private TextView confirm = null;
    /**
     * Starts checked, and initView copies this state to both the check icon and the confirm
     * button.
     */
    private boolean isCheckPrivacyPolicy = true;

    /**
     * Shows the note strings from a string-array resource. A null array gives zero rows, and
     * getItem then returns an empty string.
     */
    private static class DescriptionListAdapter extends BaseAdapter {
        private final String[] currentList;

        public DescriptionListAdapter(Context context) {
            this.currentList = ResHelper.getStringArray(context, "xt_permissions_description_note");
        }

        @Override
        public int getCount() {
            return currentList != null ? currentList.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return currentList != null ? currentList[position] : "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(ResHelper.getLayout(parent.getContext(), "xt_item_permissions_description_note"), null);
                holder = new ViewHolder();
                holder.noteText = ResHelper.findViewById(convertView, "permissions_description_note");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.noteText.setText(currentList != null ? currentList[position] : "");
            return convertView;
        }

        private static class ViewHolder {
            private TextView noteText;

            private ViewHolder() {
            }
        }
    }

    /**
     * The footer holds the second list. It gets the permission adapter and an initial fill here,
     * while permissionsListView is first set.
     */
    private View createFooterView(Context context) {
        View view = LayoutInflater.from(context).inflate(ResHelper.getLayout(context, "xt_dialog_permissions_prompt_footer"), null);
        this.permissionsListView = findViewById(view, "permissions_description_list");
        this.permissionsListView.setAdapter(this.descriptionListAdapter);
        refreshPermissionsApplyList();
        return view;
    }

    /**
     * Uses the manifest label resource when one exists. Otherwise it falls back to the stored game
     * name, or an empty string when that name is empty.
     */
    private String getApplicationName() {
        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        return (applicationInfo == null || applicationInfo.labelRes == 0) ? TextHelper.isNotEmpty(OptionManager.with().getGameName()) ? OptionManager.with().getGameName() : "" : getString(applicationInfo.labelRes);
    }

    /**
     * Builds one row per missing group, phone state first and then storage. Storage counts as
     * missing if either read or write is not held. Both groups missing gives two rows, and
     * everything granted gives an empty list.
     */
    private List<PermissionsDescription> getPermissionsApplyList() {
        boolean hasPhonePermission = PermissionHelper.hasPermissions(getActivity(), "android.permission.READ_PHONE_STATE");
        List<PermissionsDescription> result = new ArrayList<>();
        if (!hasPhonePermission) {
            result.add(PermissionsDescription.create(getDrawableId("xt_small_default_select"), getString("xt_permissions_device_info"), getString("xt_permissions_device_description")));
        }
        if (!PermissionHelper.hasPermissions(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
            result.add(PermissionsDescription.create(getDrawableId("xt_small_default_select"), getString("xt_permissions_storage_info"), getString("xt_permissions_storage_description")));
        }
        return result;
    }

    /**
     * Before createFooterView runs, permissionsListView is null, so only the adapter data changes.
     * The height fit is posted so that it measures the rows after they are laid out.
     */
    private void refreshPermissionsApplyList() {
        this.descriptionListAdapter.setDataChanged(getPermissionsApplyList());
        ListView listView = this.permissionsListView;
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    ViewHelper.autoCalculateListViewHeight(PermissionsPromptDialog.this.permissionsListView);
                }
            });
        }
    }

    /**
     * The width is 75% of the screen width in every case. Portrait also caps the height at 75%, so
     * a 1080x2400 screen gives 810x1800. Landscape uses the usable window height minus 200 px, so
     * a 1080 px high window with no insets gives 880.
     */
    private void refreshWindowSize(Configuration newConfig) {
        if (getActivity().getWindow() == null) {
            return;
        }
        int maxWidth = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenWidth(), 0.75d).intValue();
        int maxHeight = BigDecimalHelper.multiplyOperation(DisplayHelper.getScreenHeight(), 0.75d).intValue();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDialogWidthAndHeight(maxWidth, maxHeight);
            return;
        }
        // Landscape: use the usable display height minus a fixed margin
        Window dialogWindow = getDialog().getWindow();
        Display display = dialogWindow.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = maxWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = dialogWindow.getWindowManager().getCurrentWindowMetrics();
            // Insets are read ignoring visibility, so a hidden navigation bar or a display cutout
            // still lowers the height.
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            int insetsHeight = insets.top + insets.bottom;
            params.height = (metrics.getBounds().height() - insetsHeight) - 200;
        } else {
            // Before API 30, the display height is used directly with no separate inset
            // subtraction.
            params.height = display.getHeight() - 200;
        }
        dialogWindow.setAttributes(params);
    }

    /**
     * Runs from the confirm tap and again through the annotation once REQUEST_PERMISSION_CODE is
     * granted. It dismisses and confirms only when all PERMISSION entries are held, or below API 23
     * where runtime grants do not apply.
     */
    @PermissionGranted(REQUEST_PERMISSION_CODE)
    private void requestPermissions(View v) {
        boolean ready = PermissionHelper.hasPermissions(getActivity(), PERMISSION);
        // Below API 23, permissions are granted at install time, so the dialog confirms without
        // checking the result of hasPermissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ready) {
            if (onConfirmListener != null) {
                dismissAllowingStateLoss();
                onConfirmListener.onClick(v);
                return;
            }
        }
        // Otherwise every PERMISSION entry is requested, including any already held, and the
        // answer returns through onRequestPermissionsResult.
        PermissionHelper.requestPermissions(this, REQUEST_PERMISSION_CODE, PERMISSION);
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_permissions_prompt";
    }

    @Override
    protected void initData() {
        ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        this.applicationIcon.setImageResource(applicationInfo.icon);
        this.applicationName.setText(getApplicationName());
        DescriptionListAdapter adapter = new DescriptionListAdapter(getActivity());
        // The footer is added before setAdapter, because older ListView versions accept footers
        // only in that order.
        this.contentListView.addFooterView(createFooterView(getActivity()));
        this.contentListView.setAdapter(adapter);
    }

    @Override
    protected void initView(View root) {
        // The dialog cannot be dismissed by back or by tapping outside; it closes through cancel,
        // a confirmation, or a full grant.
        setCancelable(false);
        this.applicationIcon = findViewById(root, "xt_permissions_prompt_logo");
        this.applicationName = findViewById(root, "xt_permissions_prompt_title");
        this.contentListView = findViewById(root, "xt_permissions_description_list");
        TextView privacyPolicy = findViewById(root, "xt_privacy_policy");
        // Underlined so the policy text looks like a link.
        privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.getPaint().setAntiAlias(true);
        privacyPolicy.getPaint().setDither(true);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsPromptDialog.this.showPrivacyPolicy();
            }
        });
        LinearLayout privacyPolicyCheck = findViewById(root, "xt_privacy_policy_check");
        this.privacyPolicyCheckIcon = findViewById(root, "xt_privacy_policy_check_icon");
        this.privacyPolicyCheckIcon.setSelected(this.isCheckPrivacyPolicy);
        privacyPolicyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking the policy makes confirm unclickable, and checking it again restores
                // it.
                PermissionsPromptDialog.this.isCheckPrivacyPolicy = !PermissionsPromptDialog.this.isCheckPrivacyPolicy;
                PermissionsPromptDialog.this.privacyPolicyCheckIcon.setSelected(PermissionsPromptDialog.this.isCheckPrivacyPolicy);
                PermissionsPromptDialog.this.confirm.setSelected(PermissionsPromptDialog.this.isCheckPrivacyPolicy);
                PermissionsPromptDialog.this.confirm.setClickable(PermissionsPromptDialog.this.isCheckPrivacyPolicy);
            }
        });
        View cancel = findViewById(root, "xt_permissions_prompt_cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d("点击授权与隐私协议\"不同意\"按钮");
                // The cancel listener runs before the dialog is dismissed.
                if (PermissionsPromptDialog.this.onCancelListener != null) {
                    PermissionsPromptDialog.this.onCancelListener.onClick(v);
                }
                PermissionsPromptDialog.this.dismissAllowingStateLoss();
            }
        });
        this.confirm = findViewById(root, "xt_permissions_prompt_confirm");
        this.confirm.setSelected(this.isCheckPrivacyPolicy);
        this.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d("点击同意授权与隐私协议\"同意\"按钮");
                // Goes through the same method that the PermissionGranted annotation targets, so a
                // tap and a later grant follow one path.
                PermissionsPromptDialog.this.requestPermissions(v);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshWindowSize(newConfig);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The settings prompt appears only when some permission is permanently denied. Otherwise
        // nothing happens and the dialog stays open for another confirm.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            String tag = RationaleDialogFragment.class.getSimpleName();
            Bundle args = RationaleDialogFragment.toBundle(getString("xt_permissions_setting_tips"), getString("xt_permissions_to_setting"));
            RationaleDialogFragment rationaleDialog = new RationaleDialogFragment();
            rationaleDialog.setArguments(args);
            rationaleDialog.show(getChildFragmentManager(), tag);
            rationaleDialog.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this app's system settings page. When the user returns, onResume
                    // refreshes the footer list.
                    DeviceHelper.startCurrentApplicationSettingActivity(PermissionsPromptDialog.this.getActivity());
                }
            });
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The listener receives a null view on this path, unlike the confirm-tap path, which
        // passes the button.
        if (perms.size() == PERMISSION.length && onConfirmListener != null) {
            dismissAllowingStateLoss();
            onConfirmListener.onClick(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to PermissionHelper, with this fragment as the PermissionCallbacks
        // target.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Refreshing here too covers a return from the settings page, where grants may have
        // changed while the dialog stayed started.
        super.onResume();
        refreshPermissionsApplyList();
        refreshWindowSize(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first fill may run before the footer exists, so the list is refilled here once the
        // view is built.
        refreshPermissionsApplyList();
        refreshWindowSize(getResources().getConfiguration());
    }

    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setOnConfirmListener(View.OnClickListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    /**
     * Accepting the policy dialog forces the checkbox on and makes confirm clickable again.
     * Closing that dialog any other way leaves the current state unchanged.
     */
    public void showPrivacyPolicy() {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        dialog.showDialog(getChildFragmentManager(), "privacy_policy");
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsPromptDialog.this.isCheckPrivacyPolicy = true;
                PermissionsPromptDialog.this.privacyPolicyCheckIcon.setSelected(true);
                PermissionsPromptDialog.this.confirm.setSelected(PermissionsPromptDialog.this.isCheckPrivacyPolicy);
                PermissionsPromptDialog.this.confirm.setClickable(PermissionsPromptDialog.this.isCheckPrivacyPolicy);
            }
        });
    }

    /**
     * Holds the footer rows, and setDataChanged replaces all of them on each refresh.
     */
    private static class PermissionsDescriptionListAdapter extends BaseAdapter {
        private final List<PermissionsDescription> currentList = new ArrayList<>();

        @Override
        public int getCount() {
            return this.currentList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.currentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(ResHelper.getLayout(parent.getContext(), "xt_item_permissions_description"), null);
                holder = new ViewHolder();
                holder.check = ResHelper.findViewById(convertView, "xt_permissions_description_check");
                holder.title = ResHelper.findViewById(convertView, "xt_permissions_description_title");
                holder.description = ResHelper.findViewById(convertView, "xt_permissions_description_content");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PermissionsDescription item = this.currentList.get(position);
            holder.check.setImageResource(item.getCheck());
            holder.title.setText(item.getTitle());
            holder.description.setText(item.getDescription());
            return convertView;
        }

        public void setDataChanged(List<PermissionsDescription> list) {
            this.currentList.clear();
            this.currentList.addAll(list);
            notifyDataSetChanged();
        }

        public static class ViewHolder {
            private ImageView check;
            private TextView description;
            private TextView title;
        }
    }
}
