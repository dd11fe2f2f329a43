// Stand-in for the native camera plug-in's activity, compiled into the app under these names: there is no
// camera here, so it writes a blank picture to an image file, answers the plug-in's callback (w) with the
// file's path and finishes.
package com.wezka.nativecamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class CameraActivity extends Activity {
    /** The plug-in call to answer. */
    public static CallbackContext w;
    /** The activity that started the camera. */
    public static Activity x;
    private static boolean frontCamera;

    /** Chooses the front or the back camera. */
    public static void a(boolean front) {
        frontCamera = front;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                (frontCamera ? "front_" : "back_") + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            w.sendPluginResult(new PluginResult(PluginResult.Status.OK, file.getAbsolutePath()));
        } catch (Exception e) {
            w.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(e.getMessage())));
        }
        finish();
    }
}
