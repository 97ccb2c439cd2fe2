/*
 * Acts as a short-lived bridge between the system picker and the album folders. onCreate maps
 * fraSelect to a subject folder and opens the picker once. onActivityResult gathers and trims the
 * chosen URIs, then a worker thread passes each one to savePicture, which uses decode and
 * readRotation to get an upright, downsized bitmap before writing the two JPEGs. The folder paths
 * and mTakeFlag, set in onCreate, are the state the worker thread shares. The activity closes
 * early on an unknown subject, a full album, a cancelled or empty pick, or a failed launch;
 * otherwise it closes on the UI thread once saving ends.
 */
package com.kk.modmodo.teacher.utils.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.utils.ToolToast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import linj.FileOperateUtil;

/**
 * Adds gallery pictures to the homework album of WorkCameraActivity. Opens the system picker at
 * once and stores each chosen picture like a photo of the camera: a full image (at most
 * 1080x1920) in the subject's image folder and a same-named 213x213 thumbnail in its thumbnail
 * folder. At most 4 pictures per homework, so only 4 - takeFlag are taken. Closes itself when
 * done; WorkCameraActivity reloads the album in onResume.
 */
public class AlbumActivity extends Activity {
    /**
     * onActivityResult compares against this code and ignores any other result.
     */
    private static final int REQUEST_PICK = 1;
    private static final int MAX_PHOTOS = 4;
    private static final int FULL_LONG_SIDE = 1920;
    private static final int FULL_SHORT_SIDE = 1080;
    private static final int THUMB_SIZE = 213;

    private String mImageFolder;
    private String mThumbnailFolder;
    /**
     * Number of pictures already in the album; the room left is MAX_PHOTOS - mTakeFlag.
     */
    private int mTakeFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fraSelect values 1, 2 and 3 choose the folder names below; any other value leaves
        // savePath null.
        int fraSelect = getIntent().getIntExtra("fraSelect", 0);
        mTakeFlag = getIntent().getIntExtra("takeFlag", 0);

        String savePath = null;
        switch (fraSelect) {
        case 1:
            savePath = "kk_chinese_teacher";
            break;
        case 2:
            savePath = "kk_math_teacher";
            break;
        case 3:
            savePath = "kk_english_teacher";
            break;
        default:
            break;
        }
        // A full album (takeFlag of 4 or more) gets a toast; an unknown subject closes silently.
        if (savePath == null || mTakeFlag >= MAX_PHOTOS) {
            if (mTakeFlag >= MAX_PHOTOS) {
                ToolToast.showShort("单次作业最多上传4张");
            }
            finish();
            return;
        }
        // Both paths are resolved once here and read later by the worker thread.
        mImageFolder = FileOperateUtil.getFolderPath(this, 1, savePath);
        mThumbnailFolder = FileOperateUtil.getFolderPath(this, 2, savePath);

        // After a re-creation the picker is already open and its result comes back here.
        if (savedInstanceState == null) {
            openGallery();
        }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is asked for only when two or more slots remain and the API level is
        // 18 or higher. For example, takeFlag 3 leaves room 1, so the picker returns a single
        // item.
        if (MAX_PHOTOS - mTakeFlag > 1 && Build.VERSION.SDK_INT >= 18) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            // startActivityForResult throws when no activity can handle the intent, which leads to
            // the ACTION_PICK fallback.
            startActivityForResult(intent, REQUEST_PICK);
        } catch (Exception e) {
            // No app answers GET_CONTENT: fall back to the gallery's pick screen.
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
            } catch (Exception e2) {
                ToolToast.showShort("未找到相册");
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        // Multiple picks arrive in ClipData; contains drops a URI that is listed twice.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        // getData is read only when ClipData gave no URI, so one item reported in both places is
        // added once.
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        // Extra picks are cut from the end. Example: takeFlag 1 with 5 chosen gives room 3, and
        // subList(3, 5).clear() leaves the first 3 after a toast.
        int room = MAX_PHOTOS - mTakeFlag;
        if (uris.size() > room) {
            ToolToast.showShort("单次作业最多上传4张");
            uris.subList(room, uris.size()).clear();
        }
        if (uris.isEmpty()) {
            finish();
            return;
        }

        // Decoding and writing run off the UI thread; finish is posted back through runOnUiThread
        // after every URI has been tried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File imageFolder = new File(mImageFolder);
                File thumbFolder = new File(mThumbnailFolder);
                // The mkdirs results are not checked; if a folder is missing, the writes throw and
                // count as failures.
                imageFolder.mkdirs();
                thumbFolder.mkdirs();
                // One failure does not stop the loop; the other pictures are still saved and a
                // single toast reports any failures.
                int failed = 0;
                for (Uri uri : uris) {
                    if (!savePicture(uri)) {
                        failed++;
                    }
                }
                final int failedCount = failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failedCount > 0) {
                            ToolToast.showShort("图片读取失败，请重试");
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Stores one picture and its thumbnail under the same new name; false if it could not be read
     * or written.
     */
    private boolean savePicture(Uri uri) {
        Bitmap bitmap = null;
        Bitmap thumb = null;
        try {
            bitmap = decode(uri);
            if (bitmap == null) {
                return false;
            }
            // extractThumbnail centre-crops to 213x213; the finally block compares thumb with
            // bitmap so one object is never recycled twice.
            thumb = ThumbnailUtils.extractThumbnail(bitmap, THUMB_SIZE, THUMB_SIZE);

            // The same new name is used in both folders, so a thumbnail pairs with its image by
            // file name.
            String imgName = FileOperateUtil.createFileNmae(".jpg");
            File imageFile = new File(mImageFolder + File.separator + imgName);
            File thumbFile = new File(mThumbnailFolder + File.separator + imgName);
            // Same qualities as the camera's own photos.
            writeJpeg(bitmap, imageFile, 50);
            writeJpeg(thumb, thumbFile, 90);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            Logger.e("AlbumActivity savePicture Exception:" + e.getMessage());
            return false;
        } finally {
            if (thumb != null && thumb != bitmap) {
                thumb.recycle();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * The stream is closed in finally even when compress or flush throws.
     */
    private void writeJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.flush();
        } finally {
            os.close();
        }
    }

    /**
     * Decodes the picture turned upright and scaled to fit 1080x1920 (1920x1080 when wide).
     */
    private Bitmap decode(Uri uri) throws IOException {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size, with no pixels allocated. The stream is used up by
        // this pass, so it is reopened for the real decode.
        bounds.inJustDecodeBounds = true;
        InputStream is = resolver.openInputStream(uri);
        if (is == null) {
            return null;
        }
        try {
            BitmapFactory.decodeStream(is, null, bounds);
        } finally {
            is.close();
        }
        // Data that is not an image leaves the size unset and returns null, which counts as a
        // failure.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int degree = readRotation(uri);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Width and height are swapped for a quarter turn, so the limits apply to the picture as
        // it will stand.
        if (degree == 90 || degree == 270) {
            width = bounds.outHeight;
            height = bounds.outWidth;
        }
        // A landscape picture gets 1920x1080; a portrait or square one gets 1080x1920.
        int maxWidth = width > height ? FULL_LONG_SIDE : FULL_SHORT_SIDE;
        int maxHeight = width > height ? FULL_SHORT_SIDE : FULL_LONG_SIDE;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // The sample size doubles only while the halved size still covers both limits, so the
        // decoded bitmap is never smaller than the box. Example: an upright 4000x3000 against
        // 1920x1080 stops at 2, since 1000 is below 1920, and decodes to 2000x1500.
        while (width / (opts.inSampleSize * 2) >= maxWidth && height / (opts.inSampleSize * 2) >= maxHeight) {
            opts.inSampleSize *= 2;
        }
        is = resolver.openInputStream(uri);
        if (is == null) {
            return null;
        }
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeStream(is, null, opts);
        } finally {
            is.close();
        }
        if (decoded == null) {
            return null;
        }

        // The decoded size is turned upright again, the same way as the bounds.
        int decodedWidth = degree == 90 || degree == 270 ? decoded.getHeight() : decoded.getWidth();
        int decodedHeight = degree == 90 || degree == 270 ? decoded.getWidth() : decoded.getHeight();
        // The exact fit is taken, never enlarging. Continuing the example: min(1, 0.96, 0.72) =
        // 0.72, giving 1440x1080.
        float scale = Math.min(1f, Math.min((float) maxWidth / decodedWidth, (float) maxHeight / decodedHeight));
        // An upright bitmap that already fits is returned as decoded, with no copy.
        if (degree == 0 && scale >= 1f) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        // Rotating then scaling gives the final upright size; createBitmap shifts the result into
        // positive coordinates.
        matrix.postRotate(degree);
        matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can hand back the same bitmap, so it is recycled only when a new one was
        // made.
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    /**
     * Clockwise degrees the picture must be turned by, from its EXIF orientation (API 24+ can
     * read it from a stream); 0 when unknown.
     */
    private int readRotation(Uri uri) {
        // Reading EXIF from a stream needs API 24; below that, pictures keep their stored
        // orientation.
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            if (is == null) {
                return 0;
            }
            ExifInterface exif = new ExifInterface(is);
            // A missing tag reads as normal; mirrored and other orientations fall to 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
        } catch (Exception e) {
            // Any read failure counts as no rotation, so decoding still goes ahead.
            return 0;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
