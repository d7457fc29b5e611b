/*
 * Robolectric tests of the history and favourites pages. Entries are seeded straight into the
 * stored string lists, and MainActivity is moved to a tab through its bottom navigation. The test
 * taps row buttons and confirms dialogs, then checks both the rows shown and the stored lists.
 * Lists are stored oldest first and shown newest first, so row 0 is the last stored index.
 * Favourites keep their own seven lists copied from the source entry, the source's is_favorite
 * flag follows them, and export writes CSV to a document Uri the test registers.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galtevik.barcode.scanner.reader.generator.free.activity.MainActivity;
import com.galtevik.barcode.scanner.reader.generator.free.activity.ResultActivity;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.favorites.FavoritesFragment;
import app.favorites.HistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class HistoryFavoritesTest {
    /**
     * Six per-tab list prefixes, completed with scanned or created; image data, the seventh list,
     * is kept only for scanned.
     */
    private static final String[] LISTS = {"result_list_of_", "title_list_of_", "date_list_of_",
            "color_list_of_", "store_images_list_of_", "is_favorite_of_"};
    /**
     * Favourite keys in the same column order that store writes: result, title, date, colour,
     * store-images, favourite flag, image data.
     */
    private static final String[] FAV_KEYS = {"result_list_of_favorites", "title_list_of_favorites",
            "date_list_of_favorites", "color_list_of_favorites", "store_images_list_of_favorites",
            "is_favorite_of_favorites", "image_data_of_favorites"};
    /**
     * An entry whose preview the history row shows when its title is empty.
     */
    private static final String MECARD = "MECARD:N:Doe,Jo;TEL:12;;";

    /**
     * Started lazily by open and reused, so every tab switch in a test acts on one activity.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Stores a tab's seven lists, oldest first, from (result, title, date) triples. */
    private static void store(String tab, String... rows) {
        // Column k of every triple: for two triples, colours are c0, c1, store-images true, true,
        // flags false, false, and image data img0, img1. A row count not divisible by three drops
        // the trailing values.
        for (int k = 0; k < LISTS.length + 1; k++) {
            String[] values = new String[rows.length / 3];
            for (int i = 0; i < values.length; i++) {
                String[] all = {rows[3 * i], rows[3 * i + 1], rows[3 * i + 2], "c" + i, "true", "false", "img" + i};
                values[i] = all[k];
            }
            if (k < LISTS.length) {
                TestSupport.prefs().putStringList(LISTS[k] + tab, new ArrayList<>(Arrays.asList(values)));
            } else if (tab.equals("scanned")) {
                TestSupport.prefs().putStringList("image_data_of_scanned", new ArrayList<>(Arrays.asList(values)));
            }
        }
    }

    private static List<String> list(String key) {
        return TestSupport.prefs().getStringList(key);
    }

    private static void settle() {
        TestSupport.idle();
        // After idling, the clock moves 200 ms so posts delayed by up to that also run before rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Starts MainActivity and moves to a tab through its navigation bar; returns that fragment's view. */
    private View open(int navId, Class<? extends Fragment> type) {
        if (main == null) {
            main = TestSupport.startMain().get();
        }
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(navId);
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        // No fragment of the type means the tab did not open.
        throw new AssertionError(type.getName());
    }

    private static View row(View page, int position) {
        RecyclerView rv = page.findViewById(R.id.recycler_view);
        // Returns the holder's view only when the row is laid out; callers settle first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View page, int position) {
        return ((TextView) row(page, position).findViewById(R.id.item_title)).getText().toString();
    }

    private static void tap(View page, int position, int buttonId) {
        row(page, position).findViewById(buttonId).performClick();
        settle();
    }

    private static int favoriteIcon(View page, int position) {
        ImageView star = row(page, position).findViewById(R.id.item_favorite_btn);
        // The resource the star's drawable came from tells which icon is shown.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    /** Presses the positive button of the dialog on screen (the app uses both AlertDialog kinds). */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
    }

    /**
     * Depth-first search returning the first EditText, used to reach the field inside the edit
     * dialog.
     */
    private static EditText editor(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editor(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private void assertOpens(View page, int position, int type) {
        row(page, position).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        // The opened ResultActivity gets the list kind under key and the shown position, not the
        // stored index.
        assertEquals(type, started.getIntExtra("key", -1));
        assertEquals(position, started.getIntExtra("position", -1));
    }

    @Test
    public void historyListsTabsNewestFirstAndOpensTheTappedEntry() {
        store("scanned", MECARD, "empty", "2024-01-01 10:00", "hello", "Greeting", "2024-01-02 11:00");
        store("created", "example.com", "Site", "2024-02-01 09:00");
        View page = open(R.id.nav_history, HistoryFragment.class);

        // Position 0 is the newest stored entry, Greeting; position 1 is the MECARD entry.
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Greeting", title(page, 0));
        // an "empty" title shows the entry's one-line preview, HTML rendered
        assertEquals("Name: Doe,Jo", title(page, 1));
        assertEquals("2024-01-01 10:00",
                ((TextView) row(page, 1).findViewById(R.id.item_date)).getText().toString());
        assertOpens(page, 1, BarcodeType.SCANNED_HISTORY);

        // The created tab lists only created entries and opens them as CREATED_HISTORY.
        page.findViewById(R.id.created_res_btn).performClick();
        settle();
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Site", title(page, 0));
        assertOpens(page, 0, BarcodeType.CREATED_HISTORY);
    }

    @Test
    public void favoriteToggleFillsFavoritesAndDeletingThereClearsTheMark() {
        store("scanned", MECARD, "empty", "2024-01-01 10:00", "hello", "Greeting", "2024-01-02 11:00");
        View history = open(R.id.nav_history, HistoryFragment.class);
        assertEquals(R.drawable.ic_row_favorite_off, favoriteIcon(history, 0));
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.item_edit_btn).getVisibility());

        // Row 0 is stored index 1, so the second flag flips and that entry's seven values, flag
        // now true, become the only favourite.
        tap(history, 0, R.id.item_favorite_btn);
        assertEquals(Arrays.asList("false", "true"), list("is_favorite_of_scanned"));
        assertEquals(R.drawable.ic_row_favorite_on, favoriteIcon(history, 0));
        List<String> favorite = Arrays.asList("hello", "Greeting", "2024-01-02 11:00", "c1", "true", "true", "img1");
        for (int k = 0; k < FAV_KEYS.length; k++) {
            assertEquals(FAV_KEYS[k], Collections.singletonList(favorite.get(k)), list(FAV_KEYS[k]));
        }

        View favorites = open(R.id.nav_favorites, FavoritesFragment.class);
        assertEquals("Greeting", title(favorites, 0));
        // Favourite rows hide the star and edit buttons.
        assertEquals(View.GONE, row(favorites, 0).findViewById(R.id.item_favorite_btn).getVisibility());
        assertEquals(View.GONE, row(favorites, 0).findViewById(R.id.item_edit_btn).getVisibility());
        assertOpens(favorites, 0, BarcodeType.TYPE_FAVORITES);

        // Deleting a favourite after confirmation empties all seven favourite lists, clears the
        // source entry's flag and shows the empty view.
        tap(favorites, 0, R.id.item_delete_btn);
        confirm();
        for (String key : FAV_KEYS) {
            assertTrue(key, list(key).isEmpty());
        }
        assertEquals(Arrays.asList("false", "false"), list("is_favorite_of_scanned"));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.noResultView).getVisibility());

        history = open(R.id.nav_history, HistoryFragment.class);
        assertEquals(R.drawable.ic_row_favorite_off, favoriteIcon(history, 0));
    }

    @Test
    public void editedTitleIsStoredAndCopiedToTheFavorite() {
        store("scanned", MECARD, "empty", "2024-01-01 10:00", "hello", "Greeting", "2024-01-02 11:00");
        View history = open(R.id.nav_history, HistoryFragment.class);
        tap(history, 0, R.id.item_favorite_btn);

        // Renaming writes the stored title at the row's index and, since the entry is a favourite,
        // its favourite copy too.
        tap(history, 0, R.id.item_edit_btn);
        EditText input = editor(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Greeting", input.getText().toString());
        input.setText("Renamed");
        confirm();
        // Row 0 is stored index 1, so only the second title changes.
        assertEquals(Arrays.asList("empty", "Renamed"), list("title_list_of_scanned"));
        assertEquals(Collections.singletonList("Renamed"), list("title_list_of_favorites"));
        assertEquals("Renamed", title(history, 0));

        tap(history, 1, R.id.item_edit_btn);
        // An empty title is stored as a single space.
        editor(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("");
        confirm();
        assertEquals(Arrays.asList(" ", "Renamed"), list("title_list_of_scanned"));
    }

    @Test
    public void deleteAfterConfirmRemovesTheEntryEverywhereAndDeleteAllEmptiesTheTab() {
        store("scanned", MECARD, "empty", "2024-01-01 10:00", "hello", "Greeting", "2024-01-02 11:00");
        store("created", "example.com", "Site", "2024-02-01 09:00", "more", "More", "2024-02-02 09:00");
        View history = open(R.id.nav_history, HistoryFragment.class);
        tap(history, 0, R.id.item_favorite_btn);
        tap(history, 1, R.id.item_favorite_btn);
        // Favourites are appended in the order the stars were tapped.
        assertEquals(Arrays.asList("hello", MECARD), list("result_list_of_favorites"));

        // Nothing is removed until the dialog is confirmed.
        tap(history, 1, R.id.item_delete_btn);
        assertEquals(2, list("result_list_of_scanned").size());
        confirm();
        // Row 1 was stored index 0, so only the hello entry's values stay, its image data
        // included.
        List<String> left = Arrays.asList("hello", "Greeting", "2024-01-02 11:00", "c1", "true", "true");
        for (int k = 0; k < LISTS.length; k++) {
            assertEquals(LISTS[k], Collections.singletonList(left.get(k)), list(LISTS[k] + "scanned"));
        }
        assertEquals(Collections.singletonList("img1"), list("image_data_of_scanned"));
        assertEquals(Collections.singletonList("hello"), list("result_list_of_favorites"));
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        history.findViewById(R.id.created_res_btn).performClick();
        settle();
        tap(history, 0, R.id.item_favorite_btn);
        // Delete all follows choose_btn and a confirmation; it empties every list of the created
        // tab.
        history.findViewById(R.id.choose_btn).performClick();
        history.findViewById(R.id.deleteAll_btn).performClick();
        confirm();
        for (String key : LISTS) {
            assertTrue(key, list(key + "created").isEmpty());
        }
        assertEquals(View.VISIBLE, history.findViewById(R.id.noResultView).getVisibility());
        // only this tab's favorites go; the scanned tab's entry and its image data stay
        assertEquals(Collections.singletonList("hello"), list("result_list_of_favorites"));
        assertEquals(Collections.singletonList("img1"), list("image_data_of_scanned"));
    }

    /** Runs the export flow on a page and answers the document picker with a document it can read back. */
    private String export(View page, String name) throws Exception {
        // The sequence: choose, export, confirm, then the document picker the activity starts for
        // a result.
        page.findViewById(R.id.choose_btn).performClick();
        page.findViewById(R.id.export_btn).performClick();
        confirm();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        Uri document = Uri.parse("content://documents/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes to the document land in this stream, read back as UTF-8.
        shadowOf(TestSupport.app().getContentResolver()).registerOutputStream(document, out);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        settle();
        return out.toString("UTF-8");
    }

    @Test
    public void exportWritesCsvOldestFirstAndReportsADateWithoutTime() throws Exception {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store("scanned", "example.com", "empty", "2024-01-01 10:00", "hello", "Say \"hi\"", "2024-01-02 11:00");
        View history = open(R.id.nav_history, HistoryFragment.class);
        assertEquals("date,time,title,result\n"
                + "\"2024-01-01\",\"10:00\",\"http://example.com\",\"http://example.com\"\n"
                + "\"2024-01-02\",\"11:00\",\"Say 'hi'\",\"hello\"", export(history, "history.csv"));

        tap(history, 0, R.id.item_favorite_btn);
        tap(history, 1, R.id.item_favorite_btn);
        View favorites = open(R.id.nav_favorites, FavoritesFragment.class);
        // Favourites export in the order they were added: hello first, since row 0 was tapped
        // first.
        assertEquals("date,time,title,result\n"
                + "\"2024-01-02\",\"11:00\",\"Say 'hi'\",\"hello\"\n"
                + "\"2024-01-01\",\"10:00\",\"http://example.com\",\"http://example.com\"",
                export(favorites, "favorites.csv"));

        // A date with no space cannot be split, so the export ends with the unknown-error toast.
        TestSupport.prefs().putStringList("date_list_of_scanned",
                new ArrayList<>(Arrays.asList("20240101", "2024-01-02 11:00")));
        history = open(R.id.nav_history, HistoryFragment.class);
        // Selects the scanned tab so the changed dates are the ones exported.
        history.findViewById(R.id.scanned_res_btn).performClick();
        settle();
        export(history, "bad.csv");
        assertEquals(main.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
    }
}
