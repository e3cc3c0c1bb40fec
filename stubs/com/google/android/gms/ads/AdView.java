// Stand-in for the ad service's banner view (not served here): a view a layout can inflate that
// never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows no ad: there is no ad service behind this stand-in. */
    public void loadAd(AdRequest adRequest) {
    }
}
