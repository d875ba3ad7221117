package com.ixtalor.sdk.ui.common;

import android.app.Activity;

/**
 * 游戏公告
 */
public interface INoticeApiProvider {

    /**
     * Fetches the current game notice and shows it when there is one.
     */
    void getNoticeContent(Activity context);

    /**
     * Shows the given notice as it is, without fetching.
     */
    void showNoticeDialog(Activity context, String title, String content, String href);
}
