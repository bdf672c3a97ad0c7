// Stand-in for the ad SDK's background executor.
package com.miui.zeus.utils.f;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a_2 {
    public static final ExecutorService a = Executors.newSingleThreadExecutor();
}
