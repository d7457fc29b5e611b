/*
 * Shows the saved favorites list and lets the user open, delete, clear or export the favorites as
 * CSV. Seven parallel string lists are read from PrefsStore and reversed so the newest entry comes
 * first. They are shared by index with FavoritesAdapter, which holds four of them. Each delete
 * writes the lists back in stored order and resets the matching favorite flag in the scanned and
 * created histories. Export runs in two rounds: the first call opens a document picker, the
 * picker's result opens an output stream, and a second call writes the CSV into that stream.
 */
package app.favorites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FavoritesAdapter;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import app.prefs.PrefsStore;

import com.bqbchd.qbs.scanner.reader.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galtevik.barcode.scanner.reader.generator.free.activity.ResultActivity;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ActivityNavigator;
import com.galtevik.barcode.scanner.reader.generator.free.utility.AdManager;
import com.galtevik.barcode.scanner.reader.generator.free.utility.DialogUtils;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ScanResultUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class FavoritesFragment extends Fragment {
    /**
     * Set in onCreate from getActivity(). bindViews and every later PrefsStore and AdManager call
     * use these, so they must be set before onCreateView runs, which the fragment lifecycle
     * provides.
     */
    private Context context;
    private Activity activity;
    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    private TextView noResultView;


    private FloatingActionButton chooseButton;
    private FloatingActionButton deleteAllButton;
    private FloatingActionButton exportButton;

    /**
     * 0 while the floating menu is closed and 1 while delete-all and export are showing. The
     * overlay click and updateEmptyState both reset it to 0.
     */
    private int menuState = 0;

    /**
     * These seven lists are parallel: index i in each describes the same favorite, in shown
     * (newest-first) order. Every add, remove or clear must touch all seven, or their indexes
     * drift apart.
     */
    private ArrayList<String> favoriteResults;
    private ArrayList<String> favoriteTitles;
    private ArrayList<String> favoriteDates;
    private ArrayList<String> favoriteColors;
    private ArrayList<String> favoriteImages;
    private ArrayList<String> favoriteFlags;
    private ArrayList<String> favoriteImageData;
    private ImageView blackForeground;
    /**
     * Null until the user picks a target document. exportCsv uses null versus non-null to decide
     * between opening the picker and writing the file, and it resets the stream to null after
     * writing.
     */
    private OutputStream outputStream = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites,
                container, false);

        // Order matters: setupList needs the bound views, because updateEmptyState touches the
        // buttons. setupListeners needs the adapter that setupList creates.
        bindViews(view);
        setupList();
        setupListeners();
        return view;
    }


    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        noResultView = view.findViewById(R.id.noResultView);
        chooseButton = view.findViewById(R.id.choose_btn);
        deleteAllButton = view.findViewById(R.id.deleteAll_btn);
        exportButton = view.findViewById(R.id.export_btn);
        blackForeground = view.findViewById(R.id.blackForeground);

        // Preloads an interstitial so that onItemClick can show it before opening a result.
        AdManager.getInstance(context).loadInterstitial(activity);
        FrameLayout adContainer = view.findViewById(R.id.adViewFavorites);
        AdManager.getInstance(context).loadBanner(adContainer, activity);
    }

    private void setupList() {
        favoriteResults = new ArrayList<>();
        favoriteTitles = new ArrayList<>();
        favoriteDates = new ArrayList<>();
        favoriteColors = new ArrayList<>();
        favoriteImages = new ArrayList<>();
        favoriteFlags = new ArrayList<>();
        favoriteImageData = new ArrayList<>();

        // The adapter receives these same list objects, so later clear, addAll and remove calls on
        // them, followed by notifyDataSetChanged, refresh the list without a new adapter. The
        // colors, images and image data lists are not passed to it.
        adapter = new FavoritesAdapter(context, activity, favoriteResults, favoriteTitles, favoriteDates, favoriteFlags, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Both action buttons start hidden and appear only when chooseButton opens the menu.
        exportButton.hide();
        deleteAllButton.hide();
        updateEmptyState();
    }

    private void setupListeners() {
        adapter.setItemListener(new FavoritesAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                ScanResultUtils.parseResult(favoriteResults.get(position), activity);
                // When showInterstitial returns true, navigation waits for onAdClosed, so the
                // result screen opens only after the ad is dismissed, and a new interstitial is
                // loaded there for the next click. Otherwise navigation happens at once.
                if (AdManager.getInstance(context).showInterstitial()) {
                    AdManager.getInstance(context).getInterstitialAd().setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            AdManager.getInstance(context).loadInterstitial(activity);
                            // The position is the shown (newest-first) index and is passed along
                            // with TYPE_FAVORITES.
                            ActivityNavigator.getInstance().navigate(activity, ResultActivity.class, false, BarcodeType.TYPE_FAVORITES, position);
                        }
                    });
                } else {
                    ActivityNavigator.getInstance().navigate(activity, ResultActivity.class, false, BarcodeType.TYPE_FAVORITES, position);
                }
            }

            @Override
            public void onFavoriteChanged(int position, boolean currState) {

            }

            @Override
            public void onDelete(final int position) {


                // Deletion waits for the confirm dialog; only onConfirm removes the item.
                DialogUtils.showConfirmDialog(activity, null,
                        getString(R.string.delete_message_favorite),
                        getString(R.string.yes),
                        getString(R.string.no), true, new DialogUtils.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                removeFavorite(position);
                            }
                        });
            }

            @Override
            public void onItemSelected(int position) {

            }

            @Override
            public void onTitleEdit(String value, int position) {

            }
        });

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: in state 1 the menu closes and the overlay and buttons are hidden; in
                // state 0 it opens and the icon switches to the close icon.
                if (menuState == 1) {
                    menuState = 0;
                    chooseButton.setImageResource(R.drawable.ic_more_btn);
                    blackForeground.setVisibility(View.GONE);

                    exportButton.hide();
                    deleteAllButton.hide();

                } else {
                    menuState = 1;
                    chooseButton.setImageResource(R.drawable.ic_close_btn);
                    blackForeground.setVisibility(View.VISIBLE);

                    // The export button is shown only on API 19 and above, where
                    // ACTION_CREATE_DOCUMENT, which exportCsv uses, exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        exportButton.show();
                    }

                    deleteAllButton.show();

                }
            }
        });
        // Tapping the dimming overlay closes the menu the same way as the closing branch of
        // chooseButton.
        blackForeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuState = 0;
                chooseButton.setImageResource(R.drawable.ic_more_btn);
                blackForeground.setVisibility(View.GONE);

                exportButton.hide();
                deleteAllButton.hide();
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showConfirmDialog(activity, null,
                        getString(R.string.delete_message_all_favorite),
                        getString(R.string.yes),
                        getString(R.string.no), true, new DialogUtils.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                clearAllFavorites();
                            }
                        });
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export asks for confirmation, then goes through the permission check before
                // reaching exportCsv.
                DialogUtils.showConfirmDialog(activity, null,
                        getString(R.string.save_message_all),
                        getString(R.string.yes),
                        getString(R.string.no), true, new DialogUtils.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                requestExportPermission();
                            }
                        });
            }
        });
    }

    private void initContext() {
        activity = getActivity();
        context = activity.getApplicationContext();
    }

    /**
     * When the page becomes visible, the lists are reloaded from storage unless the stored data
     * looks unchanged. The check compares the result and title counts, then the sorted titles. A
     * reorder alone, or a changed result with the same titles, returns early. Example: shown
     * titles [b,a] and stored titles [a,b] sort equal, so nothing is reloaded.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            ArrayList<String> storedResults =
                    PrefsStore.getInstance(context).getStringList("result_list_of_favorites");

            ArrayList<String> storedTitles =
                    PrefsStore.getInstance(context).getStringList("title_list_of_favorites");

            // A copy, so that sorting does not reorder favoriteTitles, which the adapter is
            // displaying.
            ArrayList<String> shownTitles = new ArrayList<>(favoriteTitles);

            if (favoriteResults.size() == storedResults.size()
                    && shownTitles.size() == storedTitles.size()) {
                Collections.sort(storedTitles);
                Collections.sort(shownTitles);
                if (storedTitles.equals(shownTitles)) {
                    return;
                }
            }

            loadFavorites();
            updateEmptyState();
        }
    }

    /**
     * Removes the favorite at a shown position from storage and from the in-memory lists. The
     * first scanned entry and the first created entry with the same result and date get their
     * favorite flag set to "false". Because of the break, each flag list is written at most once.
     */
    private void removeFavorite(int position) {
        ArrayList<String> scanResults = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("result_list_of_scanned"));
        ArrayList<String> scanDates = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("date_list_of_scanned"));
        ArrayList<String> scanFavorites = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("is_favorite_of_scanned"));
        ArrayList<String> createdResults = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("result_list_of_created"));
        ArrayList<String> createdDates = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("date_list_of_created"));
        ArrayList<String> createdFavorites = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("is_favorite_of_created"));
        //remove scanned favorite
        for (int j = 0; j < scanResults.size(); j++) {
            // A match needs both result and date, so the same code saved at two different times
            // maps to the right history entry.
            if (favoriteResults.get(position).equals(scanResults.get(j)) &&
                    favoriteDates.get(position).equals(scanDates.get(j))) {
                PrefsStore.getInstance(context).putStringList("is_favorite_of_scanned", null);
                scanFavorites.set(j, "false");
                PrefsStore.getInstance(context).putStringList("is_favorite_of_scanned", scanFavorites);
                break;
            }//endif
        }
        //remove created favorite
        for (int j = 0; j < createdResults.size(); j++) {
            if (favoriteResults.get(position).equals(createdResults.get(j)) &&
                    favoriteDates.get(position).equals(createdDates.get(j))) {
                PrefsStore.getInstance(context).putStringList("is_favorite_of_created", null);
                createdFavorites.set(j, "false");
                PrefsStore.getInstance(context).putStringList("is_favorite_of_created", createdFavorites);
                break;
            }//endif
        }

        //delete favorite from favorite list
        PrefsStore.getInstance(context).putStringList("result_list_of_favorites", null);
        // Each of the seven lists follows the same steps: remove the shown index, reverse to
        // stored oldest-first order, save, then reverse back. Example: shown [c,b,a], removing 0
        // gives [b,a], which is saved as [a,b] and then shown again as [b,a].
        favoriteResults.remove(position);
        Collections.reverse(favoriteResults);
        PrefsStore.getInstance(context).putStringList("result_list_of_favorites", favoriteResults);
        Collections.reverse(favoriteResults);

        PrefsStore.getInstance(context).putStringList("title_list_of_favorites", null);
        favoriteTitles.remove(position);
        Collections.reverse(favoriteTitles);
        PrefsStore.getInstance(context).putStringList("title_list_of_favorites", favoriteTitles);
        Collections.reverse(favoriteTitles);

        PrefsStore.getInstance(context).putStringList("date_list_of_favorites", null);
        favoriteDates.remove(position);
        Collections.reverse(favoriteDates);
        PrefsStore.getInstance(context).putStringList("date_list_of_favorites", favoriteDates);
        Collections.reverse(favoriteDates);

        PrefsStore.getInstance(context).putStringList("color_list_of_favorites", null);
        favoriteColors.remove(position);
        Collections.reverse(favoriteColors);
        PrefsStore.getInstance(context).putStringList("color_list_of_favorites", favoriteColors);
        Collections.reverse(favoriteColors);

        PrefsStore.getInstance(context).putStringList("store_images_list_of_favorites", null);
        favoriteImages.remove(position);
        Collections.reverse(favoriteImages);
        PrefsStore.getInstance(context).putStringList("store_images_list_of_favorites", favoriteImages);
        Collections.reverse(favoriteImages);

        PrefsStore.getInstance(context).putStringList("is_favorite_of_favorites", null);
        favoriteFlags.remove(position);
        Collections.reverse(favoriteFlags);
        PrefsStore.getInstance(context).putStringList("is_favorite_of_favorites", favoriteFlags);
        Collections.reverse(favoriteFlags);

        PrefsStore.getInstance(context).putStringList("image_data_of_favorites", null);
        favoriteImageData.remove(position);
        Collections.reverse(favoriteImageData);
        PrefsStore.getInstance(context).putStringList("image_data_of_favorites", favoriteImageData);
        Collections.reverse(favoriteImageData);

        updateEmptyState();
    }

    /**
     * Switches between the empty message and the list, and in both cases closes the floating menu
     * and hides the action buttons and overlay. With no favorites, chooseButton is made INVISIBLE,
     * so there is nothing to act on. notifyDataSetChanged refreshes the adapter after any change
     * to the shared lists.
     */
    @SuppressLint("RestrictedApi")
    private void updateEmptyState() {
        if (favoriteResults.isEmpty()) {
            noResultView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);

            deleteAllButton.hide();
            exportButton.hide();
            blackForeground.setVisibility(View.GONE);


        } else {
            noResultView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            chooseButton.setVisibility(View.VISIBLE);

            chooseButton.setImageResource(R.drawable.ic_more_btn);
            menuState = 0;
            deleteAllButton.hide();
            exportButton.hide();
            blackForeground.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears every favorite. For each favorite, the first scanned entry and the first created
     * entry with equal result and date have their flag set to "false". Each flag list is written
     * once after its loop; then all seven favorite keys are set to null and the in-memory lists
     * are emptied.
     */
    private void clearAllFavorites() {
        ArrayList<String> scanResults = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("result_list_of_scanned"));
        ArrayList<String> scanDates = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("date_list_of_scanned"));
        ArrayList<String> scanFavorites = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("is_favorite_of_scanned"));
        ArrayList<String> createdResults = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("result_list_of_created"));
        ArrayList<String> createdDates = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("date_list_of_created"));
        ArrayList<String> createdFavorites = new ArrayList<>(
                PrefsStore.getInstance(context).getStringList("is_favorite_of_created"));


        for (int i = 0; i < favoriteResults.size(); i++) {
            for (int j = 0; j < scanResults.size(); j++) {
                if (favoriteResults.get(i).equals(scanResults.get(j)) && favoriteDates.get(i).equals(scanDates.get(j))) {
                    scanFavorites.set(j, "false");
                    break;
                }
            }
        }

        PrefsStore.getInstance(context).putStringList("is_favorite_of_scanned", null);
        PrefsStore.getInstance(context).putStringList("is_favorite_of_scanned", scanFavorites);


        for (int i = 0; i < favoriteResults.size(); i++) {
            for (int j = 0; j < createdResults.size(); j++) {
                if (favoriteResults.get(i).equals(createdResults.get(j)) && favoriteDates.get(i).equals(createdDates.get(j))) {
                    createdFavorites.set(j, "false");
                    break;
                }
            }
        }
        PrefsStore.getInstance(context).putStringList("is_favorite_of_created", null);
        PrefsStore.getInstance(context).putStringList("is_favorite_of_created", createdFavorites);


        PrefsStore.getInstance(context).putStringList("result_list_of_favorites", null);
        favoriteResults.clear();
        PrefsStore.getInstance(context).putStringList("title_list_of_favorites", null);
        favoriteTitles.clear();
        PrefsStore.getInstance(context).putStringList("date_list_of_favorites", null);
        favoriteDates.clear();
        PrefsStore.getInstance(context).putStringList("color_list_of_favorites", null);
        favoriteColors.clear();
        PrefsStore.getInstance(context).putStringList("store_images_list_of_favorites", null);
        favoriteImages.clear();
        PrefsStore.getInstance(context).putStringList("is_favorite_of_favorites", null);
        favoriteFlags.clear();
        PrefsStore.getInstance(context).putStringList("image_data_of_favorites", null);
        favoriteImageData.clear();


        updateEmptyState();
    }


    /**
     * Refills the seven lists in place rather than creating new ones, because the adapter holds
     * references to these same objects. A key that was never written reads as an empty list.
     */
    private void loadFavorites() {
        favoriteResults.clear();
        favoriteTitles.clear();
        favoriteDates.clear();
        favoriteColors.clear();
        favoriteImages.clear();
        favoriteFlags.clear();
        favoriteImageData.clear();


        favoriteResults.addAll(PrefsStore.getInstance(context).getStringList("result_list_of_favorites"));
        favoriteTitles.addAll(PrefsStore.getInstance(context).getStringList("title_list_of_favorites"));
        favoriteDates.addAll(PrefsStore.getInstance(context).getStringList("date_list_of_favorites"));
        favoriteColors.addAll(PrefsStore.getInstance(context).getStringList("color_list_of_favorites"));
        favoriteImages.addAll(PrefsStore.getInstance(context).getStringList("store_images_list_of_favorites"));
        favoriteFlags.addAll(PrefsStore.getInstance(context).getStringList("is_favorite_of_favorites"));
        favoriteImageData.addAll(PrefsStore.getInstance(context).getStringList("image_data_of_favorites"));
        // stored oldest first, shown newest first
        Collections.reverse(favoriteResults);
        Collections.reverse(favoriteTitles);
        Collections.reverse(favoriteDates);
        Collections.reverse(favoriteColors);
        Collections.reverse(favoriteImages);
        Collections.reverse(favoriteFlags);
        Collections.reverse(favoriteImageData);
        // Logs each list's size, which shows when the parallel lists are out of step.
        Log.d("1ARRRR1f", String.valueOf(favoriteResults.size()));
        Log.d("1ARRRR2f", String.valueOf(favoriteTitles.size()));
        Log.d("1ARRRR3f", String.valueOf(favoriteDates.size()));
        Log.d("1ARRRR4f", String.valueOf(favoriteColors.size()));
        Log.d("1ARRRR5f", String.valueOf(favoriteImages.size()));
        Log.d("1ARRRR6f", String.valueOf(favoriteFlags.size()));
        Log.d("1ARRRR7f", String.valueOf(favoriteImageData.size()));
    }


    /**
     * With no stream, launches the system document picker for a new text/csv file under request
     * code 234; onActivityResult then opens the stream and comes back in through
     * requestExportPermission. With a stream, writes all favorites and closes it.
     */
    private void exportCsv() {
        if (outputStream == null) {
            Intent intentCreateDocument = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intentCreateDocument.addCategory(Intent.CATEGORY_OPENABLE);
            intentCreateDocument.setType("text/csv");
            intentCreateDocument.putExtra(Intent.EXTRA_TITLE, "favorites_history" + ".csv");
            startActivityForResult(intentCreateDocument, 234);
        } else {
            String textResults = "";
            String line = "";
            String delimiter = "\"";
            String newLine = "\n";

            // Copies reversed back to stored oldest-first order, so the CSV runs from oldest to
            // newest without disturbing the shown lists.
            ArrayList<String> exportTitles = new ArrayList<>(favoriteTitles);
            ArrayList<String> exportResults = new ArrayList<>(favoriteResults);
            ArrayList<String> exportDates = new ArrayList<>(favoriteDates);


            Collections.reverse(exportTitles);
            Collections.reverse(exportResults);
            Collections.reverse(exportDates);
            try {

                for (int i = 0; i < exportTitles.size(); i++) {


                    // The stored date is split at spaces: the first token becomes the date column
                    // and the second the time column. A value with no space throws here and lands
                    // in the catch.
                    String date = (exportDates.get(i)).split(" ")[0];
                    String time = (exportDates.get(i)).split(" ")[1];
                    // Double quotes become single quotes because every field is wrapped in double
                    // quotes with no escaping.
                    String title = (exportTitles.get(i)).replaceAll("\"", "'");

                    // A title of "empty" is replaced by the display label parsed from the result,
                    // with HTML markup removed through Html.fromHtml.
                    if (title.equals("empty")) {
                        title = exportResults.get(i);
                        title = ScanResultUtils.parseDisplayText(title, activity).getLabel();
                        title = title.replaceAll("\"", "'");
                        title = Html.fromHtml(title).toString();
                    }


                    String result = ScanResultUtils.parseResult(exportResults.get(i), activity).getLabel();
                    result = result.replaceAll("\"", "'");
                    result = Html.fromHtml(result).toString();

                    // Each row is four quoted fields, for example "d","t","title","result",
                    // followed by a newline.
                    line = delimiter + date + delimiter + "," +
                            delimiter + time + delimiter + "," +
                            delimiter + title + delimiter + "," +
                            delimiter + result + delimiter + newLine;

                    textResults = textResults + line;
                }//for
                String header = "date,time,title,result\n";

                // trim drops the last row's trailing newline, along with any leading whitespace of
                // the whole body.
                header += textResults.trim();
                outputStream.write(header.getBytes());
                outputStream.close();
                outputStream = null;
                ScanResultUtils.showToast(context, getString(R.string.successfully));
            } catch (Exception excep) {
                ScanResultUtils.showToast(context, getString(R.string.error_unknown));
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }

        }//endif
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE under request code 234 when it is not granted, and otherwise
     * calls exportCsv. It is called both before and after a document is chosen, so exportCsv
     * decides from the stream which step to run.
     */
    private void requestExportPermission() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    234);
        } else {
            exportCsv();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Only a chosen document continues the export. Cancelling leaves the stream null and shows
        // nothing; failing to open it shows the error toast.
        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {
            try {
                outputStream = context.getContentResolver().openOutputStream(resultData.getData());
                // With the stream now set, this path reaches the writing branch of exportCsv.
                requestExportPermission();
            } catch (Exception e) {
                e.printStackTrace();
                ScanResultUtils.showToast(context, getString(R.string.error_unknown));
            }
        }
    }

    /**
     * A grant of the storage permission comes back into requestExportPermission, which now passes
     * on to exportCsv; a denial shows a toast. Other permissions in the result are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 234) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        requestExportPermission();
                    } else {
                        ScanResultUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
    }

    /**
     * initContext runs here, before onCreateView, so bindViews already has a context and an
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContext();
    }

}
