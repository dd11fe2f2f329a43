/*
 * A single-shot activity that takes one photo. It creates an empty MediaStore image entry and asks
 * a camera app to write into it. When the camera returns, it copies the image into the cache,
 * hands that copy's path to ImageResizer, and reports the outcome to the static callbackContext.
 * callbackContext must be set before the activity starts, because onActivityResult uses it
 * unconditionally. The activity finishes right after reporting.
 */
package com.brisaria.BauliMT.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Takes a photo through Android's camera app (GCMPlugin camera from Android 10), shrinks it with
 * ImageResizer and answers callbackContext with the resized file's path, or an error when cancelled.
 */
public class Camera2Activity extends Activity {

	public static CallbackContext callbackContext;
	private static final int TAKE_PHOTO = 1;
	private Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation only the saved URI is restored. The capture intent is not sent a
		// second time, and the pending result still arrives in onActivityResult.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The new row's URI becomes the camera's output target. Its display name comes from the
		// current time in milliseconds.
		photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(capture, TAKE_PHOTO);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginResult result;
		if (resultCode == RESULT_OK) {
			// The copy has a fixed name in the cache directory, so each run overwrites the
			// previous copy.
			File photo = new File(getCacheDir(), "camera2.jpg");
			try (InputStream in = getContentResolver().openInputStream(photoUri);
				 OutputStream out = new FileOutputStream(photo)) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				// Resizing happens inside the try, so a read failure reports an error instead of a
				// path. The copy is deleted right after this block.
				result = new PluginResult(PluginResult.Status.OK, new ImageResizer().scaleImage(photo.getPath()));
			} catch (IOException e) {
				e.printStackTrace();
				result = new PluginResult(PluginResult.Status.ERROR, "Failed to read the photo");
			}
			photo.delete();
		} else {
			result = new PluginResult(PluginResult.Status.ERROR, "Photo cancelled");
		}
		// Runs on success and cancel alike, so the photo is not left behind as a shared gallery
		// entry.
		getContentResolver().delete(photoUri, null, null);
		callbackContext.sendPluginResult(result);
		finish();
	}
}
