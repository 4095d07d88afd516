/*
 * Static helpers that load, reshape, save and request images for a collage-style app, with no
 * state beyond constants. Decoding from a content Uri always opens the stream twice: the first
 * pass reads only the bounds to pick a subsample factor, and the second decodes pixels before any
 * EXIF rotation and scaling. Saved output goes either to a public "Collage" directory as
 * quality-90 JPEG named from a timestamp, or to an arbitrary path as PNG. Background helpers build
 * landscape and portrait frames sized from the screen_side_length dimension, with the short side
 * at three quarters of the long one, by center-cropping a photo or tiling a resource. Intent
 * helpers start picker or camera activities, and their results come back through the caller's
 * onActivityResult.
 */
package com.zalverex.run.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.zalverex.run.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Combined with JPG_IMAGE_EXT and a time value to name saved files, e.g. time 1234 gives
     * collage-1234.jpg.
     */
    private static final String PREFIX_FILE_NAME = "collage-";

    private static final String JPG_IMAGE_EXT = ".jpg";

    private static final int JPG_IMAGE_QUALITY = 90;

    /**
     * Only static members are used, so instances are not created.
     */
    private ImageUtils() {

    }

    /**
     * FIT uses the smaller of the width and height ratios so the whole image fits inside the
     * target. FILL uses the larger ratio so the image covers the target, and one side may
     * overshoot it.
     */
    public enum ScaleMode {
        FIT, FILL
    }

    /**
     * Returns the public Pictures directory, or null if it cannot be created. mkdirs() returns
     * false when the directory already exists, so isDirectory() is checked before giving up.
     */
    public static File getPicturesDirectory() {
        final File dir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }

        return dir;
    }

    /**
     * The stream is consumed and always closed, even if decoding throws. A null stream, or data
     * BitmapFactory cannot decode, yields null.
     */
    public static Bitmap decodeImage(InputStream is, BitmapFactory.Options options) {
        Bitmap bitmap = null;

        if (is != null) {
            try {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file", e); //$NON-NLS-1$
                }
            }
        }

        return bitmap;
    }

    /**
     * Keeps the aspect ratio, so the result matches only one requested side exactly. Example:
     * 400x200 to 100x100 gives ratios 0.25 and 0.5, so FIT yields 100x50 and FILL yields 200x100.
     * The input bitmap is not recycled here.
     */
    public static Bitmap getScaledBitmap(Bitmap bm, int newWidth, int newHeight, ScaleMode mode)
            throws NullPointerException, IllegalArgumentException {

        if (bm == null) {
            throw new IllegalArgumentException("a bitmap must be provided"); //$NON-NLS-1$
        }

        if (newHeight < 1 || newWidth < 1) {
            throw new IllegalArgumentException("newHeight and newWidth must be > 0"); //$NON-NLS-1$
        }

        int origWidth = bm.getWidth();
        int origHeight = bm.getHeight();

        // When the size already matches, the same instance is returned rather than a copy.
        if (origWidth != newWidth
                || origHeight != newHeight) {
            float scaleRatioWidth = (float) newWidth / origWidth;
            float scaleRatioHeight = (float) newHeight / origHeight;
            float scaleRatio;

            if (mode == ScaleMode.FIT) {
                scaleRatio = Math.min(scaleRatioWidth, scaleRatioHeight);
            } else {
                scaleRatio = Math.max(scaleRatioWidth, scaleRatioHeight);
            }

            int scaledWidth = Math.round(origWidth * scaleRatio);
            int scaledHeight = Math.round(origHeight * scaleRatio);

            // A bitmap needs at least one pixel in each dimension
            scaledWidth = Math.max(scaledWidth, 1);
            scaledHeight = Math.max(scaledHeight, 1);

            // An OutOfMemoryError turns into a null return, so callers must check for null.
            try {
                bm = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);
            } catch (OutOfMemoryError e) {
                bm = null;
            }
        }

        return bm;
    }

    /**
     * A path to an existing file wins and is wrapped in a buffer. Otherwise the Uri is opened
     * through the resolver. Returns null when neither source is usable or opening fails.
     */
    public static InputStream createInputStream(ContentResolver cr, Uri uri, String path) {
        InputStream is = null;

        try {
            if (path != null) {
                final File file = new File(path);
                if (file.exists()) {
                    is = new BufferedInputStream(new FileInputStream(file));
                }
            }

            if (is == null && cr != null && uri != null) {
                is = cr.openInputStream(uri);
            }
        } catch (FileNotFoundException e) {
            String badName = path;
            if (path == null) {
                badName = uri.toString();
            }
            Log.e(TAG, "Failed to create input stream for: " + badName); //$NON-NLS-1$
            is = null;
        }

        return is;
    }

    /**
     * Decodes a content Uri downsampled by the longest side over requestedHeight, applies the EXIF
     * orientation, and then scales with the given mode. Example: a 4000x3000 image with
     * requestedHeight 1000 gives factor 4.0, so inSampleSize is 4. BitmapFactory treats values
     * below 1 as 1. Returns null when the Uri cannot be opened or read, or when decoding fails.
     */
    public static Bitmap convertBitmap(Context context, Uri uri, int requestedWidth,
            int requestedHeight, ScaleMode mode) {
        InputStream input = null;
        Bitmap bmp;

        try {
            input = context.getContentResolver().openInputStream(uri);
            // Read only the bounds first to pick a sample size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, opts);
            // The bounds pass consumes the stream, so a fresh one is opened for the pixel decode.
            input.close();
            int longestSide = Math.max(opts.outWidth, opts.outHeight);
            double initialFactor = (double) longestSide / requestedHeight;
            int resizeFactor = (int) (Math.floor(initialFactor));
            input = context.getContentResolver().openInputStream(uri);
            opts.inSampleSize = resizeFactor;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeStream(input, null, opts);

            if (bmp != null) {
                // If the image has an orientation saved, transform it.
                int orientation = ExifUtil.getOrientation(context, uri);
                Matrix m = ExifUtil.getTransformationMatrix(orientation);

                // The original is recycled only when a separate rotated copy was produced, so bmp
                // always points at a live bitmap.
                if (!m.isIdentity()) {
                    Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);

                    if (rotatedBmp != null) {
                        bmp.recycle();
                        bmp = rotatedBmp;
                    }
                }

                // Each target side is capped at twice the decoded size, which limits upscaling.
                // Example: decoded 500x375 with 2000x2000 requested gives targets 1000x750.
                bmp = getScaledBitmap(
                        bmp,
                        Math.min(requestedWidth, bmp.getWidth() * 2),
                        Math.min(requestedHeight, bmp.getHeight() * 2), mode);
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException ioe) {
            return null;
        } finally {
            // Closes the second stream. The first one was already closed after the bounds pass.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return bmp;
    }

    /**
     * Like convertBitmap, but without the final scaling, so the result only approximates the
     * requested size. Subsampling happens only when a side exceeds its limit, and it uses the
     * smaller of the two ratios, rounded. Example: 4000x3000 against 1000x1000 gives ratios 4.0
     * and 3.0, so inSampleSize is 3.
     */
    public static Bitmap getBitmap(final Context context, final Uri uri,
            int approximateW, int approximateH) {
        Bitmap bmp;
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            // Read only the bounds first to pick a sample size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, opts);
            input.close();
            int resizeFactor = 1;
            if (opts.outWidth > approximateW || opts.outHeight > approximateH) {
                resizeFactor = Math
                        .round(((float) opts.outWidth / approximateW < (float) opts.outHeight / approximateH)
                                ? (float) opts.outWidth / approximateW : (float) opts.outHeight / approximateH);
            }
            input = context.getContentResolver().openInputStream(uri);
            opts.inSampleSize = resizeFactor;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeStream(input, null, opts);

            if (bmp != null) {
                // If the image has an orientation saved, transform it.
                int orientation = ExifUtil.getOrientation(context, uri);
                Matrix m = ExifUtil.getTransformationMatrix(orientation);

                if (!m.isIdentity()) {
                    Bitmap rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);

                    if (rotatedBmp != null) {
                        bmp.recycle();
                        bmp = rotatedBmp;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException ioe) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return bmp;
    }

    /**
     * Absolute path of a top-level "Collage" directory on external storage. The directory may not
     * exist yet; saveBitmap creates it.
     */
    private static String getPublicImageDir(Context context) {
        return Environment.getExternalStoragePublicDirectory("Collage")
                .getAbsolutePath();
    }

    private static String getPublicImageFilename(long time) {
        return PREFIX_FILE_NAME + time + JPG_IMAGE_EXT;
    }

    /**
     * Writes b as JPEG at JPG_IMAGE_QUALITY and returns a file Uri. With overwrite false and the
     * file already present, it returns that file's Uri without writing. It returns null for any
     * null argument or when the file cannot be opened.
     */
    private static Uri saveBitmap(Bitmap b, String dirPath,
            String filename, boolean overwrite) {
        Uri output = null;
        if (b != null && dirPath != null && filename != null) {
            File f = new File(dirPath);
            // mkdirs() is true only when it actually created directories, so this logs just on
            // first use.
            if (f.mkdirs()) {
                Log.d(TAG, "Directories created");
            }
            f = new File(f, filename);

            if (!overwrite && f.exists()) {
                output = Uri.fromFile(f);
            } else {
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(f);
                    b.compress(Bitmap.CompressFormat.JPEG, JPG_IMAGE_QUALITY, fos);
                    output = Uri.fromFile(f);
                } catch (FileNotFoundException e) {
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * Never overwrites, so a second call with the same time returns the earlier file's Uri
     * unchanged.
     */
    public static Uri savePublicImage(Context context, Bitmap b, long time) {
        return saveBitmap(b, getPublicImageDir(context),
                getPublicImageFilename(time), false);
    }

    /**
     * Passes uri.getPath() as a filesystem path, which matches the file Uris returned by
     * savePublicImage.
     */
    public static void notifyMediaScanner(Context context, Uri uri) {
        if (context != null && uri != null) {
            MediaScannerConnection.scanFile(context,
                    new String[]{uri.getPath()}, new String[]{"image/jpeg"}, //$NON-NLS-1$
                    null);
        }
    }

    public static void pickImage(Activity activity, int requestCode) {
        if (activity != null) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
            i.setType("image/*"); //$NON-NLS-1$
            try {
                activity.startActivityForResult(i, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No album application", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * No output location is given, so the camera app decides where and how the picture is
     * returned.
     */
    public static void captureImage(Activity activity, int requestCode) {
        if (activity != null) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                activity.startActivityForResult(i, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No album application", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * saveAsName must be a filesystem path. It is wrapped as a file Uri in EXTRA_OUTPUT so the
     * camera writes the full image there.
     */
    public static void captureImage(Activity activity, String saveAsName, int requestCode) {
        if (activity != null) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final Uri captureUri = Uri.fromFile(new File(saveAsName));
            i.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            try {
                activity.startActivityForResult(i, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No album application", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns two slots: [0] is a landscape crop of side length by 0.75 of it, and [1] is a
     * portrait crop of 0.75 by the full length. Both slots stay null if the image cannot be
     * loaded. Each crop scales by the larger ratio so the target is covered, then cuts the center.
     * Example with side 800 and an 800x800 source: landscape keeps scale 1 and crops 800x600 from
     * y=100, and portrait crops 600x800 from x=100.
     */
    public static Bitmap[] getBackgroundPics(Context context, final Uri u) {
        Bitmap[] b = new Bitmap[2];
        int SIDE_LEN = context.getResources().getDimensionPixelSize(R.dimen.screen_side_length);
        Bitmap temp = ImageUtils.getBitmap(context, u, SIDE_LEN, SIDE_LEN);
        if (temp == null || temp.isRecycled()) {
            return b;
        }
        int temp_w = temp.getWidth();
        int temp_h = temp.getHeight();

        int para_w = SIDE_LEN;
        int para_h = (int) (SIDE_LEN * 0.75F);

        Bitmap bgH;
        // A difference under 2 pixels on both sides counts as a match, and the loaded bitmap is
        // used directly.
        if (!(Math.abs(temp_w - para_w) < 2 && Math.abs(temp_h - para_h) < 2)) {
            float scale_w = (float) (para_w) / temp_w;
            float scale_h = (float) (para_h) / temp_h;
            float scales = Math.max(scale_w, scale_h);
            int new_w = Math.round(temp_w * scales);
            int new_h = Math.round(temp_h * scales);
            Bitmap rB = Bitmap.createScaledBitmap(temp, new_w, new_h, false);
            int startX = 0, startY = 0, sW, sH;
            // Because the larger ratio is used, a scaled side can fall short of the target only
            // through rounding. Taking new_w in that case keeps the crop inside rB.
            if (new_w > para_w) {
                startX = (new_w - para_w) / 2;
                sW = para_w;
            } else if (new_w < para_w) {
                sW = new_w;
            } else {
                sW = para_w;
            }
            if (new_h > para_h) {
                startY = (new_h - para_h) / 2;
                sH = para_h;
            } else if (new_h < para_h) {
                sH = new_h;
            } else {
                sH = para_h;
            }
            bgH = Bitmap.createBitmap(rB, startX, startY,
                    sW, sH, null, false);
            // At scale 1, rB can be the same object as temp, which the portrait pass still needs.
            // So rB is recycled only when the scale actually changed.
            if (!rB.isRecycled() && Math.abs(scales - 1F) > 0.000001) {
                rB.recycle();
                rB = null;
            }
        } else {
            bgH = temp;
        }

        // Second pass with swapped proportions, reading the unchanged temp again.
        temp_w = temp.getWidth();
        temp_h = temp.getHeight();
        para_w = (int) (SIDE_LEN * 0.75F);
        para_h = SIDE_LEN;
        Bitmap bgW;
        if (!(Math.abs(temp_w - para_w) < 2 && Math.abs(temp_h - para_h) < 2)) {
            float scale_w = (float) (para_w) / temp_w;
            float scale_h = (float) (para_h) / temp_h;
            float scales = Math.max(scale_w, scale_h);
            int new_w = Math.round(temp_w * scales);
            int new_h = Math.round(temp_h * scales);
            Bitmap rB = Bitmap.createScaledBitmap(temp, new_w, new_h, false);
            int startX = 0, startY = 0, sW, sH;
            if (new_w > para_w) {
                startX = (new_w - para_w) / 2;
                sW = para_w;
            } else if (new_w < para_w) {
                sW = new_w;
            } else {
                sW = para_w;
            }
            if (new_h > para_h) {
                startY = (new_h - para_h) / 2;
                sH = para_h;
            } else if (new_h < para_h) {
                sH = new_h;
            } else {
                sH = para_h;
            }
            bgW = Bitmap.createBitmap(rB, startX, startY,
                    sW, sH, null, false);
            if (!rB.isRecycled()) {
                rB.recycle();
                rB = null;
            }
        } else {
            bgW = temp;
        }
        // Both slots are filled only together, so callers can test a single slot.
        if (bgH != null && bgW != null) {
            b[0] = bgH;
            b[1] = bgW;
        }
        return b;
    }

    /**
     * Writes b as PNG to the path name; the quality argument does not change lossless PNG output.
     * Returns true once the file opened and compress ran, and false for a null or recycled bitmap
     * or an unopenable path.
     */
    public static boolean outPutBitmap(Bitmap b, String name) {
        boolean ret = false;
        if (b == null || b.isRecycled()) {
            return ret;
        }
        OutputStream out = null;
        try {
            File file = new File(name);
            out = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 50, out);
            ret = true;
        } catch (FileNotFoundException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, "IOException", e);
                }
            }
        }
        return ret;
    }

    /**
     * Tiles a drawable resource over a landscape (hor true) or portrait frame built from
     * screen_side_length, in RGB_565 without alpha. The extra tile per axis covers any remainder.
     * Example: a 300x250 tile on 800x600 gives 2 and 2, so a 3x3 grid covers 900x750, and the
     * overflow is clipped by the canvas. The decoded tile is recycled before returning.
     */
    public static Bitmap getBgByFill(int res, Context context, boolean hor) {
        Bitmap output = null;
        if(context==null){
            return null;
        }
        Bitmap orgBG = BitmapFactory.decodeResource(context.getResources(), res);
        if (orgBG == null || orgBG.isRecycled()) {
            return null;
        }
        int socH = orgBG.getHeight();
        int socW = orgBG.getWidth();
        int length = context.getResources().getDimensionPixelSize(R.dimen.screen_side_length);
        if (hor) {
            int lW = length;
            int lH = (int) (length * 0.75F);

            output = Bitmap.createBitmap(lW, lH, Bitmap.Config.RGB_565);
            int cntW = lW / socW;
            int cntH = lH / socH;
            Canvas canvas = new Canvas(output);
            for (int i = 0; i < cntW + 1; i++) {
                for (int j = 0; j < cntH + 1; j++) {
                    canvas.drawBitmap(orgBG, i * socW, j * socH, null);
                }
            }
        } else {
            int pW = (int) (length * 0.75F);
            int pH = length;

            output = Bitmap.createBitmap(pW, pH, Bitmap.Config.RGB_565);
            int cntW = pW / socW;
            int cntH = pH / socH;
            Canvas canvas = new Canvas(output);
            for (int i = 0; i < cntW + 1; i++) {
                for (int j = 0; j < cntH + 1; j++) {
                    canvas.drawBitmap(orgBG, i * socW, j * socH, null);

                }
            }
        }
        if (!orgBG.isRecycled()) {
            orgBG.recycle();
            orgBG = null;
        }
        return output;
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap through a scaled canvas with filtering and
     * dithering. Example: 200x100 at 0.5 gives 100x50. When recycle is true, the source is
     * recycled after drawing.
     */
    public static Bitmap resizeBitmapByScale(
            Bitmap bitmap, float scale, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) return null;

        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        // Rounding can leave the size unchanged, and then the same instance is returned and
        // recycle is ignored. Example: 10 at 1.04 rounds 10.4 back to 10.
        if (width == bitmap.getWidth()
                && height == bitmap.getHeight()) return bitmap;
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if ((recycle) && (!bitmap.isRecycled())) {
            bitmap.recycle();
            bitmap = null;
        }
        return target;
    }

    /**
     * Size in bytes reported by the opened descriptor, or -1 when the Uri cannot be opened.
     */
    public static long getUriFileSize(final Context context, final Uri u) {
        long ret = -1;
        ContentResolver cr = context.getContentResolver();
        ParcelFileDescriptor pfd;
        try {
            pfd = cr.openFileDescriptor(u, "r");

            ret = pfd.getStatSize();
            try {
                pfd.close();
                pfd = null;
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e1) {
        }
        return ret;
    }

    /**
     * Returns a same-size bitmap holding the source over a drop shadow offset 3 pixels right and
     * down; whatever crosses the right and bottom edges is cut off.
     */
    public static Bitmap getBitmapWithShadow(Bitmap source) {
        final Paint sPaint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int shadowLength = 3;
        Bitmap shadow = Bitmap.createBitmap(source.getWidth(),
                source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadow);
        sPaint.setColor(Color.argb(186, 0, 0, 0));
        // Fills translucent black (alpha 186) from the offset corner to the far edges.
        canvas.drawRect(new Rect(shadowLength, shadowLength,
                source.getWidth(), source.getHeight()),
                sPaint);
        // DST_IN keeps that black only where the shifted source has alpha, which shapes the shadow
        // like the source.
        sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(source, shadowLength, shadowLength, sPaint);

        // DST_OUT erases the shadow under the source's own area. Drawing twice multiplies the
        // remainder by (1 - alpha) squared, so partly transparent edges are cleared further.
        sPaint.setXfermode(new PorterDuffXfermode((PorterDuff.Mode.DST_OUT)));
        canvas.drawBitmap(source, 0, 0, sPaint);
        canvas.drawBitmap(source, 0, 0, sPaint);

        // Plain source-over drawing puts the image on top. The second draw makes semi-transparent
        // pixels more opaque.
        sPaint.setXfermode(null);
        canvas.drawBitmap(source, 0, 0, sPaint);
        canvas.drawBitmap(source, 0, 0, sPaint);
        return shadow;
    }

    /**
     * Returns null when the resource cannot be decoded as a bitmap.
     */
    public static Bitmap decodeBitmapFromRes(final Context context, final int res) {
        return BitmapFactory.decodeResource(
                context.getResources(), res);
    }

}
