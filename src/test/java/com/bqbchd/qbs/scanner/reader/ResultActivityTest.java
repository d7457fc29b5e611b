/*
 * Checks how the result screen reads one history entry out of seven parallel string lists in the
 * app's preferences, and what its action buttons start. Each test writes entries with store, opens
 * the screen through the same navigator call the fragments use, then inspects the text, the image
 * view or the intent a button click records. Decoding with ZXing confirms that a shown picture
 * really holds the entry.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtevik.barcode.scanner.reader.generator.free.activity.ResultActivity;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ActivityNavigator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Stores the entries (oldest first) in the seven lists of source, as the app keeps them. */
    private static void store(String source, String color, String... results) {
        // All lists get the same length n, since the screen reads them all at one index; n must be
        // at least 1 or titles.set(0, ...) throws.
        int n = results.length;
        // Only the oldest entry gets a real title; the others hold "empty", which the first test
        // expects to hide the title view.
        ArrayList<String> titles = new ArrayList<>(Collections.nCopies(n, "empty"));
        titles.set(0, "Oldest " + source);
        ArrayList<String> dates = new ArrayList<>();
        // The minute digit equals the index, so index 1 reads 10:01; this stays one digit only for
        // up to ten entries.
        for (int i = 0; i < n; i++)
            dates.add("01.02.2024 10:0" + i);
        TestSupport.prefs().putStringList("result_list_of_" + source, new ArrayList<>(Arrays.asList(results)));
        TestSupport.prefs().putStringList("title_list_of_" + source, titles);
        TestSupport.prefs().putStringList("date_list_of_" + source, dates);
        TestSupport.prefs().putStringList("color_list_of_" + source, new ArrayList<>(Collections.nCopies(n, color)));
        TestSupport.prefs().putStringList("store_images_list_of_" + source, new ArrayList<>(Collections.nCopies(n, "true")));
        TestSupport.prefs().putStringList("is_favorite_of_" + source, new ArrayList<>(Collections.nCopies(n, "false")));
        // Created entries get no image_data list at all, so their screen has no stored photo path
        // to use.
        if (!source.equals("created"))
            TestSupport.prefs().putStringList("image_data_of_" + source, new ArrayList<>(Collections.nCopies(n, "empty")));
    }

    /** ResultActivity started with the intent ActivityNavigator builds for the fragments. */
    private static ResultActivity open(int key, int position) {
        // A bare Activity serves as the caller; its shadow records the intent the navigator starts
        // instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().navigate(host, ResultActivity.class, false, key, position);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Building from the recorded intent keeps the key and position extras exactly as the app
        // writes them.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        TestSupport.idle();
        return result;
    }

    private static String shown(Activity result) {
        return ((TextView) result.findViewById(R.id.result_text)).getText().toString();
    }

    /** Clicks the action button with that label and returns what it started. */
    static Intent click(Activity result, int label) {
        LinearLayout actions = result.findViewById(R.id.result_actions);
        // Buttons are matched by their visible text against the string resource, so the test
        // follows labels, not view ids or order.
        for (int i = 0; i < actions.getChildCount(); i++) {
            TextView button = (TextView) actions.getChildAt(i);
            if (button.getText().toString().equals(result.getString(label))) {
                button.performClick();
                // Pops the shadow's started-activity queue, so a later call sees only intents
                // started after this one; null when the click started nothing.
                return shadowOf(result).getNextStartedActivity();
            }
        }
        throw new AssertionError("no button " + result.getString(label));
    }

    private static Bitmap picture(Activity result) {
        // The cast assumes the image view holds a BitmapDrawable; any other drawable fails the
        // test with a ClassCastException.
        return ((BitmapDrawable) ((ImageView) result.findViewById(R.id.result_image)).getDrawable()).getBitmap();
    }

    private static int[] pixels(ResultActivity result) {
        Bitmap bitmap = picture(result);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so row r starts at r * width in the array that decode hands
        // to ZXing.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Result decode(ResultActivity result) throws Exception {
        Bitmap bitmap = picture(result);
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels(result));
        // MultiFormatReader throws NotFoundException when the picture holds no readable code,
        // which fails the calling test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    @Test
    public void eachKeyShowsTheEntryAtItsPositionFromTheNewest() {
        String black = Integer.toString(Color.BLACK);
        store("scanned", black, "old scan", "new scan");
        store("created", black, "old created", "new created");
        store("favorites", black, "old favorite", "new favorite");

        // Positions count from the newest: with two entries, position 0 is index 1 ("new scan")
        // and position 1 is index 0.
        ResultActivity scan = open(BarcodeType.NEW_SCAN, 0);
        assertEquals("new scan", shown(scan));
        // Index 1 has the title "empty", so the title view is hidden, and the date shown is the
        // one at index 1.
        assertEquals(View.GONE, scan.findViewById(R.id.result_title).getVisibility());
        assertEquals("01.02.2024 10:01", ((TextView) scan.findViewById(R.id.result_date)).getText().toString());

        ResultActivity older = open(BarcodeType.SCANNED_HISTORY, 1);
        assertEquals("old scan", shown(older));
        // Position 1 reaches index 0, the only entry with a real title, so the title is shown.
        assertEquals("Oldest scanned", ((TextView) older.findViewById(R.id.result_title)).getText().toString());
        assertEquals("old created", shown(open(BarcodeType.CREATED_HISTORY, 1)));
        assertEquals("old favorite", shown(open(BarcodeType.TYPE_FAVORITES, 1)));
    }

    @Test
    public void actionsStartWhatPerformActionBuilds() {
        // Stored oldest first, so position 0 is the URL, 1 the phone number, 2 the Wi-Fi code and
        // 3 the calendar event.
        store("scanned", Integer.toString(Color.BLACK),
                "BEGIN:VEVENT\nSUMMARY:Meeting\nDTSTART:20240102T100000Z\nDTEND:20240102T110000Z\nEND:VEVENT",
                "WIFI:S:Home;T:WPA;P:secret1;;",
                "tel:5551234",
                "https://example.com/page");

        Intent view = click(open(BarcodeType.SCANNED_HISTORY, 0), R.string.result_open);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/page"), view.getData());

        Intent dial = click(open(BarcodeType.SCANNED_HISTORY, 1), R.string.result_call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("5551234", dial.getData().getSchemeSpecificPart());

        ResultActivity wifi = open(BarcodeType.SCANNED_HISTORY, 2);
        click(wifi, R.string.result_connect);
        WifiManager wifiManager = (WifiManager) TestSupport.app().getSystemService(Context.WIFI_SERVICE);
        // Connecting is checked through the networks left in the WifiManager rather than through a
        // started intent; SSID and key carry the surrounding quotes WifiConfiguration uses for
        // text values.
        WifiConfiguration network = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", network.SSID);
        assertEquals("\"secret1\"", network.preSharedKey);

        ResultActivity event = open(BarcodeType.SCANNED_HISTORY, 3);
        Intent edit = click(event, R.string.result_add_event);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The expected begin time is the DTSTART value as epoch milliseconds, the Z suffix meaning
        // UTC with no zone shift.
        assertEquals(1704189600000L, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Meeting", edit.getStringExtra(CalendarContract.Events.TITLE));
        // The event has no RRULE line, so no recurrence extra may be added.
        assertFalse(edit.hasExtra(CalendarContract.Events.RRULE));

        click(event, R.string.result_copy);
        ClipboardManager clipboard = (ClipboardManager) TestSupport.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must equal the shown text, and the shown text must be plain, holding the
        // summary with no HTML bold tags left in it.
        assertEquals(shown(event), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shown(event).contains("Meeting") && !shown(event).contains("<b>"));
    }

    /** Call dials with CALL_PHONE granted too; an SMS without message adds its number; the map gets geo:lat,lng. */
    @Test
    public void grantedCallEmptySmsMessageAndMapActions() {
        // With CALL_PHONE granted the call button must still produce ACTION_DIAL, as the
        // assertions below check.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        store("scanned", Integer.toString(Color.BLACK),
                "geo:52.52,13.405", "SMSTO:5551234:", "MECARD:N:Doe,Jo;TEL:5550000;;", "tel:5559876");

        // Oldest first again: position 0 is the tel entry, 1 the MECARD, 2 the SMSTO and 3 the geo
        // code.
        assertEquals("5559876", click(open(BarcodeType.SCANNED_HISTORY, 0), R.string.result_call)
                .getData().getSchemeSpecificPart());
        Intent dial = click(open(BarcodeType.SCANNED_HISTORY, 1), R.string.result_call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The MECARD's TEL field supplies the number to dial.
        assertEquals("5550000", dial.getData().getSchemeSpecificPart());

        Intent contact = click(open(BarcodeType.SCANNED_HISTORY, 2), R.string.result_add_contact);
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        // SMSTO with an empty message after the last colon leads to a contact insert carrying just
        // the number.
        assertEquals("5551234", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        Intent map = click(open(BarcodeType.SCANNED_HISTORY, 3), R.string.result_map);
        // The geo URI gains a q parameter repeating the same coordinates.
        assertEquals(Uri.parse("geo:52.52,13.405?q=52.52,13.405"), map.getData());
    }

    @Test
    public void aScannedEntryShowsItsPhotoFromDisk() throws Exception {
        store("scanned", Integer.toString(Color.BLACK), "hello");
        // A small JPEG is written to the app's files dir; its path then replaces the "empty"
        // placeholder that store put in image_data_of_scanned.
        File photo = new File(TestSupport.app().getFilesDir(), "16_12_2026_10_00_00.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        TestSupport.prefs().putStringList("image_data_of_scanned", new ArrayList<>(Collections.singletonList(photo.getPath())));

        Bitmap shown = picture(open(BarcodeType.NEW_SCAN, 0));
        // The shown bitmap matching 120x80 proves the stored file was loaded rather than a code
        // being drawn.
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
    }

    @Test
    public void aCreatedEntryWithoutPhotoIsDrawnAgainInItsColour() throws Exception {
        // Running AsyncTask work inline makes the redrawn code ready when open returns, so picture
        // finds the bitmap.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Position 0 is "Hello QR", drawn as a QR code; position 1 is the "barcode:" entry, drawn
        // as a linear code.
        store("created", Integer.toString(Color.BLUE), "barcode:12345670", "Hello QR");

        ResultActivity qr = open(BarcodeType.CREATED_HISTORY, 0);
        Result qrCode = decode(qr);
        assertEquals(BarcodeFormat.QR_CODE, qrCode.getBarcodeFormat());
        assertEquals("Hello QR", qrCode.getText());
        // At least one pixel must be exactly the stored colour, so the code is drawn in the
        // entry's colour and not always in black.
        assertTrue(Arrays.stream(pixels(qr)).anyMatch(pixel -> pixel == Color.BLUE));

        Result barcode = decode(open(BarcodeType.CREATED_HISTORY, 1));
        assertEquals(BarcodeFormat.CODE_128, barcode.getBarcodeFormat());
        // The decoded text lacks the "barcode:" prefix, so only the digits are encoded.
        assertEquals("12345670", barcode.getText());
    }
}
