package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics library's MobclickAgent, written from this app's calls. It does
 * nothing: the real library sends usage data off the device, which this build must not do.
 */
public class MobclickAgent {

    /** The scenario the app reports under. */
    public enum EScenarioType {
        /**
         * Only the normal scenario is declared here, while Umeng's EScenarioType also has a game
         * scenario (E_UM_GAME).
         */
        E_UM_NORMAL
    }

    private MobclickAgent() {
    }

    /** Does nothing. */
    public static void setScenarioType(Context context, EScenarioType type) {
    }

    /** Does nothing; no uncaught-exception handler is installed. */
    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    /** Does nothing. */
    public static void onResume(Context context) {
    }

    /** Does nothing. */
    public static void onPause(Context context) {
    }
}
