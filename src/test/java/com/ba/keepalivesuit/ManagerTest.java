/*
 * Tests the Manager uni-app module and the keep-alive service it drives, reading started
 * activities, started services and posted notifications under Robolectric. A started service is
 * only recorded, so runStartedService builds the recorded one and gives it a start command;
 * notifications are compared through HostExample.notifications.
 */
package com.ba.keepalivesuit;

import static com.alibaba.fastjson.JSON.parseObject;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.ba.HostExample;
import com.ba.HostExample.Replies;
import com.ba.keeplive.ForegroundService;
import com.ba.keeplive.KeepLive;
import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.KeepLiveService;

import io.dcloud.feature.uniapp.common.PageInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private final Manager module = new Manager();
    private final Replies replies = new Replies(null);
    private Application app;
    private NotificationManager notificationManager;

    /**
     * Every test gets a new activity as the module's page, and takes app and notificationManager
     * from it for the checks.
     */
    @Before
    public void setUp() {
        Activity page = Robolectric.setupActivity(Activity.class);
        module.mUniSDKInstance = new PageInstance(page);
        app = page.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    private String nextScreen() {
        // Consumes the next recorded activity start and renders its intent as a URI; a test with
        // no start throws here.
        return shadowOf(app).getNextStartedActivity().toUri(0);
    }

    private ServiceController<ForegroundService> runStartedService() {
        return Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void requestIgnoreBatteryOpensTheExemptionRequestForThisApp() {
        module.requestIgnoreBattery(replies);
        // The request carries this app's package in the intent data.
        assertEquals("package:com.ba.keepalivesuit#Intent;action=" + Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + ";end", nextScreen());
        assertEquals("[success]", replies.messages());
    }

    @Test
    public void isIgnoringBatteryAnswersTheDevicesExemption() {
        // The first answer is false, the second true once the shadow PowerManager exempts the
        // package.
        module.isIgnoringBattery(replies);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        module.isIgnoringBattery(replies);
        assertEquals("[success：false, success：true]", replies.messages());
        assertEquals(true, replies.last().getJSONObject("data").get("isIgnoring"));
    }

    @Test
    public void onAutoStartOpensTheMakersScreenWhereTheDeviceHasItElseTheAppsDetails() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for intents
        // nothing resolves, which sends AutoStartManager on to the details screen.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.ba.keepalivesuit"));
        // The details screen must resolve, or the fallback start would throw as well.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        // The maker match ignores case, so Xiaomi matches the xiaomi entry.
        ShadowBuild.setManufacturer("Xiaomi");
        module.onAutoStart(replies);
        // The maker's activity is not registered yet, so the app's details screen opens.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        module.onAutoStart(replies);
        assertEquals(autoStart, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("[success, success]", replies.messages());
    }

    @Test
    public void onKeepRunsTheKeepAliveServiceUnderItsOngoingNotification() {
        module.onKeep(parseObject("{title:'Kept',content:'Running'}"), replies);
        // The notification only appears once the recorded service runs; 13691 is the service's
        // fixed foreground id.
        runStartedService();
        assertEquals("[13691: Kept / Running icon=ba_keepalive_icon (ongoing)]", HostExample.notifications().toString());
        // An empty title keeps the default.
        module.onKeep(parseObject("{title:''}"), replies);
        // The second start replaces the first notification, since the id is the same.
        runStartedService();
        assertEquals("[13691: Ba-KeepAlive / Ba-KeepAlive is running icon=ba_keepalive_icon (ongoing)]", HostExample.notifications().toString());
    }

    @Test
    public void theServiceReportsWorkingStopAndTapsOnItsNotification() throws Exception {
        List<String> heard = new ArrayList<>();
        KeepLive.startWork(app, KeepLive.RunMode.ENERGY,
                new ForegroundNotification("t", "d", 0, (context, intent) -> heard.add("tap")), new KeepLiveService() {
                    @Override
                    public void onWorking() {
                        heard.add("working");
                    }

                    @Override
                    public void onStop() {
                        heard.add("stop");
                    }
                });
        var service = runStartedService();
        // Sending the content intent only records another service start carrying the click action.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        // Running that start delivers the tap and destroy then calls onStop, which gives working,
        // tap, stop in that order.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
        assertEquals(List.of("working", "tap", "stop"), heard);
    }

    @Test
    public void onShowNotifyPostsAnOngoingNotificationThatOnCancelNotifyCancels() {
        // Null options post id 99 with the defaults; in the second call the empty channel and
        // ticker strings also fall back, as the checks below show.
        module.onShowNotify(null, replies);
        module.onShowNotify(parseObject("{channelId:'',channelName:'',ID:5,ticker:'',title:'Title',content:'Text'}"), replies);
        assertEquals("[99: Ba-KeepAlive / Ba-KeepAlive is running icon=ba_keepalive_icon (ongoing), "
                + "5: Title / Text icon=ba_keepalive_icon (ongoing)]", HostExample.notifications().toString());
        // The empty ticker came out as the title.
        Notification notification = shadowOf(notificationManager).getNotification(5);
        assertEquals("Title", notification.tickerText);
        assertEquals("Ba-KeepAlive", notificationManager.getNotificationChannel(notification.getChannelId()).getName());
        // Without options, the cancel means the notification that a show without options posted.
        module.onCancelNotify(null, replies);
        // Only id 99 was cancelled, so notification 5 remains.
        assertEquals("[5: Title / Text icon=ba_keepalive_icon (ongoing)]", HostExample.notifications().toString());
        assertEquals("[success, success, success]", replies.messages());
    }
}
