/*
 * Robolectric tests of MainActivity's settings tab: what its switches show and store, the
 * dark-mode and language restarts, the rate, share and pro rows, and the rate dialog that a back
 * press opens. Each test starts from singletons cleared by TestSupport.reset and launches the
 * activity through TestSupport.startMain. Where needed, openSettings then moves it to page 4. A
 * restart shows up as the old activity finishing plus a queued MainActivity intent. Preferences
 * written before a restart are read again by the next launch within the same test.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galtevik.barcode.scanner.reader.generator.free.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Prefix of the store link that the rate row, the pro row and the rate dialog are expected to
     * open, with a package id after it; the share text is checked against an https form instead.
     */
    private static final String STORE = "http://play.google.com/store/apps/details?id=";
    /**
     * Taken when the test instance is built, before setUp, so tearDown can put the default back
     * even if the app changed it while running.
     */
    private final Locale startLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Clears the PrefsStore and AdManager singletons so they bind to this test's Application
        // instead of the previous one.
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        Locale.setDefault(startLocale);
    }

    /** MainActivity as launched, moved to the settings tab through its navigation bar. */
    private static MainActivity openSettings() {
        // Choosing the settings item must turn the pager to page 4; the idle runs whatever the
        // selection queued before the page is checked.
        MainActivity main = TestSupport.startMain().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_setting);
        TestSupport.idle();
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // Drops intents started during launch, so a later getNextStartedActivity returns only what
        // the test itself triggers, or null.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static void assertRestarted(MainActivity main) {
        // Only the next queued intent is checked, so it must be the first activity started after
        // openSettings cleared the list.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void touch(View row) {
        // Sends a down at (1,1) and an up 10 ms later as real touch events rather than calling
        // performClick, so handlers that watch the touch see a whole press and release.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void switchesShowAndStoreTheirValuesAndStoreImagesGatesTakePhoto() {
        // The three arrays line up by index: ids[i] is the switch, keys[i] its preference key and
        // defaults[i] its state on a fresh install; for example, index 1 is switch_vibrate,
        // "vibrate", on.
        int[] ids = {R.id.switch_store_image, R.id.switch_vibrate, R.id.switch_sound, R.id.switch_copy,
                R.id.switch_autofocus, R.id.switch_auto_url, R.id.switch_bulk_mode, R.id.switch_take_photo};
        String[] keys = {"store_images", "vibrate", "sound", "copy", "autofocus", "open_url", "bulk_mode", "take_photo"};
        boolean[] defaults = {true, true, false, false, true, false, false, true};

        MainActivity main = openSettings();
        // Dark mode is only read here, because clicking it restarts the activity; the dark-mode
        // test covers that.
        assertFalse(((Switch) main.findViewById(R.id.switch_dark_mode)).isChecked());
        Switch takePhoto = main.findViewById(R.id.switch_take_photo);
        assertTrue(takePhoto.isClickable());
        // store_images comes first, so take_photo, which comes last, is clicked after it has
        // already been greyed out, and its stored value is still expected to flip.
        for (int i = 0; i < ids.length; i++) {
            Switch s = main.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], s.isChecked());
            s.performClick();
            // Reading with defaults[i] as the fallback makes a key that was never written fail,
            // since the read would return the default rather than its negation.
            assertEquals(keys[i], !defaults[i], TestSupport.prefs().getBoolean(keys[i], defaults[i]));
        }
        // store images is now off: take photo is greyed out and unclickable
        assertFalse(takePhoto.isClickable());
        assertEquals(0.3f, takePhoto.getAlpha(), 0f);
        // None of these eight switches restarts the activity.
        assertFalse(main.isFinishing());

        // a new start shows the stored values, with take photo still greyed out
        MainActivity again = openSettings();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], !defaults[i], ((Switch) again.findViewById(ids[i])).isChecked());
        }
        Switch storeImages = again.findViewById(R.id.switch_store_image);
        takePhoto = again.findViewById(R.id.switch_take_photo);
        assertFalse(takePhoto.isClickable());
        assertEquals(0.3f, takePhoto.getAlpha(), 0f);
        // Turning store_images back on makes take_photo clickable again at alpha 1.
        storeImages.performClick();
        assertTrue(TestSupport.prefs().getBoolean("store_images", false));
        assertTrue(takePhoto.isClickable());
        assertEquals(1f, takePhoto.getAlpha(), 0f);
    }

    @Test
    public void darkModeRestartsOnTheSettingsTabInTheDarkTheme() {
        MainActivity main = openSettings();
        ((Switch) main.findViewById(R.id.switch_dark_mode)).performClick();
        // The click turns dark on and sets dark_switched, which the next launch consumes.
        assertTrue(TestSupport.prefs().getBoolean("dark", false));
        assertTrue(TestSupport.prefs().getBoolean("dark_switched", false));
        assertRestarted(main);

        // Launched without openSettings, so landing on page 4, with dark_switched reading false
        // afterwards, shows the flag picks the tab and the launch clears it.
        MainActivity dark = TestSupport.startMain().get();
        TypedValue background = new TypedValue();
        // With resolveRefs true, a colour windowBackground resolves to its ARGB value in data,
        // which is compared with the dark background colour.
        dark.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(dark.getColor(R.color.background_DARK), background.data);
        assertEquals(4, ((ViewPager) dark.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(TestSupport.prefs().getBoolean("dark_switched", true));
        assertTrue(((Switch) dark.findViewById(R.id.switch_dark_mode)).isChecked());

        // the chosen tab reads on the bar and stands out from the others; the rate dialog's buttons and stars read
        BottomNavigationView navigation = dark.findViewById(R.id.navigation);
        // The selected tab's label must reach 3:1 contrast against the window background and
        // differ in colour from an unselected tab such as scan.
        int chosen = label(navigation, R.id.nav_setting).getCurrentTextColor();
        assertTrue(contrast(chosen, background.data) >= 3);
        assertNotEquals(label(navigation, R.id.nav_scan).getCurrentTextColor(), chosen);
        // Reaches the rate dialog through the back-press path with 5 stars; the idle lets queued
        // work finish before the buttons and colours are read.
        AlertDialog rate = rateDialog(dark, 5);
        TestSupport.idle();
        TypedValue dialogBackground = new TypedValue();
        // Colours come from the dialog's own context theme, which can differ from the activity's.
        rate.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, dialogBackground, true);
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            assertTrue(contrast(rate.getButton(button).getCurrentTextColor(), dialogBackground.data) >= 3);
        TypedValue stars = new TypedValue();
        // The stars' colour is the colorControlActivated of the rating bar's theme, and it too
        // must reach 3:1 against the dialog background.
        rate.findViewById(R.id.ratingbar).getContext().getTheme().resolveAttribute(android.R.attr.colorControlActivated, stars, true);
        assertTrue(contrast(stars.data, dialogBackground.data) >= 3);
    }

    private static TextView label(BottomNavigationView navigation, int item) {
        // The large label view inside the item is the text shown for that tab.
        return navigation.findViewById(item).findViewById(R.id.navigation_bar_item_large_label_view);
    }

    private static double contrast(int a, int b) {
        // Divides the lighter relative luminance by the darker, each plus 0.05: white against
        // black gives 1.05 / 0.05 = 21, and two equal colours give 1.
        double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    @Test
    public void choosingALanguageStoresItAndRestartsInThatLocale() {
        MainActivity main = openSettings();
        // Read in the starting locale, so it can be compared with the same label after the restart
        // without spelling out the German text.
        String english = ((Switch) main.findViewById(R.id.switch_dark_mode)).getText().toString();
        main.findViewById(R.id.language_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists exactly these two names in this order, so item 1 is Deutsch.
        assertArrayEquals(new CharSequence[]{"English", "Deutsch"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        TestSupport.idle();
        assertEquals("de", TestSupport.prefs().getString("language"));
        assertRestarted(main);

        MainActivity german = TestSupport.startMain().get();
        // The relaunched activity's configuration carries the stored language, and the activity
        // reopens on the settings page.
        assertEquals("de", german.getResources().getConfiguration().locale.getLanguage());
        assertEquals(4, ((ViewPager) german.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Deutsch", ((TextView) german.findViewById(R.id.language_text)).getText().toString());
        // A changed label shows the resources were reloaded for the new locale.
        assertNotEquals(english, ((Switch) german.findViewById(R.id.switch_dark_mode)).getText().toString());
    }

    @Test
    public void rateShareAndProActOnReleaseOfTheTouch() {
        MainActivity main = openSettings();
        // Expected links are built from the package name, so they hold for any application id.
        String own = main.getPackageName();

        touch(main.findViewById(R.id.rate_us));
        // getNextStartedActivity takes the intent off the queue, so each read after a touch sees
        // only the activity that touch started.
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE + own, rate.getDataString());

        touch(main.findViewById(R.id.share_app));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Share QR Barcode Scanner https://play.google.com/store/apps/details?id=" + own,
                share.getStringExtra(Intent.EXTRA_TEXT));

        touch(main.findViewById(R.id.pro_app));
        Intent pro = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        // The pro link names a fixed package rather than this app's own.
        assertEquals(STORE + "com.galtevik.barcode.scanner.reader.generator.pro", pro.getDataString());
    }

    /** First back press on a fresh MainActivity with no stored answer; returns the rate dialog. */
    private static AlertDialog rateDialog(MainActivity main, float stars) {
        // Writing -1 before each call lets the same activity show the dialog again after an
        // earlier answer has stored 1.
        TestSupport.prefs().putInt("rate_dialog_value", -1);
        // Clears leftover intents so the caller's check sees only what the answer starts.
        shadowOf(main).clearNextStartedActivities();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(stars);
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the dialog's button, then idles so any work it queued runs before the caller
        // checks.
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void rateDialogAnswersStoreTheValueOpenTheStoreOrFinish() {
        MainActivity main = TestSupport.startMain().get();
        // 5 stars and the positive button store 1, open the store page and keep the activity
        // running.
        press(rateDialog(main, 5), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, TestSupport.prefs().getInt("rate_dialog_value"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE + main.getPackageName(), store.getDataString());
        assertFalse(main.isFinishing());

        // 2 stars and the positive button store 1 but start nothing.
        press(rateDialog(main, 2), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, TestSupport.prefs().getInt("rate_dialog_value"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // The neutral button leaves the value at -1 and finishes the activity without starting
        // anything.
        press(rateDialog(main, 5), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-1, TestSupport.prefs().getInt("rate_dialog_value"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());

        // main is finishing by now, so the negative answer needs a fresh activity; it stores 1 and
        // finishes that activity.
        MainActivity other = TestSupport.startMain().get();
        press(rateDialog(other, 5), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, TestSupport.prefs().getInt("rate_dialog_value"));
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }
}
