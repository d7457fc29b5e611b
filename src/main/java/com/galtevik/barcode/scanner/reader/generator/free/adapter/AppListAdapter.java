/*
 * Binds the app chooser's rows itself instead of relying on ArrayAdapter's own TextView binding,
 * which could not show an icon.
 */
package com.galtevik.barcode.scanner.reader.generator.free.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bqbchd.qbs.scanner.reader.R;

import java.util.ArrayList;

/**
 * Rows of the installed-apps chooser: each app's icon and name. The two lists are parallel, so
 * row i shows icons[i] beside names[i].
 */
public class AppListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final ArrayList<String> names;
    private final ArrayList<Drawable> icons;

    public AppListAdapter(Activity activity, ArrayList<String> names, ArrayList<Drawable> icons) {
        super(activity, R.layout.list_item_app, names);
        this.activity = activity;
        this.names = names;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when ListView offers one; both the icon and the name are set on
        // every call, so a reused row never keeps another app's values. names is also given to
        // ArrayAdapter and sets the row count, so icons must be at least as long.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.list_item_app, parent, false);
        ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(icons.get(position));
        ((TextView) row.findViewById(R.id.app_name)).setText(names.get(position));
        return row;
    }
}
