/*
 * Mutable holder for an installed app's icon, name and package name; the two names start as empty
 * strings, while icon starts null.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.graphics.drawable.Drawable;

public class InstalledAppInfo {
    public Drawable icon;
    public String appName = "", packageName = "";

    @Override
    public String toString() {
        return "InstalledAppInfo{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", icon=" + icon +
                '}';
    }
}
