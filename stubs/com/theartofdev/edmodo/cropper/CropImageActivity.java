// Small working replacement of the image cropper library: the crop screen. It crops at once, with
// no interactive UI: the largest centred rectangle of the asked aspect ratio, scaled down to fit
// the asked maximum size, saved as cache/cropped.jpg and returned as a file Uri (RESULT_OK), or
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the requested picture as soon as the screen is created, then finishes with the result.
 * Unlike the library's activity, which shows an adjustable crop window and lets the user back out,
 * this stub never waits for input and never returns RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        try {
            data.putExtra(CropImage.EXTRA_RESULT_URI, crop(getIntent()));
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            data.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        }
        finish();
    }

    private Uri crop(Intent request) throws IOException {
        Uri source = request.getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) {
            throw new IOException("No picture to crop.");
        }
        int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int maxWidth = request.getIntExtra(CropImage.EXTRA_MAX_WIDTH, 0);
        int maxHeight = request.getIntExtra(CropImage.EXTRA_MAX_HEIGHT, 0);

        Bitmap picture = decode(source);
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // The largest rectangle of the ratio that fits, centred.
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        int left = (picture.getWidth() - width) / 2;
        int top = (picture.getHeight() - height) / 2;
        Bitmap cropped = Bitmap.createBitmap(picture, left, top, Math.max(width, 1), Math.max(height, 1));

        float scale = 1f;
        if (maxWidth > 0 && cropped.getWidth() > maxWidth) {
            scale = (float) maxWidth / cropped.getWidth();
        }
        if (maxHeight > 0 && cropped.getHeight() * scale > maxHeight) {
            scale = (float) maxHeight / cropped.getHeight();
        }
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped,
                    Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }

        File file = new File(getCacheDir(), "cropped.jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("The cropped picture could not be saved.");
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    private Bitmap decode(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("The picture could not be opened: " + source);
        }
        try {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture == null) {
                throw new IOException("The file is not a picture: " + source);
            }
            return picture;
        } finally {
            in.close();
        }
    }
}
