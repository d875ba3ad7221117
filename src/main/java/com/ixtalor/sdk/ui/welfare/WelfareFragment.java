/*
 * Shows welfare entries in a grid, falling back to a no-data panel with a fixed message when
 * nothing can be shown. initView binds the toolbar, the empty-state views and the grid to the
 * shared adapter. initData posts a request whose callbacks either feed the parsed list into that
 * adapter or switch to the empty state. Tapping any grid cell opens a dialog whose confirm button
 * passes a URL built for "homepage" to Constant.start3011APP.
 */
package com.ixtalor.sdk.ui.welfare;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.WelfareList;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.welfare.adapter.WelfareListAdapter;

import java.util.List;

public class WelfareFragment extends BaseFragment {

    private RelativeLayout layoutNoDataRoot;

    private TextView tvNoData;

    private GridView gridView;

    /**
     * Created with the fragment, so the same instance is attached in initView and filled by the
     * request callback.
     */
    private final WelfareListAdapter adapter = new WelfareListAdapter();

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_welfare";
    }

    @Override
    protected void initData() {
        // The callbacks use gridView, layoutNoDataRoot and tvNoData, which are assigned in
        // initView, so initView must have run before any result arrives.
        ClientRequest.with().post(HostConstants.getWelfare, new Callback.PrepareCallback<String, ResultBody<List<WelfareList>>>() {

            @Override
            public void onCancelled(CancelledException cex) {
                // A cancelled request and a failed request both end in the same empty state as an
                // empty result.
                LogHelper.e(cex.getMessage());
                gridView.setVisibility(View.GONE);
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("敬请期待");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e(ex.getMessage());
                gridView.setVisibility(View.GONE);
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("敬请期待");
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(ResultBody<List<WelfareList>> result) {
                // Three cases fall through to the empty state below: a code other than
                // ResultBody.SUCCESS, null data, or an empty list. Only a non-empty list, say of 4
                // entries, makes the grid visible with 4 cells.
                if (result.getCode() == ResultBody.SUCCESS) {
                    List<WelfareList> lists = result.getData();
                    if (lists != null && !lists.isEmpty()) {
                        gridView.setVisibility(View.VISIBLE);
                        adapter.setDataChanged(lists);
                        return;
                    }
                }
                gridView.setVisibility(View.GONE);
                layoutNoDataRoot.setVisibility(View.VISIBLE);
                tvNoData.setText("敬请期待");
            }

            @Override
            public ResultBody<List<WelfareList>> prepare(String rawData) throws Throwable {
                // Turns the raw response string into the typed ResultBody that onSuccess receives,
                // so parsing is done by WelfareList.format and not in the success handler.
                return WelfareList.format(rawData);
            }
        });
    }

    @Override
    protected void initView(View view) {
        MaterialToolBar materialToolBar = findViewById(view, "welfare_toolbar");
        materialToolBar.setTitleSize(16f);
        materialToolBar.setTitleCentered(true);
        materialToolBar.setTitleStyle(1);

        layoutNoDataRoot = findViewById(view, "xt_layout_no_data_root");
        tvNoData = findViewById(view, "xt_tv_no_data");
        ImageView icon = findViewById(view, "xt_iv_no_data_icon");
        // The empty-state icon is set up front, so the panel is ready whenever a callback reveals
        // it.
        icon.setImageResource(getDrawableId("xt_welfare_bg"));

        gridView = findViewById(view, "welfare_grid_view");
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every cell leads to the same dialog; the clicked position and id are not used.
                showAlertDialog();
            }
        });

    }

    private void showAlertDialog() {
        new MsgAlertDialog.Builder()
                .setTitle("提示")
                .setMessage("前往APP查看更多福利")
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Constant.getAppAuthUrl() serves as a format pattern with "homepage"
                        // substituted in, and the result is handed on with the hosting activity.
                        String appAuthUrl = String.format(Constant.getAppAuthUrl(), "homepage");
                        Constant.start3011APP(getActivity(), appAuthUrl);
                    }
                })
                .show(getChildFragmentManager());
    }
}
