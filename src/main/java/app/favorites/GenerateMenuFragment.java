/*
 * Shows a menu of generator rows, each of which opens GenerateActivity with a "type" extra holding
 * one BarcodeType. onCreate first resolves the host activity and its application context and asks
 * AdManager to load an interstitial. onCreateView then inflates the layout, binds the rows and a
 * banner frame, and attaches the click listeners. Every click goes through startWithAd, which
 * starts the activity at once or waits until an interstitial is closed. All rows share one Intent,
 * so each click overwrites its "type" extra before launching.
 */
package app.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.galtevik.barcode.scanner.reader.generator.free.data.constants.BarcodeType;

import com.bqbchd.qbs.scanner.reader.R;
import com.google.android.gms.ads.AdListener;
import com.galtevik.barcode.scanner.reader.generator.free.activity.GenerateActivity;
import com.galtevik.barcode.scanner.reader.generator.free.utility.AdManager;

public class GenerateMenuFragment extends Fragment {
    /**
     * Both are set in initContext from onCreate, so they are non-null by the time onCreateView and
     * the click handlers run; context holds the application context, not the activity.
     */
    private Context context;
    private Activity activity;
    private LinearLayout
            textGenLayout,
            vcardGenLayout,
            urlGenLayout,
            wifiGenLayout,
            emailGenLayout,
            barcodeGenLayout,
            smsGenLayout,
            phoneGenLayout,
            locationGenLayout,
            eventGenLayout,
            clipboardGenLayout,
            applicationGenLayout;

    /**
     * Math.random() times 10, cast to int, gives 0 to 9, so the first test passes for 0 to 3, four
     * draws in ten: 0.37 gives 3 and passes, 0.41 gives 4 and falls to the else.
     * showInterstitial() is only called when the draw passes, and the activity starts directly
     * whenever either test fails.
     */
    private void startWithAd(final Intent intent) {
        // Sometimes show an interstitial ad before starting the activity
        if ((int)(Math.random() * 10) < 4 && AdManager.getInstance(context).showInterstitial()) {
            // The launch waits for onAdClosed, which first asks for the next interstitial to load
            // and then starts the intent.
            AdManager.getInstance(context).getInterstitialAd().setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AdManager.getInstance(context).loadInterstitial(activity);
                    startActivity(intent);
                }
            });
        } else {
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_generate_menu,
                container, false);
        // bindViews must run before setListeners, because the listeners are attached to the fields
        // it fills.
        bindViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so activity and context are ready for bindViews and
        // the banner load.
        initContext();
    }

    private void bindViews(View v){
        // Bind every layout
        textGenLayout = v.findViewById(R.id.text_gen);
        vcardGenLayout = v.findViewById(R.id.vcard_gen);
        urlGenLayout = v.findViewById(R.id.url_gen);
        wifiGenLayout = v.findViewById(R.id.wifi_gen);
        emailGenLayout = v.findViewById(R.id.email_gen);
        barcodeGenLayout = v.findViewById(R.id.barcode_gen);
        smsGenLayout = v.findViewById(R.id.sms_gen);
        phoneGenLayout = v.findViewById(R.id.phone_gen);
        locationGenLayout = v.findViewById(R.id.location_gen);
        eventGenLayout = v.findViewById(R.id.event_gen);
        clipboardGenLayout = v.findViewById(R.id.clipboard_gen);
        applicationGenLayout = v.findViewById(R.id.application_gen);

        // Banner
        FrameLayout bannerFrame = v.findViewById(R.id.adViewSelectGenerate);
        // The banner load uses the context and activity set in initContext.
        AdManager.getInstance(context).loadBanner(bannerFrame,activity);
    }

    /**
     * One Intent built here is reused by every row; putExtra replaces the "type" value, so only
     * the last tapped row's type is sent.
     */
    private void setListeners(){
        // Set on click listeners
        final Intent intent = new Intent(activity, GenerateActivity.class);
        textGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.TEXT);
            startWithAd(intent);
        });
        vcardGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.CONTACT);
            startWithAd(intent);
        });
        urlGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.URL);
            startWithAd(intent);
        });
        wifiGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.WIFI);
            startWithAd(intent);
        });
        emailGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.EMAIL);
            startWithAd(intent);
        });
        barcodeGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.BARCODE);
            startWithAd(intent);
        });
        smsGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.SMS);
            startWithAd(intent);
        });
        phoneGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.PHONE);
            startWithAd(intent);
        });
        locationGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.GEO);
            startWithAd(intent);
        });
        eventGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.EVENT);
            startWithAd(intent);
        });
        clipboardGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.CLIPBOARD);
            startWithAd(intent);
        });
        applicationGenLayout.setOnClickListener(v -> {
            intent.putExtra("type", BarcodeType.APP);
            startWithAd(intent);
        });
    }

    private void initContext(){
        activity = getActivity();
        context = activity.getApplicationContext();

        // Load Ad
        AdManager.getInstance(context).loadInterstitial(activity);
    }


}
