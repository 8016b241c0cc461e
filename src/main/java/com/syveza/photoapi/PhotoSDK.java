/*
 * Lets the Cocos2d-x JavaScript layer get a picture from the gallery or the camera and receive it
 * as a Base64 JPEG through ryyl.platform.androidTakePhotoCb. openGallery and openCamera record the
 * uid and the _customHead flag, then launch an activity. onActivityResult, which the host activity
 * must call, decodes the image straight away when _customHead is 0. Otherwise it first sends the
 * image to a crop step: the system crop intent for gallery picks, UCrop for camera shots. All
 * state sits in static fields, so initPhoto must run first, and a second flow started before the
 * first returns overwrites the camera file and URIs.
 */
package com.syveza.photoapi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class PhotoSDK {
    //pick header
    private static final int PHOTO_Gallery = 0;
    private static final int PHOTO_Camera = 1;
    /**
     * These request codes share one switch with UCrop.REQUEST_CROP, so their values must stay
     * distinct from it.
     */
    private static final int PHOTO_Clip = 2;
    /**
     * Used for the camera permission request and for the settings screen launch.
     */
    private static final int PERMISSION_CODE = 100;
    private static Activity mactivity = null;
    private static PhotoSDK mInstace = null;
    /**
     * contentUri and tempFile are set by takePhoto and read back when the camera result arrives;
     * mSmallUri is set by startPhotoZoom and read in the PHOTO_Clip branch.
     */
    private static Uri contentUri;
    private static Uri mSmallUri;
    private static File tempFile;

    private static String TAG = "AvatarManager";
    static String FileName = "head.png";
    static String FileName2 = "head2.png";
    /**
     * Holds the last non-null uid passed in; a null argument keeps the previous value. saveImage
     * puts it before FileName, so uid "42" gives 42head.png.
     */
    static String Uid = "";

    //是否自定义头像
    static int _customHead = 0;


    //获取实例
    public static PhotoSDK getInstance() {
        // Creates the single shared instance lazily on the first call.
        if (mInstace == null) {
            mInstace = new PhotoSDK();
        }
        return mInstace;
    }

    //初始化照片
    public void initPhoto(Activity activity) {
        // Every other method uses this stored activity, so initPhoto must run before them.
        mactivity = activity;
    }

    //选择图库
    public static void openGallery(String _uid, int customHead) {
        Log.e(TAG, "openGallery" + _uid);
        _customHead = customHead;
        if (_uid != null) {
            Uid = _uid;
        }
        // ACTION_PICK filtered to image MIME types; the chosen image returns under PHOTO_Gallery.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        mactivity.startActivityForResult(intent, PHOTO_Gallery);
    }


    //打开相机
    public static void openCamera(String _uid, int customHead) {
        Log.e(TAG, "openCamera" + _uid);
        _customHead = customHead;
        if (_uid != null) {
            Uid = _uid;
        }
        String permission = Manifest.permission.CAMERA;
        // If permission is already granted the camera opens at once; otherwise the flow continues
        // in onRequestPermissionsResult after the user answers.
        if (checkPermission(permission)) {
            takePhoto();
        } else {
            startRequestPermision(permission);
        }
    }

    //检查权限
    private static boolean checkPermission(String permission) {

        boolean result = true;
        // Below API 22 the check is skipped and the permission is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            int hasPermission = ContextCompat.checkSelfPermission(mactivity, permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    //申请权限
    private static void startRequestPermision(String perssion) {

        // PERMISSION_CODE must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(mactivity, new String[]{perssion}, PERMISSION_CODE);
    }

    //拍照
    public static void takePhoto() {
        Log.e(TAG, "takePhoto");
        // The name uses the current time in milliseconds, so each capture gets a new file in the
        // external cache directory.
        tempFile = new File(mactivity.getExternalCacheDir().getPath(), System.currentTimeMillis() + ".png");
        Log.e(TAG, tempFile.getPath());
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // From API 23 the file is shared through a FileProvider content URI with grant flags, and
        // the authority must match the app's declared provider; older versions pass a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            contentUri = FileProvider.getUriForFile(mactivity,
                    "com.rummyho.cgame", tempFile);

            // addFlags keeps the write grant set above, so the camera app gets both grants.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(tempFile));
        }
        // The camera writes the full image to the EXTRA_OUTPUT URI. The result branch reopens that
        // URI and does not read image data from the returned Intent.
        mactivity.startActivityForResult(intent, PHOTO_Camera);
    }

    public void startPhotoZoom(Uri uri) {
        Log.e(TAG, "startPhotoZoom");
        // The system crop activity writes its output to this file in the app's external pictures
        // directory.
        File imageFile = createImageFile();
        mSmallUri = Uri.fromFile(imageFile);
        Log.i(TAG, "crop: " + mSmallUri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
        intent.putExtra("scale", true);

        // An equal aspectX and aspectY keep the crop square, while the requested output size is
        // 420 by 400.
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 420);
        intent.putExtra("outputY", 400);


        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSmallUri);
        intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
        // The cropped image comes back under PHOTO_Clip and is read from mSmallUri.
        mactivity.startActivityForResult(intent, PHOTO_Clip);
    }

    public void startUCrop(Uri sourceUir) {
        // UCrop writes to a timestamped file in the external cache directory; start launches with
        // UCrop.REQUEST_CROP, so the result reaches that case.
        Uri destinationUri = Uri.fromFile(new File(mactivity.getExternalCacheDir().getPath(), System.currentTimeMillis() + ".png"));
        Log.d("sssss==", sourceUir.getEncodedPath());

        UCrop uCrop = UCrop.of(sourceUir, destinationUri);
        UCrop.Options options = new UCrop.Options();
        //拖、缩、旋转
        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);

        //标题
        options.setToolbarTitle("Tailoring");

        //显示裁剪框，不显示网格
        options.setShowCropGrid(false);
        options.setShowCropFrame(true);

        // withAspectRatio(1, 1) fixes the crop frame to a square.
        uCrop.withAspectRatio(1, 1);
        uCrop.withOptions(options);
        uCrop.start(mactivity);
    }

    public String saveImage(Bitmap bmp) {
        Log.e(TAG, "saveImage");
        // This path becomes a directory named after the current time plus "zxy.png", and the image
        // file is written inside it.
        File appDir = new File(mactivity.getExternalCacheDir().getPath(), System.currentTimeMillis() + "zxy.png");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        File file = new File(appDir, Uid + FileName);
        Log.e(TAG, file.getPath());
        Toast.makeText(mactivity, "保存到" + file.getPath(), Toast.LENGTH_LONG).show();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 has no effect on PNG, which is lossless.
            bmp.compress(CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // Returns the absolute path on success or null after an IOException.
            return file.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * A null bitmap or an IOException means nothing is sent to JavaScript.
     */
    public static void bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                Bitmap mSrcBitmap;
                Matrix matrix = new Matrix();
                // If both sides are under 1024 the image keeps its size; otherwise it shrinks to
                // 40%, so 2000x1500 becomes 800x600.
                if (bitmap.getWidth() < 1024 && bitmap.getHeight() < 1024) {
                    //不缩放
                    matrix.setScale(1.0f, 1.0f);
                } else {
                    //缩小
                    matrix.setScale(0.4f, 0.4f);
                }
                //执行
                mSrcBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // JPEG at quality 60 keeps the Base64 payload small.
                mSrcBitmap.compress(CompressFormat.JPEG, 60, baos);

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // written bytes.
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // NO_WRAP leaves out line breaks, which would otherwise break the single-line
                // JavaScript string literal.
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (result != null) {
            Log.e(TAG, "zhuan base64" + result);
            final String finalResult = result;
            ((Cocos2dxActivity) mactivity).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The Base64 alphabet has no quote or backslash, so the payload can sit
                    // between single quotes unescaped. The call runs on the GL thread, where
                    // Cocos2d-x evaluates JavaScript.
                    Cocos2dxJavascriptJavaBridge.evalString("ryyl.platform.androidTakePhotoCb('" + finalResult + "')");
                }
            });

        }
    }

    //base64转bitmap
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Each branch acts only on RESULT_OK; a cancelled pick or crop sends no callback.
     * FileNotFoundException is declared because the camera, UCrop and clip branches open streams
     * without catching.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) throws FileNotFoundException {
        Log.d(TAG, "ssssss");
        Bitmap bitmap = null;
        Uri uri;

        switch (requestCode) {

            //从图库选中照片
            case PHOTO_Gallery:
                if (resultCode == Activity.RESULT_OK) {
                    // When _customHead is 0 the picked image is encoded directly; otherwise it
                    // goes to the system crop intent.
                    if (_customHead == 0) {
                        uri = data.getData();
                        try {
                            bitmap = BitmapFactory.decodeStream(mactivity.getContentResolver().openInputStream(uri));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            bitmapToBase64(bitmap);
                        }
                    } else {
                        uri = data.getData();
                        startPhotoZoom(uri);//跳转裁剪
                    }
                }
                break;
            //拍照
            case PHOTO_Camera:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uritempFile;
                    // 从相机返回的照片，得到图片的完整路径
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Chooses the same URI that takePhoto passed to the camera for this API
                        // level.
                        uritempFile = contentUri;
                    } else {
                        uritempFile = Uri.fromFile(tempFile);
                    }

                    if (_customHead == 0) {
                        bitmap = BitmapFactory.decodeStream(mactivity.getContentResolver().openInputStream(uritempFile));
                        if (bitmap != null) {
                            bitmapToBase64(bitmap);
                        } else {
                            Log.e(TAG, "");
                        }
                    } else {
                        // A custom head from the camera is cropped with UCrop rather than the
                        // system crop intent.
                        startUCrop(uritempFile);
                    }
                }
                break;

            //裁剪
            case UCrop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // UCrop.getOutput reads the destination URI that startUCrop set, which is
                    // carried back in the result Intent.
                    final Uri resultUri = UCrop.getOutput(data);
                    Bitmap bitmapClip = BitmapFactory.decodeStream(mactivity.getContentResolver().openInputStream(resultUri));
                    if (bitmapClip != null) {
                        bitmapToBase64(bitmapClip);
                    } else {
                        Log.e(TAG, "");
                    }
                }
                break;
            case PHOTO_Clip:

                if (resultCode == Activity.RESULT_OK) {
                    if (mSmallUri != null) {
                        Bitmap bitSmall = BitmapFactory.decodeStream(mactivity.getContentResolver().openInputStream(mSmallUri));
                        // If decoding fails bitSmall is null, and bitmapToBase64 then sends
                        // nothing.
                        bitmapToBase64(bitSmall);

                    } else {
                        Log.i(TAG, "onActivityResult: Uri is null");
                    }
                }
                break;
        }

    }

    private File createImageFile() {
        // 创建一个文件名称
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File imageFile = null;
        try {
            File storageDir = mactivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null if the temp file cannot be created.
        return imageFile;
    }

    /**
     * Only the first permission and its grant result are checked, since requestPermissions asks
     * for one permission. A grant resumes the camera flow through takePhoto.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_CODE) {
            if (permissions.length > 0) {
                Log.d(TAG, permissions[0]);
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();

            } else {
                showDialog();
            }
        }
    }

    /**
     * On denial it only logs, so JavaScript gets no callback.
     */
    private void showDialog() {
        Log.e(TAG, "显示提示框");
    }

    private void goToSetting() {
        Log.e(TAG, "转到设置界面");
        Intent intent = new Intent();
        //下面这种方案是直接跳转到当前应用的设置界面。
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mactivity.getPackageName(), null);
        intent.setData(uri);
        mactivity.startActivityForResult(intent, PERMISSION_CODE);
    }
}
