/*
 * Exercises showPicture through the gallery and camera paths. The test plays both the system and
 * the game: it takes each intent the SDK starts for a result, answers it, and passes the result
 * back through XTApiManager.onActivityResult the way a game would. MediaStand is a content
 * provider registered under the "media" authority that answers every query with one prepared file.
 * The gallery test follows pick, crop and the saved picture handed to the callback. The camera
 * test follows the permission request, a denial leading to app settings, a device with no camera,
 * and the capture intent once permission is granted.
 */
package com.ixtalor.sdk.session;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.ixtalor.core.util.ResHelper;

import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.ui.picture.PictureSelectorDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picture selection through showPicture, with the game forwarding onActivityResult.
 */
public class PictureJobTest extends SessionHarness {

    /** The device's media store: every picked picture is this file. */
    public static class MediaStand extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test sets the
         * file here. It must be non-null before any query runs, or query throws.
         */
        static File picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns a single DATA row holding the picked file's path, whatever uri, projection
            // or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{picked.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // No writes are supported: insert returns null, and delete and update both report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Files the game's showPicture callback receives, in order.
     */
    private final List<File> pictures = new CopyOnWriteArrayList<>();

    /** The one screen the SDK started for a result, or fails when it started none or more. */
    private ShadowActivity.IntentForResult startedOnce() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The next pending start must be empty, so an SDK that starts two screens for one action,
        // such as the camera twice, fails here.
        assertNull("started twice", shadowOf(activity).peekNextStartedActivityForResult());
        return started;
    }

    /** The game forwards what its activity gets back to the SDK. */
    private void forward(ShadowActivity.IntentForResult started, Intent data) {
        // The original request code goes back with RESULT_OK; that code is how the SDK matches the
        // result to the request it made.
        XTApiManager.with().onActivityResult(activity, started.requestCode, Activity.RESULT_OK, data);
        settle();
    }

    /** The player answers the system's permission dialog; the result goes to the screen that asked. */
    private void answerPermissions(boolean grant) {
        ShadowActivity.IntentForResult request = startedOnce();
        // Granting updates the app's permissions before the answer arrives, so any permission
        // check the SDK makes afterwards sees them; a denial leaves them as they are.
        if (grant) shadowApp().grantPermissions(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        answerPermissionRequest(request, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        settle();
    }

    /** A gallery pick is cropped to 480×480 and the file handed to the game. */
    @Test
    public void galleryPictureIsCroppedAndHandedToTheGame() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // mkdirs must report true, so the DCIM/Camera directory must not exist beforehand.
        assertTrue(camera.mkdirs());
        MediaStand.picked = new File(camera, "IMG_0001.jpg");
        assertTrue(MediaStand.picked.createNewFile());
        Robolectric.setupContentProvider(MediaStand.class, "media");
        // Storage permissions are granted up front so the gallery path asks for none, and the
        // first screen started is the pick checked below.
        shadowApp().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        register();
        XTApiManager.with().showPicture(pictures::add);
        click(await(PictureSelectorDialog.class), "picture_selector_gallery");
        settle();
        assertNull(shown(PictureSelectorDialog.class));

        ShadowActivity.IntentForResult pick = startedOnce();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        forward(pick, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = startedOnce();
        // An empty Intent is forwarded as the crop result, and that is enough for the SDK to hand
        // over the file. The crop asked for 480 by 480 output.
        forward(crop, new Intent());
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(480, crop.intent.getIntExtra("outputX", 0));
        assertEquals(480, crop.intent.getIntExtra("outputY", 0));

        assertEquals(1, pictures.size());
        File picture = pictures.get(0);
        // The saved picture must sit in Pictures/<app label>, named IMG_ followed by eight digits,
        // an underscore and six digits.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(activity.getApplicationInfo().labelRes));
        assertEquals(album, picture.getParentFile());
        assertTrue(picture.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
    }

    /**
     * The camera asks for its permission first; once the player grants it the camera opens
     * once. A permanent denial leads to the app's settings. A device without a camera gets
     * "启动相机失败".
     */
    @Test
    public void cameraOpensOnceAfterThePermissionIsGranted() {
        register();
        XTApiManager.with().showPicture(pictures::add);
        PictureSelectorDialog dialog = await(PictureSelectorDialog.class);
        click(dialog, "picture_selector_camera");
        // The first answer denies, which brings a dialog with the xt_permissions_setting_tips
        // message. Its positive button opens this app's details screen in Settings.
        answerPermissions(false);
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ResHelper.getString(activity, "xt_permissions_setting_tips"),
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedOnce().intent.getAction());

        // The second try is granted, but the device has no camera feature yet, so the player sees
        // 启动相机失败.
        click(dialog, "picture_selector_camera");
        answerPermissions(true);
        assertEquals("启动相机失败", toast());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        XTApiManager.with().showPicture(pictures::add);
        dialog = await(PictureSelectorDialog.class);
        // With the camera feature on and CAMERA revoked again, the SDK must ask once more. The
        // granted answer then leads to a single ACTION_IMAGE_CAPTURE start.
        shadowApp().denyPermissions(Manifest.permission.CAMERA);
        click(dialog, "picture_selector_camera");
        answerPermissions(true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, startedOnce().intent.getAction());
    }
}
