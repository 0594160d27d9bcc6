// Stand-in for Google Mobile Ads' AdRequest, which is not served here. No ad server is asked for
// anything, so the test device IDs are only accepted.
package com.google.android.gms.ads;

public class AdRequest
{
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder
    {
        public Builder addTestDevice(String device_id)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
