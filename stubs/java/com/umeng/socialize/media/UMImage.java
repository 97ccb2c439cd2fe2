/*
 * Stand-in for the Umeng share image. Written from the app's callers only: EHShowToHighlightFragment
 * builds one from a Bitmap (the launcher icon) as the shared web page's thumbnail.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    private final Bitmap mBitmap;

    public UMImage(Context context, Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
