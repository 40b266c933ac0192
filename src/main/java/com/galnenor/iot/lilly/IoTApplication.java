/*
 * Holds process-wide state for the app and sets it up once at process start. onCreate records the
 * instance and starts crash reporting, analytics and time-zone data. It then builds the shared
 * Volley queue, applies the saved user language and registers a network listener; from API 21 that
 * listener starts CommitService whenever a network becomes available. Last, it starts GPS updates
 * that fill lastLocation. The static helpers store and load the user and monitor records as JSON
 * strings in one private SharedPreferences file, and hand out the queue, data manager, location
 * and time-zone offset. onTerminate undoes the database, location and network listener setup.
 */
package com.galnenor.iot.lilly;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.king.location.LocationClient;
import com.king.location.LocationOption;
import com.king.location.OnExceptionListener;
import com.king.location.OnLocationListener;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.galnenor.iot.lilly.data_module.ModuleMonitor;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.ConnectivityReceiver;
import com.galnenor.iot.lilly.permission.Constants;
import com.galnenor.iot.lilly.permission.DebugLog;
import com.galnenor.iot.lilly.service.CommitService;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public class IoTApplication extends Application {
    private final String tag = "IoTApplication";

    /**
     * Created on the first startLocation call and reused afterwards; being public and static, any
     * code can reach it.
     */
    public static LocationClient locationClient;
    private static BatteryManager batteryManager;
    private static VolleyRequestUtil dataManager;
    private static IoTApplication instance = null;

    private static RequestQueue requestQueue;
    /**
     * Name of the single SharedPreferences file that holds both the user_info and monitor_info
     * JSON strings.
     */
    private static String prefsName = "sp_iot_pro_v2";
    /**
     * Last fix as "longitude,latitude"; empty from the start of startLocation until the first
     * location arrives.
     */
    private static String lastLocation;

    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityReceiver connectivityReceiver;
    private Constants constants;
    /**
     * Cached offset in milliseconds; zero means it has not been computed yet.
     */
    private static long timeZoneOffset;
    private Geocoder geocoder;

    /**
     * Maps the saved language code onto the context's resources: 1 China Chinese, 2 English, 3
     * Taiwan Chinese, 4 the device default. Any other code leaves the current locale as it is but
     * still reapplies the configuration.
     */
    public static void setLocale(Context context, int languageCode) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        if (languageCode == 4) {
            configuration.locale = Locale.getDefault();
        } else if (languageCode == 1) {
            configuration.locale = Locale.CHINA;
        } else if(languageCode == 2){
            configuration.locale = Locale.ENGLISH;
        } else if(languageCode == 3){
            configuration.locale = Locale.TAIWAN;
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Set at the start of onCreate, so it returns null only before the application object is
     * created.
     */
    public static IoTApplication getInstance() {
        return instance;
    }

    /**
     * Returns "" for anything shorter than 4 characters, which covers the empty value held before
     * the first fix; otherwise a value such as "121.5,31.2".
     */
    public static String getLocation() {
        if(lastLocation.length() < 4 ) {
            return "";
        }

        return lastLocation;
    }

    /**
     * Reads the record written by saveMonitorInfo and turns the stored JSON string back into a
     * ModuleMonitor with fastjson.
     */
    public static ModuleMonitor getMonitorInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String jsonStr = preferences.getString("monitor_info", null);
        JSONObject json = JSON.parseObject(jsonStr);
        return JSON.toJavaObject(json, ModuleMonitor.class);
    }

    public static VolleyRequestUtil getDataManager() {
        return dataManager;
    }

    /**
     * Offset of the default zone from UTC in milliseconds at the time of the first call, including
     * any daylight saving then in effect; UTC+8 gives 28800000. The value is cached, so a zone
     * whose offset is zero is looked up again on every call.
     */
    public static long getTimeZoneOffset() {
        if (timeZoneOffset == 0)
            timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return timeZoneOffset;
    }

    /**
     * A null context falls back to the application instance, so callers without a Context can use
     * this once onCreate has run.
     */
    public static ModuleUser getUserInfo(Context context) {
        if (context == null) {
            context = getInstance();
        }

        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Key written by saveUserInfo; the record carries the language code that onCreate and
        // LanguageActivity apply.
        String jsonStr = preferences.getString("user_info", null);
        JSONObject json = JSON.parseObject(jsonStr);
        return JSON.toJavaObject(json, ModuleUser.class);
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private void registerNetworkListener() {

        int sdk = Build.VERSION.SDK_INT;
        // Before API 21 a broadcast receiver is used. Later versions use a callback that starts
        // CommitService whenever a network becomes available while the app may start services
        // (in the foreground from Android 8 on). Both are kept in fields so
        // unregisterNetworkListener can remove the same object.
        if (sdk < Build.VERSION_CODES.LOLLIPOP) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);

        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    Intent intent = new Intent(getApplicationContext(), CommitService.class);
                    try {
                        startService(intent);
                    } catch (IllegalStateException e) {
                        // Android 8+ starts no service for an app in the background; the next
                        // start in the foreground uploads what is pending.
                        e.printStackTrace();
                    }
                }};

            // Before API 24 the callback is attached through requestNetwork with a request that
            // adds no criteria; from API 24 it follows the system's default network.
            if (sdk < Build.VERSION_CODES.N) {
                NetworkRequest request = new NetworkRequest.Builder().build();
                connectivityManager.requestNetwork(request, networkCallback);
            } else {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
        }
    }

    /**
     * Serializes the record to JSON under monitor_info; apply updates the in-memory preferences at
     * once and writes to disk in the background, so getMonitorInfo sees the new value right away.
     */
    public static void saveMonitorInfo(Context context, ModuleMonitor newInfo) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName ,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("monitor_info", JSON.toJSONString(newInfo));
        editor.apply();
    }

    /**
     * Same pattern as saveMonitorInfo, under user_info; LanguageActivity calls it before changing
     * the locale.
     */
    public static void saveUserInfo(Context context, ModuleUser newInfo) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_info", JSON.toJSONString(newInfo));
        editor.apply();
    }

    @SuppressLint("MissingPermission")
    //初始化定位
    private void startLocation() {
        // The client and geocoder are created only once, so a later call reuses the client and
        // just resets its options and listeners.
        if(locationClient == null) {
            locationClient = new LocationClient(this);
            geocoder = new Geocoder(this);
        }

        // GPS provider, an update at most every 10 seconds with no distance threshold, continuous
        // rather than one-shot, with the last known location allowed as a result.
        LocationOption locationOption = locationClient.getLocationOption()
                .setProvider("gps")
                .setAccuracy(1)
                .setPowerRequirement(1)
                .setMinTime(10000)  // 10秒定位一次
                .setMinDistance(0)
                .setOnceLocation(false)
                .setLastKnownLocation(true)
                ;

        locationClient.setLocationOption(locationOption);
        // Cleared before starting, so getLocation returns "" until a new fix arrives.
        lastLocation = "";

        constants = new Constants();
        locationClient.setOnLocationListener(new OnLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                // Stored longitude first: latitude 31.2 and longitude 121.5 give "121.5,31.2".
                lastLocation = longitude + "," + latitude;
                DebugLog.log("当前定位-- " + lastLocation);
                // Updates stop after the first fix whose coordinates do not sum to zero, so a 0,0
                // fix keeps the client running until another fix comes in.
                if(latitude + longitude != 0) {
                    locationClient.stopLocation();
                }
            }
        });

        locationClient.setOnExceptionListener(new OnExceptionListener() {
            @Override
            public void onException(int code, @NotNull Exception e) {
                // Errors are only logged; updates are not restarted here.
                DebugLog.log(code + " -- " + e.toString());
            }
        });


        locationClient.startLocation();
    }

    /**
     * Removes whichever listener registerNetworkListener attached for this API level; the null
     * checks cover the case where registration never happened.
     */
    private void unregisterNetworkListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
        }
        else {
            if(networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    /**
     * Fetches the BatteryManager on first use and returns the remaining charge as a percentage
     * string, such as "87".
     */
    public String getBatteryLevel() {
        if(batteryManager == null) {
            batteryManager = (BatteryManager) getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
        }

        return String.valueOf(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so getInstance and getUserInfo(null) work for everything set up below.
        instance = this;

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        UMConfigure.init(this
            , UMConfigure.DEVICE_TYPE_PHONE
            , null);
        UMConfigure.setLogEnabled(true);
        UMConfigure.setEncryptEnabled(true);

        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setCatchUncaughtExceptions(true);

        AndroidThreeTen.init(this);

        // One shared Volley queue for the process, handed out by getRequestQueue.
        requestQueue = Volley.newRequestQueue(this);

        dataManager = VolleyRequestUtil.getInstance();

        // Applies the saved language before any screen is shown; with no stored user record the
        // system locale stays.
        ModuleUser user = getUserInfo(this);
        if(user != null) {
            IoTApplication.setLocale(this, user.getLanguage());
        }

        // The network listener and location updates start last, after the locale and the network
        // helpers are ready.
        registerNetworkListener();
        startLocation();
    }

    @Override
    public void onTerminate() {
        // Releases what onCreate set up: the order database, location updates and the network
        // listener.
        OrderDatabase.getInstance(getApplicationContext()).close();
        locationClient.stopLocation();
        unregisterNetworkListener();
        super.onTerminate();
    }
}
