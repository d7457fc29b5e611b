/*
 * Asks the system media scanner to index one file so other apps can see it. The constructor starts
 * the connection, the scan is requested once it connects, and the connection is closed when the
 * scan reports completion.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    private String filePath;

    public MediaScanner(Context context, String filePath) {
        this.filePath = filePath;
        this.connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String filePath, Uri uri) {
        connection.disconnect();
    }
}
