/*
 * Static helpers that load, shrink, crop, compress and save Android bitmaps, reaching the content
 * resolver and resources through the MyApplication singleton. The sampled decoders run two passes:
 * a bounds-only read, then calculateInSampleSize, then the real decode at the reduced size.
 * clipBitmap calls zoomBitmap to shrink an image before center-cropping it to a view's aspect
 * ratio. The saveBitmap2SdCard overloads all end in the File-based version, and most failures are
 * logged and give null, 0, -1 or nothing written instead of an exception.
 */
package com.kk.modmodo.teacher.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.kk.modmodo.teacher.activity.MyApplication;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Decodes at full resolution with no sampling. It returns null if the stream cannot be opened
     * or decoding fails, and the finally block closes the stream either way.
     */
    public static Bitmap decodeBitmapByUri(Uri uri) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = MyApplication.getInstance().getContentResolver().
                    openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Logger.d("decodeSampledBitmap :" + e.getMessage());
        } finally {
            IoUtils.closeSilently(is);
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = MyApplication.getInstance().getContentResolver().
                    openInputStream(uri);
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // 表示只获取图片的大小，而不是将整张图片载入在内存中，避免内存溢出
            options.inJustDecodeBounds = true;
            // This bounds-only pass returns no pixels; it only fills outWidth and outHeight for
            // calculateInSampleSize.
            bitmap = BitmapFactory.decodeStream(is, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The first pass has consumed the stream, so it is closed and the Uri reopened; the
            // finally block then closes this second stream.
            IoUtils.closeSilently(is);
            is = MyApplication.getInstance().getContentResolver().
                    openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            Logger.d("decodeSampledBitmap :" + e.getMessage());
        } finally {
            IoUtils.closeSilently(is);
        }
        return bitmap;
    }

    /**
     * Same two-pass decode as the Uri version, but a file path can simply be read twice. It
     * returns null on failure.
     */
    public static Bitmap decodeSampledBitmap(String fullPath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // 表示只获取图片的大小，而不是将整张图片载入在内存中，避免内存溢出
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(fullPath, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(fullPath, options);
        } catch (Exception e) {
            Logger.d("decodeSampledBitmap :" + e.getMessage());
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(String fullPath) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // A null inBitmap means no existing bitmap's memory is reused; the image is decoded at
            // full size into a new allocation.
            options.inBitmap = null;
            bitmap = BitmapFactory.decodeFile(fullPath, options);
            Logger.d("decodeSampledBitmap :" + bitmap);
        } catch (Exception e) {
            Logger.d("decodeSampledBitmap :" + e.getMessage());
        }
        return bitmap;
    }


    /**
     * Takes the rounded ratio of each dimension to the request and keeps the smaller one, then
     * snaps it to a bucket. Example: a 4000x3000 image for an 800x600 request gives ratios 5 and
     * 5, so 5, which lands in the 3 to 6 bucket and becomes 4. If the image already fits in both
     * dimensions, the result stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            int inSampleSize_down_8 = 3;
            double inSampleSize_down_8_max = 6.5;
            int inSampleSize_up_8_min = 8;
            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image
            // with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // Ratios of 1 or 2 pass unchanged, 3 to 6 become 4, 7 becomes 8, and 8 or more pass
            // unchanged; a ratio of 12 stays 12.
            if (inSampleSize < inSampleSize_down_8) {
                inSampleSize = inSampleSize;
            } else if (inSampleSize < inSampleSize_down_8_max) {
                inSampleSize = 4;
            } else if (inSampleSize < inSampleSize_up_8_min) {
                inSampleSize = 8;
            } else {
                inSampleSize = inSampleSize;
            }

        }
        return inSampleSize;
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        return zoomBitmap(bitmap, w, h, false);
    }

    /**
     * Scales the bitmap to w by h, each axis scaled separately. With isEqualScale, both axes use
     * the smaller factor so the result fits inside w by h and keeps its aspect ratio: 400x200 into
     * 100x100 gives factors 0.25 and 0.5, so 0.25 for both and a 100x50 result. It returns null
     * for a null bitmap or a non-positive size.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h, boolean isEqualScale) {
        Bitmap newbmp = null;

        if (bitmap != null && w > 0 && h > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidht = ((float) w / width);
            float scaleHeight = ((float) h / height);

            if (isEqualScale) {
                if (scaleWidht > scaleHeight) {
                    scaleWidht = scaleHeight;
                } else {
                    scaleHeight = scaleWidht;
                }
            }
            matrix.postScale(scaleWidht, scaleHeight);
            // Passing false turns off filtering for the scaled pixels.
            newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        }

        return newbmp;
    }

    /**
     * 裁减图像
     *
     * @param bm         需要裁剪的图像
     * @param viewWidth  view的宽度
     * @param viewHeight view的高度
     */
    public static Bitmap clipBitmap(Bitmap bm, int viewWidth, int viewHeight) {
        // Without a bitmap or a positive view size, the input is returned untouched.
        Bitmap newBm = bm;
        if (bm != null && viewWidth > 0 && viewHeight > 0) {
            int w = bm.getWidth();
            int h = bm.getHeight();
            int x = 0;
            int y = 0;
            int newW = 0;
            int newH = 0;
            Logger.d("raw bitmap w:" + w + ",h:" + h + ",viewWidth:" + viewWidth + ",viewHeight:" + viewHeight);
            // When the bitmap exceeds the view in either dimension, it shrinks by the smaller of
            // the two ratios, so one side matches the view and the other stays at least as large.
            // Example: 2000x1000 for a 500x500 view gives ratios 4 and 2, so it is zoomed by 2 to
            // 1000x500.
            if (viewWidth < w || viewHeight < h) {
                float f1 = (float) w / viewWidth;
                float f2 = (float) h / viewHeight;
                float f = f1 < f2 ? f1 : f2;
                if (f > 1) {
                    int newBmpW = (int) (w / f);
                    int newBmpH = (int) (h / f);
                    bm = zoomBitmap(bm, newBmpW, newBmpH);
                    w = bm.getWidth();
                    h = bm.getHeight();
                    Logger.d("zoom bitmap w:" + w + ",h:" + h);
                }
            }

            // The zoomed bitmap is center-cropped to the view's ratio. Continuing the example, the
            // view ratio is 1.0 and the bitmap ratio is 2.0, so newW is 500, newH is 500, x is 250
            // and y is 0, taking the middle 500x500.
            double viewSacle = viewWidth * 1.0 / viewHeight;
            //显示的bitmap比例与原始bitmap的比例一样
            if (viewSacle == w * 1.0 / h) {
                return bm;
            } else if (viewSacle < w * 1.0 / h) {
                newW = (int) (h * viewSacle);
                newH = h;
                x = (w - newW) / 2;
                y = 0;
            } else {
                newW = w;
                newH = (int) (w / viewSacle);
                y = (h - newH) / 2;
                x = 0;
            }
            newBm = Bitmap.createBitmap(bm, x, y, newW, newH);
            Logger.d("new bitmap w:" + newBm.getWidth() + ",h:" + newBm.getHeight());

        }
        return newBm;
    }

    /**
     * Compresses to JPEG at quality 100, then re-encodes 5 points lower each time until the data
     * fits the size limit or the floor is reached. It returns a stream over the final bytes, or
     * null if any step throws.
     */
    public static ByteArrayInputStream bmpToByteArrayIs(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = null;
        ByteArrayInputStream bis = null;
        try {
            output = new ByteArrayOutputStream();
            int quality = 100;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
            Logger.d("bmpToByteArrayIs size before:" + output.size());
            int offset = 5;
            // 逐步降低质量，最低到10
            while (output.size() > 50 * 2048 && quality - offset > offset) {
                output.reset(); // 清空output
                quality -= offset;
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);// 按quality压缩，把压缩后的数据存放到output中
            }
            bis = new ByteArrayInputStream(output.toByteArray());
            Logger.d("bmpToByteArrayIs size after:" + bis.available());
            if (needRecycle) {
                // Recycling comes after the last compress, so the caller must not use bmp again
                // when needRecycle is true.
                bmp.recycle();
            }
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bis;
    }

    /**
     * Writes or overwrites the target file. A null argument writes nothing, and I/O errors are
     * only printed, so the caller cannot tell if the save failed.
     */
    public static void saveBitmap2SdCard(File fullPath, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || fullPath == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fullPath);
            bitmap.compress(format, quality, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveBitmap2SdCard(File dir, String fileName, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (dir == null || TextUtils.isEmpty(fileName) || bitmap == null) {
            return;
        }
        if (!dir.exists()) {
            // The mkdirs result is unchecked; if the folder cannot be made, opening the file fails
            // and that IOException is caught in the File overload.
            dir.mkdirs();
        }
        File fullPath = new File(dir, fileName);
        saveBitmap2SdCard(fullPath, bitmap, format, quality);
    }

    public static void saveBitmap2SdCard(File dir, String fileName, Bitmap bitmap) {
        // Defaults to JPEG at full quality.
        saveBitmap2SdCard(dir, fileName, bitmap, Bitmap.CompressFormat.JPEG, 100);
    }

    public static void saveBitmap2SdCard(File dir, String fileName, Bitmap bitmap, int quality) {
        // JPEG with a caller-chosen quality.
        saveBitmap2SdCard(dir, fileName, bitmap, Bitmap.CompressFormat.JPEG, quality);
    }

    /**
     * 获取bitmap的宽和高
     *
     * @return [width,height]
     */
    public static int[] getBitmapSize(int resId) {
        int[] sizes = new int[2];

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the bounds, so no pixel memory is allocated for the resource.
        BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), resId, options);
        //图片的宽度
        sizes[0] = options.outWidth;
        //图片的高度
        sizes[1] = options.outHeight;
        return sizes;
    }

    /**
     * 根据图片ID获得图片
     */
    public static Bitmap getBitmapByID(int bmpId) {
            /*使用RGB_565格式。
            RGB_565:是每个像素在内存中占2byte
            ARGB_8888:是每个像素在内存中占4byte*/
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 has no alpha channel, so transparent areas of the resource are lost.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), bmpId, opts);
    }

    /**
     * 字节数组转换成bitmap
     */
    public static Bitmap bytes2Bitmap(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        Bitmap bitmap = null;
            /*使用RGB_565格式。
            RGB_565:是每个像素在内存中占2byte
            ARGB_8888:是每个像素在内存中占4byte*/
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeByteArray returns null when the bytes are not a decodable image, so callers get
        // null for that case as well as for empty input.
        bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, opts);
        return bitmap;
    }

    /**
     * 获取bitmap的大小
     *
     * @return bitmap的大小, 失败返回-1（unit:byte）
     */
    public static long getBitmapSize(Bitmap bitmap) {
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getByteCount();
            } else {
                // Fallback for older releases: bytes per row times rows, so a 100x50 ARGB_8888
                // bitmap gives 400 * 50 = 20000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        } else {
            return -1;
        }
    }

    public static Bitmap convertViewToBitmap(View view) {
        // The view needs a non-zero measured size, which means it must already be laid out,
        // because createBitmap rejects a zero width or height. ARGB_8888 keeps any transparency
        // the view draws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
