/*
 * A non-cancelable prompt with one button that starts an APK download through ClientRequest. The
 * download link comes from the arguments Bundle built by toBundle. As the download reports
 * progress, the button's text and clickability follow each reported state.
 */
package com.ixtalor.sdk.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.ViewHelper;
import com.ixtalor.sdk.data.api.ClientRequest;

public class UpdateDialog extends BaseDialogFragment {
    private static final String EXTRA_GAME_DOWNLOAD_LINK = "game_download_link";
    private TextView tvSubmit;

    public static Bundle toBundle(String link) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_GAME_DOWNLOAD_LINK, link);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_update";
    }

    @Override
    protected void initData() {
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // Without arguments or a link, an empty string is passed to the download.
        final String gameDownloadLink = arguments.getString(EXTRA_GAME_DOWNLOAD_LINK, "");

        ViewHelper.setSingleClick(tvSubmit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadApk(gameDownloadLink);
            }
        });
    }

    @Override
    protected void initView(View rootView) {
        setCancelable(false);
        tvSubmit = findViewById(rootView, "xt_tv_confirm_submit");
    }

    /**
     * Each reported state sets both the button's clickability and its label. While a state has
     * state.state false, further taps are blocked.
     */
    private void downloadApk(String link) {
        ClientRequest.with().downloadApk(
                getActivity(), link, new ClientRequest.OnDownloadListener() {
                    @Override
                    public void onDownloadChanged(ClientRequest.DownloadState state) {
                        tvSubmit.setClickable(state.state);
                        tvSubmit.setText(state.text);
                    }
                });
    }
}
