// Stand-in for UMeng's game agent, which the registry does not serve: each call is logged and
// handed on to the served MobclickAgent.
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class UMGameAgent {
    private static final String TAG = "UMGameAgent";
    private static Context context;

    private static void log(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        Log.d(TAG, line.toString());
    }

    public static void init(Context ctx) {
        log("init");
        context = ctx.getApplicationContext();
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_GAME);
    }

    public static void setPageCollectionMode(MobclickAgent.PageMode mode) {
        log("setPageCollectionMode", mode);
        MobclickAgent.setPageCollectionMode(mode);
    }

    public static void onProfileSignIn(String userId) {
        log("onProfileSignIn", userId);
        MobclickAgent.onProfileSignIn(userId);
    }

    public static void onProfileSignIn(String provider, String userId) {
        log("onProfileSignIn", provider, userId);
        MobclickAgent.onProfileSignIn(provider, userId);
    }

    public static void onProfileSignOff() {
        log("onProfileSignOff");
        MobclickAgent.onProfileSignOff();
    }

    public static void onPause(Context ctx) {
        log("onPause");
        MobclickAgent.onPause(ctx);
    }

    public static void onResume(Context ctx) {
        log("onResume");
        MobclickAgent.onResume(ctx);
    }

    public static void onPageStart(String page) {
        log("onPageStart", page);
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        log("onPageEnd", page);
        MobclickAgent.onPageEnd(page);
    }

    private static void level(String status, String levelId) {
        log(status + "Level", levelId);
        MobclickAgent.onEvent(context, "level_" + status, levelId);
    }

    public static void startLevel(String levelId) {
        level("start", levelId);
    }

    public static void finishLevel(String levelId) {
        level("finish", levelId);
    }

    public static void failLevel(String levelId) {
        level("fail", levelId);
    }

    public static void setPlayerLevel(int level) {
        log("setPlayerLevel", level);
        MobclickAgent.onEvent(context, "player_level", String.valueOf(level));
    }

    public static void onEvent(Context ctx, String eventId, String label) {
        log("onEvent", eventId, label);
        MobclickAgent.onEvent(ctx, eventId, label);
    }

    public static void onEvent(Context ctx, String eventId, Map<String, String> map) {
        log("onEvent", eventId, new java.util.TreeMap<>(map));
        MobclickAgent.onEvent(ctx, eventId, map);
    }
}
