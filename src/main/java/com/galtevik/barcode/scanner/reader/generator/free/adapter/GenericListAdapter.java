/*
 * Lets ArrayAdapter inflate or reuse the row and fill it with the item's toString, then overwrites
 * that text with the SSID for the two Wi-Fi types.
 */
package com.galtevik.barcode.scanner.reader.generator.free.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the Wi-Fi chooser, one per network in the given row layout (a single TextView): a
 * ScanResult or WifiConfiguration shows its SSID, any other item its toString.
 */
public class GenericListAdapter<T> extends ArrayAdapter<T> {

    public GenericListAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because ArrayAdapter, given only a resource, requires that layout's root
        // to be a TextView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        T item = getItem(position);
        if (item instanceof ScanResult) {
            row.setText(((ScanResult) item).SSID);
        } else if (item instanceof WifiConfiguration) {
            row.setText(((WifiConfiguration) item).SSID);
        }
        return row;
    }
}
