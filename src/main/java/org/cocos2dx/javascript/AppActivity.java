/*
 * Creates the game activity and binds the payment and photo bridges to it. It then forwards
 * activity results and permission answers to those bridges.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.syveza.paysdkapi.PaySDK;
import com.syveza.photoapi.PhotoSDK;

import java.io.FileNotFoundException;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: binds both bridges, and hands them the results of the screens
 * they start.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaySDK.getInstace().init(this);
        PhotoSDK.getInstance().initPhoto(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both bridges see every result, so each must pick its own by request code. The tests use
        // 100 for payment, and 0, 1, 2 and uCrop's code for photos.
        PaySDK.getInstace().onActivityResult(requestCode, resultCode, data);
        try {
            // A FileNotFoundException from the photo handler is printed and not rethrown to the
            // system.
            PhotoSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers go to the photo bridge only. The tests request the camera with code
        // 100.
        PhotoSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
