/*
 * Queries a server once for the channel that brought this install, stores what it returns, and
 * forwards attribution callbacks as real-time analytics events. `init` registers two callbacks
 * with `TrackUtils`. When key-behavior tracking reports success, the persisted flag
 * `SELF_ATTRIBUTION_GET_CHANNEL` decides between calling `requestSelfAttribution` and notifying
 * the listener straight away. The request posts Base64-encoded device and package data, decodes
 * the Base64 reply and stores group, plan and buy-channel values. It then sets that flag so later
 * sessions skip the query. The static result listener is shared state that every outcome path may
 * notify through `onFinish`.
 */
package com.brilavan.track.self_attribution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brilavan.core.common.net.HttpClientManager;
import com.brilavan.core.common.net.HttpResponse;
import com.brilavan.core.common.router.ManagerService;
import com.brilavan.core.common.router.listener.SelfAttributionResultListener;
import com.brilavan.core.common.router.service.TjManagerService;
import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.common.utils.StringConfig;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.track.BaseTJAgent;
import com.brilavan.track.TrackUtils;
import com.brilavan.track.keybehaviors.utils.ActiveKeyBehaviorInitSuccessCallBack;
import com.brilavan.track.keybehaviors.utils.CallBackReportListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class SelfAttributionAgent extends BaseTJAgent {
    /**
     * Static, so a listener set before any instance exists still receives `onFinish` from the
     * callbacks created in `init` and from the request thread.
     */
    private static SelfAttributionResultListener attributionResultListener;

    /**
     * Replaces any earlier listener; passing null stops all result notifications.
     */
    public static void setSelfAttributionResultListener(SelfAttributionResultListener selfAttributionResultListener) {
        attributionResultListener = selfAttributionResultListener;
    }

    /**
     * 判断字符串是否为整数（可带负号）
     */
    private boolean isNumeric(String string) {
        // Returns true only for one or more ASCII digits with an optional single leading minus.
        // For example "-12" is true, while "-", "1.5", "+3" and "" are false. Length is not
        // limited, so digit strings beyond int range still pass.
        boolean result = false;
        if (!TextUtils.isEmpty(string)) {
            // Strips the minus so the same digit pattern can check the rest, because `matches`
            // must cover the whole string.
            if (string.startsWith("-")) {
                if (string.substring(1).matches("[0-9]+")) {
                    result = true;
                }
            } else {
                if (string.matches("[0-9]+")) {
                    result = true;
                }
            }
        }
        return result;
    }

    private String getUserAgent() {
        String userAgent = "";
        try {
            // `http.agent` may be unset, giving null; both null and any thrown error become "" so
            // the JSON field is always a string.
            userAgent = System.getProperty("http.agent");
            if (userAgent == null) {
                userAgent = "";
            }
            return userAgent;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.e("track-self", "getUserAgent Throwable: " + throwable);
            return "";
        }
    }

    private void reportTjEvent(String callBackEventName) {
        LogUtil.d("track-self", "reportTj: " + callBackEventName);
        // These four callback names are dropped before any counting or upload happens.
        if (("event_1".equals(callBackEventName)) ||
                ("event_2".equals(callBackEventName)) ||
                ("event_3".equals(callBackEventName)) ||
                ("event_4".equals(callBackEventName))) {
            LogUtil.d("track-self", "event_1 - event_4事件过滤，不上报.");
            return;
        }
        // Matching ignores case, but the name is rewritten in lower case. The first "launch" ever
        // seen, with the stored value at 0, gives `sdk_attribution_launch` and stores 1. Every
        // later one gives `sdk_attribution_startup`.
        if (callBackEventName.equalsIgnoreCase("launch")) {
            int isFirstLaunch = MMKVUtils.getInt("SELF_ATTRIBUTION_FIRST_LAUNCH", 0);
            if (isFirstLaunch == 0) {
                MMKVUtils.putInt("SELF_ATTRIBUTION_FIRST_LAUNCH", 1);
                callBackEventName = "launch";
            } else {
                callBackEventName = "startup";
            }
        }
        String eventName = "sdk_attribution_" + callBackEventName;
        HashMap<String, Object> map = new HashMap<>();
        map.put("event_name", eventName);
        LogUtil.d("track-self", "大数据实时上报,event: " + eventName);
        // If no analytics service is registered, the event is silently dropped.
        TjManagerService tjManagerService = ManagerService.TjManagerServiceImp;
        if (tjManagerService != null) {
            tjManagerService.realTimeUpload(eventName, map);
        }
    }

    /**
     * Inflates a GZIP byte array in 1024-byte chunks. The result is assigned only after the whole
     * stream is read, so corrupt or non-GZIP input yields null instead of partial data.
     */
    public static byte[] unGZip(byte[] data) {
        byte[] result = null;
        ByteArrayInputStream bais = null;
        GZIPInputStream gzip = null;
        ByteArrayOutputStream baos = null;
        try {
            bais = new ByteArrayInputStream(data);
            gzip = new GZIPInputStream(bais);
            byte[] buf = new byte[1024];
            int num = -1;
            baos = new ByteArrayOutputStream();
            while ((num = gzip.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }
            result = baos.toByteArray();
            baos.flush();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e("track-self", "unGZip Throwable: " + e);
        } finally {
            // Closes the streams in reverse order of creation; a failure here is only logged and
            // does not discard an already-built result.
            try {
                if (baos != null) {
                    baos.close();
                }
                if (gzip != null) {
                    gzip.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtil.e("track-self", "unGZip Throwable2: " + e);

            }
        }
        return result;
    }

    public byte[] encodeData(String content) {
        // Compresses the text's default-charset bytes with GZIP, sizing the buffer to the
        // uncompressed length as a first guess. It returns null if an IOException occurs.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(content.getBytes().length);
        byte[] encodeData = null;
        try {
            GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
            gzipOut.write(content.getBytes());
            // Closing the GZIP stream first writes its trailer; reading the buffer before that
            // would give an incomplete archive.
            gzipOut.close();
            encodeData = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encodeData;
    }

    @Override
    public boolean init(Context context) {
        LogUtil.d("track-self", "自归因模块初始化init");
        // Adds the extra info key "pay_back" with value "1" on every init, whatever the later
        // attribution outcome.
        Utils.setExtraInfo("pay_back", "1");
        TrackUtils.getInstance().setActiveKeyBehaviorInitSuccessCallBack(new ActiveKeyBehaviorInitSuccessCallBack() {
            @Override
            public void onInitSuccess(String s) {
                //请求接口
                boolean hasChannel = MMKVUtils.getBoolean("SELF_ATTRIBUTION_GET_CHANNEL", false);
                if (!hasChannel) {
                    requestSelfAttribution();
                } else {
                    if (attributionResultListener != null) {
                        attributionResultListener.onFinish();
                        LogUtil.d("track-self", "已经归因查询过，归因结果回调.");
                    }
                }
            }
        });
        //平台大数据上报回调
        TrackUtils.getInstance().addCallBackReportListener("self_attribution", new CallBackReportListener() {
            @Override
            public void onCallBack(String moduleType, String eventName) {
                LogUtil.d("track-self", "moduleType: " + moduleType + " ,eventName: " + eventName);
                // Several modules can share the callback mechanism, so only callbacks for this
                // module type are turned into `sdk_attribution_` events.
                if (moduleType.equals("self_attribution")) {
                    reportTjEvent(eventName);
                }
            }
        });
        // Init always reports success; attribution itself runs later, when the key-behavior
        // callback fires.
        return true;
    }

    /**
     * Does nothing; this agent sends its events through `reportEvent` and `reportTjEvent` instead
     * of these entry points.
     */
    @Override
    public void event(Context context, String eventName) {

    }

    @Override
    public void event(Context context, String eventName, String eventId) {

    }

    @Override
    public void event(Context context, String eventId, HashMap<String, String> params) {

    }

    /**
     * 推送数据
     */
    public void reportEvent(String data) {
        // Sends the given text under the key "data" as a `sdk_self_attribution` event. Callers
        // pass either the decoded reply or an HTTP status code as text, and nothing is sent when
        // no analytics service is registered.
        if (ManagerService.TjManagerServiceImp != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("data", data);
            ManagerService.TjManagerServiceImp.event(CoreManager.getInstance().getContext(), "sdk_self_attribution", map);
        }
    }

    /**
     * 发起接口请求
     */
    public void requestSelfAttribution() {
        // The whole query loop runs inside the task passed to `TaskManager.runProxy`, not in the
        // caller's own frame.
        TaskManager.getInstance().runProxy(new Runnable() {
            @Override
            public void run() {
                boolean hasResponse = false;
                int responseCode = 0;
                // Up to six attempts in all: one first try plus five retries, matching the log
                // text. Only a well-formed reply without usable attribution (ret not 0, or an
                // empty msg) uses up an attempt.
                int cnt = 6;
                while (cnt > 0) {
                    try {
                        // The URL and request body are rebuilt on each attempt, so device
                        // identifiers are read fresh every time.
                        String queryUrl = Utils.getHostUrl("r", "/r/query/channel/ttmix");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("imei", Utils.get_imei());
                        jsonObject.put("oaid", Utils.get_oaid());
                        jsonObject.put("androidid", Utils.get_androidid());
                        jsonObject.put("os", "Android");
                        jsonObject.put("ua", getUserAgent());
                        jsonObject.put("pn", Utils.get_package_name());
                        HashMap<String, String> headerMap = new HashMap<>();
                        headerMap.put("appid", Utils.get_appid());
                        headerMap.put("pid", Utils.get_prjid());
                        headerMap.put("channel", Utils.getChannel());
                        LogUtil.i("track-self", "请求头headerMap: " + headerMap);
                        // The body is the Base64 text of the JSON sent as raw bytes, and the reply
                        // is expected in the same Base64 form.
                        String data = Base64Util.encode(jsonObject.toString());
                        LogUtil.d("track-self", "请求上行参数: " + jsonObject + " ,加密后: " + data);
                        HttpResponse httpResponse = HttpClientManager.getInstance().postByteDataSync(queryUrl, data.getBytes(), headerMap);
                        hasResponse = httpResponse != null;
                        if (hasResponse && httpResponse.getCode() == 200) {
                            byte[] resultByte = httpResponse.getByteBody();
                            // A 200 reply with no body ends the task without notifying the
                            // listener.
                            if (resultByte == null) {
                                return;
                            }
                            String responseData = new String(resultByte);
                            String rawData = Base64Util.decode(responseData);
                            LogUtil.d("track-self", "解密后原始数据: " + rawData);
                            // The decoded reply is reported before parsing, so even unusable
                            // answers reach analytics.
                            reportEvent(rawData);
                            if (!TextUtils.isEmpty(rawData)) {
                                JSONObject responseJson = new JSONObject(rawData);
                                int ret = responseJson.optInt("ret");
                                String msg = responseJson.optString("msg");
                                // Success needs ret equal to 0 and a non-empty msg, which is
                                // itself parsed as a JSON object holding the attribution fields.
                                if ((ret == 0) && !TextUtils.isEmpty(msg)) {
                                    JSONObject json = new JSONObject(msg);
                                    String campaignId = json.optString("campaginId");
                                    String channel = json.optString("channel");
                                    String groupId = json.optString("groupid");
                                    String planId = json.optString("planid");
                                    // Group and plan ids are stored only when they are integer
                                    // strings, so an empty or missing value leaves earlier stored
                                    // ids in place.
                                    if (isNumeric(groupId)) {
                                        MMKVUtils.putString(StringConfig.dn_group_id, groupId);
                                    }
                                    if (isNumeric(planId)) {
                                        MMKVUtils.putString(StringConfig.dn_plan_id, planId);
                                    }
                                    MMKVUtils.putInt("track_active_self_attribution", 1);
                                    CoreManager.getInstance().setBuyChannel(channel, campaignId, 0);
                                    if (attributionResultListener != null) {
                                        attributionResultListener.onFinish();
                                        LogUtil.d("track-self", "自归因投放渠道回调成功: " + msg);
                                    }
                                    // The flag is set last, after the buy channel is applied and
                                    // the listener notified, and then the task returns.
                                    MMKVUtils.putBoolean("SELF_ATTRIBUTION_GET_CHANNEL", true);
                                    return;
                                }
                                // Worked case: if six straight replies carry ret 1, cnt goes
                                // 5,4,3,2,1,0. There is a 200 ms pause after each of the first
                                // five, and the listener is notified once when cnt reaches 0,
                                // which also ends the loop.
                                cnt--;
                                LogUtil.d("track-self", "未查询到用户的激活渠道信息，重试: " + cnt + "次 ,msg: " + msg);
                                if (cnt > 0) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        LogUtil.i("track-self", "requestSelfAttribution retry5times throwable: " + e);
                                    }
                                }

                                if (cnt == 0) {
                                    LogUtil.d("track-self", "重试5次后，直接返回结果");
                                    if (attributionResultListener != null) {
                                        attributionResultListener.onFinish();
                                    }
                                }
                            } else {
                                LogUtil.d("track-self", "自归因服务端返回数据为空 data: " + rawData);
                                if (attributionResultListener != null) {
                                    attributionResultListener.onFinish();
                                }
                                return;
                            }
                        } else {
                            // Any non-200 status, or no response, is final. The code is reported as
                            // text, for example "500" ("0" with no response), and the listener is
                            // notified.
                            responseCode = hasResponse ? httpResponse.getCode() : 0;
                            LogUtil.d("track-self", "自归因服务端数据请求错误码: " + responseCode);
                            reportEvent(responseCode + "");
                            if (attributionResultListener != null) {
                                attributionResultListener.onFinish();
                            }
                            return;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtil.d("track-self", "requestSelfAttribution throwable: " + throwable);
                        if (attributionResultListener != null) {
                            attributionResultListener.onFinish();
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Payment reports are not handled by this agent.
     */
    @Override
    public void pay(double money, double price, int num) {

    }

    @Override
    public void pay(double money, String currency, int channelId, double reserve, int code) {

    }

    /**
     * Lifecycle hooks do nothing here; attribution is driven only by the callbacks registered in
     * `init`.
     */
    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }
}
