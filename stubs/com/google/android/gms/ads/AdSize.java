// Stand-in for Google Mobile Ads' AdSize, which is not served here: a banner's height in dp.
package com.google.android.gms.ads;

public class AdSize
{
    /** Full width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height_dp;

    private AdSize(int height_dp)
    {
        this.height_dp = height_dp;
    }

    public int getHeight()
    {
        return height_dp;
    }
}
