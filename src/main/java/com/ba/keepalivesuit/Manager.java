/*
 * Gives JavaScript uni-app methods that help keep the app running in the background. They can ask
 * the system to exempt the app from battery optimization and report whether it is exempt, and open
 * the auto-start settings through AutoStartManager. They can also start KeepLive foreground work
 * with a notification, and show or cancel an ongoing notification through NotifyManager. Each
 * method takes optional overrides for its defaults, runs inside a try/catch and answers through
 * onResult with ok and msg, plus data for the battery query. The methods share no state, so they
 * can be called in any order.
 */
package com.ba.keepalivesuit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ba.keeplive.KeepLive;
import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.ForegroundNotificationClickListener;
import com.ba.keeplive.config.KeepLiveService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class Manager extends UniModule {
    @UniJSMethod(uiThread = true)
    public void requestIgnoreBattery(UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "requestIgnoreBattery error");
        }
    }

    @UniJSMethod(uiThread = true)
    public void isIgnoringBattery(UniJSCallback callback) {
        try {
            final Context context = mUniSDKInstance.getContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoring = false;
            // A null PowerManager leaves isIgnoring false. The value goes both into
            // data.isIgnoring and the message, for example "success：true".
            if (powerManager != null) {
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            JSONObject data = new JSONObject();
            data.put("isIgnoring", isIgnoring);
            onResult(callback, true, "success：" + isIgnoring, data);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "isIgnoringBattery error");
        }
    }

    @UniJSMethod(uiThread = true)
    public void onAutoStart(UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            // Whatever AutoStartManager opens or throws, the outcome is reduced to success or
            // "onAutoStart error".
            AutoStartManager.openAutoStart(context);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onAutoStart error");
        }
    }

    /**
     * A title key that is null or empty keeps the default title. content has no such check, so a
     * present but empty or null value is passed through as given.
     */
    @UniJSMethod(uiThread = true)
    public void onKeep(JSONObject options, UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            String title = "Ba-KeepAlive";
            String content = "Ba-KeepAlive is running";
            if (options != null) {
                if (options.containsKey("title")) {
                    String titleTemp = options.getString("title");
                    if (!TextUtils.isEmpty(titleTemp)) {
                        title = titleTemp;
                    }
                }
                if (options.containsKey("content")) {
                    content = options.getString("content");
                }
            }
            // The click listener has an empty body, so tapping the foreground notification
            // triggers nothing from this code.
            ForegroundNotification foregroundNotification = new ForegroundNotification(
                    title,
                    content,
                    R.mipmap.ba_keepalive_icon,
                    new ForegroundNotificationClickListener() {
                        @Override
                        public void foregroundNotificationClick(Context context, Intent intent) {
                        }
                    }
            );
            // The application context is passed so the work is not tied to the page context.
            // RunMode.ENERGY is fixed, and both service callbacks are empty, so JavaScript only
            // hears whether startWork itself threw.
            KeepLive.startWork(context.getApplicationContext(),
                    KeepLive.RunMode.ENERGY,
                    foregroundNotification,
                    new KeepLiveService() {
                        /**
                         * 运行中
                         */
                        @Override
                        public void onWorking() {

                        }

                        /**
                         * 服务结束
                         */
                        @Override
                        public void onStop() {

                        }
                    }
            );
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onKeep error");
        }
    }

    /**
     * Empty channelId or channelName values fall back to "Ba-KeepAlive". The ID, title, ticker and
     * content keys are taken as given. The same channel and ID defaults are used in
     * onCancelNotify, so a cancel call without options matches a show call without options.
     */
    @UniJSMethod(uiThread = true)
    public void onShowNotify(JSONObject options, UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            String channelId = "Ba-KeepAlive";
            String channelName = "Ba-KeepAlive";
            String ticker = "Ba-KeepAlive";
            String title = "Ba-KeepAlive";
            String content = "Ba-KeepAlive is running";
            int ID = 99;
            if (options != null) {
                if (options.containsKey("channelId")) {
                    channelId = options.getString("channelId");
                    if (TextUtils.isEmpty(channelId)) {
                        channelId = "Ba-KeepAlive";
                    }
                }
                if (options.containsKey("channelName")) {
                    channelName = options.getString("channelName");
                    if (TextUtils.isEmpty(channelName)) {
                        channelName = "Ba-KeepAlive";
                    }
                }
                if (options.containsKey("ID")) {
                    ID = options.getIntValue("ID");
                }
                if (options.containsKey("title")) {
                    title = options.getString("title");
                }
                if (options.containsKey("ticker")) {
                    ticker = options.getString("ticker");
                }
                // The fallback only triggers when a ticker key is present but empty, since the
                // default ticker is non-empty; for example {title:"Sync", ticker:""} gives ticker
                // "Sync". With null options the check is skipped altogether.
                if (TextUtils.isEmpty(ticker)) {
                    ticker = title;
                }
                if (options.containsKey("content")) {
                    content = options.getString("content");
                }
            }
            NotifyManager.showNotifyOngoing(context, channelId, channelName, ID, ticker, title, content);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onShowNotify error");
        }
    }

    /**
     * Reads channelId, channelName and ID with the same defaults and empty-value rules as
     * onShowNotify, then hands them to NotifyManager to cancel.
     */
    @UniJSMethod(uiThread = true)
    public void onCancelNotify(JSONObject options, UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            String channelId = "Ba-KeepAlive";
            String channelName = "Ba-KeepAlive";
            int ID = 99;
            if (options != null) {
                if (options.containsKey("channelId")) {
                    channelId = options.getString("channelId");
                    if (TextUtils.isEmpty(channelId)) {
                        channelId = "Ba-KeepAlive";
                    }
                }
                if (options.containsKey("channelName")) {
                    channelName = options.getString("channelName");
                    if (TextUtils.isEmpty(channelName)) {
                        channelName = "Ba-KeepAlive";
                    }
                }
                if (options.containsKey("ID")) {
                    ID = options.getIntValue("ID");
                }
            }
            NotifyManager.cancelNotifyOngoing(context, channelId, channelName, ID);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onCancelNotify error");
        }
    }


    private void onResult(UniJSCallback callback, boolean ok, String msg) {
        onResult(callback, ok, msg, null);
    }

    /**
     * Skips a null callback, then sends {ok, msg} plus data when given. invokeAndKeepAlive keeps
     * the callback alive after the reply.
     */
    private void onResult(UniJSCallback callback, boolean ok, String msg, JSONObject data) {
        if (null == callback) {
            return;
        }
        JSONObject object = new JSONObject();
        object.put("ok", ok);
        object.put("msg", msg);
        if (data != null) {
            object.put("data", data);
        }
        callback.invokeAndKeepAlive(object);
    }

}
