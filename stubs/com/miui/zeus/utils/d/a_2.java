// Stand-in for the ad SDK's logged runnable: an exception from execute() is logged, not thrown.
package com.miui.zeus.utils.d;

import android.util.Log;

import com.miui.zeus.b.e;

public abstract class a_2 implements Runnable {
    private final String tag;
    private final String message;

    public a_2(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    protected abstract void execute();

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception ex) {
            Log.e(e.b(tag), message, ex);
        }
    }
}
