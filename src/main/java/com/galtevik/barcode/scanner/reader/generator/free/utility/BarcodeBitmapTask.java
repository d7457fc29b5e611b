/*
 * Turns text into a linear barcode or QR code bitmap on a background thread and hands the result,
 * or null on any failure, to a callback on the main thread. Callers pick the kind and content with
 * setBarcodeContent or setQrContent, register a ResultCallback, then execute the task. The module
 * colour is static, so setColor affects every later task, and both kinds get a translucent
 * watermark.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Hashtable;

public class BarcodeBitmapTask extends AsyncTask<Void, Void, Bitmap> {
    private String content;
    private ResultCallback resultListener;
    private static int modeBarcode = 1;
    /**
     * modeQr and mode both start at 0, so a task run without either setter takes the QR path.
     */
    private static int modeQr;
    private int mode;
    private static int color = Color.BLACK;

    private static Bitmap drawWatermark(Bitmap src, String watermark, boolean upright) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Draws onto a new bitmap of the same size and config, leaving src unchanged.
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Point loc = new Point();
        // For a 1080 by 1080 code the text anchor lands at x = 617 and y = 1048.
        loc.x = (int) (w / 1.75);
        loc.y = (int) (h / 1.03);

        Paint paint = new Paint();
        paint.setColor(color);
        // An alpha of 95 out of 255 makes the text mostly transparent.
        paint.setAlpha(95);
        paint.setTextSize(33);
        paint.setAntiAlias(true);
        paint.setUnderlineText(false);
        if (upright) {
            canvas.drawText(watermark, loc.x, loc.y, paint);
        } else {
            canvas.save();
            // The rotation pivot is fixed at (750, 300) and does not depend on the bitmap size.
            canvas.rotate(-90, 750, 300);
            canvas.drawText(watermark, loc.x, loc.y, paint);
            canvas.restore();
        }
        return result;
    }

    public static void setColor(int color) {
        BarcodeBitmapTask.color = color;
    }

    private Bitmap encodeBarcode(String finalContentData) throws WriterException {
        MultiFormatWriter writer = new MultiFormatWriter();

        Log.d("FINALDATA", finalContentData);


        // A height of 1 is enough because only row 0 is read below; this CODE_128 encode runs for
        // every input.
        BitMatrix bitMatrix = writer.encode(finalContentData, BarcodeFormat.CODE_128, 1080, 1);

        // Thirteen characters starting with 978 or 979, such as 9781234567897, are encoded again
        // as EAN_13.
        if (finalContentData.length() == 13 && (finalContentData.startsWith("978") || finalContentData.startsWith("979"))) {
            bitMatrix = writer.encode(finalContentData, BarcodeFormat.EAN_13, 1080, 1);
        }

        int mWidth = bitMatrix.getWidth();
        int mHeight = 640;
        Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        // Each matrix column becomes a stripe 640 pixels tall; setPixels with stride 1 writes one
        // column at a time.
        for (int i = 0; i < mWidth; i++) {
            int[] pxColor = new int[mHeight];
            Arrays.fill(pxColor, bitMatrix.get(i, 0) ? color : Color.WHITE);
            mBitmap.setPixels(pxColor, 0, 1, i, 0, 1, mHeight);
        }
        return drawWatermark(mBitmap, "made with QB Scanner", false);
    }

    private Bitmap encodeQrCode(String finalContentData) throws WriterException {
        Hashtable<EncodeHintType, String> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");


        BitMatrix result = null;
        try {
            // An IllegalArgumentException yields null here, and a WriterException reaches
            // doInBackground, which also returns null.
            result = new MultiFormatWriter().encode(finalContentData, BarcodeFormat.QR_CODE, 1080, 1080, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];

        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? color : Color.WHITE;
            }
        }


        Bitmap qrCodeBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride of 1080 matches the row offset y * w only while w equals the requested 1080.
        qrCodeBitmap.setPixels(pixels, 0, 1080, 0, 0, w, h);

        return drawWatermark(qrCodeBitmap, "made with QB Scanner", true);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            if (mode == modeQr)
                return encodeQrCode(content);
            else
                return encodeBarcode(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // The callback runs on the main thread; without a listener the bitmap is dropped.
        if (resultListener != null) {
            resultListener.onResult(bitmap);
        }
    }

    public void setResultListener(ResultCallback resultListener) {
        this.resultListener = resultListener;
    }

    public void setBarcodeContent(String content) {
        this.content = content;
        mode = modeBarcode;
    }

    public void setQrContent(String content) {
        this.content = content;
        mode = modeQr;
    }

    public interface ResultCallback {
        void onResult(Bitmap result);
    }
}
