/*
 * Writes a bitmap as a lossless PNG on a background thread and hands the saved path, or null on
 * failure, to an optional callback on the main thread. The target path is built under a fixed
 * folder of external storage. The bytes go to the stream passed in when there is one, and only
 * otherwise to a new file opened at that path.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;

public class BitmapSaveTask extends AsyncTask<Void, Void, String> {

    private OutputStream outputStream;
    private String fileName;
    private Bitmap bitmap;
    private ResultCallback callback;

    public interface ResultCallback {
        void onResult(String res);
    }

    /**
     * outputStream may be null; in that case a file stream is opened at the built path when the
     * task runs.
     */
    public BitmapSaveTask(String fileName, Bitmap bitmap, OutputStream outputStream) {
        this.fileName = fileName;
        this.bitmap = bitmap;
        this.outputStream = outputStream;
    }

    /**
     * Returns the built path even when the caller's stream received the bytes, so the path need
     * not match where the image actually went.
     */
    private String saveBitmap(Bitmap bitmap, String fileName) {
        String filePath = buildFilePath(fileName);
        try {
            if (outputStream == null) {
                this.outputStream = new FileOutputStream(filePath);
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            // null tells the callback that nothing was saved.
            return null;
        }
        return filePath;
    }

    /**
     * Slashes are swapped for backslashes, so a name like "a/b" becomes the single file "a\b.png"
     * instead of a subfolder. Any exception, such as one from a null name, yields "".
     */
    private String buildFilePath(String fileName) {
        try {
            File file = new File(Environment.getExternalStorageDirectory().getPath(), BarcodeType.SAVE_DIRECTORY);
            if (!file.exists())
                file.mkdirs();
            if (fileName.contains("/")) {
                fileName = fileName.replace("/", "\\");
            }
            return file.getAbsolutePath() + "/" + fileName + ".png";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        return saveBitmap(this.bitmap, this.fileName);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the main thread after doInBackground; the callback has to be set before the task
     * finishes, or the result is dropped.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(this.callback != null) {
            this.callback.onResult(result);
        }
    }
}
