/*
 * A process-wide object that sends form POSTs, checks for an app update and downloads the update
 * APK. getUpdateResult posts to the update endpoint and shows UpdateDialog when the answer carries
 * a link. downloadApk copies the APK on a new background thread and sends each progress report
 * through notifyDownload, which builds a DownloadState and posts the listener call via
 * TaskControllerImpl.autoPost. Once the copy completes, the installer intent is posted the same
 * way.
 */
package com.ixtalor.sdk.data.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.http.HttpTask;
import com.ixtalor.core.http.RequestParams;
import com.ixtalor.core.provider.FileProvider;
import com.ixtalor.core.task.TaskControllerImpl;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.ui.common.UpdateDialog;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * The SDK's HTTP facade. Requests are form-encoded UTF-8 POSTs of exactly the caller's fields,
 * logged through HttpLoggerWrapper; callbacks run on the main thread, prepare() off it.
 */
public class ClientRequest {

    /**
     * Created once when the class loads, and the class keeps no other state, so every caller of
     * with() shares this instance.
     */
    private static final ClientRequest request = new ClientRequest();

    public static ClientRequest with() {
        return request;
    }

    /**
     * Posts without form fields.
     */
    public <T> void post(String url, Callback.CommonCallback<T> callback) {
        post(url, Collections.<String, String>emptyMap(), callback);
    }

    /**
     * A PrepareCallback gets prepare(answer text) and then onSuccess(its result); a
     * CommonCallback&lt;String&gt; gets the answer text. Non-2xx answers and transport failures end
     * in onError with an HttpException. onFinished runs last.
     */
    public <T> void post(String url, Map<String, String> params, Callback.CommonCallback<T> callback) {
        // Each map entry becomes one form field, so the empty map passed by the two-argument post
        // produces a POST with no fields.
        RequestParams requestParams = new RequestParams(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.addParameter(entry.getKey(), entry.getValue());
        }
        // A new HttpTask is built and started for every call, so requests never share state.
        new HttpTask<>(requestParams, callback, HttpLoggerWrapper.with()).start();
    }

    /**
     * Asks whether a newer build exists. Only {"code":1,"data":{"link":"<apk url>"}} offers one,
     * which opens the non-cancelable UpdateDialog; any other answer or a failure does nothing.
     */
    public void getUpdateResult(final Activity activity) {
        post(HostConstants.getUpdateInfo, new Callback.PrepareCallback<String, String>() {
            @Override
            public String prepare(String rawResult) throws Throwable {
                JSONObject root = new JSONObject(rawResult);
                JSONObject data = root.optJSONObject("data");
                // Returns an empty string unless code equals ResultBody.SUCCESS and data is an
                // object. optString also returns an empty string when link is absent, so onSuccess
                // then gets "" and shows no dialog.
                return root.optInt("code") == ResultBody.SUCCESS && data != null ? data.optString("link") : "";
            }

            @Override
            public void onSuccess(String link) {
                if (TextHelper.isNotEmpty(link)) {
                    new UpdateDialog().showDialog(activity.getFragmentManager(),
                            UpdateDialog.class.getSimpleName(), UpdateDialog.toBundle(link));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogHelper.e("检查更新失败：" + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Downloads the APK into the app's external Download folder (covered by
     * xt_file_provider_paths), reporting on the main thread, then opens the installer.
     */
    public void downloadApk(final Activity activity, final String link, final OnDownloadListener listener) {
        // The name is fixed, and FileOutputStream truncates the file, so each download overwrites
        // the previous update.apk.
        final File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // This first report is posted before the thread starts, so the listener shows 0% at once.
        notifyDownload(listener, false, "正在下载 0%");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        // getContentLength returns -1 when the server sends no length, and the
                        // progress text then counts kilobytes instead of percent.
                        long total = conn.getContentLength();
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        String text = "";
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // For example, total 2,000,000 and done 500,000 give 500,000 * 100 /
                            // 2,000,000 = 25, so the text is "正在下载 25%". With an unknown length
                            // and done 10,240, it is 10,240 / 1024 = 10, so the text is "正在下载
                            // 10KB". The arithmetic is long, so the multiplication by 100 does not
                            // overflow for any realistic size.
                            String next = total > 0 ? "正在下载 " + done * 100 / total + "%" : "正在下载 " + done / 1024 + "KB";
                            // Only a changed text is posted, so the main thread gets one report
                            // per percent or kilobyte step, not one per 8 KB read.
                            if (!next.equals(text)) {
                                notifyDownload(listener, false, text = next);
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    LogHelper.e("下载失败：" + e);
                    // Any IOException here, including from opening the URL or from a read, ends
                    // the thread. state is true with the retry text, and the installer is never
                    // opened.
                    notifyDownload(listener, true, "下载失败，点击重试");
                    return;
                }
                // Reached only after the whole stream has been copied and both streams are closed,
                // so the file is complete when the installer reads it.
                notifyDownload(listener, true, "下载完成，点击安装");
                TaskControllerImpl.with().autoPost(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The authority is the package name plus ".fileprovider" and must match a
                        // FileProvider declared for the app. The read-permission flag is what lets
                        // the installer open the content URI.
                        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file),
                                "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * The listener is dereferenced inside the posted runnable, so a null listener fails later on
     * the posting thread, not here.
     */
    private static void notifyDownload(final OnDownloadListener listener, boolean state, CharSequence text) {
        final DownloadState downloadState = new DownloadState(state, text);
        TaskControllerImpl.with().autoPost(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadChanged(downloadState);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadChanged(DownloadState state);
    }

    /**
     * state is false while the download runs and true once it has finished or failed.
     */
    public static class DownloadState {
        public final boolean state;
        public final CharSequence text;

        DownloadState(boolean state, CharSequence text) {
            this.state = state;
            this.text = text;
        }
    }
}
