/*
 * Activity that turns miles driven and litres used into mpg (imperial gallons), litres per 100 km
 * and km per litre, and recalculates on every edit to either input. onCreate first shows or
 * removes the banner ad depending on the unlock state, then fills the results once and attaches
 * text watchers to both fields. calculateResults reads both fields afresh on each call, so no
 * state is kept between edits. Calculation and setup errors appear in an alert dialog, while ad
 * setup errors are only logged.
 */
package uk.co.zentano.mpgcalc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;

public class Calculator extends Activity {

    private static final String TAG = "Calc";

    /**
     * Litres in one imperial gallon; dividing litres by this gives the gallons used for the mpg
     * figure.
     */
    private static final Double LITRES_PER_GALLON = 4.54609188;     // Imperial gallon

    /**
     * Turns miles into km for the two metric results.
     */
    private static final Double KM_PER_MILE = 1.609344;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        // Ad setup has its own try block, so a failure there is only logged and the calculator
        // below is still set up.
        try {
            // Set up ads
            LinearLayout llSpacer = findViewById(R.id.spacer);
            RelativeLayout rlCalcMain = findViewById(R.id.calcMain);
            initialiseAds(new Unlocked().isUnlocked(this), llSpacer, rlCalcMain);

        } catch (Exception ex) {
            Log.v(TAG, ex.toString());
        }

        try {
            // Fills the results from whatever the fields hold before any edit, so the screen never
            // starts with blank results.
            calculateResults();

            // Set up for the text changing
            EditText txtCalculatorMiles = findViewById(R.id.txtCalculatorMiles);

            txtCalculatorMiles.addTextChangedListener(new TextWatcher() {
                                                          @Override
                                                          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                          }

                                                          @Override
                                                          public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                              // onTextChanged runs after the new text is in place,
                                                              // so calculateResults reads the edited value.
                                                              calculateResults();
                                                          }

                                                          @Override
                                                          public void afterTextChanged(Editable s) {
                                                      }
            });

            EditText txtCalculatorLitres = findViewById(R.id.txtCalculatorLitres);

            txtCalculatorLitres.addTextChangedListener(new TextWatcher() {
                 @Override
                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                 }

                 @Override
                 public void onTextChanged(CharSequence s, int start, int before, int count) {

                     calculateResults();
                 }

                 @Override
                 public void afterTextChanged(Editable s) {
                 }

             });

        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * When unlocked, the ad view and the spacer are hidden and also removed from the main layout,
     * so the space they took is freed; otherwise the ad view is handed to Ads.adsGo to load.
     */
    private void initialiseAds(boolean fUnlocked, LinearLayout llSpacer, RelativeLayout rlCalcMain) {

        AdView mAdView = findViewById(R.id.adView);
        if (fUnlocked) {
            Log.d(TAG, "initialiseAds: Unlocked.  No ads");
            mAdView.setVisibility(View.GONE);
            rlCalcMain.removeView(mAdView);
            llSpacer.setVisibility(View.GONE);
            rlCalcMain.removeView(llSpacer);

        } else {
            Log.d(TAG, "initialiseAds: Loading ads");
            Ads.adsGo(this, mAdView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calculator, menu);
        return true;
    }

    /**
     * Shows the exception text in a dialog titled with the app name; the OK button has no
     * listener, so it only dismisses the dialog.
     */
    private void handleError(Exception ex) {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(ex.toString())
                .setPositiveButton(getString(R.string.ok), null)
                .create();

        alertDialog.show();

    }

    /**
     * Example: 300 miles and 45 litres give 45 / 4.54609188 ≈ 9.8986 gallons, so 30.31 mpg;
     * 482.8032 km, so 9.32 l/100km and 10.73 km/l.
     */
    @SuppressLint("DefaultLocale")
    private void calculateResults() {

        try {

            // These stay as "N/A" when either field does not parse, for example when a field is
            // empty.
            String sResultLitresPer100km = "N/A";
            String sResultKmPerLitre = "N/A";
            String sResultMpg = "N/A";

            EditText txtCalculatorMiles = findViewById(R.id.txtCalculatorMiles);
            EditText txtCalculatorLitres = findViewById(R.id.txtCalculatorLitres);

            Log.v(TAG, "Miles: " + txtCalculatorMiles.getText());
            Log.v(TAG, "Litres: " + txtCalculatorLitres.getText());

            // Both fields must parse as doubles. Zero litres divides by zero in double arithmetic,
            // which gives an infinite or NaN value rather than an exception.
            if (isNumeric(txtCalculatorMiles.getText().toString()) && isNumeric(txtCalculatorLitres.getText().toString())) {

                Double fMiles = Double.parseDouble(txtCalculatorMiles.getText().toString());
                Double fKms = fMiles * KM_PER_MILE;
                Double fLitres = Double.parseDouble(txtCalculatorLitres.getText().toString());
                Double fGallons = fLitres / LITRES_PER_GALLON;
                Double fMpg = fMiles / fGallons;

                // The "0.00" pattern always shows two decimals and at least one integer digit. The
                // separators follow the default locale.
                sResultMpg = (new DecimalFormat("0.00")).format(fMpg) + " mpg";

                // Litres per 100 km is the inverse of km per litre, scaled by 100.
                Double fLitresPer100km = (fLitres / fKms) * 100;

                sResultLitresPer100km = (new DecimalFormat("0.00")).format(fLitresPer100km) + " l/100km";

                Double fKmsPerLitre = fKms / fLitres;

                sResultKmPerLitre = (new DecimalFormat("0.00")).format(fKmsPerLitre) + " km/l";

            }

            // All three results are written even when they are "N/A", so values from an earlier
            // valid input are replaced.
            TextView txtCalculatorMpgResult = findViewById(R.id.txtCalculatorMpgResult);
            txtCalculatorMpgResult.setText(sResultMpg);

            TextView txtCalculatorLitresPer100kmResult = findViewById(R.id.txtCalculatorLitresPer100kmResult);
            txtCalculatorLitresPer100kmResult.setText(sResultLitresPer100km);

            TextView txtCalculatorResultKmPerLitreResult = findViewById(R.id.txtCalculatorResultKmPerLitreResult);
            txtCalculatorResultKmPerLitreResult.setText(sResultKmPerLitre);

        } catch (Exception ex) {
            handleError(ex);
        }

    }

    /**
     * Counts as numeric whatever Double.parseDouble accepts; empty text throws
     * NumberFormatException, so it returns false.
     */
    public static boolean isNumeric(String str) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
