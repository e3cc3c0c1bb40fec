/*
 * Starts the main activity and checks, in one test, the state that a first launch leaves in the
 * locked, ad-supported build. It covers the four tabs, the about dialog, the version saved in the
 * activity's private preferences and which layouts are shown.
 */
package uk.co.zentano.mpgcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does: MPGCalc from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Fixtures {

    @Test
    public void startsFromTheLauncherWithFourTabsAndTheAboutDialog() {
        MPGCalc activity = startMain();

        TabHost tabHost = activity.getTabHost();
        for (String tag : new String[]{MPGCalc.TAB_EDIT, MPGCalc.TAB_DATA, MPGCalc.TAB_SUMMARY, MPGCalc.TAB_CHART})
            assertNotNull(tag, shadowOf(tabHost).getSpecByTag(tag));

        // The about dialog is showing on this launch, and its locked/unlocked text reads as the
        // ad-supported string.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.about_adsupported),
                ((TextView) about.findViewById(R.id.txtLockedUnlocked)).getText().toString());

        assertEquals("2.0.47", activity.getPreferences(Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.setting_show_about_version), ""));

        // With the app locked, the fuel type section is hidden and the spam layout is shown.
        assertFalse(new Unlocked().isUnlocked(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutFuelType).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSpam).getVisibility());
    }
}
