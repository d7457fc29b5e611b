/*
 * Application subclass that adds nothing to the default startup.
 */
package com.galtevik.barcode.scanner.reader.generator.free;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
