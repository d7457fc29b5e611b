/*
 * Saves a bitmap as a JPEG in the app's private files folder and then rewrites that file at lower
 * quality. saveImage is the entry point. saveToInternal writes the bitmap at full quality under a
 * timestamp name, and recompressFile decodes the stored file and writes it again at quality 80.
 * The path from the first step is returned, and the rect and type fields are read only inside
 * recompressFile.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class BitmapSaver {

    private Bitmap bitmap;
    private Activity activity;
    private Rect rect;
    private String type;

    public BitmapSaver(Bitmap bitmap, Rect rect, String type, Activity activity) {
        this.bitmap = bitmap;
        this.activity = activity;
        this.rect = rect;
        this.type = type;
    }

    /**
     * The name is the current time to the second, so two saves in the same second write to the
     * same file. "empty", which stands for no photo, is returned when writing fails.
     */
    private String saveToInternal(Bitmap bitmap) {
        // The pattern gives day_month_year_hour_minute_second, with two-digit fields except for
        // the four-digit year, joined by underscores.
        String timestamp = DateFormat.format("dd_MM_yyyy_HH_mm_ss", new Date()).toString();
        File file = new File(this.activity.getFilesDir(), timestamp + ".jpg");
        String filepath = file.getAbsolutePath();
        Log.d("SAVED", "saveToInternal: filepath = " + filepath);
        try {
            FileOutputStream fileoutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputStream);
            fileoutputStream.flush();
            fileoutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            return "empty";
        }
        return filepath;
    }

    private void recompressFile(String filepath, Bitmap bitmap) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the width and height are read into options and no
            // pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            BitmapRegionDecoder.newInstance(filepath, true).recycle();
            if ((outWidth >= rect.width() || outHeight >= rect.height()) && rect.width() < outWidth
                    && rect.height() > outHeight && !type.contains("barcode"))
                type.contains("isbn");
            // The decode reads from the saved file rather than the bitmap argument, so the rewrite
            // starts from the already compressed JPEG.
            Bitmap storedBitmap = BitmapFactory.decodeFile(filepath, null);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(filepath);
                // The quality 80 copy overwrites the full-quality file at the same path.
                storedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
            return;
        } catch (IOException iOException) {
            iOException.printStackTrace();
            return;
        }
    }

    /**
     * Returns the path from saveToInternal, which is "empty" if the first write failed.
     */
    public String saveImage() {
        String filepath = saveToInternal(this.bitmap);
        recompressFile(filepath, this.bitmap);
        return filepath;
    }
}
