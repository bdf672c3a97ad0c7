// Stand-in for the ad SDK's download reporter: a(reason) on failure, c() on success.
package com.miui.zeus.utils.c;

public interface i {
    void a(String reason);

    void c();
}
