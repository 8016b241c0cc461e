/*
 * Drives PhotoSDK through the game activity. Each step calls a static entry point, takes the
 * Intent it started for a result, writes a real image where that Intent expects it, and hands a
 * result back through the shadow. sentPhoto then decodes the Base64 argument of the last logged
 * script, so every size check is on the image the scripts would receive. The tests cover gallery
 * picks with scaling and cropping, the camera's permission path with and without uCrop, and
 * saveImage.
 */
package com.syveza.photoapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** PhotoSDK bound to the game's activity, with the results handed back as Android would. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSDKTest {
    /**
     * The permission array the camera requests, and the one the test answers with.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private AppActivity game;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(game);
    }

    /**
     * Compresses a blank bitmap of the given size to PNG and closes the stream, so readers see the
     * whole file.
     */
    private static void writeImage(OutputStream out, int width, int height) throws IOException {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private File imageFile(int width, int height) throws IOException {
        // Each call creates a new temp name in the game's cache directory.
        File file = File.createTempFile("picked", ".png", game.getCacheDir());
        writeImage(new FileOutputStream(file), width, height);
        return file;
    }

    /** The photo that the last callback sent to the scripts, checked to be a JPEG. */
    private static Bitmap sentPhoto() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        // Takes the last entry, because earlier steps in the same test log their own scripts.
        String script = logs.get(logs.size() - 1).msg;
        String prefix = "ryyl.platform.androidTakePhotoCb('";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("')"));
        // Removes the prefix and the two closing characters, the quote and the parenthesis.
        String base64 = script.substring(prefix.length(), script.length() - 2);
        // Every source written here is a PNG, so this shows PhotoSDK re-encodes before sending.
        assertTrue(base64.startsWith("/9j/"));
        return PhotoSDK.base64ToBitmap(base64);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing one "WxH" string shows both sides when the check fails.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private ShadowActivity.IntentForResult started(int requestCode) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Checking the request code also checks that starts happen in the expected order.
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void galleryPhotoIsSentScaledOrCropped() throws IOException {
        // Mode 0 sends the pick straight to the game, using request code 0 for the pick.
        PhotoSDK.openGallery("7", 0);
        ShadowActivity.IntentForResult pick = started(0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile(2000, 1500))));
        // 2000x1500 comes back as 800x600, with both sides scaled by 0.4 so the 4:3 ratio is kept.
        assertSize(800, 600, sentPhoto());

        PhotoSDK.openGallery("7", 0);
        pick = started(0);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile(300, 200))));
        // A 300x200 pick comes back at its own size, so it is not enlarged.
        assertSize(300, 200, sentPhoto());

        // Mode 1 passes the pick to a crop screen, with request code 2, before anything is sent.
        PhotoSDK.openGallery("7", 1);
        pick = started(0);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile(300, 200))));
        ShadowActivity.IntentForResult crop = started(2);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop Intent names a file Uri for its output. Writing 420x400 there plays the crop
        // app's part.
        writeImage(new FileOutputStream(output.getPath()), 420, 400);
        // The result Intent is null, so the photo must be read from that output file.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertSize(420, 400, sentPhoto());
    }

    /** One test for the camera: FileProvider keeps the first roots it reads for the rest of the run. */
    @Test
    public void cameraAsksForThePermissionThenSendsTheShotStraightOrThroughUCrop() throws IOException {
        PhotoSDK.openCamera("7", 0);
        // Without the camera permission, openCamera asks for it with code 100 before starting
        // anything.
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(CAMERA, shadow.getLastRequestedPermission().requestedPermissions);
        started(100); // the system's permission screen
        game.onRequestPermissionsResult(100, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts no capture.
        assertNull(shadow.getNextStartedActivityForResult());

        // A grant starts the capture with request code 1.
        game.onRequestPermissionsResult(100, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult shot = started(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Both grant flags let the camera app write into the app's file through the content Uri.
        assertEquals(grants, shot.intent.getFlags() & grants);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content Uri under the app's provider authority, not a file Uri.
        assertEquals("com.rummyho.cgame", output.getAuthority());

        // Writes through the ContentResolver, as a camera writes to a content Uri.
        writeImage(game.getContentResolver().openOutputStream(output), 640, 480);
        shadow.receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertSize(640, 480, sentPhoto());

        // With the permission already held, openCamera skips the request and goes straight to the
        // capture.
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        PhotoSDK.openCamera("7", 1);
        shot = started(1);
        writeImage(game.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480);
        shadow.receiveResult(shot.intent, Activity.RESULT_OK, null);

        // Mode 1 passes the shot to uCrop's activity under uCrop's own request code.
        ShadowActivity.IntentForResult crop = started(UCrop.REQUEST_CROP);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Robolectric.buildActivity(UCropActivity.class, crop.intent).setup(); // uCrop's screen opens
        output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // uCrop's output is a file Uri; the 480x480 square written there is the crop result.
        writeImage(new FileOutputStream(output.getPath()), 480, 480);
        // This time the output Uri comes back in the result Intent, as uCrop returns it.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertSize(480, 480, sentPhoto());
    }

    @Test
    public void saveImageWritesAPngOfTheBitmap() throws IOException {
        // saveImage returns a file path, which is decoded here to check the size.
        String path = PhotoSDK.getInstance().saveImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertSize(40, 30, BitmapFactory.decodeFile(path));
        // The first four bytes are the PNG signature, so the file is PNG and not JPEG.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(Paths.get(path)), 0, 4, StandardCharsets.ISO_8859_1));
    }
}
