/*
 * Stand-in for the crop activity of the unserved library android-cropimage (not on any served
 * registry), started by the stand-in CropImageIntentBuilder. It crops without asking: the centre
 * square of the source image, scaled to outputX x outputY.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the image at the intent's data, crops its centre square, scales it to outputX x outputY and
 * writes it as JPEG to the EXTRA_OUTPUT uri. Finishes with RESULT_OK and the saved uri as data, or
 * with RESULT_CANCELED when the image cannot be read or written.
 */
public class CropImage extends Activity {

    private static final String LOG_TAG = CropImage.class.getSimpleName();
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri sourceUri = intent.getData();
        Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int outputX = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
        int outputY = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);

        int result = RESULT_CANCELED;
        if (sourceUri != null && saveUri != null) {
            try {
                Bitmap source = decode(sourceUri);
                if (source != null) {
                    Bitmap cropped = crop(source, outputX, outputY);
                    OutputStream out = getContentResolver().openOutputStream(saveUri);
                    try {
                        cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                    } finally {
                        out.close();
                    }
                    result = RESULT_OK;
                }
            } catch (IOException | SecurityException e) {
                Log.e(LOG_TAG, "Crop failed", e);
            }
        }
        setResult(result, result == RESULT_OK ? new Intent().setData(saveUri) : null);
        finish();
    }

    private Bitmap decode(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Centre square of the source, scaled to outputX x outputY; a size of 0 keeps the square's.
     */
    private static Bitmap crop(Bitmap source, int outputX, int outputY) {
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2, side, side);
        int width = outputX > 0 ? outputX : side;
        int height = outputY > 0 ? outputY : side;
        return Bitmap.createScaledBitmap(square, width, height, true);
    }
}
