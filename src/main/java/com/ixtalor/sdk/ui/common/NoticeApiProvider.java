/*
 * Fetches the current game notice from the server and shows it in a GameNoticeDialog on the given
 * activity. The request carries the login token only when one exists. prepare turns the raw JSON
 * into a ResultBody, and onSuccess decides whether there is anything to show. Failures and
 * cancellations are only logged; nothing is shown to the user.
 */
package com.ixtalor.sdk.ui.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.GameNotice;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 游戏公告实现类
 */
public class NoticeApiProvider implements INoticeApiProvider {
    /**
     * A fixed tag, so a new notice dialog can find and replace one already on screen.
     */
    private static final String TAG_NOTICE_DIALOG = GameNoticeDialog.class.getSimpleName();

    @Override
    public void getNoticeContent(final Activity context) {
        HashMap<String, String> params = new HashMap<>();
        String token = AccountManager.with().getToken();
        if (TextHelper.isNotEmpty(token)) {
            params.put("token", token);
        }

        ClientRequest.with().post(HostConstants.getGameNotice, params,
                new Callback.PrepareCallback<String, ResultBody<GameNotice>>() {
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        LogHelper.e("获取当前游戏公告失败：" + cex.getMessage());
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        LogHelper.e("获取当前游戏公告失败：" + ex.getMessage());
                    }

                    @Override
                    public void onFinished() {
                    }

                    // A notice is shown only when all three checks pass: a success code, a
                    // non-null notice and a non-empty href. A notice with a title and content but
                    // no href is not shown.
                    @Override
                    public void onSuccess(ResultBody<GameNotice> result) {
                        GameNotice gameNotice = result.getData();
                        if (result.getCode() == ResultBody.SUCCESS && gameNotice != null &&
                                TextHelper.isNotEmpty(gameNotice.getHref())) {
                            showNoticeDialog(context, gameNotice.getTitle(),
                                    gameNotice.getContent(), gameNotice.getHref());
                        } else {
                            LogHelper.e("当前游戏暂无公告！");
                        }
                    }

                    // optInt and optString give 0 and "" for missing keys. A response without
                    // "code" therefore never equals SUCCESS unless SUCCESS is 0. Text that is not
                    // valid JSON makes the JSONObject constructor throw. If "data" is present but
                    // not an object, all three fields become "". That notice has an empty href, so
                    // onSuccess logs that there is no notice instead of showing one.
                    @Override
                    public ResultBody<GameNotice> prepare(String rawResult)
                            throws Throwable {
                        JSONObject jsonObject = new JSONObject(rawResult);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");

                        ResultBody<GameNotice> resultBody;
                        if (code == ResultBody.SUCCESS && jsonObject.has("data")) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            String href = data != null ? data.optString("href") : "";
                            String title = data != null ? data.optString("title") : "";
                            String content = data != null ? data.optString("content") : "";
                            GameNotice gameNotice = new GameNotice(title, href, content);
                            resultBody = ResultBody.create(gameNotice, code, msg);
                        } else {
                            resultBody = ResultBody.create(code, msg);
                        }
                        return resultBody;
                    }
                });
    }

    /**
     * Does nothing for a null or finishing activity. The Bundle keys title, message and link are
     * the ones the notice dialog receives.
     */
    @Override
    public void showNoticeDialog(Activity context, String title, String content, String href) {
        if (context != null && !context.isFinishing()) {
            FragmentManager fragmentManager = context.getFragmentManager();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", content);
            args.putString("link", href);

            String tag = TAG_NOTICE_DIALOG;
            Fragment localFragment = fragmentManager.findFragmentByTag(tag);
            // An earlier notice dialog is removed only if it is visible, and the new one is then
            // shown under the same tag.
            if (localFragment != null && localFragment.isVisible()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(localFragment).commitAllowingStateLoss();
            }

            GameNoticeDialog gameNoticeDialog = new GameNoticeDialog();
            gameNoticeDialog.showDialog(fragmentManager, tag, args);
        }
    }
}
