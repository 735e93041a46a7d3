/*
 * Stand-in for the cropping library's activity (see Crop): crops the centre of the source image
 * to the asked aspect, scales it down to the maximum size and writes it as a JPEG to the
 * destination, then returns the destination.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri destination = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            Bitmap source = BitmapFactory.decodeStream(in);
            if (source == null) {
                throw new IOException("not an image: " + intent.getData());
            }
            int width = source.getWidth();
            int height = source.getHeight();
            int aspectX = intent.getIntExtra(Crop.EXTRA_ASPECT_X, width);
            int aspectY = intent.getIntExtra(Crop.EXTRA_ASPECT_Y, height);
            // The largest centred rectangle of the asked aspect.
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            float scale = Math.min(1f, Math.min(
                    intent.getIntExtra(Crop.EXTRA_MAX_X, width) / (float) width,
                    intent.getIntExtra(Crop.EXTRA_MAX_Y, height) / (float) height));
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }
            try (OutputStream out = getContentResolver().openOutputStream(destination)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, destination));
        } catch (IOException | RuntimeException e) {
            // On a failed read, decode or write, this stub returns RESULT_CANCELED with no data,
            // unlike the library, which returns Crop.RESULT_ERROR with the error in the result
            // intent.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
