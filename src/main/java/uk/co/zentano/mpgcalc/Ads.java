/*
 * Sets up the Mobile Ads SDK with a fixed list of test device identifiers, starts the SDK, and
 * asks the given banner view to load an ad. The calculator screen calls it when the app is not
 * unlocked.
 */
package uk.co.zentano.mpgcalc;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

public class Ads {

    private static final String TAG = "Ads";

    public static void adsGo(Context mContext, AdView adView) {

        // Set up test device IDs
        List<String> testDeviceIds;
        testDeviceIds = Arrays.asList("A81A7201490611F5BC9136CFEEF22F07", "A33B934C75FB44603A15094A5DF269F6");
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();

        // The request configuration is set before initialising and before any request is built, so
        // the test device list applies to the ad loaded below.
        MobileAds.setRequestConfiguration(configuration);
        // The completion callback is empty, so the load below runs straight away and does not wait
        // for initialisation to finish.
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Initialisation is done
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Logs whether this device matched the test list, which shows in debug output whether the
        // configuration took effect.
        Log.d(TAG, "adsGo: Test device: " + adRequest.isTestDevice(mContext));

    }

}
