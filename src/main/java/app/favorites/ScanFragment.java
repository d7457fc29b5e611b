/*
 * Scans barcodes for an Android screen, either from the live camera preview or from an image
 * picked in the gallery, and records each result in a history kept as parallel string lists in
 * PrefsStore. The fragment lifecycle drives the camera: onCreate builds the CameraPreview and
 * finds the cameras, onCreateView wires the views and listeners, onResume restarts the preview and
 * onPause stops it. Camera results arrive in onScanResult, gallery images are decoded in
 * onActivityResult at several rotations, and both paths tag the text by barcode format and
 * optionally save a photo. Both then call saveToHistory, which gives feedback, updates the lists
 * and hands off to handleResult, which either shows a toast in bulk mode or opens ResultActivity,
 * sometimes after an interstitial ad.
 */
package app.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.prefs.PrefsStore;
import app.scanner.ScannerView;
import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;

import com.google.zxing.common.HybridBinarizer;

import com.bqbchd.qbs.scanner.reader.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.galtevik.barcode.scanner.reader.generator.free.activity.ResultActivity;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ActivityNavigator;
import com.galtevik.barcode.scanner.reader.generator.free.utility.AdManager;
import com.galtevik.barcode.scanner.reader.generator.free.utility.BitmapSaver;
import com.galtevik.barcode.scanner.reader.generator.free.utility.CameraCapture;
import com.galtevik.barcode.scanner.reader.generator.free.utility.CameraPreview;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ScanResultUtils;
import com.galtevik.barcode.scanner.reader.generator.free.utility.TaggedValue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the ScannerView.ResultHandler for its own CameraPreview, so decoded camera frames come
 * back to onScanResult.
 */
public class ScanFragment extends Fragment implements ScannerView.ResultHandler {

    //constants
    private static final int PICK_IMAGE = 1;

    //private variables
    private int frontCameraId = -1;
    /**
     * Camera ids stay -1 until initCameras finds a camera facing that way.
     */
    private int backCameraId = -1;
    private int currentCameraId;
    /**
     * Mirrors the "flash" preference; restartPreview and toggleCameraSwitch reset it to false
     * along with the stored value.
     */
    private boolean flashOn = false;
    /**
     * Cleared by setUserVisibleHint when the fragment is hidden, so camera results that arrive
     * then are dropped without being saved.
     */
    private boolean scanningEnabled = true;
    /**
     * Last decoded text after tagging, for example "isbn:" or "barcode:" prefixed; copyToClipboard
     * reads this field, so it must be set before saveToHistory runs.
     */
    private String resultText;
    /**
     * Holds the gallery bitmap at the rotation that decoded, so crop coordinates from
     * buildCropRect match its pixels.
     */
    private Bitmap scannedBitmap;
    private MediaPlayer beepPlayer;
    private BarcodeFormat resultFormat;
    /**
     * Indices into ScannerView.allFormats naming the formats the scanner accepts.
     */
    private ArrayList<Integer> mFormatIndices;
    /**
     * Counts bulk-mode scans between interstitial checks; it goes 1, 2, then resets to 0 on the
     * third.
     */
    private int bulkCount = 0;

    //View instances
    private ViewGroup mContentFrame;
    private FloatingActionButton mFlashButton;
    private FloatingActionButton mGalleryButton;
    private FloatingActionButton mCameraButton;
    private ImageView noAdsButton;
    private SeekBar zoomSeekBar;
    private TextView bulkModeText;
    private Activity mActivity;
    private Context mContext;

    //CameraPreview
    private CameraPreview mScannerView;


    /**
     * Depends on onCreate having run first, because initViews uses mContext and setListeners uses
     * mScannerView, both set in initScanner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        initViews(rootView);
        setupHook();
        setListeners();

        return rootView;
    }

    /**
     * With no indices chosen, every position of ScannerView.allFormats is selected, so with five
     * formats the list becomes 0 to 4 and all five are passed to the scanner.
     */
    private void initFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        if (mFormatIndices == null || mFormatIndices.isEmpty()) {
            mFormatIndices = new ArrayList<>();
            for (int i = 0; i < ScannerView.allFormats.size(); i++)
                mFormatIndices.add(i);
        }

        for (int x : mFormatIndices) {
            formats.add(ScannerView.allFormats.get(x));
        }

        if (mScannerView != null)
            mScannerView.setFormats(formats);
    }

    /**
     * Swaps between the back and front camera ids found in initCameras, turns the flash off in
     * both the icon and the stored preference, then rebuilds the preview so the new id is opened.
     */
    private void toggleCameraSwitch() {
        if (currentCameraId == backCameraId)
            currentCameraId = frontCameraId;
        else
            currentCameraId = backCameraId;
        mFlashButton.setImageResource(R.drawable.ic_flash_on);
        PrefsStore.getInstance(mContext).putBoolean("flash", false);
        flashOn = false;
        restartPreview();
    }

    /**
     * The icon shows the action the next tap performs, so an active flash shows ic_flash_off; the
     * new state is stored before being sent to the camera.
     */
    private void toggleFlash() {
        if (flashOn) {
            flashOn = false;
            mFlashButton.setImageResource(R.drawable.ic_flash_on);
        } else {
            flashOn = true;
            mFlashButton.setImageResource(R.drawable.ic_flash_off);
        }
        PrefsStore.getInstance(mContext).putBoolean("flash", flashOn);
        mScannerView.setFlash(flashOn);
    }

    /**
     * Android sizes the result to the rotated bounds, so a 100 by 100 image turned 45 degrees
     * comes back about 141 by 141, with filtering on for smoother edges.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Decodes a fresh bitmap from the encoded bytes on every call, so each rotation starts from
     * the unrotated image rather than stacking turns, and it replaces scannedBitmap as a side
     * effect.
     */
    private BinaryBitmap buildBinaryBitmap(byte[] imgData, int orientation) {
        scannedBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        if (orientation != 0) //rotate if angle is different from 0
            scannedBitmap = rotateBitmap(scannedBitmap, orientation);

        int[] intArray = new int[scannedBitmap.getWidth() * scannedBitmap.getHeight()];
        //copy pixel data from the Bitmap into the 'intArray' array
        scannedBitmap.getPixels(intArray, 0, scannedBitmap.getWidth(), 0, 0, scannedBitmap.getWidth(), scannedBitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(scannedBitmap.getWidth(), scannedBitmap.getHeight(), intArray);
        return new BinaryBitmap(new HybridBinarizer(source));
    }

    /**
     * Runs the enabled feedback first, then appends one entry to each of seven parallel lists that
     * share an index per scan, then continues to handleResult.
     */
    private void saveToHistory(String text, String imagePath) {
        boolean shouldCopy = PrefsStore.getInstance(mContext).getBoolean("copy", false);
        boolean shouldBeep = PrefsStore.getInstance(mContext).getBoolean("sound", false);
        boolean shouldVibrate = PrefsStore.getInstance(mContext).getBoolean("vibrate", true);
        vibrate(shouldVibrate);
        playBeep(shouldBeep);
        copyToClipboard(shouldCopy);

        ArrayList<String> titles = PrefsStore.getInstance(mContext).getStringList("title_list_of_scanned");
        ArrayList<String> results = PrefsStore.getInstance(mContext).getStringList("result_list_of_scanned");

        //get a current date in a string format and correct locale date format
        String currentByDefaultFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(Calendar.getInstance().getTime());
        // US locale puts the month first, giving MM.dd.yyyy HH:mm instead of dd.MM.yyyy HH:mm.
        if (Locale.getDefault().equals(Locale.US))
            currentByDefaultFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm").format(Calendar.getInstance().getTime());

        ArrayList<String> dates = PrefsStore.getInstance(mContext).getStringList("date_list_of_scanned");
        ArrayList<String> colors = PrefsStore.getInstance(mContext).getStringList("color_list_of_scanned");
        ArrayList<String> storeImages = PrefsStore.getInstance(mContext).getStringList("store_images_list_of_scanned");
        ArrayList<String> favorites = PrefsStore.getInstance(mContext).getStringList("is_favorite_of_scanned");
        ArrayList<String> imagesData = PrefsStore.getInstance(mContext).getStringList("image_data_of_scanned");

        //delete item if it's already exist in list
        int indexToDelete = -1000;
        // The loop keeps the last index whose result equals the text, and the same index is
        // removed from every list, so a repeated scan moves to the end instead of appearing twice;
        // -1000 marks that no match was found.
        try {
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).equals(text))
                    indexToDelete = i;
            }
            if (indexToDelete != -1000) {
                titles.remove(indexToDelete);
                results.remove(indexToDelete);
                dates.remove(indexToDelete);
                colors.remove(indexToDelete);
                storeImages.remove(indexToDelete);
                favorites.remove(indexToDelete);
                imagesData.remove(indexToDelete);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //add items to lists
        titles.add("empty");
        // Each list is written back right after its append so the stored lists keep equal lengths;
        // new entries get the title "empty", black as the color and "false" as the favorite flag.
        PrefsStore.getInstance(mContext).putStringList("title_list_of_scanned", titles);
        results.add(text);
        PrefsStore.getInstance(mContext).putStringList("result_list_of_scanned", results);
        dates.add(currentByDefaultFormat);
        PrefsStore.getInstance(mContext).putStringList("date_list_of_scanned", dates);
        colors.add(Integer.toString(Color.BLACK));
        PrefsStore.getInstance(mContext).putStringList("color_list_of_scanned", colors);
        // Stores the global store_images setting as "true" or "false" with this entry, beside the
        // image path, which is "empty" when no photo was saved.
        boolean storeImagesFinalDecision = PrefsStore.getInstance(mActivity.getApplicationContext()).getBoolean("store_images", true);
        storeImages.add(String.valueOf(storeImagesFinalDecision));
        PrefsStore.getInstance(mContext).putStringList("store_images_list_of_scanned", storeImages);
        favorites.add("false");
        PrefsStore.getInstance(mContext).putStringList("is_favorite_of_scanned", favorites);
        imagesData.add(imagePath);
        PrefsStore.getInstance(mContext).putStringList("image_data_of_scanned", imagesData);

        // Called last, so navigation or the toast happens only after the history lists are
        // written.
        handleResult(text);
    }

    /**
     * Parses the raw text and starts a VIEW intent only for results parsed as URL, using the
     * parsed label as the address.
     */
    private void openLinkIfEnabled(boolean shouldOpenUrl, String text) {
        TaggedValue tv = ScanResultUtils.parseResult(text, mActivity);
        if (tv.getCode() == BarcodeType.URL && shouldOpenUrl) {
            Intent browserIntent = new Intent();
            browserIntent.setAction("android.intent.action.VIEW");
            browserIntent.setData(Uri.parse(tv.getLabel()));
            startActivity(browserIntent);
        }
    }

    /**
     * Builds the area of scannedBitmap that BitmapSaver crops, padded around the ZXing result
     * points.
     */
    private Rect buildCropRect(Result rawResult) {
        int l, r, t, b;
        // QR codes report bottom-left, top-left and top-right finder points, so for points
        // (200,600), (200,300), (500,300) the box is left 100, top 200, right 600, bottom 700.
        if (resultFormat == BarcodeFormat.QR_CODE) {
            b = (int) rawResult.getResultPoints()[0].getY() + 100;
            t = (int) rawResult.getResultPoints()[1].getY() - 100;
            l = (int) rawResult.getResultPoints()[1].getX() - 100;
            r = (int) rawResult.getResultPoints()[2].getX() + 100;

        } else {
            // Linear barcodes use only the first point with fixed margins, so a point at (300,400)
            // gives left 230, top 180, right 740, bottom 620.
            b = (int) rawResult.getResultPoints()[0].getY() + 220;
            t = (int) rawResult.getResultPoints()[0].getY() - 220;
            l = (int) rawResult.getResultPoints()[0].getX() - 70;
            r = (int) rawResult.getResultPoints()[0].getX() + 440;
        }

        return new Rect(l, t, r, b);
    }

    /**
     * Reads the dark and bulk_mode preferences once, when the view is created; setUserVisibleHint
     * refreshes the bulk label later.
     */
    private void initViews(View view) {
        //set all view instances
        mContentFrame = view.findViewById(R.id.content_frame);
        mFlashButton = view.findViewById(R.id.flash);
        mGalleryButton = view.findViewById(R.id.gallery);
        mCameraButton = view.findViewById(R.id.camera);
        noAdsButton = view.findViewById(R.id.no_ads_btn);
        zoomSeekBar = view.findViewById(R.id.seekBar);
        bulkModeText = view.findViewById(R.id.bulk_scan_mode_is_on);

        // Tints the zoom bar's progress with the dark or light accent color.
        if (PrefsStore.getInstance(mContext).getBoolean("dark", false))
            zoomSeekBar.getProgressDrawable().setColorFilter(mContext.getResources().getColor(R.color.scanner_accent_DARK), PorterDuff.Mode.SRC_ATOP);
        else
            zoomSeekBar.getProgressDrawable().setColorFilter(mContext.getResources().getColor(R.color.scanner_accent), PorterDuff.Mode.SRC_ATOP);

        if (PrefsStore.getInstance(mContext).getBoolean("bulk_mode", false))
            bulkModeText.setVisibility(View.VISIBLE);

        updateFlashIcon();
        AdManager.getInstance(mContext).loadBanner(view.findViewById(R.id.adViewScan), mActivity);
    }

    /**
     * In bulk mode the scanner stays on screen and a toast shows the parsed label with HTML
     * removed; otherwise ResultActivity is opened as a NEW_SCAN.
     */
    private void handleResult(final String result) {
        final boolean shouldOpenUrl = PrefsStore.getInstance(mContext).getBoolean("open_url", false);
        if (PrefsStore.getInstance(mContext).getBoolean("bulk_mode", false)) {
            bulkCount++;
            final String finalText = String.valueOf(Html.fromHtml(ScanResultUtils.parseResult(result, mActivity).getLabel()));
            //in bulk mode the interstitial is only considered on every third scan
            if (bulkCount == 3) {
                // When an interstitial is shown, the toast and link opening wait in onAdClosed, so
                // they run only after the ad is dismissed.
                if (AdManager.getInstance(mContext).showInterstitial()) {
                    AdManager.getInstance(mContext).getInterstitialAd().setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            Toast.makeText(mContext, finalText, Toast.LENGTH_SHORT).show();
                            openLinkIfEnabled(shouldOpenUrl, result);
                        }
                    });
                } else {
                    Toast.makeText(mContext, finalText, Toast.LENGTH_SHORT).show();
                    openLinkIfEnabled(shouldOpenUrl, result);
                }
                // Reset whether or not an ad was shown, so the next check comes three scans later.
                bulkCount = 0;
            } else {
                Toast.makeText(mContext, finalText, Toast.LENGTH_SHORT).show();
                openLinkIfEnabled(shouldOpenUrl, result);
            }
        } else {
            //show full screen ad and then go to result activity
            if (AdManager.getInstance(mContext).showInterstitial()) {
                AdManager.getInstance(mContext).getInterstitialAd().setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Only this closing path reloads the interstitial; the bulk-mode listener
                        // above does not.
                        AdManager.getInstance(mContext).loadInterstitial(mActivity);
                        ActivityNavigator.getInstance().navigate(mActivity, ResultActivity.class, false, BarcodeType.NEW_SCAN, 0);
                        openLinkIfEnabled(shouldOpenUrl, result);
                    }
                });
            } else {
                ActivityNavigator.getInstance().navigate(mActivity, ResultActivity.class, false, BarcodeType.NEW_SCAN, 0);
                openLinkIfEnabled(shouldOpenUrl, result);
            }
        }
    }

    /**
     * Copies the parsed label of resultText rather than the raw tagged text.
     */
    private void copyToClipboard(boolean shouldCopy) {
        if (shouldCopy) {
            String formattedResult = ScanResultUtils.parseResult(resultText, mActivity).getLabel();
            ScanResultUtils.copyToClipboard(mContext, formattedResult);
        }
    }

    /**
     * Creates a new player for each beep and releases it when playback completes.
     */
    private void playBeep(boolean shouldBeep) {
        if (shouldBeep) {
            beepPlayer = MediaPlayer.create(mActivity, R.raw.beep);
            beepPlayer.setOnCompletionListener(MediaPlayer::release);
            beepPlayer.start();
        }
    }

    /**
     * Vibrates for 100 milliseconds when enabled.
     */
    private void vibrate(boolean shouldVibrate) {
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (shouldVibrate)
            v.vibrate(100);
    }

    /**
     * Stops the camera, detaches the preview from any parent and clears the content frame, then
     * adds the preview back and starts the current camera; an error while stopping is ignored so
     * the restart still runs.
     */
    private void restartPreview() {
        try {
            mScannerView.stopCamera();
        } catch (Exception e) {
            //ignore
        }
        try {
            if (mScannerView != null) {

                // A view can have only one parent, so it is removed before being added to
                // mContentFrame again.
                if (mScannerView.getParent() != null) {
                    ((ViewGroup) mScannerView.getParent()).removeView(mScannerView);
                }

                //clear layout transitions and old views before adding the preview again
                try {
                    // Clearing the layout transition makes the removal and re-add of the preview
                    // take effect at once instead of animating.
                    mContentFrame.setLayoutTransition(null);
                    mContentFrame.removeAllViews();
                } catch (Exception e) {
                    //ignore
                }
                mContentFrame.addView(mScannerView);

                try {
                    // After the camera starts, this fragment is registered as the result handler,
                    // the flash is turned off in the icon, preference and field, and zoom goes
                    // back to 0; a failure here shows the restart-app message.
                    mScannerView.startCamera(currentCameraId);
                    mScannerView.resumeCameraPreview(this);
                    mFlashButton.setImageResource(R.drawable.ic_flash_on);
                    PrefsStore.getInstance(mContext).putBoolean("flash", false);
                    flashOn = false;
                    zoomSeekBar.setProgress(0);
                } catch (Exception e) {
                    Toast.makeText(mContext, getResources().getString(R.string.error_restart_app), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for any image type through a chooser; the result returns to onActivityResult with
     * request code PICK_IMAGE.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    /**
     * Icons follow the same rule as toggleFlash: ic_flash_off while the flash is on.
     */
    private void updateFlashIcon() {
        if (flashOn)
            mFlashButton.setImageResource(R.drawable.ic_flash_off);
        else
            mFlashButton.setImageResource(R.drawable.ic_flash_on);
    }

    private void setupHook() {

    }

    /**
     * Each button only calls its handler; the zoom bar passes every progress change to the camera.
     */
    private void setListeners() {
        mFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });

        mGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCameraSwitch();
            }
        });

        noAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanResultUtils.openAppStorePage(mActivity);
            }
        });


        // Registers this fragment for camera results, which needs mScannerView created in
        // onCreate.
        mScannerView.setResultHandler(this);

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates zoom on every change, whether from the user or from setProgress(0)
                // during a restart.
                mScannerView.setCameraZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Uses the application context for preferences and resources and the activity for the preview
     * and ads, and must run before any view code, since the other methods use these fields.
     */
    private void initScanner() {
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        flashOn = PrefsStore.getInstance(mContext).getBoolean("flash", false);

        mScannerView = new CameraPreview(mActivity);
        mScannerView.setSquareViewFinder(true);
        if (PrefsStore.getInstance(mContext).getBoolean("dark", false))
            mScannerView.setBorderColor(mContext.getResources().getColor(R.color.viewfinder_border_DARK));
        initCameras();
        // A device with no back camera leaves this at -1.
        currentCameraId = backCameraId;//start with back camera by default

        AdManager.getInstance(mContext).loadInterstitial(mActivity);
    }

    /**
     * Keeps the first front-facing and the first back-facing camera found; later cameras facing
     * the same way are skipped because the id is no longer -1.
     */
    private void initCameras() {
        int numOfCameras = Camera.getNumberOfCameras();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == -1)
                frontCameraId = i;
            else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId == -1)
                backCameraId = i;

        }
        PrefsStore.getInstance(mContext).putInt("", backCameraId);//save back camera id
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            InputStream imageStream = null;
            InputStream imageStream2 = null;
            Uri imageUri = data.getData();
            try {
                //scan barcode from bitmap
                imageStream = mActivity.getContentResolver().openInputStream(imageUri);
                // Two streams are opened because decoding the first one consumes it, and the
                // second is needed to decode again at a reduced size; both are closed in the
                // finally block.
                imageStream2 = mActivity.getContentResolver().openInputStream(imageUri);
                BinaryBitmap bmp = null;
                Result rawResult = null;
                try {
                    Bitmap fullBitmap = BitmapFactory.decodeStream(imageStream);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Sample size is width divided by 500, so a 2000-pixel-wide image decodes at a
                    // quarter of its size, while widths under 1000 give 0 or 1, which Android
                    // treats as full size.
                    options.inSampleSize = fullBitmap.getWidth() / 500;//downsample large images
                    scannedBitmap = BitmapFactory.decodeStream(imageStream2, null, options);
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    // Encodes the sampled bitmap as PNG bytes at quality 100, so each rotation
                    // attempt re-decodes the same pixels.
                    scannedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                    byte[] imageBytes = byteStream.toByteArray();
                    Reader reader = new MultiFormatReader();
                    EnumMap<DecodeHintType, Boolean> hints = new EnumMap<DecodeHintType, Boolean>(DecodeHintType.class);
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    //try decoding the image rotated in steps of 45 degrees
                    int numberOfPossibleChoices = 8;
                    // Tries 0, 45, 90 and so on up to 315 degrees and stops at the first angle
                    // that decodes; the nothing-found message is shown only after the eighth
                    // attempt fails.
                    for (int i = 0; i < numberOfPossibleChoices; i++) {
                        bmp = buildBinaryBitmap(imageBytes, (45 * i));
                        try {
                            rawResult = reader.decode(bmp, hints);
                            break;
                        } catch (NotFoundException e) {
                            if (i == numberOfPossibleChoices - 1) {//no barcode found at any angle
                                Toast.makeText(mContext, getResources().getString(R.string.error_nothing_find), Toast.LENGTH_SHORT).show();
                            }
                            continue;
                        }
                    }

                    resultFormat = rawResult.getBarcodeFormat();
                    // Two-dimensional formats keep their raw text; other formats get a type prefix
                    // that marks the result's kind.
                    if (resultFormat == BarcodeFormat.AZTEC || resultFormat == BarcodeFormat.PDF_417 || resultFormat == BarcodeFormat.DATA_MATRIX || resultFormat == BarcodeFormat.QR_CODE) {
                        resultText = rawResult.getText();
                    } else if (resultFormat == BarcodeFormat.EAN_13 && rawResult.getText().length() == 13 && (rawResult.getText().startsWith("978") || rawResult.getText().startsWith("979"))) {
                        // A 13-digit EAN-13 starting with 978 or 979 is a book number, so
                        // "9780306406157" becomes "isbn:9780306406157"; any other linear code gets
                        // "barcode:".
                        resultText = "isbn:" + rawResult.getText();
                    } else {
                        resultText = "barcode:" + rawResult.getText();
                    }
                    String filePath = "empty";
                    boolean shouldTakePhoto = PrefsStore.getInstance(mContext).getBoolean("take_photo", true);
                    boolean shouldStoreImages = PrefsStore.getInstance(mContext).getBoolean("store_images", true);

                    // The image is saved only when both take_photo and store_images are on; if
                    // cropping or saving throws, the path stays "empty" and the scan is still
                    // recorded.
                    if (shouldTakePhoto && shouldStoreImages) {
                        try {
                            Rect rec = buildCropRect(rawResult);
                            filePath = new BitmapSaver(scannedBitmap, rec, resultText, mActivity).saveImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //save result to history|list
                    saveToHistory(resultText, filePath);
                } catch (ChecksumException checksumException) {
                    Toast.makeText(mContext, getResources().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                    checksumException.printStackTrace();
                } catch (FormatException f) {
                    Toast.makeText(mContext, getResources().getString(R.string.error_format), Toast.LENGTH_SHORT).show();
                    f.printStackTrace();
                } catch (Exception e) {
                    Toast.makeText(mContext, getResources().getString(R.string.error_nothing_find), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                Toast.makeText(mContext, getResources().getString(R.string.error_file), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } finally {
                try {
                    if (imageStream != null) imageStream.close();
                    if (imageStream2 != null) imageStream2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onScanResult(Result rawResult) {
        if (scanningEnabled) {//ignore results while scanning is disabled
            resultFormat = rawResult.getBarcodeFormat();
            if (resultFormat == BarcodeFormat.AZTEC || resultFormat == BarcodeFormat.PDF_417 || resultFormat == BarcodeFormat.DATA_MATRIX || resultFormat == BarcodeFormat.QR_CODE) {
                resultText = rawResult.getText();
            } else if (resultFormat == BarcodeFormat.EAN_13 && rawResult.getText().length() == 13 && (rawResult.getText().startsWith("978") || rawResult.getText().startsWith("979"))) {
                resultText = "isbn:" + rawResult.getText();
            } else {
                resultText = "barcode:" + rawResult.getText();
            }
            String filePath = "empty";
            boolean shouldTakePhoto = PrefsStore.getInstance(mContext).getBoolean("take_photo", true);
            boolean shouldStoreImages = PrefsStore.getInstance(mContext).getBoolean("store_images", true);
            if (shouldTakePhoto && shouldStoreImages) {
                CameraCapture cm = new CameraCapture(mScannerView, mActivity);
                filePath = cm.captureAndSave();
            }
            saveToHistory(resultText, filePath);
        }
        // Runs even when scanning is disabled, re-registering this fragment so the scanner keeps
        // delivering results.
        mScannerView.resumeCameraPreview(this);//resume scanner view
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mScannerView != null) {
                mScannerView.stopCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        restartPreview();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScanner();
        initFormats();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (mScannerView != null) {
            if (visible) {
                mScannerView.setFlash(flashOn);
                if (flashOn)
                    mFlashButton.setImageResource(R.drawable.ic_flash_off);
                else
                    mFlashButton.setImageResource(R.drawable.ic_flash_on);
                scanningEnabled = true;
            } else {
                mScannerView.setFlash(false);
                mFlashButton.setImageResource(R.drawable.ic_flash_on);
                scanningEnabled = false;
            }
        }
        if (visible) {
            try {
                // Re-reads bulk_mode when the fragment becomes visible, so a change made on
                // another screen shows or hides the label.
                if (PrefsStore.getInstance(mContext).getBoolean("bulk_mode", false))
                    bulkModeText.setVisibility(View.VISIBLE);
                else
                    bulkModeText.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
