/*
 * Robolectric tests of code generation. Each menu row on MainActivity starts GenerateActivity with
 * a type extra; the test fills that type's fields or drives its chooser and presses generate. It
 * then decodes the shown bitmap with ZXing and checks the newest entry of the stored created list.
 * Native graphics mode lets drawn bitmaps be read pixel by pixel. Background work runs in place
 * and TestSupport.idle runs what it posts, so every check sees finished results; a contacts
 * provider, a Geocoder shadow and seeded package, Wi-Fi and location state supply the choosers'
 * data.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galtevik.barcode.scanner.reader.generator.free.activity.GenerateActivity;
import com.galtevik.barcode.scanner.reader.generator.free.activity.MainActivity;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The generate tab: menu rows into GenerateActivity, every type drawn, stored and decoded back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenerateTest {
    /**
     * Started in setUp for every test; its menu rows produce the intents that GenerateActivity is
     * built from.
     */
    private ActivityController<MainActivity> main;
    /**
     * The latest GenerateActivity controller, kept so tests can drive lifecycle events such as
     * window focus.
     */
    private ActivityController<GenerateActivity> gen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // background work (bitmap rendering, app list, Wi-Fi scan) runs in place; results still post
        AsyncTask.setDefaultExecutor(Runnable::run);
        main = TestSupport.startMain();
    }

    @After
    public void tearDown() {
        // The default executor is static, so it is put back to keep the in-place executor from
        // reaching other test classes.
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Test
    public void menuRowsStartGenerateActivityWithTheirType() {
        // Parallel arrays: the row at index i must start GenerateActivity with types[i].
        int[] rows = {R.id.text_gen, R.id.vcard_gen, R.id.url_gen, R.id.wifi_gen, R.id.email_gen,
                R.id.barcode_gen, R.id.sms_gen, R.id.phone_gen, R.id.location_gen, R.id.event_gen,
                R.id.clipboard_gen, R.id.application_gen};
        int[] types = {BarcodeType.TEXT, BarcodeType.CONTACT, BarcodeType.URL, BarcodeType.WIFI,
                BarcodeType.EMAIL, BarcodeType.BARCODE, BarcodeType.SMS, BarcodeType.PHONE,
                BarcodeType.GEO, BarcodeType.EVENT, BarcodeType.CLIPBOARD, BarcodeType.APP};
        for (int i = 0; i < rows.length; i++) {
            Intent started = clickRow(rows[i]);
            assertEquals(GenerateActivity.class.getName(), started.getComponent().getClassName());
            // A default of -1 makes a missing extra fail rather than match.
            assertEquals(types[i], started.getIntExtra("type", -1));
        }
    }

    /** Each typed type: nothing is made before its last required field is filled, then the content. */
    @Test
    public void typedFieldsAreEncodedOnceTheRequiredOnesAreFilled() throws Exception {
        // Each call names the row, a Wi-Fi security index or -1, the expected content, then
        // (field, text) pairs; the last pair is the required field, checked by first generating
        // without it.
        typed(R.id.text_gen, -1, "Hello\nworld", R.id.inputText, "Hello\nworld");
        typed(R.id.url_gen, -1, "http://example.org", R.id.inputText, "example.org");
        typed(R.id.url_gen, -1, "https://example.org/a", R.id.inputText, "https://example.org/a");
        typed(R.id.email_gen, -1, "MATMSG:TO:ann@example.com;SUB:Hi;BODY:See you;;",
                R.id.inputText, "ann@example.com", R.id.inputText2, "Hi", R.id.inputText3, "See you");
        // Security index 0 writes T:WPA and 1 writes T:WEP; the password is typed first so the
        // SSID is the last, required field.
        typed(R.id.wifi_gen, 0, "WIFI:S:Home;T:WPA;P:pw123;;", R.id.inputText2, "pw123", R.id.inputText, "Home");
        typed(R.id.wifi_gen, 1, "WIFI:S:Lab;T:WEP;P:abc;;", R.id.inputText2, "abc", R.id.inputText, "Lab");
        // Index 2 writes no T: part and an empty P:.
        typed(R.id.wifi_gen, 2, "WIFI:S:Cafe;P:;;", R.id.inputText, "Cafe");
        typed(R.id.sms_gen, -1, "SMSTO:5550100:On my way", R.id.inputText, "5550100", R.id.inputText2, "On my way");
        typed(R.id.phone_gen, -1, "TEL:5550100", R.id.inputText, "5550100");
        // Latitude and longitude go in fields 2 and 3, joined after GEO: with a comma.
        typed(R.id.location_gen, -1, "GEO:-33.8688,-70.6693", R.id.inputText2, "-33.8688", R.id.inputText3, "-70.6693");
    }

    /** Code 128 tagged "barcode:", EAN-13 tagged "isbn:"; a recolour draws the same digits in the colour. */
    @Test
    public void barcodesAndIsbnAndRecolour() throws Exception {
        GenerateActivity act = open(R.id.barcode_gen);
        // Free text with a space and a slash is drawn as Code 128 and stored with a barcode:
        // prefix.
        type(act, R.id.inputText, "ABC 1/3");
        generate(act);
        // Decoding reads the bitmap on screen, so the test checks what is drawn and not only what
        // is stored.
        Result code = decode(act);
        assertEquals(BarcodeFormat.CODE_128, code.getBarcodeFormat());
        assertEquals("ABC 1/3", code.getText());
        assertEquals("barcode:ABC 1/3", lastCreated());

        // Thirteen digits switch the format to EAN-13 and the stored prefix to isbn:.
        type(act, R.id.inputText, "9780306406157");
        generate(act);
        assertEquals(BarcodeFormat.EAN_13, decode(act).getBarcodeFormat());
        assertEquals("isbn:9780306406157", lastCreated());

        act.findViewById(R.id.color).performClick();
        // The red bar at 200 yields rgb(200, 0, 0) as checked below; OK redraws the current
        // content in it.
        ShadowDialog.getLatestDialog().<SeekBar>findViewById(R.id.redSeekBar).setProgress(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.okColorButton).performClick();
        TestSupport.idle();
        Result recoloured = decode(act);
        assertEquals(BarcodeFormat.EAN_13, recoloured.getBarcodeFormat());
        assertEquals("9780306406157", recoloured.getText());
        Bitmap drawn = shownBitmap(act);
        List<Integer> colours = new ArrayList<>();
        // One pixel row a third of the way down crosses the bars; it must hold the new colour and
        // no black.
        for (int x = 0; x < drawn.getWidth(); x++) {
            colours.add(drawn.getPixel(x, drawn.getHeight() / 3));
        }
        assertTrue(colours.contains(Color.rgb(200, 0, 0)));
        assertFalse(colours.contains(Color.BLACK));
    }

    @Test
    public void contactPickerFillsTheVCard() throws Exception {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        // The provider answers every contacts query, and READ_CONTACTS is granted so the picker
        // flow can read it.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        GenerateActivity act = open(R.id.vcard_gen);
        // The expected vCard has no fax line, so picking a contact replaces what was typed here.
        type(act, R.id.inputText6, "old fax");
        act.findViewById(R.id.contact_choose_btn).performClick();
        // The pick is started for a result, which the test answers itself below.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with contact 7, the only id FakeContacts serves by path.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        generate(act);
        // Field order of the vCard: name, company, email, both numbers (the second tagged CELL),
        // address, site.
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Ann Lee\nORG:Acme\nEMAIL:ann@example.com\nTEL:555 0100\n"
                + "TEL;TYPE=CELL:555 0199\nADR:1 Main St;Springfield;IL;62701;USA\nURL:acme.example\nEND:VCARD";
        assertEquals(vcard, decode(act).getText());
        assertEquals(vcard, lastCreated());
    }

    /** Dates come from the date and time pickers, in local time, and are written in UTC. */
    @Test
    public void eventNeedsBothDatesAndWritesThemInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed +02:00 zone makes the UTC conversion checkable; the old zone comes back in
        // finally so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            GenerateActivity act = open(R.id.event_gen);
            type(act, R.id.inputText, "Launch");
            type(act, R.id.inputText2, "Hall 2");
            type(act, R.id.inputText3, "Demo day");
            pickDate(act, R.id.choose_start_date, 14, 30);
            generate(act);
            // A start date alone is not enough: nothing is stored.
            assertTrue(created().isEmpty());
            pickDate(act, R.id.choose_end_date, 16, 0);
            generate(act);
            // 14:30 and 16:00 local at +02:00 are written as 123000Z and 140000Z.
            String event = "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nSUMMARY:Launch\nLOCATION:Hall 2\n"
                    + "DESCRIPTION:Demo day\nDTSTART:20250614T123000Z\nDTEND:20250614T140000Z\nEND:VEVENT\nEND:VCALENDAR";
            assertEquals(event, decode(act).getText());
            assertEquals(event, lastCreated());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void clipboardIsDrawnWhenTheWindowGainsFocus() throws Exception {
        GenerateActivity act = open(R.id.clipboard_gen);
        // Without a clip, the focus gain only shows a toast and stores nothing.
        gen.windowFocusChanged(true);
        assertEquals(act.getString(R.string.clipboard_is_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(created().isEmpty());

        ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "copied words"));
        // Focus is lost and regained so the new clip is read on a fresh gain.
        gen.windowFocusChanged(false).windowFocusChanged(true);
        TestSupport.idle();
        assertEquals("copied words", decode(act).getText());
        assertEquals("copied words", lastCreated());

        act.findViewById(R.id.color).performClick();
        // Pressing OK without moving a bar still redraws a decodable code from the clip.
        ShadowDialog.getLatestDialog().findViewById(R.id.okColorButton).performClick();
        TestSupport.idle();
        assertEquals("copied words", decode(act).getText());
    }

    @Test
    public void appChooserFillsTheStoreUrl() throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = "com.example.notes";
        info.nonLocalizedLabel = "Notes";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = info.packageName;
        pkg.applicationInfo = info;
        // Installs an app labelled Notes with a launcher activity, so it can appear in the app
        // chooser.
        shadowOf(TestSupport.app().getPackageManager()).installPackage(pkg);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = info.packageName;
        launcher.activityInfo.name = "com.example.notes.Main";
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);

        GenerateActivity act = open(R.id.application_gen);
        act.findViewById(R.id.contact_choose_btn).performClick();
        TestSupport.idle();
        // The chooser's items are labels; the search stops at Notes, so that package must be
        // listed for the loop to end.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = 0;
        while (!"Notes".equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // Builds the row view to check that its app_name shows the label, then clicks it to fill
        // the store link.
        View rowView = list.getAdapter().getView(row, null, list);
        assertEquals("Notes", ((TextView) rowView.findViewById(R.id.app_name)).getText().toString());
        // row is passed as both the position and the id.
        list.performItemClick(rowView, row, row);
        generate(act);
        String url = "https://play.google.com/store/apps/details?id=com.example.notes";
        assertEquals(url, decode(act).getText());
        assertEquals(url, lastCreated());
    }

    /** The Wi-Fi chooser lists fresh scan results strongest first and fills the SSID. */
    @Test
    public void wifiChooserFillsTheSsidFromScanResults() throws Exception {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Context app = TestSupport.app();
        // Granted permissions, an enabled network provider and two scan results: Home at -40 is
        // stronger than Cafe at -70.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[WPA2]", -70, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2]", -40, 2437))));

        GenerateActivity act = open(R.id.wifi_gen);
        act.findViewById(R.id.contact_choose_btn).performClick();
        TestSupport.idle();
        // The chooser fills its list from this broadcast; Home, at -40 against -70, comes first.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        TestSupport.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Home", ((TextView) first).getText().toString());
        list.performItemClick(first, 0, 0);
        assertEquals("Home", text(act, R.id.inputText));
    }

    /** An address lookup moves the map to the place found; a tap east of it fills its coordinates. */
    @Test
    @Config(shadows = FakeGeocoder.class)
    public void addressLookupAndMapTapFillTheCoordinates() throws Exception {
        Address place = new Address(null);
        place.setLatitude(52.52);
        place.setLongitude(13.405);
        place.setAddressLine(0, "Unter den Linden, Berlin");
        FakeGeocoder.places = Arrays.asList(place);

        GenerateActivity act = open(R.id.location_gen);
        type(act, R.id.inputText, "Berlin");
        // The lookup button geocodes the name in the first field and writes the place's
        // coordinates into fields 2 and 3.
        act.findViewById(R.id.contact_choose_btn).performClick();
        assertEquals("52.52", text(act, R.id.inputText2));
        assertEquals("13.405", text(act, R.id.inputText3));

        View map = act.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, map.getVisibility());
        // Idling lets the map lay out so its width and height are known.
        TestSupport.idle();
        // A down and an up at one point, 10 ms apart, form a tap 200 px east of the centre.
        float x = map.getWidth() / 2f + 200, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The tap reverse-geocodes to the place's address line, keeps the centre's latitude, and
        // moves the longitude east of 13.405 to between 13.41 and 13.6.
        assertEquals("Unter den Linden, Berlin", text(act, R.id.inputText));
        assertEquals(52.52, Double.parseDouble(text(act, R.id.inputText2)), 1e-9);
        double lon = Double.parseDouble(text(act, R.id.inputText3));
        assertTrue(lon > 13.41 && lon < 13.6);
        generate(act);
        // GEO: content is built from the fields' text as shown.
        assertEquals("GEO:" + text(act, R.id.inputText2) + "," + text(act, R.id.inputText3), decode(act).getText());
    }

    @Test
    public void saveWritesAPngAndShareSendsItsContentUri() throws Exception {
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GenerateActivity act = open(R.id.text_gen);
        type(act, R.id.inputText, "keep me");
        generate(act);

        act.findViewById(R.id.save).performClick();
        // Save asks for a document through ACTION_CREATE_DOCUMENT, titled with the content.
        Intent create = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("keep me", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri doc = Uri.parse("content://documents/keep.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes written to this Uri are captured so the PNG can be checked and decoded.
        shadowOf(act.getContentResolver()).registerOutputStream(doc, written);
        shadowOf(act).receiveResult(create, Activity.RESULT_OK, new Intent().setData(doc));
        TestSupport.idle();
        byte[] png = written.toByteArray();
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals("keep me", decode(BitmapFactory.decodeByteArray(png, 0, png.length)).getText());
        assertEquals(act.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());

        act.findViewById(R.id.share).performClick();
        // Share opens a chooser wrapping ACTION_SEND whose stream is a content Uri that reads back
        // as the same image.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        try (InputStream in = act.getContentResolver().openInputStream(shared)) {
            assertEquals("keep me", decode(BitmapFactory.decodeStream(in)).getText());
        }
    }

    @Test
    public void sharedTextOpensTheUrlOrTextType() throws Exception {
        // Text holding https opens with the URL hint, other text with the text hint; both are
        // encoded unchanged.
        for (String shared : new String[]{"read https://example.org/a", "just words"}) {
            gen = Robolectric.buildActivity(GenerateActivity.class, new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)).setup();
            GenerateActivity act = gen.get();
            EditText input = act.findViewById(R.id.inputText);
            assertEquals(shared, input.getText().toString());
            assertEquals(act.getString(shared.contains("https") ? R.string.type_here_url : R.string.type_here_text),
                    input.getHint().toString());
            generate(act);
            assertEquals(shared, decode(act).getText());
        }
    }

    // ---- helpers

    private Intent clickRow(int row) {
        // getNextStartedActivity removes the intent it returns, so each call sees only its own
        // row's start.
        main.get().findViewById(row).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private GenerateActivity open(int row) {
        // The row's intent, carrying its type, builds the activity; idling runs work its setup
        // posts.
        gen = Robolectric.buildActivity(GenerateActivity.class, clickRow(row)).setup();
        TestSupport.idle();
        return gen.get();
    }

    private void typed(int row, int security, String expected, Object... fields) throws Exception {
        GenerateActivity act = open(row);
        // A negative security index leaves the Wi-Fi spinner alone.
        if (security >= 0) {
            act.<Spinner>findViewById(R.id.wifi_type).setSelection(security);
        }
        // Counted here because earlier calls in the same test have already added entries.
        int before = created().size();
        for (int i = 0; i < fields.length; i += 2) {
            // Before the last pair is typed, generating must add nothing, and expected serves as
            // the failure message. Example: for SMS with only the number typed, the created list
            // keeps its size.
            if (i == fields.length - 2) {
                generate(act);
                assertEquals(expected, before, created().size());
            }
            type(act, (int) fields[i], (String) fields[i + 1]);
        }
        // All fields filled: the new code must decode to expected and be the last created entry.
        generate(act);
        assertEquals(expected, decode(act).getText());
        assertEquals(expected, lastCreated());
    }

    private void pickDate(GenerateActivity act, int button, int hour, int minute) {
        act.findViewById(button).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero here, so 5 is June; the time dialog opens only after the date is
        // confirmed and the looper idles.
        date.updateDate(2025, 5, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Types into the field as a keyboard does: through the filters of its input type. */
    private void type(Activity act, int id, String value) {
        EditText field = act.findViewById(id);
        field.getText().replace(0, field.length(), value);
    }

    private String text(Activity act, int id) {
        return act.<EditText>findViewById(id).getText().toString();
    }

    private void generate(Activity act) {
        // Generation posts its result, so the looper is idled before anything is read.
        act.findViewById(R.id.generate_btn).performClick();
        TestSupport.idle();
    }

    private static List<String> created() {
        return TestSupport.prefs().getStringList("result_list_of_created");
    }

    private static String lastCreated() {
        List<String> list = created();
        // The newest entry is last, since entries are stored oldest first.
        return list.get(list.size() - 1);
    }

    private static Bitmap shownBitmap(Activity act) {
        // The shown drawable must be a BitmapDrawable; the cast fails otherwise.
        return ((BitmapDrawable) ((ImageView) act.findViewById(R.id.outputBitmap)).getDrawable()).getBitmap();
    }

    private static Result decode(Activity act) throws Exception {
        return decode(shownBitmap(act));
    }

    private static Result decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // ARGB pixels feed ZXing's luminance source and TRY_HARDER widens the search; an image
        // that does not decode throws, failing the test.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    /** A contacts provider holding one contact, id 7, with two numbers, an email, company, site and address. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contact row and its phone, email and postal data are matched by path.
            switch (uri.getPath()) {
                case "/contacts/7":
                    return rows(new String[]{"_id", "has_phone_number", "display_name"}, "7", "1", "Ann Lee");
                case "/data/phones":
                    return rows(new String[]{"data1"}, "555 0100", "555 0199");
                case "/data/emails":
                    return rows(new String[]{"data1"}, "ann@example.com");
                case "/data/postals": // street, city, region, postcode, country
                    return rows(new String[]{"data4", "data7", "data8", "data9", "data10"},
                            "1 Main St", "Springfield", "IL", "62701", "USA");
                default: // Data rows of contact 7, whose raw contact has another id: the organisation query
                    // passes its mimetype as an argument, the website one inline
                    if (!selection.startsWith(ContactsContract.Data.CONTACT_ID + " = ")) {
                        return rows(new String[]{"data1"});
                    }
                    return rows(new String[]{"data1"}, args != null ? "Acme" : "acme.example");
            }
        }

        private static MatrixCursor rows(String[] columns, String... values) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // With one column, each value is its own row; with several, the values form one row.
            if (columns.length == 1) {
                for (String value : values) {
                    cursor.addRow(new Object[]{value});
                }
            } else {
                cursor.addRow(values);
            }
            return cursor;
        }

        // nothing but queries is asked of it
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Geocoding without a network: every lookup, by name or by point, finds the given places. */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        /**
         * Set by each test before the lookup; static because Robolectric creates the shadow
         * instances itself.
         */
        static List<Address> places;

        @Implementation protected List<Address> getFromLocationName(String name, int max) { return places; }
        @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) { return places; }
    }
}
