/*
 * Stand-in for the unserved library android-cropimage (com.android.camera.CropImageIntentBuilder,
 * not on any served registry). Only the members Vide calls, written from its caller
 * (CurrentUserDetailFragment). The intent starts the stand-in CropImage activity.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent that crops a source image to outputX x outputY and saves it to saveUri.
 */
public class CropImageIntentBuilder {

    public static final String EXTRA_OUTPUT_X = "outputX";
    public static final String EXTRA_OUTPUT_Y = "outputY";

    private final int mOutputX;
    private final int mOutputY;
    private final Uri mSaveUri;
    private Uri mSourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        mOutputX = outputX;
        mOutputY = outputY;
        mSaveUri = saveUri;
    }

    /**
     * The stand-in shows no crop frame, so the color is not used.
     */
    public CropImageIntentBuilder setOutlineColor(int color) {
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        mSourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(mSourceImage);
        intent.putExtra(EXTRA_OUTPUT_X, mOutputX);
        intent.putExtra(EXTRA_OUTPUT_Y, mOutputY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveUri);
        return intent;
    }
}
