/*
 * Shows the settings screen: it loads boolean preferences from PrefsStore into nine switches and
 * writes each toggle back under the same key. It also offers a language picker and rate, share and
 * pro rows. Picking a language or flipping dark mode stores the value, sets "dark_switched",
 * finishes the host activity and starts a new instance of the same class. The store_images switch
 * gates the take_photo switch, which is faded and made unclickable while storing images is off. In
 * dark mode tintSwitches recolours the switches, and onTouch, not click listeners, drives the
 * three action rows.
 */
package app.favorites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.prefs.PrefsStore;

import com.bqbchd.qbs.scanner.reader.R;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ScanResultUtils;

import java.util.Locale;

/**
 * The fragment is itself the touch listener for the rate, share and pro rows; onTouch tells them
 * apart by view id.
 */
public class SettingsFragment extends Fragment implements View.OnTouchListener{
    /**
     * Set in initContext from onCreate; context holds the application context and is used for
     * preferences and colours.
     */
    private Context context;
    private Activity activity;
    private Switch
            darkModeSwitch,
            storeImagesSwitch,
            vibrateSwitch,
            soundSwitch,
            copySwitch,
            autofocusSwitch,
            autoUrlSwitch,
            bulkModeSwitch,
            takePhotoSwitch;
    private LinearLayout
            proAppLayout,
            rateUsLayout,
            shareAppLayout,
            languageLayout;
    private ImageView
            proAppIcon,
            rateUsIcon,
            shareIcon;
    private TextView versionText, languageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings,
                container, false);
        // bindViews sets each switch from its preference before setListeners attaches the change
        // listeners, so those setChecked calls neither write back nor trigger the dark-mode
        // restart.
        bindViews(view);
        setListeners();
        return view;
    }

    /**
     * Recolours the track and thumb of each given switch from its current checked state, using the
     * dark palette. Nothing happens in light mode or for a null array, so light-mode switches keep
     * their default drawables. bindViews passes all nine once; each change handler passes only its
     * own switch after the state has flipped.
     */
    private void tintSwitches(Switch[] switches) {
        if (switches != null && PrefsStore.getInstance(context).getBoolean("dark",false)) {
            for (Switch s : switches) {
                if (s.isChecked()) {
                    s.getTrackDrawable().setColorFilter(ContextCompat.getColor(context,R.color.track_on_color_DARK), PorterDuff.Mode.SRC_IN);
                    s.getThumbDrawable().setColorFilter(ContextCompat.getColor(context,R.color.thumb_on_color_DARK), PorterDuff.Mode.SRC_IN);
                } else {
                    s.getTrackDrawable().setColorFilter(ContextCompat.getColor(context,R.color.track_off_color_DARK), PorterDuff.Mode.SRC_IN);
                    s.getThumbDrawable().setColorFilter(ContextCompat.getColor(context,R.color.thumb_off_color_DARK), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void bindViews(View v) {
        // Version Name
        versionText = v.findViewById(R.id.app_version);
        String version = this.getResources().getString(R.string.version) + " 1.3.0";
        versionText.setText(version);

        // Locale language default
        languageText = v.findViewById(R.id.language_text);
        // Capitalises the first letter of the default locale's display language, so "español"
        // becomes "Español". The empty check matters because substring(0, 1) would throw on an
        // empty name; in that case the text view keeps its layout text.
        String defaultLanguage = Locale.getDefault().getDisplayLanguage();
        if (!defaultLanguage.equals("")) {
            defaultLanguage = defaultLanguage.substring(0, 1).toUpperCase() + defaultLanguage.substring(1);
            languageText.setText(defaultLanguage);
        }

        // Switches
        darkModeSwitch = v.findViewById(R.id.switch_dark_mode);
        storeImagesSwitch = v.findViewById(R.id.switch_store_image);
        vibrateSwitch = v.findViewById(R.id.switch_vibrate);
        soundSwitch = v.findViewById(R.id.switch_sound);
        copySwitch = v.findViewById(R.id.switch_copy);
        autofocusSwitch = v.findViewById(R.id.switch_autofocus);
        autoUrlSwitch = v.findViewById(R.id.switch_auto_url);
        bulkModeSwitch = v.findViewById(R.id.switch_bulk_mode);
        // The defaults given to getBoolean below are what a fresh install shows: store_images,
        // vibrate, autofocus and take_photo start on, and dark, sound, copy, open_url and
        // bulk_mode start off.
        takePhotoSwitch = v.findViewById(R.id.switch_take_photo);

        // Buttons
        proAppLayout = v.findViewById(R.id.pro_app);
        rateUsLayout = v.findViewById(R.id.rate_us);
        shareAppLayout = v.findViewById(R.id.share_app);
        languageLayout = v.findViewById(R.id.language_layout);

        // Button Icons
        proAppIcon = v.findViewById(R.id.pro_app__icon);
        rateUsIcon = v.findViewById(R.id.rate__icon);
        shareIcon = v.findViewById(R.id.share_icon);

        // Set state of DARK MODE SWITCH
        darkModeSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("dark",false));
        // Set state of STORE_IMAGES SWITCH
        storeImagesSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("store_images",true));
        // Set state of VIBRATE SWITCH
        vibrateSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("vibrate",true));
        // Set state of SOUND SWITCH
        soundSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("sound",false));
        // Set state of COPY SWITCH
        copySwitch.setChecked(PrefsStore.getInstance(context).getBoolean("copy",false));
        // Set state of AUTOFOCUS SWITCH
        autofocusSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("autofocus",true));
        // Set state of auto-url SWITCH
        autoUrlSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("open_url",false));
        // Set state of bulk-mode SWITCH
        bulkModeSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("bulk_mode", false));
        // Set state of take-photo SWITCH
        takePhotoSwitch.setChecked(PrefsStore.getInstance(context).getBoolean("take_photo",true));

        // Disables take photo switch if store_images is false
        if (!PrefsStore.getInstance(context).getBoolean("store_images",true)){
            // Uses the same store_images default of true as the switch above, so take_photo is
            // blocked exactly when store_images shows unchecked. Its own checked state is still
            // loaded; only interaction is blocked.
            takePhotoSwitch.setClickable(false);
            takePhotoSwitch.setAlpha(0.3f);
        }

        // Tint Switches
        tintSwitches(new Switch[]{
                darkModeSwitch,
                storeImagesSwitch,
                vibrateSwitch,
                soundSwitch,
                copySwitch,
                autofocusSwitch,
                autoUrlSwitch,
                bulkModeSwitch,
                takePhotoSwitch,
        });
    }

    /**
     * Must run after bindViews, since every listener is attached to a field bound there. The
     * language row and the switches use ordinary listeners, while the rate, share and pro rows are
     * wired to onTouch at the end.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setListeners(){
        /** 2. Language layout **/
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the entries of language_names; the cancel button only dismisses the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                builder.setItems(
                        getResources().getStringArray(R.array.language_names),
                        (dialog, pos) -> {
                            // setting preffered language
                            String[] values = getResources().getStringArray(R.array.language_codes);
                            // The picked position indexes the parallel language_codes array and
                            // falls back to "en" when that array is shorter; with only 5 codes,
                            // position 5 stores "en".
                            String language = "en";
                            if (values.length > pos){
                                language = values[pos];
                            }
                            PrefsStore.getInstance(context).putString("language",language);
                            // restart activity
                            PrefsStore.getInstance(context).putBoolean("dark_switched",true);
                            // As with the dark toggle, the host activity is finished and
                            // relaunched with its own class so the new language setting takes
                            // effect.
                            activity.finish();
                            startActivity(new Intent(activity, activity.getClass()));
                        });
                builder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        /** 1. DARK MODE SWITCH LISTENER **/
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new theme flag and "dark_switched", then finishes and relaunches the
                // host activity so the whole screen is rebuilt with the new setting.
                PrefsStore.getInstance(context).putBoolean("dark", isChecked);
                PrefsStore.getInstance(context).putBoolean("dark_switched",true);
                activity.finish();
                startActivity(new Intent(activity, activity.getClass()));
                tintSwitches(new Switch[]{ darkModeSwitch });
            }
        });

        /** 3. STORE IMAGES SWITCH LISTENER **/
        storeImagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Besides saving store_images, this enables or fades and blocks the take_photo
                // switch to match the rule applied at bind time; take_photo's saved value is left
                // unchanged.
                PrefsStore.getInstance(context).putBoolean("store_images", isChecked);
                tintSwitches(new Switch[]{ storeImagesSwitch });

                if(isChecked){
                    takePhotoSwitch.setClickable(true);
                    takePhotoSwitch.setAlpha(1f);
                } else {
                    takePhotoSwitch.setClickable(false);
                    takePhotoSwitch.setAlpha(0.3f);
                }
            }
        });

        /** 4. VIBRATE SWITCH LISTENER **/
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This and the following switches share one pattern: write the new value under the
                // key read in bindViews, then retint only this switch.
                PrefsStore.getInstance(context).putBoolean("vibrate", isChecked);
                tintSwitches(new Switch[]{ vibrateSwitch });
            }
        });

        /** 5. SOUND SWITCH LISTENER **/
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStore.getInstance(context).putBoolean("sound", isChecked);
                tintSwitches(new Switch[]{ soundSwitch });
            }
        });

        /** 6. COPY SWITCH LISTENER **/
        copySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStore.getInstance(context).putBoolean("copy", isChecked);
                tintSwitches(new Switch[]{ copySwitch });
            }
        });

        /** 7. AUTOFOCUS SWITCH LISTENER **/
        autofocusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStore.getInstance(context).putBoolean("autofocus", isChecked);
                tintSwitches(new Switch[]{ autofocusSwitch });
            }
        });

        /** 8. AUTO-URL SWITCH LISTENER **/
        autoUrlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStore.getInstance(context).putBoolean("open_url", isChecked);
                tintSwitches(new Switch[]{ autoUrlSwitch });
            }
        });

        /** 9. BULK MODE SWITCH LISTENER **/
        bulkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStore.getInstance(context).putBoolean("bulk_mode", isChecked);
                tintSwitches(new Switch[]{ bulkModeSwitch });
            }
        });

        /** 10. TAKE PHOTO SWITCH LISTENER **/
        takePhotoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStore.getInstance(context).putBoolean("take_photo", isChecked);
                tintSwitches(new Switch[]{ takePhotoSwitch });
            }
        });

        /** 11. RATE US LISTENER **/
        rateUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Set OnTouchListeners
        rateUsLayout.setOnTouchListener(this);
        // These rows use touch handling instead of clicks. onTouch consumes every event, so the
        // rate row's click listener above never receives the tap.
        shareAppLayout.setOnTouchListener(this);
        proAppLayout.setOnTouchListener(this);
    }

    private void initContext(){
        activity = getActivity();
        // activity is kept for dialogs, restarts and the ScanResultUtils actions; preferences and
        // colours go through the application context.
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so activity and context are set before bindViews
        // reads preferences.
        initContext();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, resets the rate and share icons to light grey and clears any
        // pressed tint left from an earlier touch. The call can come before onCreateView has bound
        // the icons, so a failure is caught and logged instead of thrown.
        if (isVisibleToUser){
            try {
                rateUsIcon.setColorFilter(ContextCompat.getColor(context, R.color.materialcolorpicker__lightgrey));
                shareIcon.setColorFilter(ContextCompat.getColor(context, R.color.materialcolorpicker__lightgrey));
            } catch (Exception e) {
                Log.e("Error","NullPointer");
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN tints the touched row's icon with a pressed colour chosen by "dark".
        // ACTION_UP and ACTION_CANCEL restore light grey, and an up inside the row runs its
        // action. Other actions change nothing but are still consumed.
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (PrefsStore.getInstance(context).getBoolean("dark",false)) {
                if (v.getId() == R.id.rate_us) {
                    rateUsIcon.setColorFilter(ContextCompat.getColor(context, R.color.inactive_color_DARK));
                } else if (v.getId() == R.id.share_app) {
                    shareIcon.setColorFilter(ContextCompat.getColor(context, R.color.inactive_color_DARK));
                } else if (v.getId() == R.id.pro_app) {
                    proAppIcon.setColorFilter(ContextCompat.getColor(context, R.color.inactive_color_DARK));
                } else {
                    // A touch on any other view is consumed without tinting.
                    return true;
                }
            } else {
                if (v.getId() == R.id.rate_us) {
                    rateUsIcon.setColorFilter(ContextCompat.getColor(context, R.color.active_color));
                } else if (v.getId() == R.id.share_app) {
                    shareIcon.setColorFilter(ContextCompat.getColor(context, R.color.active_color));
                } else {
                    // Light mode reaches the same three ids through this nested check; any other
                    // id is consumed unchanged.
                    if (v.getId() != R.id.pro_app){
                        return true;
                    }
                    proAppIcon.setColorFilter(ContextCompat.getColor(context, R.color.active_color));
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The action runs on an ACTION_UP inside the row, since this listener consumes the
            // events a click would need. A cancel, or an up outside the row, only restores the grey.
            boolean inside = action == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getY() >= 0
                    && event.getX() < v.getWidth() && event.getY() < v.getHeight();
            // On a 300 by 80 row, an up at (150, 40) resets the icon and runs the action, while an
            // up at (310, 40) or any cancel only resets the icon.
            if (v.getId() == R.id.rate_us) {
                rateUsIcon.setColorFilter(ContextCompat.getColor(context, R.color.materialcolorpicker__lightgrey));
                if (inside) ScanResultUtils.openOwnStorePage(activity);
            } else if (v.getId() == R.id.share_app) {
                shareIcon.setColorFilter(ContextCompat.getColor(context, R.color.materialcolorpicker__lightgrey));
                if (inside) ScanResultUtils.shareApp(activity);
            } else if (v.getId() == R.id.pro_app) {
                proAppIcon.setColorFilter(ContextCompat.getColor(context, R.color.materialcolorpicker__lightgrey));
                if (inside) ScanResultUtils.openAppStorePage(activity);
            }
        }
        // Returning true for every event, including ACTION_DOWN, keeps this view receiving the
        // rest of the gesture, which is what lets ACTION_UP and ACTION_CANCEL arrive here.
        return true;
    }

}
