/*
 * Shrinks a photo to fit within 612 pixels wide by 816 tall while keeping its aspect ratio, turns
 * it upright from its EXIF orientation tag, and writes it as a JPEG at quality 80 to a new file,
 * returning that file's path. scaleImage first reads only the image bounds and computes the target
 * size. It then asks calculateInSampleSize for a decode step so the picture is decoded at reduced
 * size, and draws the result onto a canvas of exactly the target size. createImageFilePath
 * supplies the output path under external storage.
 */
package com.brisaria.BauliMT.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageResizer {

    public String scaleImage(String filePath) throws IOException {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: no pixels are allocated and decodeFile returns null; only outWidth
        // and outHeight are filled in.
        options.inJustDecodeBounds = true;
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = ((float)actualWidth) / ((float)actualHeight);
        // Images no larger than 612x816 keep their size. Larger ones are fitted on the side that
        // overflows relative to the box's 0.75 ratio: 4000x3000 (ratio 1.33) becomes 612x459, and
        // 1000x2000 (ratio 0.5) becomes 408x816.
        if (((float) actualHeight) > 816.0f || ((float) actualWidth) > 612.0f) {
            if (imgRatio < 0.75f) {
                actualWidth = (int) ((816.0f / ((float) actualHeight)) * ((float) actualWidth));
                actualHeight = (int) 816.0f;
            } else if (imgRatio > 0.75f) {
                actualHeight = (int) ((612.0f / ((float) actualWidth)) * ((float) actualHeight));
                actualWidth = (int) 612.0f;
            } else {
                actualHeight = (int) 816.0f;
                actualWidth = (int) 612.0f;
            }
        }
        // This must run before the second decode, which overwrites outWidth and outHeight with the
        // sampled size.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16384];
        try {
            bm = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception2) {
            exception2.printStackTrace();
        }
        // After the sampled decode, outWidth and outHeight hold the decoded bitmap's size, so
        // these ratios stretch it to exactly actualWidth by actualHeight.
        float ratioX = ((float) actualWidth) / ((float) options.outWidth);
        float ratioY = ((float) actualHeight) / ((float) options.outHeight);
        float middleX = ((float) actualWidth) / 2.0f;
        float middleY = ((float) actualHeight) / 2.0f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is drawn centred on the canvas middle, and the matrix scales about that same
        // point, so the scaled image fills the canvas from edge to edge.
        canvas.drawBitmap(bm, middleX - ((float) (bm.getWidth() / 2)), middleY - ((float) (bm.getHeight() / 2)), new Paint(Paint.FILTER_BITMAP_FLAG));
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag reads as ORIENTATION_UNDEFINED, and any value other than the three
            // rotation cases leaves the matrix as the identity.
            int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90.0f);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180.0f);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270.0f);
            }
            // A 90 or 270 degree rotation swaps the sides, so 612x459 becomes 459x612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String newFilePath = createImageFilePath();
        // try-with-resources closes the stream even if compress fails; an unwritable path raises
        // FileNotFoundException, which is logged and then passed on to the caller.
        try (FileOutputStream out = new FileOutputStream(newFilePath)) {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        return newFilePath;
    }

    public String createImageFilePath() {
        File dir = new File(Environment.getExternalStorageDirectory().getPath(), "MyFolder/Images");
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be created, the failure
            // shows up when scaleImage opens the file.
            dir.mkdirs();
        }
        // The name is the current time in milliseconds, so two calls within the same millisecond
        // return the same path.
        return dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    public int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Starts from the rounded smaller of the two side ratios; for 4000x3000 to 612x459 both
        // round(6.54) give 7, so the step is 7.
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round(((float) height) / ((float) reqHeight));
            int widthRatio = Math.round(((float) width) / ((float) reqWidth));
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        float totalPixels = (float) (width * height);
        float totalReqPixelsCap = (float) ((reqWidth * reqHeight) * 2);
        // grow the sample size until the decoded image has at most twice the requested pixels
        while (true) {
            // In that example, 12,000,000 / 49 ≈ 244,898 pixels is within the cap 612*459*2 =
            // 561,816, so 7 is returned without growing.
            if (totalPixels / ((float) (inSampleSize * inSampleSize)) <= totalReqPixelsCap) {
                return inSampleSize;
            }
            inSampleSize++;
        }
    }
}
