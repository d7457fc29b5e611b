/*
 * Runs the main screen: a five-page ViewPager filled by TabsAdapter, a bottom navigation bar kept
 * in step with it, and an exit dialog with a banner that is part of the layout. onCreate works in
 * a fixed order: fields first, then theme, language and views, then the camera check that builds
 * the pager only once camera permission is held, then listeners, and last the backfilling of
 * stored lists. Preferences from PrefsStore carry the shared state: the theme flag, the chosen
 * language, the rating value, and the lists of scanned and created results with their per-result
 * details.
 */
package com.galtevik.barcode.scanner.reader.generator.free.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.galtevik.barcode.scanner.reader.generator.free.adapter.TabsAdapter;

import app.prefs.PrefsStore;

import com.bqbchd.qbs.scanner.reader.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.galtevik.barcode.scanner.reader.generator.free.utility.AdManager;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ScanResultUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {


    private ViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    RelativeLayout exitDialog;
    ImageView blackBackground;
    TextView tapAgainButton;
    private Activity activity;
    private Context context;
    /**
     * Tab titles handed to TabsAdapter; their order must match the page indices used by both
     * navigation listeners.
     */
    private ArrayList<String> titles;

    // requests the camera permission if it is missing, otherwise sets up the pager
    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request code 445 must equal the one checked in onRequestPermissionsResult, which
            // builds the pager once the user grants access; until then the pager has no adapter.
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    445
            );
            return false;
        } else {
            setupViewPager();
        }
        return true;
    }

    /**
     * Brings stored data up to date: each per-result list that is still empty while its results
     * list has entries gets a list of the same length filled with a default, so every stored
     * result has one entry. A list that already has entries is left as it is, whatever its length.
     */
    private void initDefaultLists() {
        ArrayList<String> resultListOfScanned = PrefsStore.getInstance(context).getStringList("result_list_of_scanned");
        ArrayList<String> resultListOfCreated = PrefsStore.getInstance(context).getStringList("result_list_of_created");


        ArrayList<String> imageStringDataList = PrefsStore.getInstance(context).getStringList("image_data_of_scanned");
        // addAll copies the results only to give the list the right size, and fill then replaces
        // every element; for example, three scanned results and no image data become ["empty",
        // "empty", "empty"].
        if (imageStringDataList.isEmpty() && !resultListOfScanned.isEmpty()) {
            imageStringDataList.addAll(resultListOfScanned);
            Collections.fill(imageStringDataList, "empty");
            PrefsStore.getInstance(context).putStringList("image_data_of_scanned", imageStringDataList);
        }


        // The defaults differ by list: "true" for the store-image flags, "empty" for titles and
        // image data, and "false" for favorites.
        ArrayList<String> storeImagesListOfScanned = PrefsStore.getInstance(context).getStringList("store_images_list_of_scanned");
        if (storeImagesListOfScanned.isEmpty() && !resultListOfScanned.isEmpty()) {
            storeImagesListOfScanned.addAll(resultListOfScanned);
            Collections.fill(storeImagesListOfScanned, "true");
            PrefsStore.getInstance(context).putStringList("store_images_list_of_scanned", storeImagesListOfScanned);

        }
        ArrayList<String> storeImagesListOfCreated = PrefsStore.getInstance(context).getStringList("store_images_list_of_created");
        if (storeImagesListOfCreated.isEmpty() && !resultListOfCreated.isEmpty()) {
            storeImagesListOfCreated.addAll(resultListOfCreated);
            Collections.fill(storeImagesListOfCreated, "true");
            PrefsStore.getInstance(context).putStringList("store_images_list_of_created", storeImagesListOfCreated);
        }


        ArrayList<String> titleListOfScanned = PrefsStore.getInstance(context).getStringList("title_list_of_scanned");
        if (titleListOfScanned.isEmpty() && !resultListOfScanned.isEmpty()) {
            titleListOfScanned.addAll(resultListOfScanned);
            Collections.fill(titleListOfScanned, "empty");
            PrefsStore.getInstance(context).putStringList("title_list_of_scanned", titleListOfScanned);

        }
        ArrayList<String> titleListOfCreated = PrefsStore.getInstance(context).getStringList("title_list_of_created");
        if (titleListOfCreated.isEmpty() && !resultListOfCreated.isEmpty()) {
            titleListOfCreated.addAll(resultListOfCreated);
            Collections.fill(titleListOfCreated, "empty");
            PrefsStore.getInstance(context).putStringList("title_list_of_created", titleListOfCreated);
        }


        ArrayList<String> isFavoriteOfScanned = PrefsStore.getInstance(context).getStringList("is_favorite_of_scanned");
        if (isFavoriteOfScanned.isEmpty() && !resultListOfScanned.isEmpty()) {
            isFavoriteOfScanned.addAll(resultListOfScanned);
            Collections.fill(isFavoriteOfScanned, "false");
            PrefsStore.getInstance(context).putStringList("is_favorite_of_scanned", isFavoriteOfScanned);
        }


        ArrayList<String> isFavoriteOfCreated = PrefsStore.getInstance(context).getStringList("is_favorite_of_created");
        if (isFavoriteOfCreated.isEmpty() && !resultListOfCreated.isEmpty()) {
            isFavoriteOfCreated.addAll(resultListOfCreated);
            Collections.fill(isFavoriteOfCreated, "false");
            PrefsStore.getInstance(context).putStringList("is_favorite_of_created", isFavoriteOfCreated);
        }

    }


    private void hideExitDialog() {
        exitDialog.setVisibility(View.GONE);
    }

    /**
     * Starts the camera permission check, which may build the pager at once, and then loads the
     * banner into the exit dialog's container. Both steps need the content view and viewPager that
     * initViews sets up.
     */
    private void setupAds() {
        checkCameraPermission();
        AdManager.getInstance(context).loadBanner(findViewById(R.id.adViewExit), activity);
    }

    private void setupListeners() {
        // Maps each navigation item to the page of the same tab, matching the order in
        // setupViewPager: scan 0, generate 1, history 2, favorites 3, settings 4.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_scan:
                        viewPager.setCurrentItem(0, true);
                        break;
                    case R.id.nav_generate:
                        viewPager.setCurrentItem(1, true);
                        break;
                    case R.id.nav_history:
                        viewPager.setCurrentItem(2, true);
                        break;
                    case R.id.nav_favorites:
                        viewPager.setCurrentItem(3, true);
                        break;
                    case R.id.nav_setting:
                        viewPager.setCurrentItem(4, true);
                        break;
                }
                return true;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reverse mapping, so that swiping the pager also moves the navigation selection;
                // positions outside 0 to 4 change nothing.
                if (position == 0)
                    bottomNavigation.setSelectedItemId(R.id.nav_scan);
                else if (position == 1)
                    bottomNavigation.setSelectedItemId(R.id.nav_generate);
                else if (position == 2)
                    bottomNavigation.setSelectedItemId(R.id.nav_history);
                else if (position == 3)
                    bottomNavigation.setSelectedItemId(R.id.nav_favorites);
                else if (position == 4)
                    bottomNavigation.setSelectedItemId(R.id.nav_setting);
            }
        });

        // Tapping the dimmed backdrop closes the exit dialog without leaving the activity.
        blackBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideExitDialog();
            }
        });

        // The button inside the exit dialog finishes the activity.
        tapAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    private void initFields() {
        // The other helpers use activity and context, so this must run first in onCreate; context
        // holds the application context, not the activity.
        activity = this;
        context = activity.getApplicationContext();
        titles = new ArrayList<>();
    }

    private void initViews() {
        // The theme and locale have to be applied before setContentView, or the inflated views
        // keep the default theme and strings.
        if (PrefsStore.getInstance(getApplicationContext()).getBoolean("dark", false))
            setTheme(R.style.DarkTheme);

        applyLanguage();

        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewpager);
        // A limit of 4 keeps the four other pages alive beside the visible one, so none of the
        // five tabs is torn down when switching.
        viewPager.setOffscreenPageLimit(4);

        bottomNavigation = findViewById(R.id.navigation);
        exitDialog = findViewById(R.id.exit_dilog);
        blackBackground = findViewById(R.id.bg_black);
        tapAgainButton = findViewById(R.id.tap_again_btn);
    }

    private void applyLanguage() {
        String lang = PrefsStore.getInstance(getApplicationContext()).getString("language");
        // A null or empty stored value leaves the device locale in place, and any exception while
        // switching is ignored, so the activity still starts in the default language.
        if (lang != null && !lang.equals("")) {
            try {
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } catch (Exception e) {
            }
        }
    }

    private void setupViewPager() {
        // Five titles in tab order; their positions are the page indices that both navigation
        // listeners use.
        titles.add(getString(R.string.menu_scan));
        titles.add(getString(R.string.menu_generate));
        titles.add(getString(R.string.menu_history));
        titles.add(getString(R.string.menu_favorite));
        titles.add(getString(R.string.menu_setting));

        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void showExitDialog() {
        exitDialog.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed() {
        // While the stored value is -1, Back shows the rate dialog instead of the exit flow, every
        // time it is pressed.
        int rate_value = PrefsStore.getInstance(context).getInt("rate_dialog_value");
        if (rate_value == -1) {
            ScanResultUtils.showRateDialog(activity);

        } else {
            // The first Back shows the exit dialog, and a second Back while it is visible finishes
            // the activity.
            if (exitDialog.getVisibility() == View.VISIBLE)
                activity.finish();
            else
                showExitDialog();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFields must run first and initViews before setupAds, since the later steps use
        // context, the content view and viewPager; the stored lists are backfilled last.
        super.onCreate(savedInstanceState);
        initFields();
        initViews();
        setupAds();
        setupListeners();
        initDefaultLists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera entry of request 445 is handled: if granted it builds the pager, and if
        // denied it shows a toast and leaves the pager empty.
        if (requestCode == 445) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        setupViewPager();
                    } else
                        ScanResultUtils.showToast(context, getString(R.string.permission_not_granted));
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();


        // go back to the settings tab after the theme was switched
        if (PrefsStore.getInstance(getApplicationContext()).getBoolean("dark_switched", false)) {
            viewPager.setCurrentItem(4, true);
            // Clearing the flag makes the jump happen once per theme switch rather than on every
            // resume.
            PrefsStore.getInstance(context).putBoolean("dark_switched", false);
        }
    }
}
