/*
 * Stores settings and lists of strings in the "qr_bar" shared preferences file through one shared
 * instance. Lists are saved as a single string joined with "‼" and split back on read. Every write
 * is committed immediately.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class PrefsStore {
    private static Context mContext;

    /**
     * Created on the first getInstance call with the context given then; later calls return the
     * same instance and ignore their context argument.
     */
    private static PrefsStore instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PrefsStore() {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = mContext.getSharedPreferences("qr_bar", 0);
        PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = prefs.edit();

    }

    public static PrefsStore getInstance(Context context) {
        if (PrefsStore.instance == null) {
            mContext = context;
            PrefsStore.instance = new PrefsStore();
        }
        return PrefsStore.instance;
    }

    /**
     * Returns -1 when the key is absent.
     */
    public int getInt(String tag) {
        return prefs.getInt(tag, -1);
    }

    public Boolean getBoolean(String tag, boolean value) {
        return prefs.getBoolean(tag, value);
    }

    public void putInt(String tag, int value) {
        editor.putInt(tag, value);
        // commit writes synchronously and returns only once storage is updated.
        editor.commit();
    }

    public void putString(String tag, String value) {
        editor.putString(tag, value);
        editor.commit();
    }

    /**
     * Joins the list with "‼" and turns any "‼" inside an item into "!!" so it cannot split the
     * item on read; for example, ["a","b‼c"] is stored as "a‼b!!c". Null removes the key, since
     * SharedPreferences treats a null string as a removal. An empty list writes nothing and leaves
     * the old value.
     */
    public void putStringList(String tag, ArrayList<String> value) {
        if (value != null && !value.isEmpty()) {
            String str = null;
            for (String temp : value) {
                if (temp.contains("‼")) {
                    temp = temp.replace("‼", "!!");
                }
                if (str == null) {
                    str = temp;
                } else {
                    str = str + "‼" + temp;
                }
            }
            putString(tag, str);
        } else {
            if (value == null) {
                putString(tag, null);
            }
        }
    }

    public String getString(String tag) {
        return prefs.getString(tag, null);
    }

    public void putBoolean(String tag, boolean value) {
        editor.putBoolean(tag, value);
        editor.commit();
    }

    /**
     * Returns a new, modifiable list, which is empty when the key is absent. The -1 limit keeps
     * empty trailing items, so "a‼" reads back as ["a",""].
     */
    public ArrayList<String> getStringList(String group) {
        ArrayList<String> result = new ArrayList<>();
        String string = getString(group);

        if (string != null) {
            result = new ArrayList<>(Arrays.asList(string.split("‼", -1)));
        }
        return result;
    }
}
