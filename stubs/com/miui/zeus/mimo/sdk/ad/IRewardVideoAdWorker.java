// Stand-in for the ad SDK's worker of a rewarded video ad.
package com.miui.zeus.mimo.sdk.ad;

import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

public interface IRewardVideoAdWorker {
    void setListener(MimoRewardVideoListener listener);

    void recycle();

    boolean isReady();

    void load();

    void show();
}
