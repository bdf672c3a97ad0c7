// Stand-in for the ad SDK's download listener.
package com.miui.zeus.utils.f;

public interface b {
    /** Progress in whole percent. */
    void a(String key, int progress);

    /** The download started. */
    void a(String key);

    /** The download succeeded. */
    void b(String key);

    /** The download failed, with the reason. */
    void a(String key, String reason);
}
