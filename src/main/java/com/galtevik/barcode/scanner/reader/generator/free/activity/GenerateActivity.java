/*
 * Builds a barcode or QR payload from form fields and renders it as an image, then offers save,
 * share and recolor, and records each render in a history kept as preference lists. The form
 * layout is chosen by a type read from the launching intent, or by text shared into the activity.
 * onCreate runs initFromIntent, initViews, addTextWatchers, setupListeners and handleSendIntent in
 * that order; the last two set the static currentType, which the text watcher, the generate
 * button, the color callback and the render listener all read. Typing updates inputReady, which
 * gates the generate button; the button formats qrContent for the type and passes it to
 * showQrCode, whose background task fills the image and the history. Contact picking, geocoding,
 * map taps, the current location, Wi-Fi lists and installed-app lists can fill the fields; the
 * contact, storage and location permission requests all use request code 445 and resume in
 * onRequestPermissionsResult.
 */
package com.galtevik.barcode.scanner.reader.generator.free.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bqbchd.qbs.scanner.reader.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;
import com.galtevik.barcode.scanner.reader.generator.free.adapter.AppListAdapter;
import com.galtevik.barcode.scanner.reader.generator.free.adapter.GenericListAdapter;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;
import app.prefs.PrefsStore;
import com.galtevik.barcode.scanner.reader.generator.free.utility.AdManager;
import com.galtevik.barcode.scanner.reader.generator.free.utility.BarcodeBitmapTask;
import com.galtevik.barcode.scanner.reader.generator.free.utility.CustomMapView;
import com.galtevik.barcode.scanner.reader.generator.free.utility.InstalledAppInfo;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ScanResultUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One instance is the TextWatcher for all five watched fields and the map-ready callback, so the
 * shared onTextChanged must look at currentType to know which fields matter.
 */
public class GenerateActivity extends AppCompatActivity implements TextWatcher,
        OnMapReadyCallback {

    /**
     * Type the form is set up for, as one of the BarcodeType constants. It is static, so it
     * outlives the activity instance and keeps its last value until setupListeners or
     * handleSendIntent assigns it again; a barcodeType that matches none of the setup branches
     * leaves it unchanged.
     */
    private static int currentType;
    /**
     * Which field the date and time pickers write: 0 sends the result to startDate and phoneInput,
     * 1 sends it to endDate and cellInput. The start and end date buttons set it just before
     * opening the picker.
     */
    private static int dateTarget;
    /**
     * The same EditTexts are reused across types. For example phoneInput holds the phone number
     * for CONTACT but the start date text for EVENT, and cellInput holds the end date for EVENT;
     * primaryInput holds a name, SSID, number, URL or address depending on currentType.
     */
    private EditText faxInput, streetInput, cityInput,
            stateInput, postcodeInput, countryInput,
            urlInput, primaryInput, secondaryInput, tertiaryInput, phoneInput, cellInput;
    /**
     * Wrappers around the inputs. resetInputs collapses layouts 2 to 12 to height 0, and each type
     * branch in setupListeners gives back WRAP_CONTENT height only to the layouts it needs;
     * inputLayout1 is never collapsed, so the primary field is always visible.
     */
    private RelativeLayout inputLayout1, inputLayout2,
            inputLayout3, inputLayout4, inputLayout5,
            inputLayout6, inputLayout7, inputLayout8,
            inputLayout9, inputLayout10, inputLayout11, inputLayout12;
    private ImageView outputImage;
    private ImageButton contactButton;
    private ImageButton startDateButton;
    private ImageButton endDateButton;
    /**
     * The save, share and color buttons stay hidden until a render finishes, and are hidden again
     * by resetInputs or by onTextChanged whenever the required fields become incomplete.
     */
    private FloatingActionButton saveButton;
    private FloatingActionButton shareButton;
    private FloatingActionButton colorButton;
    private Button generateButton;
    private Spinner wifiTypeSpinner;
    private LinearLayout locationButton, locationLayout;
    /**
     * Receives the hosting activity's onCreate and onLowMemory calls, and onResume after each
     * marker change; googleMap stays null until onMapReady runs after getMapAsync.
     */
    private CustomMapView mapView;
    private GoogleMap googleMap;
    
    /**
     * Created once in initViews; its callback re-renders the current content in the picked color.
     */
    private ColorPicker colorPicker;
    
    /**
     * Application context, used for toasts, preferences, geocoding and registering the Wi-Fi scan
     * receiver; hostActivity is this activity and is used where an activity is needed, such as
     * permission requests and dialogs.
     */
    private Context appContext;
    private Activity hostActivity;
    
    /**
     * Last payload built for rendering. For BARCODE, after the first render starts, it carries an
     * "isbn:" or "barcode:" prefix that is only for history; the clipboard path also sets it
     * directly.
     */
    private String qrContent;
    /**
     * Exact string passed to the most recent finished render, handed to saveBitmap together with
     * qrBitmap so the saved file matches what is on screen.
     */
    private String savedContent;
    // 0: contact picker, 1: address lookup, 2: wifi list, 3: installed apps
    private int contactMode = 0;
    /**
     * 1 when onTextChanged found every required field for currentType non-empty, otherwise 0; a
     * generate click does nothing while it is 0.
     */
    private int inputReady = 0;
    /**
     * Type requested through the intent extra "type"; TEXT when the extra is absent.
     */
    int barcodeType;
    WifiManager wifiManager;
    /**
     * Stream opened on a document chosen under request code 123. It is passed to saveBitmap and
     * then reset to null, so each chosen document is used for one save only; when it is null
     * saveBitmap gets null.
     */
    OutputStream outputStream = null;
    private Bitmap qrBitmap;
    private boolean locationPermissionGranted = false;
    /**
     * Chooses what checkLocationEnabled does once the network provider is on: true starts a Wi-Fi
     * scan, false looks up the current location. The Wi-Fi button sets it true and the location
     * button sets it false.
     */
    private boolean wifiScanRequested = false;
    /**
     * Times chosen with the pickers for EVENT; the generate button writes a DTSTART or DTEND line
     * only when the date is set and the matching text field is non-empty.
     */
    private Date startDate, endDate;
    /**
     * Picker results. The date buttons reset all five to -100 so the time listener can tell that a
     * full date and time were picked in this round.
     */
    private int selectedYear, selectedMonth, selectedDay;
    private int selectedHour, selectedMinute;
    
    /**
     * First step of the date flow: stores the picked day and then opens the time picker, whose
     * listener builds the final Date.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker,
                                      int year, int monthOfYear, int dayOfMonth) {
                    selectedYear = year;
                    selectedMonth = monthOfYear;
                    selectedDay = dayOfMonth;
                    showTimePicker();
                }
            };
    
    /**
     * Second step of the date flow: combines the stored date with the picked time, parses it into
     * a Date and shows it in the field chosen by dateTarget.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @SuppressLint("SimpleDateFormat")
                @Override
                public void onTimeSet(TimePicker timePicker,
                                      int hourOfDay, int minute) {
                    selectedHour = hourOfDay;
                    selectedMinute = minute;

                    // Every part must differ from the -100 value the date buttons set, so a time
                    // alone, without a date picked after the button press, produces nothing.
                    if((selectedYear != -100) &&
                            (selectedMonth != -100) &&
                            (selectedDay != -100) &&
                            (selectedHour != -100) &&
                            (selectedMinute != -100)) {

                        // The picker gives a zero-based month, so 2 becomes 3 before it goes into
                        // the "dd.MM.yyyy" text. This changes the field itself, which the date
                        // buttons set back to -100 before the next round.
                        selectedMonth++;

                        // Parts are not zero-padded, for example day 5, month 3, 14:07 gives
                        // "5.3.<year> 14:7"; SimpleDateFormat accepts the shorter numbers when
                        // parsing because a separator follows each one.
                        String dateTime = selectedDay
                                + "." + selectedMonth + "." + selectedYear
                                + " " + selectedHour + ":" + selectedMinute;

                        Log.d("DDATT", dateTime);

                        try {
                            // Parsed in the device's default time zone; the generate button later
                            // formats the same Date in GMT, so the stored instant is what carries
                            // over.
                            Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(dateTime);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm");

                            // Setting the text of phoneInput or cellInput runs onTextChanged, so
                            // picking the second date can make an EVENT ready without any typing.
                            if (dateTarget == 0) {
                                startDate = date;
                                phoneInput.setText(sdf.format(date));
                            } else {
                                endDate = date;
                                cellInput.setText(sdf.format(date));
                            }
                        } catch (ParseException e) {
                            // A failed parse leaves both the Date field and the text unchanged.
                            e.printStackTrace();
                        }
                    }
                }
            };
    
    /**
     * Returns true only if contacts can already be read. Otherwise it asks for the permission and
     * returns false; when the user grants it, onRequestPermissionsResult opens the contact picker
     * itself, so the caller must not open it on false.
     */
    private boolean checkContactsPermission() {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(hostActivity,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    445);
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Saves the last rendered bitmap. Without storage permission it only asks for it; a grant
     * comes back through onRequestPermissionsResult, which calls this method again and reaches the
     * save branch.
     */
    private void saveImage() {
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(hostActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    445);
        } else {
            ScanResultUtils.saveBitmap(hostActivity, savedContent, qrBitmap, outputStream);
            // Cleared after each save so a stream opened for one chosen document is not passed to
            // a later save.
            outputStream = null;
        }
    }
    
    /**
     * Keeps the map and makes a tap on it choose a location: the tapped point fills the address,
     * latitude and longitude fields.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Only one marker is kept; each tap removes the previous one before adding the new
                // marker.
                googleMap.clear();
                
                googleMap.addMarker
                        (new MarkerOptions().position(latLng).title("Touch position"));
                mapView.onResume();
                
                mapView.setVisibility(View.VISIBLE);
                // The reverse-geocoded address goes into the primary field and the coordinates
                // into the second and third. For GEO only the coordinates are required by
                // onTextChanged, so a failed address lookup still leaves the form ready.
                primaryInput.setText(reverseGeocode
                        (appContext, latLng.latitude, latLng.longitude));
                secondaryInput.setText(String.valueOf(latLng.latitude));
                tertiaryInput.setText(String.valueOf(latLng.longitude));
            }
        });
        
    }
    
    /**
     * Location flow entry point, used for both the current location and the Android 10+ Wi-Fi
     * scan. With both location permissions already granted it goes straight to
     * checkLocationEnabled(false); otherwise it asks for both, and onRequestPermissionsResult
     * calls this method again once a grant arrives.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            
            locationPermissionGranted = true;
            checkLocationEnabled(false);
            
        } else {
            ActivityCompat.requestPermissions(hostActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    445);
        }
    }
    
    /**
     * Checks only the network provider. When it is off, false prompts the user through
     * promptEnableGps, while true, which onActivityResult passes for request code 127, shows a
     * toast instead of prompting again. When it is on, wifiScanRequested picks between the Wi-Fi
     * scan and the current location.
     */
    public void checkLocationEnabled(boolean gpsCategory) {
        try {
            LocationManager lm = (LocationManager)
                    hostActivity.getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (!gpsCategory) {
                    ScanResultUtils.promptEnableGps(hostActivity);
                } else {
                    Toast.makeText(appContext,
                            R.string.inform_gps,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (wifiScanRequested) {
                    scanWifiNetworks();
                } else {
                    enableMyLocation();
                }
            }
        } catch (Exception e) {
            // Any failure here, for example no location service, ends in a generic error toast
            // instead of a crash.
            Toast.makeText(appContext, R.string.error_unknown,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Shows a chooser for Wi-Fi networks and puts the chosen SSID into the primary field. T is
     * ScanResult when it comes from scanWifiNetworks and WifiConfiguration when it comes from
     * getConfiguredNetworks; the element type is told from the first element, so an empty or null
     * list throws on that read and ends in the not-found toast below.
     */
    private <T> void showWifiList(List<T> list) {
        try {
            if (list.get(0) instanceof ScanResult) {
                // Scan results are sorted by signal level, strongest first, because rhs is
                // compared to lhs; levels -70, -40, -55 become -40, -55, -70. Configured networks
                // keep the order they were returned in.
                Collections.sort((List<ScanResult>) list, (lhs, rhs) ->
                        Integer.compare(rhs.level, lhs.level));
            }
            AlertDialog.Builder builder =
                    new AlertDialog.Builder
                            (GenerateActivity.this);
            
            GenericListAdapter<T> rawListAdapter = new
                    GenericListAdapter<>(this,
                    android.R.layout.select_dialog_item, list);
            
            builder.setTitle(getResources().
                    getString(R.string.select_wifi));
            builder.setNegativeButton(getString(android.R.string.cancel),
                    (dialog, item) -> {
                        dialog.dismiss();
                    });
            
            // The list behind the adapter is the same list, so the same first-element check
            // decides how to read the clicked item.
            builder.setAdapter(rawListAdapter, (dialog, item) -> {
                String ssid = "";
                if (list.get(0) instanceof ScanResult) {
                    ssid = ((ScanResult) rawListAdapter.getItem(item)).SSID;
                } else if (list.get(0) instanceof WifiConfiguration) {
                    ssid = ((WifiConfiguration) rawListAdapter.getItem(item)).SSID;
                }
                // Quote characters are removed from the SSID, so a configured network's "\"Home\""
                // becomes Home. Setting the text runs onTextChanged, which may make the form
                // ready.
                primaryInput.setText(ssid.replace("\"", ""));
            });
            
            AlertDialog alert =
                    builder.create();
            // The cancel button's text color is set once the dialog is showing, because getButton
            // returns null before the dialog has been created.
            alert.setOnShowListener(dialog -> {
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().
                        getColor(R.color.textColor));
            });
            
            alert.show();
            
        } catch (Exception e) {
            Toast.makeText(appContext, R.string.wifi_not_found, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Asks for up to five matches and returns the first address line of the first one. A null list
     * returns null; an empty list, a lookup failure or a missing geocoder service is caught and
     * returns the empty string.
     */
    private static String reverseGeocode(Context context, double lat, double lng) {
        
        String addressName = "";
        
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 5);
            if (addresses == null) {
                return null;
            }
            
            Address location = addresses.get(0);
            addressName = location.getAddressLine(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return addressName;
    }
    
    /**
     * Moves the map to a found point at zoom level 12 and shows it. Any failure, such as the map
     * not being ready yet, shows a toast asking for manual entry.
     */
    private void showLocationOnMap(LatLng latLng) {
        try {
            
            googleMap.clear();
            googleMap.addMarker
                    (new MarkerOptions().position(latLng).title("Found location"));
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(latLng, 12));
            
            mapView.onResume();
            mapView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Toast.makeText(appContext, R.string.error_nothing_try_enter_manually,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Returns the coordinates of the first of up to five matches for the typed address, or null
     * when the geocoder returns null or fails with IOException. An empty match list throws
     * IndexOutOfBoundsException to the caller, which catches every exception.
     */
    private LatLng geocodeAddress(Context context, String addressString) {
        
        LatLng latLng = null;
        
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocationName(addressString, 5);
            if (addresses != null) {
                Address location = addresses.get(0);
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return latLng;
    }

    /**
     * History is six parallel string lists in PrefsStore, one per attribute, where index i across
     * all six is one entry. Content already present is removed first and a fresh entry is
     * appended, so re-rendering the same content moves it to the end: results a, b, c with content
     * b become a, c, b.
     */
    void saveToHistory(String qrContent) {
        ArrayList<String> titles = PrefsStore.getInstance(appContext).getStringList("title_list_of_created");
        ArrayList<String> results = PrefsStore.getInstance(appContext).getStringList("result_list_of_created");
        ArrayList<String> dates = PrefsStore.getInstance(appContext).getStringList("date_list_of_created");
        ArrayList<String> colors = PrefsStore.getInstance(appContext).getStringList("color_list_of_created");
        ArrayList<String> storeImages = PrefsStore.getInstance(appContext).getStringList("store_images_list_of_created");
        ArrayList<String> favorites = PrefsStore.getInstance(appContext).getStringList("is_favorite_of_created");
        
        // -1000 marks "not found"; any real match index is 0 or more.
        int pos = -1000;
        
        try {
            // The loop does not stop at the first match, so pos ends up at the last equal entry;
            // only that one is removed.
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).equals(qrContent)) {
                    pos = i;
                }
            }

            // A failure while removing, for example when the lists are different lengths, is only
            // logged, and the new entry is still appended below.
            if (pos != -1000) {
                titles.remove(pos);
                results.remove(pos);
                dates.remove(pos);
                colors.remove(pos);
                storeImages.remove(pos);
                favorites.remove(pos);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Each new entry gets the literal title "empty".
        titles.add("empty");
        PrefsStore.getInstance(appContext).putStringList("title_list_of_created", titles);

        results.add(qrContent);
        PrefsStore.getInstance(appContext).putStringList("result_list_of_created", results);

        // The timestamp puts the month first only when the default locale is exactly US, and the
        // day first otherwise; both use the default time zone.
        SimpleDateFormat dateFormat = Locale.getDefault().equals(Locale.US) ?
                new SimpleDateFormat("MM.dd.yyyy HH:mm") : new SimpleDateFormat("dd.MM.yyyy HH:mm");
        dates.add(dateFormat.format(Calendar.getInstance().getTime()));
        PrefsStore.getInstance(appContext).putStringList("date_list_of_created", dates);

        // Color is stored as the decimal text of Color.BLACK, which is -16777216.
        colors.add(Integer.toString(Color.BLACK));
        PrefsStore.getInstance(appContext).putStringList("color_list_of_created", colors);

        // The current "store_images" preference, true when unset, is recorded per entry as "true"
        // or "false".
        boolean saveImageToParam = PrefsStore.getInstance(hostActivity.getApplicationContext()).getBoolean("store_images", true);
        storeImages.add(String.valueOf(saveImageToParam));
        PrefsStore.getInstance(appContext).putStringList("store_images_list_of_created", storeImages);

        // New entries always start as not favorite.
        favorites.add("false");
        PrefsStore.getInstance(appContext).putStringList("is_favorite_of_created", favorites);
    }
    
    /**
     * Only onTextChanged does any work; this method and beforeTextChanged are empty but the
     * TextWatcher interface needs them.
     */
    @Override
    public void afterTextChanged(Editable s) {
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        
    }

    /**
     * Runs for every change in any of the five watched fields, and checks the current contents of
     * the fields rather than the changed text s. When the required fields are filled it lights the
     * generate button and sets inputReady to 1; otherwise it greys the button by theme, sets 0 and
     * hides the save, share and color buttons until the next render.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        
        // currentType decides which fields must be non-empty before generating is allowed. WIFI
        // and CONTACT fall to the default, so only the SSID or the name is
        // required.
        switch(currentType) {
            // EMAIL needs recipient, subject and body all non-empty.
            case BarcodeType.EMAIL: {
                
                if (primaryInput.getText().toString().length() != 0
                        && secondaryInput.getText().toString().length() != 0
                        && tertiaryInput.getText().toString().length() != 0) {
                    generateButton.setBackgroundColor(getButtonColor());
                    inputReady = 1;
                } else {
                    if (PrefsStore.getInstance(appContext).getBoolean("dark", false)) {
                        generateButton.setBackgroundResource(R.color.inactive_color_DARK);
                    } else {
                        generateButton.setBackgroundResource(R.color.inactive_color);
                    }
                    inputReady = 0;
                    saveButton.hide();
                    shareButton.hide();
                    colorButton.hide();
                }
                
                break;
            }
            // SMS needs both the number and the message text.
            case BarcodeType.SMS: {
                if (primaryInput.getText().toString().length() != 0
                        && secondaryInput.getText().toString().length() != 0) {
                    generateButton.setBackgroundColor(getButtonColor());
                    inputReady = 1;
                } else {
                    if (PrefsStore.getInstance(appContext).getBoolean("dark", false)) {
                        generateButton.setBackgroundResource(R.color.inactive_color_DARK);
                    } else {
                        generateButton.setBackgroundResource(R.color.inactive_color);
                    }
                    inputReady = 0;
                    saveButton.hide();
                    shareButton.hide();
                    colorButton.hide();
                }
                break;
            }
            // GEO needs only latitude and longitude; the address field is optional and is used
            // only for looking up coordinates.
            case BarcodeType.GEO: {
                if (secondaryInput.getText().toString().length() != 0
                        && tertiaryInput.getText().toString().length() != 0) {
                    generateButton.setBackgroundColor(getButtonColor());
                    inputReady = 1;
                } else {
                    if (PrefsStore.getInstance(appContext).getBoolean("dark", false)) {
                        generateButton.setBackgroundResource(R.color.inactive_color_DARK);
                    } else {
                        generateButton.setBackgroundResource(R.color.inactive_color);
                    }
                    inputReady = 0;
                    saveButton.hide();
                    shareButton.hide();
                    colorButton.hide();
                }
                break;
            }
            // EVENT needs title, location, description and both date fields; the date fields can
            // only be filled by the pickers.
            case BarcodeType.EVENT: {
                if (primaryInput.getText().toString().length() != 0
                        && secondaryInput.getText().toString().length() != 0
                        && tertiaryInput.getText().toString().length() != 0
                        && phoneInput.getText().toString().length() != 0
                        && cellInput.getText().toString().length() != 0) {

                    generateButton.setBackgroundColor(getButtonColor());
                    inputReady = 1;
                } else {
                    if (PrefsStore.getInstance(appContext).getBoolean("dark", false)) {
                        generateButton.setBackgroundResource(R.color.inactive_color_DARK);
                    } else {
                        generateButton.setBackgroundResource(R.color.inactive_color);
                    }
                    inputReady = 0;
                    saveButton.hide();
                    shareButton.hide();
                    colorButton.hide();
                }
                break;
            }
            default:
                if (primaryInput.getText().toString().length() != 0) {
                    generateButton.setBackgroundColor(getButtonColor());
                    inputReady = 1;
                } else {
                    if (PrefsStore.getInstance(appContext).getBoolean("dark", false)) {
                        generateButton.setBackgroundResource(R.color.inactive_color_DARK);
                    } else {
                        generateButton.setBackgroundResource(R.color.inactive_color);
                    }
                    inputReady = 0;
                    saveButton.hide();
                    shareButton.hide();
                    colorButton.hide();
                }
                break;
        }
    }
    
    /**
     * Order matters: initFromIntent sets hostActivity and appContext, which initViews uses; the
     * fields found by initViews must exist before the watchers and listeners are attached; and
     * handleSendIntent runs last so shared text can replace the form that setupListeners chose.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromIntent();
        initViews(savedInstanceState);
        addTextWatchers();
        setupListeners();
        handleSendIntent();
    }
    
    private void initFromIntent() {
        hostActivity = this;
        appContext = hostActivity.getApplicationContext();
        // Falls back to TEXT when the launching intent carries no "type" extra.
        barcodeType = getIntent().getIntExtra("type", BarcodeType.TEXT);
        AdManager.getInstance(appContext).loadInterstitial(hostActivity);
    }
    
    /**
     * Finds the views, creates the color picker and starts the map. The dark theme is applied
     * before setContentView because a theme set later does not restyle views that are already
     * inflated.
     */
    private void initViews(Bundle savedInstanceState) {

        boolean dark = PrefsStore.getInstance(
                getApplicationContext()).getBoolean("dark", false);

        if (dark) {
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_generate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.menu_generate));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        primaryInput = findViewById(R.id.inputText);
        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // This call replaces the input type set on the previous line.
        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        secondaryInput = findViewById(R.id.inputText2);
        tertiaryInput = findViewById(R.id.inputText3);
        phoneInput = findViewById(R.id.inputText4);
        cellInput = findViewById(R.id.inputText5);
        faxInput = findViewById(R.id.inputText6);
        streetInput = findViewById(R.id.inputText7);
        cityInput = findViewById(R.id.inputText8);
        stateInput = findViewById(R.id.inputText9);
        postcodeInput = findViewById(R.id.inputText10);
        countryInput = findViewById(R.id.inputText11);
        urlInput = findViewById(R.id.inputText12);
        inputLayout1 = findViewById(R.id.inputLayout);
        inputLayout2 = findViewById(R.id.inputLayout2);
        inputLayout3 = findViewById(R.id.inputLayout3);
        inputLayout4 = findViewById(R.id.inputLayout4);
        inputLayout5 = findViewById(R.id.inputLayout5);
        inputLayout6 = findViewById(R.id.inputLayout6);
        inputLayout7 = findViewById(R.id.inputLayout7);
        inputLayout8 = findViewById(R.id.inputLayout8);
        inputLayout9 = findViewById(R.id.inputLayout9);
        inputLayout10 = findViewById(R.id.inputLayout10);
        inputLayout11 = findViewById(R.id.inputLayout11);
        inputLayout12 = findViewById(R.id.inputLayout12);
        outputImage = findViewById(R.id.outputBitmap);
        contactButton = findViewById(R.id.contact_choose_btn);
        startDateButton = findViewById(R.id.choose_start_date);
        endDateButton = findViewById(R.id.choose_end_date);
        saveButton = findViewById(R.id.save);
        shareButton = findViewById(R.id.share);
        colorButton = findViewById(R.id.color);
        generateButton = findViewById(R.id.generate_btn);
        wifiTypeSpinner = findViewById(R.id.wifi_type);
        
        colorPicker = new ColorPicker
                (hostActivity, 0,
                        0, 0);
        Button okButton = colorPicker.findViewById(R.id.okColorButton);
        
        mapView = findViewById(R.id.mapView);
        // MapView needs the activity's lifecycle calls passed to it, starting with onCreate and
        // the saved state; getMapAsync calls onMapReady later, so googleMap is null until then.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        
        locationButton = findViewById(R.id.get_location_btn);
        locationLayout = findViewById(R.id.get_location_layout);
        wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        // Nothing has been rendered yet, so the buttons that act on the image start hidden.
        saveButton.hide();
        shareButton.hide();
        colorButton.hide();
        contactButton.setVisibility(View.INVISIBLE);

        AdManager.getInstance(appContext).loadBanner(findViewById(R.id.adViewGenerate), hostActivity);
    }
    
    /**
     * Only these five fields affect readiness; fax, address parts and URL are optional CONTACT
     * extras and have no watcher.
     */
    private void addTextWatchers() {
        primaryInput.addTextChangedListener(this);
        secondaryInput.addTextChangedListener(this);
        tertiaryInput.addTextChangedListener(this);
        phoneInput.addTextChangedListener(this);
        cellInput.addTextChangedListener(this);
    }
    
    /**
     * The toolbar's up arrow closes the activity; other menu items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            
            case android.R.id.home:
                finish();
                break;
            
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    private void setupListeners() {

        // Builds the payload for currentType only when inputReady is 1. Each branch leaves the
        // result in qrContent, and all branches except BARCODE and the default render it at the
        // end.
        generateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (inputReady == 1) {
                    // Each new generate starts in black, so a color picked for an earlier image
                    // does not carry over; only the color picker callback changes it afterwards.
                    BarcodeBitmapTask.setColor(
                            Color.BLACK);
                    // TEXT and CLIPBOARD encode primaryInput exactly as typed. Every other case below
                    // overwrites this value.
                    qrContent = primaryInput.getText()
                            .toString();
                    switch (currentType) {
                        case BarcodeType.TEXT:
                        case BarcodeType.CLIPBOARD:
                            break;
                        // Builds a version 3.0 vCard. Each optional line appears only when its
                        // field is non-empty, so with just name and phone filled the card holds N
                        // and TEL lines between VERSION and END.
                        case BarcodeType.CONTACT: {
                            String nameS = "N:" + primaryInput.getText().toString()
                                    + "\n";
                            String companyS = (secondaryInput.getText().toString().length() != 0) ?
                                    "ORG:" + secondaryInput.getText().toString() + "\n" : "";
                            String emailS = (tertiaryInput.getText().toString().length() != 0) ?
                                    "EMAIL:" + tertiaryInput.getText().toString() + "\n" : "";
                            String phoneS = (phoneInput.getText().toString().length() != 0) ?
                                    "TEL:" + phoneInput.getText().toString() + "\n" : "";
                            String cellS = (cellInput.getText().toString().length() != 0) ?
                                    "TEL;TYPE=CELL:" + cellInput.getText().toString() + "\n" : "";
                            String faxS = (faxInput.getText().toString().length() != 0) ?
                                    "TEL;TYPE=FAX:" + faxInput.getText().toString() + "\n" : "";
                            // One ADR line appears when any of the five address parts is set;
                            // empty parts stay as empty slots, so only a city C gives "ADR:;C;;;".
                            String streetS = (streetInput.getText().toString().length() != 0 ||
                                    cityInput.getText().toString().length() != 0 ||
                                    stateInput.getText().toString().length() != 0 ||
                                    postcodeInput.getText().toString().length() != 0 ||
                                    countryInput.getText().toString().length() != 0) ?
                                    "ADR:" + streetInput.getText().toString() + ";" +
                                            cityInput.getText().toString() + ";" +
                                            stateInput.getText().toString() + ";" +
                                            postcodeInput.getText().toString() + ";" +
                                            countryInput.getText().toString() + "\n" : "";
                            String urlS = (urlInput.getText().toString().length() != 0) ?
                                    "URL:" + urlInput.getText().toString() + "\n" : "";

                            String vcardString = "BEGIN:VCARD" + "\n" + "VERSION:3.0" + "\n"
                                    + nameS + companyS + emailS + phoneS + cellS + faxS + streetS + urlS
                                    + "END:VCARD";
                            qrContent = vcardString;
                            break;
                        }
                        case BarcodeType.URL:
                        case BarcodeType.APP:
                            if (!qrContent.contains("https://") && !qrContent.contains("http://")) {
                                qrContent = "http://" + qrContent;
                            }
                            break;
                        case BarcodeType.EMAIL:
                            // MATMSG form with recipient, subject and body, for example
                            // "MATMSG:TO:t;SUB:s;BODY:b;;".
                            qrContent = "MATMSG:TO:" + primaryInput.getText().toString()
                                    + ";SUB:" + secondaryInput.getText().toString()
                                    + ";BODY:" + tertiaryInput.getText().toString() + ";;";
                            break;
                        case BarcodeType.WIFI: {
                            String security = "";
                            // Spinner position 0 gives WPA and 1 gives WEP. Any other position
                            // leaves security empty and the T field is left out, so SSID N,
                            // password p at position 0 gives "WIFI:S:N;T:WPA;P:p;;".
                            if (wifiTypeSpinner.getSelectedItemPosition() == 0) {
                                security = "WPA";
                            } else if (wifiTypeSpinner.getSelectedItemPosition() == 1) {
                                security = "WEP";
                            }

                            if (security.equals("")) {
                                qrContent = "WIFI:S:" + primaryInput.getText().toString() + ";"
                                        + "P:" + secondaryInput.getText().toString() + ";;";
                            } else {
                                qrContent = "WIFI:S:" + primaryInput.getText().toString() + ";"
                                        + "T:" + security + ";"
                                        + "P:" + secondaryInput.getText().toString() + ";;";
                            }

                            break;
                        }
                        case BarcodeType.BARCODE:
                            showQrCode(qrContent);
                            // A 13-character value starting with 978 or 979 is tagged as ISBN;
                            // anything else is tagged as a plain barcode. The image is rendered
                            // before this line, from the raw text. Only qrContent carries the
                            // prefix, which goes into history when the render finishes; the color
                            // picker strips it again before re-rendering.
                            if (qrContent.length() == 13 &&
                                    (qrContent.startsWith("978") || qrContent.startsWith("979"))) {
                                qrContent = "isbn:" + qrContent;
                            } else {
                                qrContent = "barcode:" + qrContent;
                            }
                            // Returns because the image was already rendered above from the
                            // untagged text; falling through would render a second time with the
                            // tag.
                            return;
                        case BarcodeType.SMS:
                            // Number and message joined with colons, for example "SMSTO:123:hi".
                            qrContent = "SMSTO:" + primaryInput.getText().toString()
                                    + ":" + secondaryInput.getText().toString();
                            break;
                        case BarcodeType.PHONE:
                            qrContent = "TEL:" + primaryInput.getText().toString();
                            break;
                        case BarcodeType.GEO:
                            // Latitude and longitude as typed, for example "GEO:59.9,10.7".
                            qrContent = "GEO:" + secondaryInput.getText().toString()
                                    + "," + tertiaryInput.getText().toString();
                            break;
                        // Builds a vCalendar event. Text lines appear only when filled, and each
                        // date line needs both its field text and its Date set by the picker.
                        case BarcodeType.EVENT: {
                            String summaryS = (primaryInput.getText().toString().length() != 0) ?
                                    "SUMMARY:" + primaryInput.getText().toString() + "\n" : "";
                            String locationS = (secondaryInput.getText().toString().length() != 0) ?
                                    "LOCATION:" + secondaryInput.getText().toString() + "\n" : "";
                            String descriptionS = (tertiaryInput.getText().toString().length() != 0) ?
                                    "DESCRIPTION:" + tertiaryInput.getText().toString() + "\n" : "";
                            String startDateS = "";
                            String endDateS = "";

                            if (phoneInput.getText().toString().length() != 0 && startDate != null) {
                                try {
                                    // Times are written in GMT with a literal Z, so a start picked
                                    // at 14:07 on a device two hours ahead of GMT is written with
                                    // time part T120700Z.
                                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                                    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));

                                    startDateS = "DTSTART:" + fmt.format(startDate) + "\n";
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }

                            if (cellInput.getText().toString().length() != 0 && endDate != null) {
                                try {
                                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                                    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));

                                    endDateS = "DTEND:" + fmt.format(endDate) + "\n";
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            }

                            String eventString = "BEGIN:VCALENDAR" + "\n"
                                    + "VERSION:2.0" + "\n"
                                    + "BEGIN:VEVENT" + "\n"
                                    + summaryS + locationS + descriptionS + startDateS + endDateS
                                    + "END:VEVENT" + "\n"
                                    + "END:VCALENDAR";
                            qrContent = eventString;
                            break;
                        }
                        // Any currentType not listed above produces nothing.
                        default:
                            return;
                    }

                    // Every branch that reached the end of the switch renders its payload here.
                    showQrCode(qrContent);

                }

            }
        });
        
        // Selection events are ignored; the generate button reads the spinner position when it
        // runs.
        wifiTypeSpinner.setOnItemSelectedListener(new
                                                          AdapterView.OnItemSelectedListener() {
                                                              
                                                              @Override
                                                              public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                                              }
                                                              
                                                              @Override
                                                              public void onNothingSelected(AdapterView<?> adapterView) {
                                                              }
                                                          });
        
        // Exactly one branch runs for the requested type. Each starts with resetInputs to collapse
        // the form, then sets currentType, hints, input types, the placeholder image and the
        // layouts the type needs; contactMode chooses what the side button does.
        if (barcodeType == BarcodeType.TEXT) {
            resetInputs();
            currentType = BarcodeType.TEXT;
            primaryInput.setHint(R.string.type_here_text);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            outputImage.setImageResource(R.drawable.qr_bg1);
        } else if (barcodeType == BarcodeType.CLIPBOARD) {
            resetInputs();
            currentType = BarcodeType.CLIPBOARD;
            primaryInput.setHint(R.string.type_here_text);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            outputImage.setImageResource(R.drawable.qr_bg11);
        } else if (barcodeType == BarcodeType.APP) {
            resetInputs();
            currentType = BarcodeType.APP;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
            // Mode 3 makes the side button open the installed-app list.
            contactMode = 3;
            primaryInput.setHint(R.string.type_here_app_url);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            outputImage.setImageResource(R.drawable.qr_bg12);
        } else if (barcodeType == BarcodeType.CONTACT) {
            resetInputs();
            currentType = BarcodeType.CONTACT;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
            contactMode = 0;
            primaryInput.setHint(R.string.type_here_name);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            secondaryInput.setHint(R.string.type_here_company);
            secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            tertiaryInput.setHint(R.string.type_here_email);
            tertiaryInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            phoneInput.setHint(R.string.type_here_phone_number);
            phoneInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_CLASS_PHONE);
            cellInput.setHint(R.string.type_here_cell);
            cellInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_CLASS_PHONE);
            faxInput.setHint(R.string.type_here_fax);
            faxInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_CLASS_PHONE);
            streetInput.setHint(R.string.type_here_street);
            streetInput.setInputType(InputType.TYPE_CLASS_TEXT);
            cityInput.setHint(R.string.type_here_city);
            cityInput.setInputType(InputType.TYPE_CLASS_TEXT);
            stateInput.setHint(R.string.type_here_state);
            stateInput.setInputType(InputType.TYPE_CLASS_TEXT);
            postcodeInput.setHint(R.string.type_here_postcode);
            postcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
            countryInput.setHint(R.string.type_here_country);
            countryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            urlInput.setHint(R.string.type_here_url);
            urlInput.setInputType(InputType.TYPE_CLASS_TEXT);
            
            // Each layout gets its own LayoutParams object because the BELOW rule differs per
            // layout.
            RelativeLayout.LayoutParams mParam2 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            mParam2.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(mParam2);
            
            RelativeLayout.LayoutParams mParam3 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            mParam3.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(mParam3);
            
            RelativeLayout.LayoutParams mParam4 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam4.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
            mParam4.setMargins(30, 10, 30, 10);
            inputLayout4.setLayoutParams(mParam4);
            
            RelativeLayout.LayoutParams mParam5 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            mParam5.setMargins(30, 10, 30, 10);
            inputLayout5.setLayoutParams(mParam5);
            
            RelativeLayout.LayoutParams mParam6 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam6.addRule(RelativeLayout.BELOW, R.id.inputLayout5);
            mParam6.setMargins(30, 10, 30, 10);
            inputLayout6.setLayoutParams(mParam6);
            
            RelativeLayout.LayoutParams mParam7 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam7.addRule(RelativeLayout.BELOW, R.id.inputLayout6);
            mParam7.setMargins(30, 10, 30, 10);
            inputLayout7.setLayoutParams(mParam7);
            
            RelativeLayout.LayoutParams mParam8 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam8.addRule(RelativeLayout.BELOW, R.id.inputLayout7);
            mParam8.setMargins(30, 10, 30, 10);
            inputLayout8.setLayoutParams(mParam8);
            
            RelativeLayout.LayoutParams mParam9 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam9.addRule(RelativeLayout.BELOW, R.id.inputLayout8);
            mParam9.setMargins(30, 10, 30, 10);
            inputLayout9.setLayoutParams(mParam9);
            
            RelativeLayout.LayoutParams mParam10 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam10.addRule(RelativeLayout.BELOW, R.id.inputLayout9);
            mParam10.setMargins(30, 10, 30, 10);
            inputLayout10.setLayoutParams(mParam10);
            
            RelativeLayout.LayoutParams mParam11 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam11.addRule(RelativeLayout.BELOW, R.id.inputLayout10);
            mParam11.setMargins(30, 10, 30, 10);
            inputLayout11.setLayoutParams(mParam11);
            
            RelativeLayout.LayoutParams mParam12 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam12.addRule(RelativeLayout.BELOW, R.id.inputLayout11);
            mParam12.setMargins(30, 10, 30, 10);
            inputLayout12.setLayoutParams(mParam12);

            outputImage.setImageResource(R.drawable.qr_bg7);
        } else if (barcodeType == BarcodeType.URL) {
            resetInputs();
            currentType = BarcodeType.URL;
            primaryInput.setHint(R.string.type_here_url);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            outputImage.setImageResource(R.drawable.qr_bg3);
        } else if (barcodeType == BarcodeType.EMAIL) {
            resetInputs();
            currentType = BarcodeType.EMAIL;
            primaryInput.setHint(R.string.type_here_email);
            primaryInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            secondaryInput.setHint(R.string.type_here_email_subject);
            secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            tertiaryInput.setHint(R.string.type_here_text);
            tertiaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            tertiaryInput.setMinHeight(3 * inputLayout1.getHeight());

            RelativeLayout.LayoutParams mParam2 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            mParam2.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(mParam2);

            RelativeLayout.LayoutParams mParam3 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            mParam3.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(mParam3);

            outputImage.setImageResource(R.drawable.qr_bg4);
        } else if (barcodeType == BarcodeType.WIFI) {
            resetInputs();
            currentType = BarcodeType.WIFI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contactButton.setVisibility(View.VISIBLE);
                contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
                contactMode = 2;
            }
            primaryInput.setHint(R.string.type_here_wifi_ssid);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            secondaryInput.setHint(R.string.type_here_wifi_password);
            secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            wifiTypeSpinner.setVisibility(View.VISIBLE);
            cellInput.setVisibility(View.GONE);

            RelativeLayout.LayoutParams mParam2 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            mParam2.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(mParam2);

            RelativeLayout.LayoutParams mParam5 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            mParam5.setMargins(30, 10, 30, 10);
            inputLayout5.setLayoutParams(mParam5);

            outputImage.setImageResource(R.drawable.qr_bg5);
        } else if (barcodeType == BarcodeType.BARCODE) {
            resetInputs();
            currentType = BarcodeType.BARCODE;
            primaryInput.setHint(R.string.type_here_barcode);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            outputImage.setImageResource(R.drawable.qr_bg6);
        } else if (barcodeType == BarcodeType.SMS) {
            resetInputs();
            currentType = BarcodeType.SMS;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
            contactMode = 0;
            primaryInput.setHint(R.string.type_here_phone_number);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_CLASS_PHONE);
            secondaryInput.setHint(R.string.type_here_sms_text);
            secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
            secondaryInput.setMinHeight(3 * inputLayout1.getHeight());

            RelativeLayout.LayoutParams mParam2 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            mParam2.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(mParam2);

            outputImage.setImageResource(R.drawable.qr_bg10);
        } else if (barcodeType == BarcodeType.PHONE) {
            resetInputs();
            currentType = BarcodeType.PHONE;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_contact_plus_btn);
            contactMode = 0;
            primaryInput.setHint(R.string.type_here_phone_number);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_CLASS_PHONE);
            outputImage.setImageResource(R.drawable.qr_bg2);
        } else if (barcodeType == BarcodeType.GEO) {
            resetInputs();
            locationLayout.setVisibility(View.VISIBLE);
            currentType = BarcodeType.GEO;
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setImageResource(R.drawable.ic_find_location_btn);
            contactMode = 1;
            primaryInput.setHint(R.string.type_here_address_to_find);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            secondaryInput.setHint(R.string.type_here_latitude);
            secondaryInput.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            tertiaryInput.setHint(R.string.type_here_longitude);
            tertiaryInput.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

            RelativeLayout.LayoutParams mParam2 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            mParam2.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(mParam2);

            RelativeLayout.LayoutParams mParam3 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            mParam3.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(mParam3);

            outputImage.setImageResource(R.drawable.qr_bg8);
        } else if (barcodeType == BarcodeType.EVENT) {
            resetInputs();
            currentType = BarcodeType.EVENT;
            primaryInput.setHint(R.string.type_here_event_title);
            primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            secondaryInput.setHint(R.string.type_here_event_location);
            secondaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            tertiaryInput.setHint(R.string.type_here_event_description);
            tertiaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
            phoneInput.setHint(R.string.type_here_start_date);
            cellInput.setHint(R.string.type_here_end_date);
            // The date fields cannot take focus, so they can only be filled by the pickers;
            // resetInputs makes them focusable again for the other types.
            phoneInput.setFocusable(false);
            cellInput.setFocusable(false);
            startDateButton.setVisibility(View.VISIBLE);
            endDateButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams mParam2 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
            mParam2.setMargins(30, 10, 30, 10);
            inputLayout2.setLayoutParams(mParam2);

            RelativeLayout.LayoutParams mParam3 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
            mParam3.setMargins(30, 10, 30, 10);
            inputLayout3.setLayoutParams(mParam3);

            RelativeLayout.LayoutParams mParam4 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam4.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
            mParam4.setMargins(30, 10, 30, 10);
            inputLayout4.setLayoutParams(mParam4);

            RelativeLayout.LayoutParams mParam5 =
                    new RelativeLayout.LayoutParams
                            (RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mParam5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
            mParam5.setMargins(30, 10, 30, 10);
            inputLayout5.setLayoutParams(mParam5);

            outputImage.setImageResource(R.drawable.qr_bg9);
        }
        
        // Dispatches on contactMode, which was set by the type branch above.
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contactMode == 0) {
                    // The picker opens here only if the permission was already granted; otherwise
                    // the grant handler opens it.
                    if (checkContactsPermission()) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 1);
                    }
                } else if (contactMode == 1) {
                    // Looks up the typed address, moves the map and fills the coordinates. Any
                    // failure, including no match, is caught here, and the fields keep their
                    // earlier values.
                    try {
                        LatLng latlng = geocodeAddress(appContext, primaryInput.getText().toString());
                        showLocationOnMap(latlng);
                        secondaryInput.setText(String.valueOf(latlng.latitude));
                        tertiaryInput.setText(String.valueOf(latlng.longitude));
                    } catch (Exception err) {
                    }
                } else if (contactMode == 2) {
                    // On Android 10 and later the list comes from a fresh scan after the location
                    // flow; on earlier versions the configured networks are listed at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        wifiScanRequested = true;
                        requestLocationPermission();
                    } else {
                        showWifiList(wifiManager.getConfiguredNetworks());
                    }
                } else if (contactMode == 3) {
                    loadInstalledApps();
                }
            }
        });
        
        // Start date
        startDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Targets the start date and sets all picker parts to -100 so the time listener
                // only accepts a date picked in this round.
                dateTarget = 0;
                selectedYear = -100;
                selectedMonth = -100;
                selectedDay = -100;
                selectedHour = -100;
                selectedMinute = -100;
                showDatePicker();
            }
        });

        // End date
        endDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same as the start button, but dateTarget 1 sends the result to endDate and
                // cellInput.
                dateTarget = 1;
                selectedYear = -100;
                selectedMonth = -100;
                selectedDay = -100;
                selectedHour = -100;
                selectedMinute = -100;
                showDatePicker();
            }
        });
        
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveImage();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares the bitmap of the last finished render.
                ScanResultUtils.shareImage(hostActivity, qrBitmap);
            }
        });
        
        locationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // Clears the Wi-Fi flag so the shared location flow ends at the current location
                // instead of a scan.
                wifiScanRequested = false;
                requestLocationPermission();
                
            }
        });
        
        colorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A failure to show the picker ends in an error toast.
                    colorPicker.show();
                } catch (Exception err) {
                    ScanResultUtils.showToast(appContext,
                            getResources().getString(R.string.error_unexpected));
                }
            }
        });
        
        colorPicker.setCallback(new ColorPickerCallback() {
            @Override
            public void onColorChosen(int col) {
                // The picked color is set on BarcodeBitmapTask before rendering so the render uses
                // it.
                BarcodeBitmapTask.setColor(colorPicker.getColor());
                String showColoredQrContent = qrContent;
                // This strips the leading "isbn:" or "barcode:" tag added for BARCODE, so the
                // recolored barcode encodes the same raw digits as the first render. Other types
                // keep their content as it is.
                if (currentType == BarcodeType.BARCODE && qrContent.startsWith("barcode:")) {
                    showColoredQrContent = qrContent.replaceFirst("barcode:", "");
                } else if (currentType == BarcodeType.BARCODE && qrContent.startsWith("isbn:")) {
                    showColoredQrContent = qrContent.replaceFirst("isbn:", "");
                }
                showQrCode(showColoredQrContent);
                // The picker closes once the render has started; the render listener then updates
                // the image and the history.
                colorPicker.dismiss();
            }
        });
        
    }

    /**
     * Puts the form back to a neutral state before a type branch sets it up. Clearing the watched
     * fields runs onTextChanged, which finds them empty and sets inputReady to 0, and the buttons,
     * pickers, spinner, location row and map are hidden.
     */
    private void resetInputs() {
        primaryInput.setText("");
        secondaryInput.setText("");
        tertiaryInput.setText("");
        phoneInput.setText("");
        cellInput.setText("");
        faxInput.setText("");
        streetInput.setText("");
        cityInput.setText("");
        stateInput.setText("");
        postcodeInput.setText("");
        countryInput.setText("");
        urlInput.setText("");
        // Undoes what EVENT and WIFI change: focus on the date fields and visibility of cellInput.
        phoneInput.setFocusable(true);
        cellInput.setFocusable(true);
        cellInput.setVisibility(View.VISIBLE);
        saveButton.hide();
        shareButton.hide();
        colorButton.hide();
        contactButton.setVisibility(View.INVISIBLE);
        startDateButton.setVisibility(View.INVISIBLE);
        endDateButton.setVisibility(View.INVISIBLE);
        locationLayout.setVisibility(View.GONE);
        wifiTypeSpinner.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);

        // Layouts 2 to 12 get height 0 and no vertical margin, so they take no space until a type
        // branch gives them WRAP_CONTENT again.
        RelativeLayout.LayoutParams mParam2 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam2.addRule(RelativeLayout.BELOW, R.id.inputLayout);
        mParam2.setMargins(30, 0, 30, 0);
        inputLayout2.setLayoutParams(mParam2);

        RelativeLayout.LayoutParams mParam3 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam3.addRule(RelativeLayout.BELOW, R.id.inputLayout2);
        mParam3.setMargins(30, 0, 30, 0);
        inputLayout3.setLayoutParams(mParam3);

        RelativeLayout.LayoutParams mParam4 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam4.addRule(RelativeLayout.BELOW, R.id.inputLayout3);
        mParam4.setMargins(30, 0, 30, 0);
        inputLayout4.setLayoutParams(mParam4);

        RelativeLayout.LayoutParams mParam5 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam5.addRule(RelativeLayout.BELOW, R.id.inputLayout4);
        mParam5.setMargins(30, 0, 30, 0);
        inputLayout5.setLayoutParams(mParam5);

        RelativeLayout.LayoutParams mParam6 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam6.addRule(RelativeLayout.BELOW, R.id.inputLayout5);
        mParam6.setMargins(30, 0, 30, 0);
        inputLayout6.setLayoutParams(mParam6);

        RelativeLayout.LayoutParams mParam7 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam7.addRule(RelativeLayout.BELOW, R.id.inputLayout6);
        mParam7.setMargins(30, 0, 30, 0);
        inputLayout7.setLayoutParams(mParam7);

        RelativeLayout.LayoutParams mParam8 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam8.addRule(RelativeLayout.BELOW, R.id.inputLayout7);
        mParam8.setMargins(30, 0, 30, 0);
        inputLayout8.setLayoutParams(mParam8);

        RelativeLayout.LayoutParams mParam9 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam9.addRule(RelativeLayout.BELOW, R.id.inputLayout8);
        mParam9.setMargins(30, 0, 30, 0);
        inputLayout9.setLayoutParams(mParam9);

        RelativeLayout.LayoutParams mParam10 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam10.addRule(RelativeLayout.BELOW, R.id.inputLayout9);
        mParam10.setMargins(30, 0, 30, 0);
        inputLayout10.setLayoutParams(mParam10);

        RelativeLayout.LayoutParams mParam11 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam11.addRule(RelativeLayout.BELOW, R.id.inputLayout10);
        mParam11.setMargins(30, 0, 30, 0);
        inputLayout11.setLayoutParams(mParam11);

        RelativeLayout.LayoutParams mParam12 =
                new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        mParam12.addRule(RelativeLayout.BELOW, R.id.inputLayout11);
        mParam12.setMargins(30, 0, 30, 0);
        inputLayout12.setLayoutParams(mParam12);
    }
    
    /**
     * Checks both location permissions again, then turns on the map's location layer without its
     * button and asks for one update. A missing permission or a map that is not ready yet ends in
     * the same toast.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
        } else {
            ScanResultUtils.showToast(appContext,
                    getString(R.string.permission_not_granted));
            return;
        }
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            requestLocationUpdate();
        } else {
            ScanResultUtils.showToast(appContext,
                    getString(R.string.permission_not_granted));
        }
    }
    
    /**
     * Asks once for a coarse, medium-power fix. The listener fills the map and the fields the same
     * way a map tap does.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdate() {
        // The searching toast appears before the permission check, so it shows even if nothing is
        // requested.
        Toast toast = Toast.makeText(hostActivity, R.string.searching, Toast.LENGTH_LONG);
        toast.show();

        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            try {
                LocationListener listener = new LocationListener() {
                    public void onProviderEnabled(String provider) {
                    }
                    public void onProviderDisabled(String provider) {
                        Toast.makeText(hostActivity, R.string.error_nothing_try_enter_manually, Toast.LENGTH_SHORT).show();
                    }
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                    // Replaces any marker, centers at zoom 12 and writes the reverse-geocoded
                    // address and the coordinates into the three GEO fields.
                    public void onLocationChanged(Location location) {
                        googleMap.clear();
                        mapView.setVisibility(View.VISIBLE);
                        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                        googleMap.addMarker
                                (new MarkerOptions().position(latlng).title("Current location"));
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(latlng, 12));

                        mapView.onResume();
                        primaryInput.setText(reverseGeocode(appContext, latlng.latitude, latlng.longitude));
                        secondaryInput.setText(String.valueOf(latlng.latitude));
                        tertiaryInput.setText(String.valueOf(latlng.longitude));
                    }
                };

                LocationManager locationManager = (LocationManager) hostActivity.getSystemService(Context.LOCATION_SERVICE);

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(true);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_COARSE);

                // With a null looper the callback comes on the calling thread; this runs on the
                // main thread, so the listener can update views directly.
                locationManager.requestSingleUpdate(criteria, listener, null);
            } catch (Exception err) {
                Toast.makeText(hostActivity, R.string.error_nothing_try_enter_manually, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Opens at today's date; a picked date goes on to the time picker through dateSetListener.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Opens at the current time with the 24-hour clock.
     */
    private void showTimePicker() {
        Calendar c = Calendar.getInstance();

        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                timeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }


    /**
     * Lists launchable installed apps in a dialog and, on a pick, puts the app's store details
     * link into the primary field. The package scan runs in the background through
     * AsyncTask.execute; only the dialog is created and shown on the UI thread.
     */
    private void loadInstalledApps() {
        ProgressDialog pd = ScanResultUtils.createProgressDialog(hostActivity);
        
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                
                try {
                    
                    ArrayList<String> appNames = new ArrayList<>();
                    ArrayList<Drawable> appIcons = new ArrayList<>();
                    
                    PackageManager pm = getPackageManager();

                    List<ApplicationInfo> pkgAppsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                    ArrayList<InstalledAppInfo> apps = new ArrayList<>();

                    for (ApplicationInfo applicationInfo : pkgAppsList) {
                        // Only packages with a launch intent are kept, so services and libraries
                        // without a launcher entry are left out.
                        if (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                            InstalledAppInfo appInfo = new InstalledAppInfo();
                            appInfo.appName = applicationInfo.loadLabel(getPackageManager()).toString();
                            appInfo.packageName = applicationInfo.packageName;
                            appInfo.icon = applicationInfo.loadIcon(getPackageManager());
                            apps.add(appInfo);

                        }
                    }

                    // Sorted by label with String.compareTo, which is case-sensitive, so "Zed"
                    // comes before "alpha".
                    Collections.sort(apps, (app1, app2)
                            -> app1.appName.compareTo(app2.appName));

                    // Names and icons are copied into parallel lists in the same sorted order, so
                    // a row index in the adapter is also an index into apps.
                    for (InstalledAppInfo appInfo : apps) {
                        appNames.add(appInfo.appName);
                        appIcons.add(appInfo.icon);
                    }
                    
                    AppListAdapter adapter = new AppListAdapter(hostActivity, appNames, appIcons);
                    
                    pd.dismiss();
                    
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder
                                    (hostActivity, R.style.AlertDialogCustom);
                    
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // which is the tapped row, and it picks the matching package from the
                            // sorted apps list.
                            String packageName = apps.get(which).packageName;
                            // The link already starts with https, so the URL and APP formatting
                            // adds no scheme to it.
                            String qrCodeData = "https://play.google.com/store/apps/details?id=" + packageName;
                            primaryInput.setText(qrCodeData);
                            
                        }
                        
                    });
                    
                    builder.setNegativeButton(hostActivity.getResources().
                            getString(R.string.cancel), (dialog, which) -> dialog.cancel());
                    
                    hostActivity.runOnUiThread(() -> {
                        
                        AlertDialog alert = builder.create();
                        alert.show();
                        
                    });
                    
                } catch (Exception e) {
                    // Any failure while listing apps ends in a generic error toast on the UI
                    // thread.
                    hostActivity.runOnUiThread(() -> Toast.makeText(appContext, R.string.error_unknown,
                            Toast.LENGTH_SHORT).show());
                }
            }
            
            
        });
        
        
    }

    /**
     * Starts a scan and waits for the scan-results broadcast through a receiver registered on the
     * application context; the progress dialog closes on the first broadcast.
     */
    private void scanWifiNetworks() {
        ProgressDialog pd = ScanResultUtils.createProgressDialog(hostActivity);

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

                        // Only the first updated result set opens the chooser, and the receiver
                        // then unregisters itself.
                        boolean first = true;

                        @Override
                        public void onReceive(Context c, Intent intent) {
                            pd.dismiss();
                            // Only a broadcast that reports updated results removes the receiver
                            // and shows the list; other broadcasts just close the progress dialog.
                            if (intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                                appContext.unregisterReceiver(this);
                                try {
                                    List<ScanResult> networks = wifiManager.getScanResults();
                                    // The chooser is built on the UI thread. The first flag keeps
                                    // it to one chooser even if more updated broadcasts arrive.
                                    hostActivity.runOnUiThread(() -> {
                                        if (first) {
                                            showWifiList(networks);
                                        }
                                        first = false;
                                    });
                                } catch (Exception err) {
                                }
                            }
                        }
                    };

                    wifiManager.startScan();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    appContext.registerReceiver(wifiScanReceiver, intentFilter);
                } catch (Exception err) {
                    // A failure to start the scan or register the receiver closes the progress
                    // dialog and shows the not-found toast.
                    pd.dismiss();
                    hostActivity.runOnUiThread(() -> Toast.makeText(appContext, R.string.wifi_not_found,
                            Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    
    /**
     * Renders content on BarcodeBitmapTask and handles the result asynchronously; the listener
     * captures content, so what gets saved and recorded is the string passed here, not any later
     * value of the fields.
     */
    private void showQrCode(String content) {
        
        BarcodeBitmapTask task = new BarcodeBitmapTask();
        
        // BARCODE goes through the one-dimensional barcode path. Every other type is encoded as a
        // QR code.
        if (currentType == BarcodeType.BARCODE) {
            task.setBarcodeContent(content);
        } else {
            task.setQrContent(content);
        }
        
        // Runs when the render finishes. The bitmap and its exact content are kept for save and
        // share. Every render goes into history, including a recolor of the same content. Because
        // saveToHistory removes an earlier entry with equal content, a recolor moves that entry to
        // the end instead of duplicating it. A barcode is recorded with its "isbn:" or "barcode:"
        // tag, which the click handler has put on qrContent by then.
        task.setResultListener(result -> {
            
            qrBitmap = result;
            
            savedContent = content;
            
            outputImage.setImageBitmap(qrBitmap);
            
            // The three buttons are shown after the first finished render; later renders leave
            // them as they are.
            if (!saveButton.isShown()) {
                saveButton.show();
                shareButton.show();
                colorButton.show();
            }
            
            saveToHistory(currentType == BarcodeType.BARCODE ? qrContent : content);

            // Hides the soft keyboard after a render. With no focused view, getCurrentFocus is
            // null, and that failure is ignored.
            try {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(hostActivity.getCurrentFocus().
                        getWindowToken(), 0);
            } catch (Exception err) {
            }
            
            String successText = getResources()
                    .getString(R.string.successfully);

            ScanResultUtils.showToast(appContext, successText);

        });
        
        // Starts the render; the result arrives later through the listener above.
        task.execute();

    }
    
    /**
     * Active generate-button color for the current theme, read from the dark preference each time
     * it is called.
     */
    private int getButtonColor() {
        int buttonColor = appContext.getResources()
                .getColor(R.color.active_color);
        boolean dark = PrefsStore.getInstance(appContext)
                .getBoolean("dark", false);
        if (dark) {
            buttonColor = appContext.getResources().getColor(R.color.active_color_DARK);
        }
        return buttonColor;
    }

    /**
     * Request code 1 returns a picked contact, 123 returns a document to save into, and 127
     * returns to the location check, which then shows a toast instead of prompting again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                
                String name = "";
                String company = "";
                String email = "";
                String phone = "";
                String cell = "";
                String street = "";
                String city = "";
                String state = "";
                String postcode = "";
                String country = "";
                String website = "";

                try {
                    // Reads the picked contact. Without a phone number only the display name is
                    // read; with one, phone, email, organization, website and postal address are
                    // each queried by the contact id, and anything not found stays empty.
                    Uri contactData = data.getData();
                    Cursor cursor = hostActivity.getContentResolver().
                            query(contactData, null, null, null, null);

                    if (cursor.moveToFirst()) {

                        String id = cursor.getString(cursor.getColumnIndexOrThrow(
                                ContactsContract.Contacts._ID));

                        String hasPhone = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (hasPhone.equalsIgnoreCase("1")) {
                            Cursor phones = hostActivity.getContentResolver()
                                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                    + " = " + id, null, null);

                            // The first number becomes phone and the second becomes cell, which is
                            // cleared when it repeats the first, so numbers 555 and 555 leave cell
                            // empty. Further numbers are ignored.
                            if (phones.moveToFirst()) {
                                phone = phones.getString(phones.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }

                            if (phones.moveToNext()) {

                                cell = phones.getString(phones.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));

                                if (phone.equals(cell)) {
                                    cell = "";
                                }
                            }

                            phones.moveToNext();

                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                            Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.
                                    Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.
                                    CONTACT_ID + " = " + id, null, null);
                            if (emails.moveToFirst()) {
                                email = emails.getString(emails.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Email.DATA));
                            }

                            // The organization is found in the generic data table by contact id
                            // and the organization MIME type.
                            Cursor cur = hostActivity.getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    null,
                                    ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                            ContactsContract.Data.MIMETYPE + " = ?",
                                    new String[]{id, ContactsContract.
                                            CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
                            if (cur.moveToFirst()) {
                                company = cur.getString(cur.getColumnIndex(ContactsContract.
                                        CommonDataKinds.Organization.DATA));
                            }

                            String where = ContactsContract.Data.CONTACT_ID +
                                    " = " + id + " AND " + ContactsContract.Data.MIMETYPE +
                                    " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";

                            Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                    new String[]{ContactsContract.CommonDataKinds.Website.URL,
                                            ContactsContract.CommonDataKinds.Website.TYPE},
                                    where, null, null);
                            if (c.moveToFirst()) {
                                website = c.getString(c.getColumnIndex(ContactsContract.
                                        CommonDataKinds.Website.URL));
                            }

                            Cursor addressCursor = getContentResolver().query
                                    (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
                                            + " = " + id, null, null);

                            // StructuredPostal DATA4, DATA7, DATA8, DATA9 and DATA10 are the
                            // street, city, region, postcode and country columns.
                            if (addressCursor.moveToFirst()) {
                                street = addressCursor.getString(addressCursor.
                                        getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4));
                                state = addressCursor.getString(addressCursor.
                                        getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA8));
                                postcode = addressCursor.getString(addressCursor.
                                        getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA9));
                                city = addressCursor.getString(addressCursor.
                                        getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA7));
                                country = addressCursor.getString(addressCursor.
                                        getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA10));
                            }

                            phones.close();
                            emails.close();
                            addressCursor.close();
                            cur.close();
                            c.close();
                        } else {
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                    }
                    cursor.close();
                } catch (Exception err) {
                }

                // CONTACT fills every field and clears fax; SMS and PHONE take only the first
                // number. Other types ignore the result.
                if (currentType == BarcodeType.CONTACT) {
                    primaryInput.setText(name);
                    secondaryInput.setText(company);
                    tertiaryInput.setText(email);
                    phoneInput.setText(phone);
                    cellInput.setText(cell);
                    faxInput.setText("");
                    streetInput.setText(street);
                    cityInput.setText(city);
                    stateInput.setText(state);
                    postcodeInput.setText(postcode);
                    countryInput.setText(country);
                    urlInput.setText(website);
                } else if (currentType == BarcodeType.SMS || currentType == BarcodeType.PHONE) {
                    primaryInput.setText(phone);
                }
            }
        } else if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Opens a stream on the chosen document and saves into it through saveImage,
                    // which clears the stream after use.
                    outputStream = getContentResolver().openOutputStream(data.getData());
                    saveImage();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        } else if (requestCode == 127) {
            // Back from request code 127, the check runs again in its toast-only mode.
            checkLocationEnabled(true);
        }
    }

    /**
     * For shared plain text, replaces the form chosen by setupListeners: text with an http or
     * https scheme opens the URL form, anything else the TEXT form, and the text is put into the
     * primary field. The watcher makes the form ready, but nothing is rendered until generate is
     * pressed. A missing text extra throws and is ignored, leaving the earlier form.
     */
    private void handleSendIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        try {
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (sharedText.contains("https://") || sharedText.contains("http://")) {
                        resetInputs();
                        currentType = BarcodeType.URL;
                        primaryInput.setHint(R.string.type_here_url);
                        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        primaryInput.setText(sharedText);
                        outputImage.setImageResource(R.drawable.qr_bg3);
                    } else {
                        resetInputs();
                        currentType = BarcodeType.TEXT;
                        primaryInput.setHint(R.string.type_here_text);
                        primaryInput.setInputType(InputType.TYPE_CLASS_PHONE);
                        // This call replaces the phone input type set on the previous line.
                        primaryInput.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                                InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                        primaryInput.setText(sharedText);
                        outputImage.setImageResource(R.drawable.qr_bg1);
                    }
                }
            }
        } catch (Exception err) {
        }
    }
    
    /**
     * All permission requests here use code 445, so results are handled by permission name. A
     * storage grant saves again and a contacts grant opens the picker. A location grant retries
     * requestLocationPermission only if no location permission was denied: fine granted with
     * coarse denied sets the flag false and stops. Empty result arrays, such as after a cancelled
     * request, change nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        locationPermissionGranted = true;
        boolean showLocation = false;
        if (requestCode == 445) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        saveImage();
                    } else {
                        ScanResultUtils.showToast(appContext,
                                getString(R.string.permission_not_granted));
                    }

                } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        showLocation = true;
                    } else {
                        locationPermissionGranted = false;
                        ScanResultUtils.showToast(appContext,
                                getString(R.string.permission_not_granted));
                    }
                } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        showLocation = true;
                    } else {
                        locationPermissionGranted = false;
                        ScanResultUtils.showToast(appContext,
                                getString(R.string.permission_not_granted));
                    }
                } else if (permission.equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } else {
                        ScanResultUtils.showToast(appContext,
                                getString(R.string.permission_not_granted));
                    }
                }
            }
        }
        if (locationPermissionGranted && showLocation) {
            requestLocationPermission();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The map view needs low-memory calls passed to it like the other lifecycle calls.
        mapView.onLowMemory();
    }

    /**
     * For CLIPBOARD, each time the window gains focus the first clipboard item is copied into the
     * field and rendered at once, so each such render also writes history, where equal content is
     * moved rather than duplicated. An empty clipboard or an item without text throws and shows
     * the clipboard-empty toast.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (currentType == BarcodeType.CLIPBOARD) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    primaryInput.setText(item.getText());
                    qrContent = item.getText().toString();
                    showQrCode(qrContent);
                } catch (Exception e) {
                    ScanResultUtils.showToast(appContext,
                            getResources().getString(R.string.clipboard_is_empty));
                }
            }
        }
    }
}
