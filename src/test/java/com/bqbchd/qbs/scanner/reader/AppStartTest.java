/*
 * Robolectric tests of app start-up. SplashActivity hands over to MainActivity after its delay.
 * MainActivity keeps its ViewPager and bottom navigation in step, and answers back presses first
 * with a rating prompt, then with an exit panel. It builds its pages only once the camera
 * permission is granted. Each test starts from TestSupport.reset, and stored lists are seeded and
 * read through TestSupport.prefs.
 */
package com.bqbchd.qbs.scanner.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galtevik.barcode.scanner.reader.generator.free.activity.MainActivity;
import com.galtevik.barcode.scanner.reader.generator.free.activity.SplashActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void splashOpensMainAfterItsDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Peeking leaves the intent queued; nothing has started before the main looper's clock
        // moves, so the handover is posted with a delay.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Advancing the paused looper by one second runs every post due by then, so the splash
        // delay must be at most one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pagerAndNavigationMoveTogether() {
        MainActivity main = TestSupport.startMain().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Five pages and five items; the checks below pin nav_history to page 2 and nav_setting to
        // page 4, in both directions.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, navigation.getMenu().size());

        navigation.setSelectedItemId(R.id.nav_history);
        TestSupport.idle();
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(4, false);
        TestSupport.idle();
        assertEquals(R.id.nav_setting, navigation.getSelectedItemId());
    }

    @Test
    public void backPressAsksForARatingFirstThenShowsTheExitPanel() {
        MainActivity main = TestSupport.startMain().get();
        // With no rating stored yet, the first back press shows the rating dialog and keeps the
        // activity open.
        main.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertTrue(rate.findViewById(R.id.ratingbar) != null);
        assertFalse(main.isFinishing());
        rate.dismiss();

        // A stored rate_dialog_value of 1 skips the rating prompt: the next back press shows the
        // exit panel, and a back press while it shows finishes the activity.
        TestSupport.prefs().putInt("rate_dialog_value", 1);
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.exit_dilog).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutTheCameraThePagerStaysEmpty() {
        // Built directly, with no camera permission granted, so the activity requests it with code
        // 445.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(445, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(445, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leaves the pager without an adapter and only shows a toast.
        assertNull(pager.getAdapter());
        assertEquals(main.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());

        // The grant is recorded before the second callback so the app's permission state matches
        // the granted result; the five pages are then built.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(445, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    public void startBackfillsThePerEntryListsOfStoredResults() {
        // Only result and title lists exist for scanned entries, and only results for created
        // ones; start-up backfills each missing list with one entry per stored result and leaves
        // existing lists as they are.
        TestSupport.prefs().putStringList("result_list_of_scanned", new ArrayList<>(Arrays.asList("a", "b")));
        TestSupport.prefs().putStringList("title_list_of_scanned", new ArrayList<>(Arrays.asList("t1", "t2")));
        TestSupport.prefs().putStringList("result_list_of_created", new ArrayList<>(Arrays.asList("c")));
        TestSupport.startMain();

        // Backfill values: image data "empty", store-images "true", favourite "false", and a
        // missing title "empty".
        assertEquals(Arrays.asList("empty", "empty"), TestSupport.prefs().getStringList("image_data_of_scanned"));
        assertEquals(Arrays.asList("true", "true"), TestSupport.prefs().getStringList("store_images_list_of_scanned"));
        assertEquals(Arrays.asList("t1", "t2"), TestSupport.prefs().getStringList("title_list_of_scanned"));
        assertEquals(Arrays.asList("false", "false"), TestSupport.prefs().getStringList("is_favorite_of_scanned"));
        assertEquals(Arrays.asList("true"), TestSupport.prefs().getStringList("store_images_list_of_created"));
        assertEquals(Arrays.asList("empty"), TestSupport.prefs().getStringList("title_list_of_created"));
        assertEquals(Arrays.asList("false"), TestSupport.prefs().getStringList("is_favorite_of_created"));
    }
}
