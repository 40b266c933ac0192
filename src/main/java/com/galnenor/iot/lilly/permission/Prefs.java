/*
 * Static accessors over two SharedPreferences files. sp_iot_pro holds the email address as JSON
 * and the restart count. check_count_data holds one boolean per node MAC, keyed by the MAC string.
 * Getters return defaults for missing keys. Setters use apply, which updates the in-memory values
 * at once and writes to disk in the background.
 */
package com.galnenor.iot.lilly.permission;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.data_module.EmailAddress;

public class Prefs {
    private static String PREFS_NAME = "sp_iot_pro";
    private static String KEY_EMAIL = "sp_key_email";
    private static String KEY_RESTART_COUNT = "sp_key_restart_time_count";
    private static String CHECK_COUNT_PREFS = "check_count_data";

    /**
     * 获取保存的邮箱地址
     */
    public static EmailAddress getEmailAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String emailStr = sharedPreferences.getString(KEY_EMAIL, null);
        // Reads back the JSON text that saveEmailAddress wrote with fastjson.
        return JSON.toJavaObject(JSON.parseObject(emailStr), EmailAddress.class);
    }

    /**
     * 获取节点数据的检查标记
     *
     * @param nodeMac 节点mac地址
     * @return 布尔值，默认 false
     */
    public static boolean isDataChecked(Context context, String nodeMac) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CHECK_COUNT_PREFS, Context.MODE_PRIVATE);
        // The MAC string itself is the key, so two spellings of one address, such as with and
        // without colons, are separate entries.
        return sharedPreferences.getBoolean(nodeMac, false);
    }

    /**
     * 获取节点重启次数，默认 -1
     */
    public static int getRestartCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks a count that was never saved.
        return sharedPreferences.getInt(KEY_RESTART_COUNT, -1);
    }


    /**
     * 储存邮箱地址
     */
    public static void saveEmailAddress(Context context, EmailAddress address) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_EMAIL, JSON.toJSONString(address));
        editor.apply();
    }


    /**
     * 设置节点数据的检查标记
     *
     * @param nodeMac 当前节点
     * @param isCheck 布尔值
     */
    public static void setDataChecked(Context context, String nodeMac, Boolean isCheck) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CHECK_COUNT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // isCheck is unboxed, so null throws NullPointerException.
        editor.putBoolean(nodeMac, isCheck);
        editor.apply();
    }


    /**
     * 储存节点重启次数
     */
    public static void saveRestartCount(Context context, int count) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_RESTART_COUNT, count);
        editor.apply();
    }


}
