/*
 * Connects game script requests to an ad SDK. onCreate initializes the SDK and keeps the context.
 * Each load call parses an "id|event" string, recycles the previous worker of that kind, creates a
 * new one and starts loading. Results go back through JSBridge: a load that fails or throws
 * reports false, and a loaded ad is shown at once and then reported true. One lazily created
 * instance holds the current worker for each ad kind, and onDestroy recycles them. onCreate must
 * run before any load call, because workers are built from the stored context.
 */
package adutil;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

import game.JSBridge;

public class ADUtil  {

    private static ADUtil instance = null;
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static ADUtil getInstance()
    {
        if (instance == null) {
            instance = new ADUtil();
        }
        
        return instance;
    }

    private ADUtil() {}
    
    /**
     * Set only by onCreate and stays null until then. loadInterstitialAd casts it to Activity to
     * reach the window's decor view.
     */
    private Context context;
    /**
     * Holds the second field of the last non-empty rewarded parameter, or empty when that
     * parameter had no "|"; it is reset on each such request.
     */
    private String rewardedAdEvent = "";
    private String interstitialAdEvent = "";
	private IAdWorker mInterstitialAdWorker;
    private IRewardVideoAdWorker mRewardVideoAdWorker;
    private String appid = "YOUR_APP_ID";
    private String appkey = "YOUR_APP_KEY";
    private static final String APP_TOKEN = "fake_app_token";
    
    public void onCreate(Context _context) 
    {
    	// Workers created later by the load methods are built from this context.
    	context = _context;
        MimoSdk.setDebug(false);
        // Both init callbacks are empty, so load calls do not wait for init and an init failure is
        // not reported to the game.
        MimoSdk.init(context, appid, appkey, APP_TOKEN, new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
                //Sdk初始化成功
            }

            @Override
            public void onSdkInitFailed() {
                //Sdk初始化失败
            }
        });
    }

    /**
     * Recycles the most recent rewarded and interstitial workers. If no ad of a kind was ever
     * requested, its field is null, and the exception is swallowed.
     */
    public void onDestroy()
    {
        try{
            mRewardVideoAdWorker.recycle();
        }catch (Exception e) {
		}
        try{
            mInterstitialAdWorker.recycle();
        }catch (Exception e) {
		}
    }
	
	public void requestAdPermission()
	{
	}

    //单次激励广告加载回调监听器
	private class RewardVideoListener implements MimoRewardVideoListener {
		/**
		 * The worker this listener was created for; onAdLoaded shows this one rather than reading
		 * the outer field.
		 */
		private IRewardVideoAdWorker mAdWorker;
		public RewardVideoListener(IRewardVideoAdWorker worker){
		    mAdWorker = worker;
		}
	    @Override
	    public void onAdPresent() {

	    }

	    @Override
	    public void onAdClick() {

	    }

	    @Override
	    public void onAdDismissed() {

	    }

	    @Override
	    public void onVideoStart() {

	    }

	    @Override
	    public void onVideoPause() {

	    }

	    @Override
	    public void onVideoComplete() {

	    }

	    @Override
	    public void onStimulateSuccess() {

	    }
	    
		@Override 
		public void onAdFailed(String message){
	    	// Failure goes to the game, and the worker stays in the field until the next request
	    	// or onDestroy recycles it.
	    	JSBridge.OnLoadRewardAd(false); 
		}

		@Override
		public void onAdLoaded(int size) {
		    try{
			// Shows this listener's own worker, which a later loadRewardedAd call does not replace.
			mAdWorker.show();
		    }catch(Exception e){
		    }
	    	// Sent even when show throws, because that exception is swallowed above.
	    	JSBridge.OnLoadRewardAd(true); 
		}
	}
    
    //加载激励广告，参数格式为 "广告ID|事件名"，事件名可省略
    public void loadRewardedAd(String param)
    {
        if (param == null || param.isEmpty()) {
        	JSBridge.OnLoadRewardAd(false);
			return;
        }
        rewardedAdEvent = "";
        // Example: "abc|reward" gives adId "abc" and event "reward", while "abc" alone leaves the
        // event empty.
        String[] params = param.split("\\|");
        if (params.length > 1) {
        	rewardedAdEvent = params[1];
        }
        String adId = params[0];
        
    	// Any SDK exception here reports failure to JS for this request.
    	try{
            // The old worker is recycled before the field is overwritten, because after that
            // nothing here refers to it.
            if (mRewardVideoAdWorker != null) {
                mRewardVideoAdWorker.recycle();  //建议：如果一个view不再使用，可以调用此方法回收view
            }
            mRewardVideoAdWorker = AdWorkerFactory.getRewardVideoAdWorker(context,adId, AdType.AD_REWARDED_VIDEO);
            // The new worker is passed to its own listener, so each callback shows the worker that
            // loaded.
            mRewardVideoAdWorker.setListener(new RewardVideoListener(mRewardVideoAdWorker));
            // A load is started only when the new worker is not ready yet.
            if (!mRewardVideoAdWorker.isReady()) {
            	mRewardVideoAdWorker.load();
            }
    	}catch(Exception e){
        	JSBridge.OnLoadRewardAd(false);
    	}
    }
    
    public void preloadRewardedAd(String params[])
    {
    }
    
    //加载插屏广告，参数格式为 "广告ID|事件名"，事件名可省略
    public void loadInterstitialAd(String param)
    {
        if (param == null || param.isEmpty()) {
        	JSBridge.OnLoadInterstitialAd(false);
			return;
        }
        interstitialAdEvent = "";
        String[] params = param.split("\\|");
        if (params.length > 1) {
        	interstitialAdEvent = params[1];
        }
        String adId = params[0];
        
    	try{
			if (mInterstitialAdWorker != null) {
				mInterstitialAdWorker.recycle();
			}
			// Requires context to be an Activity; otherwise the cast throws and the catch reports
			// false. The decor view is the container the SDK gets for the interstitial.
			mInterstitialAdWorker = AdWorkerFactory.getAdWorker(context, (ViewGroup) ((Activity)context).getWindow().getDecorView(),
		               new MimoAdListener() {
		                   @Override
		                   public void onAdPresent() {

		                   }

		                   @Override
		                   public void onAdClick() {

		                   }

		                   @Override
		                   public void onAdDismissed() {

		                   }

		                   @Override
		                   public void onAdFailed(String message) {
		 		            	JSBridge.OnLoadInterstitialAd(false); 
		                   }

		                   @Override
		                   public void onAdLoaded(int size) {
				                try{
						    		// A show failure is swallowed, so the game is still told true.
						    		mInterstitialAdWorker.show();
				                }catch(Exception e){
				                }
				                JSBridge.OnLoadInterstitialAd(true); 
		                   }

		                   @Override
		                   public void onStimulateSuccess() {

		                   }
		               }, AdType.AD_INTERSTITIAL);
		        	// Unlike the rewarded worker, this worker receives the ad id at load time
		        	// rather than at creation.
		        	mInterstitialAdWorker.load(adId);//加载广告
		}catch(Exception e){
			JSBridge.OnLoadInterstitialAd(false);
		}
    }
    
    public void preloadInterstitialAd(String params[])
    {
    }
}
