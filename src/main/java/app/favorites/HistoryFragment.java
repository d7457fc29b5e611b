/*
 * Shows the stored scan and creation history as a list with two tabs, backed by parallel string
 * lists held in PrefsStore under per-tab keys. Tab clicks and setUserVisibleHint call loadLists,
 * which copies the stored lists into fields the adapter shares and reverses them for display.
 * Every edit writes the lists back reversed, so stored order is kept. Favoriting, renaming and
 * deleting also update a separate set of favorites lists, matched by result text and date. Export
 * runs in steps: a permission check, a system document picker, then writeCsv writing a CSV to the
 * chosen stream.
 */
package app.favorites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

public class HistoryFragment extends Fragment {

    /**
     * Application context taken from the host activity in onCreate. It is used for prefs,
     * resources, ads and toasts, so it must be set before onCreateView runs bindViews.
     */
    private Context context;
    /**
     * Host activity captured in onCreate and used for dialogs, navigation, ads and result parsing.
     */
    private Activity activity;

    private RecyclerView recyclerView;
    private TextView emptyView;

    private FloatingActionButton chooseButton;

    private FloatingActionButton deleteAllButton;
    private FloatingActionButton exportButton;

    private TextView scannedTabButton;
    private TextView createdTabButton;

    private ImageView overlay;

    private FavoritesAdapter adapter;

    /**
     * Index i refers to the same history entry in all seven lists, so every change must touch them
     * together at the same index.
     */
    private ArrayList<String> resultList;
    private ArrayList<String> titleList;
    private ArrayList<String> dateList;
    private ArrayList<String> colorList;
    private ArrayList<String> storeImagesList;
    private ArrayList<String> favoriteList;
    private ArrayList<String> imageDataList;

    /**
     * 0 means the export/delete-all menu is closed and 1 means it is open. chooseButton toggles
     * it, and the overlay and refreshView reset it to 0.
     */
    private int menuState = 0;
    /**
     * 0 for the scanned tab and 1 for the created tab. It picks the history type passed to
     * ResultActivity, the CSV file name, and whether image data is edited on delete.
     */
    private int tabMode = 0;

    /**
     * Prefs keys for the current tab. They start at the scanned values, and the tab click handlers
     * swap all seven before loadLists reads them.
     */
    private String resultKey = "result_list_of_scanned";
    private String titleKey = "title_list_of_scanned";
    private String dateKey = "date_list_of_scanned";
    private String colorKey = "color_list_of_scanned";
    private String storeImagesKey = "store_images_list_of_scanned";
    private String favoriteKey = "is_favorite_of_scanned";
    private String imageDataKey = "image_data_of_scanned";

    /**
     * Null until the document picker returns. It holds the chosen file's stream between
     * onActivityResult and writeCsv, and writeCsv resets it to null after each attempt.
     */
    private OutputStream outputStream = null;

    /**
     * The adapter keeps references to these list objects. loadLists therefore clears and refills
     * them rather than replacing them. The lists start empty, so the empty view shows until a tab
     * click or setUserVisibleHint loads data.
     */
    private void initList() {
        resultList = new ArrayList<>();
        titleList = new ArrayList<>();
        dateList = new ArrayList<>();
        colorList = new ArrayList<>();
        storeImagesList = new ArrayList<>();
        favoriteList = new ArrayList<>();
        imageDataList = new ArrayList<>();

        // The adapter is handed four of the lists; the color, image and image-data lists are used
        // only here, for favorites and deletion.
        adapter = new FavoritesAdapter(context, activity, resultList,
                titleList, dateList, favoriteList, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Both menu buttons start hidden until chooseButton reveals them.
        exportButton.hide();
        deleteAllButton.hide();

        refreshView();

    }

    /**
     * Wires the adapter row callbacks, the two tab buttons and the menu buttons. It must run after
     * initList, since it calls setItemListener on the adapter.
     */
    private void setListeners() {
        adapter.setItemListener(new FavoritesAdapter.ItemListener() {
            @Override
            public void onItemClick(final int position) {
                // The returned value is ignored here, and the call runs before any navigation.
                ScanResultUtils.parseResult(resultList.get(position), activity);

                // When an interstitial is shown, navigation waits for the listener's onAdClosed()
                // callback instead of happening right away. Both paths pass the same position and a
                // history type picked by tabMode.
                if (AdManager.getInstance(context).showInterstitial()) {
                    // The listener is set on the shared interstitial only after showInterstitial
                    // returns true. It loads a new interstitial before navigating.
                    AdManager.getInstance(context).getInterstitialAd().setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            AdManager.getInstance(context).loadInterstitial(activity);

                            // tabMode is read when the ad closes, not when the row was clicked.
                            if (tabMode == 0) {
                                ActivityNavigator.getInstance().navigate(activity,
                                        ResultActivity.class, false, BarcodeType.SCANNED_HISTORY, position);
                            } else {
                                ActivityNavigator.getInstance().navigate(activity,
                                        ResultActivity.class, false, BarcodeType.CREATED_HISTORY, position);
                            }
                        }
                    });
                } else {
                    if (tabMode == 0) {
                        ActivityNavigator.getInstance().navigate(activity,
                                ResultActivity.class, false, BarcodeType.SCANNED_HISTORY, position);
                    } else {
                        ActivityNavigator.getInstance().navigate(activity,
                                ResultActivity.class, false, BarcodeType.CREATED_HISTORY, position);
                    }
                }
            }

            @Override
            public void onItemSelected(int position) {
            }

            @Override
            public void onDelete(final int position) {
                // Deletion happens only after the user confirms. position is captured when the
                // delete fires, so it is the display index at that moment.
                DialogUtils.showConfirmDialog(activity, null, getString(R.string.delete_message_item),
                        getString(R.string.yes), getString(R.string.no),true, new DialogUtils.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                deleteItem(position);
                            }
                        });
            }

            @Override
            public void onFavoriteChanged(int position, boolean currState) {
                // currState arrives as the state before the toggle and, once flipped, is the new
                // state. For example, a row that was not a favorite comes in as false and is
                // stored as "true".
                currState = !currState;

                // The key is written as null first and then with the full list, the same
                // null-then-write pattern used for every list save in this class.
                PrefsStore.getInstance(context)
                        .putStringList(favoriteKey, null);
                favoriteList.set(position, String.valueOf(currState));
                // favoriteList is in display order, the reverse of stored order, so it is reversed
                // for the save and reversed back so the adapter's view stays right. With three
                // rows, display index 0 is stored index 2.
                Collections.reverse(favoriteList);
                PrefsStore.getInstance(context)
                        .putStringList(favoriteKey, favoriteList);
                Collections.reverse(favoriteList);
                // Adds the row to the separate favorites lists, or removes it from them, to match
                // the new state.
                updateFavorite(position, currState);
                refreshView();
            }

            @Override
            public void onTitleEdit(final String currTitle, final int position) {
                try {
                    final EditText input = new EditText(activity);
                    input.setText(currTitle);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.change_title);
                    builder.setView(input);
                    builder.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = input.getText().toString();
                            // An empty title is saved as a single space.
                            text = text.isEmpty() ? " " : text;
                            PrefsStore.getInstance(context)
                                    .putStringList(titleKey, null);
                            titleList.set(position, text);
                            Collections.reverse(titleList);
                            PrefsStore.getInstance(context)
                                    .putStringList(titleKey, titleList);
                            Collections.reverse(titleList);
                            // A favorited entry also has a copy in the favorites lists. That copy
                            // is found by matching both result text and date, and only the first
                            // match's title is changed.
                            if (favoriteList.get(position).equals("true")) {
                                ArrayList<String> titles =
                                        PrefsStore.getInstance(context)
                                                .getStringList("title_list_of_favorites");
                                ArrayList<String> resultsList =
                                        PrefsStore.getInstance(context)
                                                .getStringList("result_list_of_favorites");
                                ArrayList<String> datesList =
                                        PrefsStore.getInstance(context)
                                                .getStringList("date_list_of_favorites");
                                for (int i = 0; i < resultsList.size(); i++) {
                                    if (resultList.get(position).equals(resultsList.get(i)) &&
                                            dateList.get(position).equals(datesList.get(i))) {
                                        PrefsStore.getInstance(context)
                                                .putStringList("title_list_of_favorites", null);
                                        titles.set(i, text);
                                        PrefsStore.getInstance(context)
                                                .putStringList("title_list_of_favorites", titles);
                                        break;
                                    }
                                }
                            }
                            refreshView();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                } catch (Exception e) {
                    ScanResultUtils.showToast(context, getString(R.string.error_restart_app));
                }
            }
        });

        scannedTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Highlights the chosen tab, points every key at the scanned lists and reloads
                // from prefs. The Log lines only report sizes.
                scannedTabButton.setBackgroundColor(getActiveColor());
                createdTabButton.setBackgroundColor(getInactiveColor());

                tabMode = 0;

                resultKey = "result_list_of_scanned";
                titleKey = "title_list_of_scanned";
                dateKey = "date_list_of_scanned";
                colorKey = "color_list_of_scanned";
                storeImagesKey = "store_images_list_of_scanned";
                favoriteKey = "is_favorite_of_scanned";
                imageDataKey = "image_data_of_scanned";
                loadLists();

                Log.d("EEE3_arraylist", String.valueOf(resultList.size()));
                Log.d("EEE3_arrayIsStoreImag", String.valueOf(storeImagesList.size()));
                Log.d("EEE3_arrayImageDataList", String.valueOf(imageDataList.size()));

                refreshView();
            }
        });

        createdTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                scannedTabButton.setBackgroundColor(getInactiveColor());
                createdTabButton.setBackgroundColor(getActiveColor());

                tabMode = 1;

                resultKey = "result_list_of_created";
                titleKey = "title_list_of_created";
                dateKey = "date_list_of_created";
                colorKey = "color_list_of_created";
                storeImagesKey = "store_images_list_of_created";
                favoriteKey = "is_favorite_of_created";
                // imageDataKey keeps the scanned key here; deleteItem and deleteAll touch image
                // data only when tabMode is 0.
                imageDataKey = "image_data_of_scanned";
                loadLists();

                Log.d("EEE3_arraylist", String.valueOf(resultList.size()));
                Log.d("EEE3_arrayIsStoreImag", String.valueOf(storeImagesList.size()));
                Log.d("EEE3_arrayImageDataList", String.valueOf(imageDataList.size()));

                refreshView();
            }
        });

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuState == 1) {
                    menuState = 0;
                    chooseButton.setImageResource(R.drawable.ic_more_btn);
                    overlay.setVisibility(View.GONE);
                    exportButton.hide();
                    deleteAllButton.hide();
                } else {
                    menuState = 1;
                    chooseButton.setImageResource(R.drawable.ic_close_btn);
                    overlay.setVisibility(View.VISIBLE);
                    // Export is offered only from API 19 (KitKat), where ACTION_CREATE_DOCUMENT,
                    // used by writeCsv, exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        exportButton.show();
                    }
                    deleteAllButton.show();
                }
            }
        });

        // Tapping the dimmed overlay closes the menu the same way a second chooseButton tap does.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuState = 0;
                chooseButton.setImageResource(R.drawable.ic_more_btn);
                overlay.setVisibility(View.GONE);
                exportButton.hide();
                deleteAllButton.hide();
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete-all runs only after confirmation. It clears the current tab only, plus
                // the favorites that match its entries.
                DialogUtils.showConfirmDialog(activity, null, getString(R.string.delete_message_all),
                        getString(R.string.yes), getString(R.string.no),true, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteAll();
                    }
                });
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming starts the export chain: requestExport, then the permission prompt or
                // the document picker, ending in writeCsv.
                DialogUtils.showConfirmDialog(activity, null, getString(R.string.save_message_all),
                        getString(R.string.yes), getString(R.string.no),true, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        requestExport();
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initContext runs here because bindViews and initList in onCreateView use context and
        // activity.
        initContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views must be bound before initList uses them, and the adapter must exist
        // before setListeners attaches to it.
        View v = inflater.inflate(R.layout.fragment_history, container, false);

        bindViews(v);

        initList();

        setListeners();

        return v;
    }

    private void initContext() {
        // getActivity is non-null during onCreate because the fragment is attached by then. The
        // application context outlives the activity.
        activity = getActivity();
        context = activity.getApplicationContext();
    }

    /**
     * Shows the empty view when resultList is empty and the list otherwise, hiding the menu
     * buttons and overlay in both cases. It then tells the adapter the shared lists changed, so it
     * must be called after any change to them.
     */
    @SuppressLint("RestrictedApi")
    private void refreshView() {
        if (resultList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            deleteAllButton.hide();
            exportButton.hide();
            overlay.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            chooseButton.setVisibility(View.VISIBLE);
            chooseButton.setImageResource(R.drawable.ic_more_btn);
            // A non-empty list always comes back with the menu closed.
            menuState = 0;
            deleteAllButton.hide();
            exportButton.hide();
            overlay.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Edits the seven favorites lists kept in prefs. With isChecked true it appends the entry at
     * display index index. With false it removes the matching entry, or, with index -5, every
     * favorite matching any entry of the current tab. All seven lists are written back at the end.
     */
    private void updateFavorite(int index, boolean isChecked) {
        ArrayList<String> titles = PrefsStore.getInstance(context)
                .getStringList("title_list_of_favorites");
        ArrayList<String> results =
                PrefsStore.getInstance(context)
                        .getStringList("result_list_of_favorites");
        ArrayList<String> dates =
                PrefsStore.getInstance(context)
                        .getStringList("date_list_of_favorites");
        ArrayList<String> colors =
                PrefsStore.getInstance(context)
                        .getStringList("color_list_of_favorites");
        ArrayList<String> storeImages =
                PrefsStore.getInstance(context)
                        .getStringList("store_images_list_of_favorites");
        ArrayList<String> isFavorites =
                PrefsStore.getInstance(context)
                        .getStringList("is_favorite_of_favorites");
        ArrayList<String> imageDataList =
                PrefsStore.getInstance(context)
                        .getStringList("image_data_of_favorites");
        if (isChecked) {
            titles.add(titleList.get(index));
            results.add(resultList.get(index));
            dates.add(dateList.get(index));
            colors.add(colorList.get(index));
            isFavorites.add("true");
            storeImages.add(storeImagesList.get(index));
            // Only the scanned tab supplies image data. A created entry stores the text "empty" so
            // the favorites lists stay the same length.
            imageDataList.add(tabMode == 0 ? this.imageDataList.get(index) : "empty");
        } else {
            // Keys are cleared before removal and rewritten at the end with the edited lists.
            PrefsStore.getInstance(context)
                    .putStringList("title_list_of_favorites", null);
            PrefsStore.getInstance(context)
                    .putStringList("result_list_of_favorites", null);
            PrefsStore.getInstance(context)
                    .putStringList("date_list_of_favorites", null);
            PrefsStore.getInstance(context)
                    .putStringList("color_list_of_favorites", null);
            PrefsStore.getInstance(context)
                    .putStringList("store_images_list_of_favorites", null);
            PrefsStore.getInstance(context)
                    .putStringList("is_favorite_of_favorites", null);
            PrefsStore.getInstance(context)
                    .putStringList("image_data_of_favorites", null);
            if (index != -5) {
                // An entry counts as the same when both result text and date match, and only the
                // first match is removed.
                for (int i = 0; i < results.size(); i++) {
                    if (resultList.get(index).equals(results.get(i)) &&
                            dateList.get(index).equals(dates.get(i))) {
                        titles.remove(i);
                        results.remove(i);
                        dates.remove(i);
                        colors.remove(i);
                        storeImages.remove(i);
                        isFavorites.remove(i);
                        imageDataList.remove(i);
                        break;
                    }
                }
            } else {
                // Walks backward so that removing index i does not shift entries not yet checked.
                // For example, with three favorites i runs 2, 1, 0, and removing 2 leaves 0 and 1
                // in place.
                for (int i = results.size() - 1; i >= 0; i--) {
                    for (int k = 0; k < resultList.size(); k++) {
                        if (resultList.get(k).equals(results.get(i)) &&
                                dateList.get(k).equals(dates.get(i))) {
                            titles.remove(i);
                            results.remove(i);
                            dates.remove(i);
                            colors.remove(i);
                            storeImages.remove(i);
                            isFavorites.remove(i);
                            imageDataList.remove(i);
                            break;
                        }
                    }

                }
            }
        }
        PrefsStore.getInstance(context)
                .putStringList("title_list_of_favorites", titles);
        PrefsStore.getInstance(context)
                .putStringList("result_list_of_favorites", results);
        PrefsStore.getInstance(context)
                .putStringList("date_list_of_favorites", dates);
        PrefsStore.getInstance(context)
                .putStringList("color_list_of_favorites", colors);
        PrefsStore.getInstance(context)
                .putStringList("store_images_list_of_favorites", storeImages);
        PrefsStore.getInstance(context)
                .putStringList("is_favorite_of_favorites", isFavorites);
        PrefsStore.getInstance(context)
                .putStringList("image_data_of_favorites", imageDataList);
    }

    /**
     * Ads load here too, which relies on context and activity being set in onCreate.
     */
    private void bindViews(View v) {
        recyclerView = v.findViewById(R.id.recycler_view);
        emptyView = v.findViewById(R.id.noResultView);

        chooseButton = v.findViewById(R.id.choose_btn);

        deleteAllButton = v.findViewById(R.id.deleteAll_btn);
        exportButton = v.findViewById(R.id.export_btn);

        scannedTabButton = v.findViewById(R.id.scanned_res_btn);
        createdTabButton = v.findViewById(R.id.created_res_btn);

        overlay = v.findViewById(R.id.blackForeground);

        AdManager.getInstance(context).loadInterstitial(activity);
        AdManager.getInstance(context).loadBanner(v.findViewById(R.id.adViewHistory), activity);
    }

    /**
     * Removes the row at a display index from every list of the current tab and from favorites.
     * updateFavorite must run first, because it finds the favorite by the row's result and date,
     * which are gone after the removals below.
     */
    private void deleteItem(int index) {
        updateFavorite(index, false); // Clear favorite
        PrefsStore.getInstance(context)
                .putStringList(resultKey, null);
        resultList.remove(index);
        // Each list is reversed to stored order, written, then reversed back. For example,
        // deleting display index 0 of [c, b, a] leaves [b, a], which is saved as [a, b].
        Collections.reverse(resultList);
        PrefsStore.getInstance(context)
                .putStringList(resultKey, resultList);
        Collections.reverse(resultList);
        PrefsStore.getInstance(context)
                .putStringList(titleKey, null);
        titleList.remove(index);
        Collections.reverse(titleList);
        PrefsStore.getInstance(context)
                .putStringList(titleKey, titleList);
        Collections.reverse(titleList);
        PrefsStore.getInstance(context)
                .putStringList(dateKey, null);
        dateList.remove(index);
        Collections.reverse(dateList);
        PrefsStore.getInstance(context)
                .putStringList(dateKey, dateList);
        Collections.reverse(dateList);
        PrefsStore.getInstance(context)
                .putStringList(colorKey, null);
        colorList.remove(index);
        Collections.reverse(colorList);
        PrefsStore.getInstance(context)
                .putStringList(colorKey, colorList);
        Collections.reverse(colorList);
        PrefsStore.getInstance(context)
                .putStringList(storeImagesKey, null);
        storeImagesList.remove(index);
        Collections.reverse(storeImagesList);
        PrefsStore.getInstance(context)
                .putStringList(storeImagesKey, storeImagesList);
        Collections.reverse(storeImagesList);
        PrefsStore.getInstance(context)
                .putStringList(favoriteKey, null);
        favoriteList.remove(index);
        Collections.reverse(favoriteList);
        PrefsStore.getInstance(context)
                .putStringList(favoriteKey, favoriteList);
        Collections.reverse(favoriteList);

        // Image data is edited only for the scanned tab.
        if (tabMode == 0) {
            PrefsStore.getInstance(context)
                    .putStringList(imageDataKey, null);
            imageDataList.remove(index);
            Collections.reverse(imageDataList);
            PrefsStore.getInstance(context)
                    .putStringList(imageDataKey, imageDataList);
            Collections.reverse(imageDataList);
        }
        refreshView();
    }

    /**
     * Refills the shared lists in place so the adapter keeps seeing the same objects, then
     * reverses them so display order is the reverse of stored order.
     */
    private void loadLists() {
        resultList.clear();
        titleList.clear();
        dateList.clear();
        colorList.clear();
        storeImagesList.clear();
        favoriteList.clear();
        imageDataList.clear();
        resultList.addAll(PrefsStore.getInstance(context).getStringList(resultKey));
        titleList.addAll(PrefsStore.getInstance(context).getStringList(titleKey));
        dateList.addAll(PrefsStore.getInstance(context).getStringList(dateKey));
        colorList.addAll(PrefsStore.getInstance(context).getStringList(colorKey));
        storeImagesList.addAll(PrefsStore.getInstance(context).getStringList(storeImagesKey));
        favoriteList.addAll(PrefsStore.getInstance(context).getStringList(favoriteKey));
        imageDataList.addAll(PrefsStore.getInstance(context).getStringList(imageDataKey));

        Collections.reverse(resultList);
        Collections.reverse(titleList);
        Collections.reverse(dateList);
        Collections.reverse(colorList);
        Collections.reverse(storeImagesList);
        Collections.reverse(favoriteList);
        Collections.reverse(imageDataList);

        // Size logs for each list; they do not affect state.
        Log.d("1ARRRR1", String.valueOf(resultList.size()));
        Log.d("1ARRRR2", String.valueOf(titleList.size()));
        Log.d("1ARRRR3", String.valueOf(dateList.size()));
        Log.d("1ARRRR4", String.valueOf(colorList.size()));
        Log.d("1ARRRR5", String.valueOf(storeImagesList.size()));
        Log.d("1ARRRR6", String.valueOf(favoriteList.size()));
        Log.d("1ARRRR7", String.valueOf(imageDataList.size()));
    }

    /**
     * Entry point for export, called again after permission is granted and after a file is picked.
     * Without the write permission it asks with code 234; otherwise writeCsv continues.
     */
    private void requestExport() {
        if (ContextCompat
                .checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    234);
        } else {
            writeCsv();
        }
    }

    /**
     * Clears favorites first, while the lists still hold the entries needed to find them, then
     * empties each stored list and its field.
     */
    private void deleteAll() {
        clearFavorites();
        PrefsStore.getInstance(context)
                .putStringList(resultKey, null);
        resultList.clear();
        PrefsStore.getInstance(context)
                .putStringList(titleKey, null);
        titleList.clear();
        PrefsStore.getInstance(context)
                .putStringList(dateKey, null);
        dateList.clear();
        PrefsStore.getInstance(context)
                .putStringList(colorKey, null);
        colorList.clear();
        PrefsStore.getInstance(context)
                .putStringList(storeImagesKey, null);
        storeImagesList.clear();
        PrefsStore.getInstance(context)
                .putStringList(favoriteKey, null);
        favoriteList.clear();
        if (tabMode == 0) {
            PrefsStore.getInstance(context)
                    .putStringList(imageDataKey, null);
            imageDataList.clear();
        }
        refreshView();
    }

    private void clearFavorites() {
        // -5 is the sentinel index that makes updateFavorite remove every favorite matching any
        // entry of the current tab.
        updateFavorite(-5, false);
    }

    /**
     * Runs twice per export. With no stream it opens the system document picker and returns; after
     * onActivityResult opens the chosen file, it writes the CSV.
     */
    private void writeCsv() {
        if (outputStream == null) {
            String fileName = tabMode == 0 ? "scanned_history" : "created_history";
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, fileName + ".csv");
            startActivityForResult(intent, 234);
        } else {
            StringBuilder data = new StringBuilder();
            // The copies are reversed so rows come out in stored order without disturbing the
            // adapter's lists.
            ArrayList<String> reversedTitles = new ArrayList<>(titleList);
            ArrayList<String> reversedResults = new ArrayList<>(resultList);
            ArrayList<String> reversedDates = new ArrayList<>(dateList);
            Collections.reverse(reversedTitles);
            Collections.reverse(reversedResults);
            Collections.reverse(reversedDates);
            try {
                for (int i = 0; i < reversedTitles.size(); i++) {
                    // Each date is split on spaces, giving the date column first and the time
                    // column second. A date with no space throws on index 1 and lands in the
                    // catch.
                    String date = reversedDates.get(i).split(" ")[0];
                    String time = reversedDates.get(i).split(" ")[1];
                    // Double quotes become single quotes so each quoted CSV field stays closed.
                    String title = reversedTitles.get(i).replaceAll("\"", "\'");
                    // A title stored as "empty" is replaced by the label parsed from the result,
                    // with HTML markup turned into plain text.
                    title = title.equals("empty") ?
                            Html.fromHtml(ScanResultUtils.parseDisplayText(reversedResults.get(i), activity)
                                    .getLabel()
                                    .replaceAll("\"", "\'"))
                                    .toString() : title;
                    String result = Html.fromHtml(ScanResultUtils.parseResult(reversedResults.get(i), activity)
                            .getLabel()
                            .replaceAll("\"", "\'"))
                            .toString();
                    data.append("\"" + date + "\",")
                            .append("\"" + time + "\",")
                            .append("\"" + title + "\",")
                            .append("\"" + result + "\"")
                            .append("\n");
                }
                // trim drops the trailing newline of the last row before the header line is
                // prepended. With two entries, the file holds the header and two rows.
                data = new StringBuilder("date,time,title,result\n" + data.toString().trim());
                // getBytes uses the platform default charset.
                outputStream.write(data.toString().getBytes());
                outputStream.close();
                // Reset so the next export opens the picker again. The catch below does the same
                // when writing fails.
                outputStream = null;
                ScanResultUtils.showToast(context, getString(R.string.successfully));
            } catch (Exception e) {
                ScanResultUtils.showToast(context, getString(R.string.error_unknown));
                try {
                    outputStream.close();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                outputStream = null;
            }
        }
    }

    /**
     * Dark mode is read from the "dark" pref on every call, so tab colors follow the current
     * setting.
     */
    private int getInactiveColor() {
        int inactiveColor = context.getResources().getColor(R.color.inactive_color);
        boolean isDark = PrefsStore.getInstance(context).getBoolean("dark", false);
        if (isDark) {
            inactiveColor = context.getResources().getColor(R.color.inactive_color_DARK);
        }
        return inactiveColor;
    }

    private int getActiveColor() {
        int activeColor = context.getResources().getColor(R.color.active_color);
        boolean isDark = PrefsStore.getInstance(context).getBoolean("dark", false);
        if (isDark) {
            activeColor = context.getResources().getColor(R.color.active_color_DARK);
        }
        return activeColor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 234 is also the code requestExport uses for permissions, but the two results arrive in
        // separate callbacks, so they do not collide.
        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {
            // The result data holds the URI of the document the user created.
            try {
                outputStream = context.getContentResolver().openOutputStream(data.getData());
                // Re-entering requestExport rechecks permission before writeCsv, which now finds
                // the stream set.
                requestExport();
            } catch (Exception e) {
                e.printStackTrace();
                ScanResultUtils.showToast(context, getString(R.string.error_unknown));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each entry in permissions pairs with the same index in grantResults.
        switch (requestCode) {
            case 234:
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    // Only the write permission's result acts. A grant re-enters requestExport,
                    // which then goes on to writeCsv.
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            requestExport();
                        } else {
                            ScanResultUtils.showToast(context, getString(R.string.permission_not_granted));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ArrayList<String> results = PrefsStore.getInstance(context).getStringList(resultKey);
            ArrayList<String> storedFavorites = PrefsStore.getInstance(context).getStringList(favoriteKey);
            // A copy is sorted so the adapter's list keeps its order.
            ArrayList<String> shownFavorites = new ArrayList<>(this.favoriteList);
            if (resultList.size() >= results.size()) {
                if (shownFavorites.size() != storedFavorites.size()) {
                    return;
                }
                // Sorting compares only how many of each flag there are, not which row holds them.
                Collections.sort(storedFavorites);
                Collections.sort(shownFavorites);
                if (storedFavorites.equals(shownFavorites)) {
                    return;
                }
            }
            loadLists();
            refreshView();
        }
    }
}
