// Stand-in for the ad SDK's ad types.
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_REWARDED_VIDEO,
    AD_INTERSTITIAL
}
