// Stand-in for the ad SDK's workers: once MimoSdk.init ran, a load of a non-empty ad id answers
// onAdLoaded on the main thread and any other load onAdFailed; show presents the loaded ad. A
// recycled worker is released: its loads, pending ones too, answer onAdFailed.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {

    public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String adId, AdType type) {
        return new AdWorker(adId, null, type);
    }

    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
        return new AdWorker(null, listener, type);
    }

    private static class AdWorker implements IAdWorker, IRewardVideoAdWorker {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final AdType type;
        private String adId;
        private MimoAdListener listener;
        private boolean loaded;
        private boolean recycled;

        AdWorker(String adId, MimoAdListener listener, AdType type) {
            this.adId = adId;
            this.listener = listener;
            this.type = type;
        }

        @Override
        public void setListener(MimoRewardVideoListener listener) {
            this.listener = listener;
        }

        @Override
        public void load(String adId) {
            this.adId = adId;
            load();
        }

        @Override
        public void load() {
            boolean ok = MimoSdk.isInitialised() && adId != null && !adId.isEmpty() && !recycled;
            Log.i("MimoSdk", "load " + type + " " + adId + (ok ? " loaded" : " failed"));
            handler.post(() -> {
                loaded = ok && !recycled;
                if (loaded) {
                    listener.onAdLoaded(1);
                } else {
                    listener.onAdFailed("no ad for '" + adId + "'");
                }
            });
        }

        @Override
        public boolean isReady() {
            return loaded;
        }

        @Override
        public void show() {
            if (loaded) {
                Log.i("MimoSdk", "show " + type + " " + adId);
                listener.onAdPresent();
            }
        }

        @Override
        public void recycle() {
            recycled = true;
            loaded = false;
        }
    }
}
