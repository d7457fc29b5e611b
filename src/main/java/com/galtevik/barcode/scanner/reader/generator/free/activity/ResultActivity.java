/*
 * Builds the result screen from one stored entry. onCreate prepares the fields and views, then
 * showEntry reads the entry from six parallel PrefsStore lists, fills in the texts and passes on
 * to showPicture and addActions. The raw content and its parsed label are kept in fields because
 * every action button reads them when it is tapped. Buttons are inflated into actionsLayout in a
 * fixed order for each content type, and copy and share always come last.
 */
package com.galtevik.barcode.scanner.reader.generator.free.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bqbchd.qbs.scanner.reader.R;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import com.galtevik.barcode.scanner.reader.generator.free.utility.AdManager;
import com.galtevik.barcode.scanner.reader.generator.free.utility.BarcodeBitmapTask;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ScanResultUtils;
import com.galtevik.barcode.scanner.reader.generator.free.utility.TaggedValue;

import java.util.ArrayList;

import app.prefs.PrefsStore;

/**
 * Shows one stored entry, picked by the "key" and "position" extras, with its picture, and offers
 * one button for each action ScanResultUtils.performAction has for its type, plus copy and share.
 */
public class ResultActivity extends AppCompatActivity {

    /**
     * The screen itself, passed to calls that need an Activity.
     */
    private Activity activity;
    /**
     * The application context, used for the preference store, the ads and the clipboard.
     */
    private Context context;

    private TextView titleText;
    private TextView dateText;
    private TextView resultText;
    private ImageView codeImage;
    private LinearLayout actionsLayout;

    /**
     * The entry's content as stored; the picture and every action work from it.
     */
    private String rawResult;
    /**
     * Parsed display text, which may contain HTML; performAction receives it along with the raw
     * content.
     */
    private String label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initFields must run first, because initViews reads context to look up the theme
        // preference.
        initFields();
        initViews();
        // Without extras the screen shows the newest entry of the just-made scan.
        showEntry(getIntent().getIntExtra("key", BarcodeType.NEW_SCAN), getIntent().getIntExtra("position", 0));
    }

    private void initFields() {
        activity = this;
        context = activity.getApplicationContext();
    }

    private void initViews() {
        // The theme must be set before setContentView, or it won't apply to the inflated views.
        if (PrefsStore.getInstance(context).getBoolean("dark", false))
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setTitle(R.string.result_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleText = findViewById(R.id.result_title);
        dateText = findViewById(R.id.result_date);
        resultText = findViewById(R.id.result_text);
        codeImage = findViewById(R.id.result_image);
        actionsLayout = findViewById(R.id.result_actions);

        AdManager.getInstance(context).loadBanner(findViewById(R.id.adViewResult), activity);
    }

    /**
     * key picks the parallel lists: the scanned ones for a scan just made (NEW_SCAN, always position
     * 0) and for the scanned history, else the created or the favorite ones. The lists are stored
     * oldest first while position counts from the newest, as the lists show them.
     */
    private void showEntry(int key, int position) {
        // "scanned" also covers NEW_SCAN, SCANNED_HISTORY and any other key.
        String source = "scanned";
        if (key == BarcodeType.CREATED_HISTORY)
            source = "created";
        else if (key == BarcodeType.TYPE_FAVORITES)
            source = "favorites";

        ArrayList<String> results = PrefsStore.getInstance(context).getStringList("result_list_of_" + source);
        // Example: with 5 stored entries, position 0 gives index 4, the last one stored, and
        // position 4 gives index 0.
        int index = results.size() - 1 - position;
        rawResult = results.get(index);
        // Every list read with this index must be as long as the results list, because the same
        // index is used for all of them.
        String title = PrefsStore.getInstance(context).getStringList("title_list_of_" + source).get(index);
        String date = PrefsStore.getInstance(context).getStringList("date_list_of_" + source).get(index);
        String color = PrefsStore.getInstance(context).getStringList("color_list_of_" + source).get(index);
        String storeImages = PrefsStore.getInstance(context).getStringList("store_images_list_of_" + source).get(index);
        // Created codes have no photo, so no image data is kept for them.
        String imageData = key == BarcodeType.CREATED_HISTORY ? "empty" :
                PrefsStore.getInstance(context).getStringList("image_data_of_" + source).get(index);

        // An untitled entry hides the title line instead of showing the marker.
        if (title.equals("empty"))
            titleText.setVisibility(View.GONE);
        else
            titleText.setText(title);
        dateText.setText(date);

        // parseResult yields both the display label and the content type that picks the buttons.
        TaggedValue parsed = ScanResultUtils.parseResult(rawResult, activity);
        label = parsed.getLabel();
        // fromHtml renders the label's markup, so the on-screen text has no tags.
        resultText.setText(Html.fromHtml(label));

        showPicture(imageData, storeImages, color);
        addActions(parsed.getCode());
    }

    /**
     * The stored photo when there is one, else, when images are stored for the entry, the code
     * drawn again in its stored colour: content led by "barcode:" or "isbn:" as a barcode of the
     * text without that tag, as GenerateActivity draws it, anything else as a QR code.
     */
    private void showPicture(String imageData, String storeImages, String color) {
        // Here imageData is a file path, and the file is decoded into the image view.
        if (!imageData.equals("empty")) {
            codeImage.setImageBitmap(BitmapFactory.decodeFile(imageData));
        } else if (storeImages.equals("true")) {
            // The colour is stored as a decimal int string and is set before the task is built.
            BarcodeBitmapTask.setColor(Integer.parseInt(color));
            BarcodeBitmapTask task = new BarcodeBitmapTask();
            // Both prefixes contain no regex metacharacters, so replaceFirst removes them
            // literally.
            if (rawResult.startsWith("barcode:"))
                task.setBarcodeContent(rawResult.replaceFirst("barcode:", ""));
            else if (rawResult.startsWith("isbn:"))
                task.setBarcodeContent(rawResult.replaceFirst("isbn:", ""));
            else
                task.setQrContent(rawResult);
            task.setResultListener(result -> codeImage.setImageBitmap(result));
            task.execute();
        }
    }

    private void addActions(int type) {
        // Types with no case here, such as EVENT, CLIPBOARD and APP, get only the copy and share
        // buttons.
        switch (type) {
            case BarcodeType.URL:
            case BarcodeType.YOUTUBE:
                addAction(R.string.result_open, type, BarcodeType.ACTION_OPEN_URL);
                break;
            case BarcodeType.PHONE:
                addAction(R.string.result_call, type, BarcodeType.ACTION_CALL);
                addAction(R.string.result_add_contact, type, BarcodeType.ACTION_ADD_CONTACT);
                addAction(R.string.result_send_sms, type, BarcodeType.ACTION_SEND_SMS);
                break;
            case BarcodeType.SMS:
                addAction(R.string.result_add_contact, type, BarcodeType.ACTION_ADD_CONTACT);
                addAction(R.string.result_send_sms, type, BarcodeType.ACTION_SEND_SMS);
                break;
            case BarcodeType.EMAIL:
                addAction(R.string.result_send_email, type, BarcodeType.ACTION_SEND_EMAIL);
                break;
            case BarcodeType.BARCODE:
                addAction(R.string.result_search, type, BarcodeType.ACTION_SEARCH);
                addAction(R.string.result_shop, type, BarcodeType.ACTION_SHOP);
                break;
            case BarcodeType.ISBN:
                addAction(R.string.result_search, type, BarcodeType.ACTION_SEARCH);
                addAction(R.string.result_isbn_search, type, BarcodeType.ACTION_ISBN_SEARCH);
                break;
            case BarcodeType.TEXT:
                addAction(R.string.result_search, type, BarcodeType.ACTION_SEARCH);
                break;
            case BarcodeType.GEO:
                addAction(R.string.result_map, type, BarcodeType.ACTION_MAP);
                addAction(R.string.result_directions, type, BarcodeType.ACTION_DIRECTIONS);
                break;
            case BarcodeType.WIFI:
                // performAction joins the network only when asked with WIFI_CONNECT, which takes
                // no action code.
                addAction(R.string.result_connect, BarcodeType.WIFI_CONNECT, 0);
                break;
            case BarcodeType.CONTACT:
                addAction(R.string.result_call, type, BarcodeType.ACTION_CALL);
                addAction(R.string.result_add_contact, type, BarcodeType.ACTION_ADD_CONTACT);
                addAction(R.string.result_open_url, type, BarcodeType.ACTION_OPEN_URL);
                addAction(R.string.result_send_email, type, BarcodeType.ACTION_SEND_EMAIL);
                addAction(R.string.result_map, type, BarcodeType.ACTION_MAP);
                break;
            case BarcodeType.CALENDAR:
                addAction(R.string.result_add_event, type, BarcodeType.ACTION_ADD_EVENT);
                addAction(R.string.result_search, type, BarcodeType.ACTION_SEARCH);
                addAction(R.string.result_map, type, BarcodeType.ACTION_MAP);
                addAction(R.string.result_directions, type, BarcodeType.ACTION_DIRECTIONS);
                break;
        }
        // Copy and share take the text as shown, without its HTML.
        addButton(R.string.result_copy).setOnClickListener(v ->
                ScanResultUtils.copyToClipboard(context, resultText.getText().toString()));
        addButton(R.string.share).setOnClickListener(v ->
                ScanResultUtils.shareText(activity, resultText.getText().toString()));
    }

    /**
     * The type and action are fixed when the button is made; label and rawResult are read from the
     * fields when it is tapped.
     */
    private void addAction(int text, final int type, final int action) {
        addButton(text).setOnClickListener(v ->
                ScanResultUtils.performAction(activity, label, rawResult, type, action));
    }

    private Button addButton(int text) {
        // Inflating with attachToRoot false and then adding the view makes inflate return the
        // Button itself rather than its parent.
        Button button = (Button) getLayoutInflater().inflate(R.layout.item_result_action, actionsLayout, false);
        button.setText(text);
        actionsLayout.addView(button);
        return button;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
