/*
 * Lazily created shared instance that starts an activity with the request code and position as
 * "key" and "position" extras, optionally finishing the caller.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityNavigator {
    private static ActivityNavigator instance;

    public static ActivityNavigator getInstance() {
        if (instance == null) {
            instance = new ActivityNavigator();
        }
        return instance;
    }

    public void navigate(Activity activity, Class<?> targetActivityClass, boolean finish, int requestCode, int pos) {
        Intent intent = new Intent(activity, targetActivityClass);
        Bundle bundle = new Bundle();
        bundle.putInt("key", requestCode);
        bundle.putInt("position", pos);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        // Finishing after startActivity removes the caller from the back stack, which is what the
        // splash screen relies on.
        if (finish)
            activity.finish();
    }
}
