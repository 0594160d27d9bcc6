/*
 * Builds a banner ad request that marks both the device named by the test_device_id string
 * resource and the emulator as test devices. It then creates a black smart-banner view for the
 * given ad unit, starts loading the ad and appends the view to the supplied layout.
 */
package com.dormefen.infinitycalculator;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdLoader
{
    public static void load(Context context, String ad_unit, LinearLayout parent_layout)
    {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        adRequestBuilder.addTestDevice(context.getString(R.string.test_device_id))

                // Generic Android SDK gets this device ID
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        AdView ad_view = new AdView(context);
        ad_view.setBackgroundColor(Color.BLACK);
        ad_view.setAdSize(AdSize.SMART_BANNER);
        ad_view.setAdUnitId(ad_unit);
        AdRequest ad_request = adRequestBuilder.build();
        ad_view.loadAd(ad_request);
        parent_layout.addView(ad_view);
    }
}
