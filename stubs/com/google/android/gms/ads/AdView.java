// Stand-in for Google Mobile Ads' AdView, which is not served here: a plain banner-high View that
// shows only its background colour as a placeholder. loadAd fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    private AdSize ad_size = AdSize.SMART_BANNER;

    public AdView(Context context)
    {
        super(context);
    }

    public void setAdSize(AdSize ad_size)
    {
        this.ad_size = ad_size;
        requestLayout();
    }

    public void setAdUnitId(String ad_unit_id)
    {
        // No ad network here, so the unit is not used.
    }

    public void loadAd(AdRequest ad_request)
    {
        // No ad network here: the placeholder stays as it is.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = (int) (ad_size.getHeight() * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
