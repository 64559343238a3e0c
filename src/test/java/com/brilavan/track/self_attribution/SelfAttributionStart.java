/*
 * Prints rather than asserts. Each analytics call is printed together with the extra info at that
 * moment, and the end prints every value the agent may have stored. Callback reports are handed on
 * only after both attribution passes, so they run against whatever those passes stored.
 */
package com.brilavan.track.self_attribution;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.brilavan.core.common.router.ManagerService;
import com.brilavan.core.common.router.service.TjManagerService;
import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.StringConfig;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.track.TrackUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Does the app's part: starts the SDK against the server given as -Dattribution.url, on a device
 * whose Android id is -Dandroid.id, and hands on what the key-behavior module would report.
 * Run by the README's command; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfAttributionStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Taking the Android id from a property lets one run match a row in the server's click
        // table and another run miss, without any code change.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("android.id"));
        // These three ids go out as the appid, pid and channel request headers.
        CoreManager.getInstance().init(app, "demo_app", "demo_prj", "official", System.getProperty("attribution.url"));
        ManagerService.TjManagerServiceImp = new TjManagerService() {
            @Override
            public void realTimeUpload(String eventName, HashMap<String, Object> params) {
                System.out.println("realTimeUpload " + eventName + " " + params + " extra " + Utils.getExtraInfo());
            }

            @Override
            public void event(Context context, String eventId, HashMap<String, String> params) {
                System.out.println("event " + eventId + " " + params + " extra " + Utils.getExtraInfo());
            }
        };
        // A semaphore rather than a one-shot latch, because a finish is awaited once per pass and
        // each tryAcquire takes one permit. A missing finish prints "no onFinish" instead of
        // failing.
        Semaphore finished = new Semaphore(0);
        SelfAttributionAgent.setSelfAttributionResultListener(() -> {
            System.out.println("onFinish");
            finished.release();
        });
        new SelfAttributionAgent().init(app);

        TrackUtils trackUtils = TrackUtils.getInstance();
        // Two passes: the second shows whether the result stored by the first stops a new request.
        for (int i = 0; i < 2; i++) {
            trackUtils.onActiveKeyBehaviorInitSuccess("");
            System.out.println("init success handed on: " + (finished.tryAcquire(30, TimeUnit.SECONDS) ? "finished" : "no onFinish"));
            // the flag is stored after onFinish, when the agent's task ends
            CountDownLatch idle = new CountDownLatch(1);
            TaskManager.getInstance().runProxy(idle::countDown);
            // The await result is ignored, so a task still running after 30 seconds just lets the
            // loop move on.
            idle.await(30, TimeUnit.SECONDS);
        }
        // launch is reported twice to show whether a repeat yields a second event. The
        // key_behavior report also reaches this module's listener, since TrackUtils hands every
        // report to every listener.
        trackUtils.onCallBackReport("self_attribution", "launch");
        trackUtils.onCallBackReport("self_attribution", "launch");
        trackUtils.onCallBackReport("self_attribution", "event_1");
        trackUtils.onCallBackReport("self_attribution", "signup");
        trackUtils.onCallBackReport("key_behavior", "register");

        // Read directly because MMKVUtils has no getString. The defaults 0, false and null print
        // when nothing was stored.
        SharedPreferences stored = app.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE);
        System.out.println("stored " + StringConfig.dn_group_id + "=" + stored.getString(StringConfig.dn_group_id, null)
                + " " + StringConfig.dn_plan_id + "=" + stored.getString(StringConfig.dn_plan_id, null)
                + " track_active_self_attribution=" + stored.getInt("track_active_self_attribution", 0)
                + " buy_channel=" + stored.getString("buy_channel", null)
                + " buy_campaign_id=" + stored.getString("buy_campaign_id", null)
                + " SELF_ATTRIBUTION_GET_CHANNEL=" + stored.getBoolean("SELF_ATTRIBUTION_GET_CHANNEL", false));
    }
}
