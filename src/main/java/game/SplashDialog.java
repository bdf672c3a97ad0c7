/*
 * A single full-screen splash dialog with a static handle, shown at startup and closed through its
 * main-thread handler. Message 0 fills in the background and cycles a loading tip with one to
 * three dots every 300 ms, and message 1 dismisses the dialog. Display timing is measured from
 * mStartTime, so the splash stays visible for at least 1500 ms.
 */
package game;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilio.pyld.R;

import fenlavel.FenlaVel;

public class SplashDialog extends Dialog {

    /**
     * Set in onCreate, which runs inside show(), and cleared in onStop or on dismiss. ShowSplash
     * uses it to prevent a second dialog.
     */
    private static SplashDialog currentInstance;

    private ImageView mBGImageView;
    private ImageView mLogoView;
    private TextView mTipsView;

    private long mStartTime;

    /**
     * The tip texts that message 0 cycles through; empty means no animation.
     */
    private String[] mTips = {};
    private int curTipsIndex = 0;

    private SplashDialog(Context context){
        super(context, R.style.Splash);
    }

    public static SplashDialog currentSplash() {
        return currentInstance;
    }

    public static void ShowSplash(Context context) {
        if (currentInstance == null) {
            new SplashDialog(context).showSplash();
        }
    }

    public void showSplash() {
        this.show();
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Keeps the splash up for at least 1500 ms from mStartTime. Example: shown 400 ms ago gives a
     * 1100 ms delay, and shown 2000 ms ago gives the 50 ms minimum.
     */
    public void dismissSplash() {
        if (currentInstance != null) {
            long interval = Math.max(50, 1500 - (System.currentTimeMillis() - mStartTime));
            mSplashHandler.sendEmptyMessageDelayed(1, interval);
        }
    }

    /**
     * mTipsView is null until onCreate, so before that only mTips is replaced and no animation
     * starts. The first step is delayed until 1500 ms after mStartTime.
     */
    public void showLoading(final String loadingTxt) {
        if (loadingTxt == null || loadingTxt.equals(""))
            mTips = new String[]{};
        else
            mTips = new String[]{ loadingTxt + ".", loadingTxt + "..", loadingTxt + "...", };

        if (mTipsView != null && mTips.length > 0) {
            curTipsIndex = 0;

            long interval = System.currentTimeMillis() - mStartTime;
            if (interval >= 1500)
                mSplashHandler.sendEmptyMessage(0);
            else
                mSplashHandler.sendEmptyMessageDelayed(0, 1500 - interval);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentInstance = this;

        setContentView(R.layout.splash_dialog);

        mTipsView = findViewById(R.id.tipsView);
        mLogoView = findViewById(R.id.logoView);
        mBGImageView = findViewById(R.id.bgImageView);

        mLogoView.setImageResource(R.drawable.joyluck);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FenlaVel.OnPageStart("Splash");
    }

    @Override
    protected void onStop() {
        super.onStop();

        currentInstance = null;
        FenlaVel.OnPageEnd("Splash");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Prevent BACK KEY event from triggering onBackPress()
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    Handler mSplashHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:{
                    // Dropping queued steps first stops repeated showLoading calls from running
                    // several tip loops at once.
                    mSplashHandler.removeMessages(0);

                    if (currentInstance == null) break;

                    // The first time the background is shown, mStartTime is reset, so the 1500 ms
                    // minimum in dismissSplash counts from that moment.
                    if (mBGImageView != null && mBGImageView.getVisibility() != View.VISIBLE) {
                        mStartTime = System.currentTimeMillis();
                        mBGImageView.setVisibility(View.VISIBLE);
                    }

                    if (mTipsView != null && mTipsView.getVisibility() != View.VISIBLE) {
                        mTipsView.setVisibility(View.VISIBLE);
                    }

                    if (mTips.length > 0) {
                        mTipsView.setText(mTips[curTipsIndex]);

                        // With three tips the index runs 0, 1, 2, 0, and so on, one step every 300
                        // ms until dismissal.
                        curTipsIndex = (curTipsIndex + 1) % mTips.length;

                        mSplashHandler.sendEmptyMessageDelayed(0, 300);
                    }
                    break;
                }

                case 1:{
                    // Pending tip steps and repeat dismiss messages are cleared before the dialog
                    // closes.
                    mSplashHandler.removeMessages(0);
                    mSplashHandler.removeMessages(1);

                    if (currentInstance != null) {
                        currentInstance.dismiss();
                        currentInstance = null;
                    }
                    break;
                }
            }
        }
    };
}
