// Stand-in for the ad SDK's worker of an interstitial ad.
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
    void load(String adId);

    void show();

    void recycle();
}
