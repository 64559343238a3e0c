package com.brilavan.core.kinetic.common.param;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request parameters: the app's settings, device ids and the extra info sent with analytics.
 */
public class Utils {
    private static final ConcurrentHashMap<String, String> extraInfo = new ConcurrentHashMap<>();

    public static void setExtraInfo(String key, String value) {
        extraInfo.put(key, value);
    }

    /**
     * Read by the app's analytics service to add to each event.
     */
    public static HashMap<String, String> getExtraInfo() {
        return new HashMap<>(extraInfo);
    }

    /**
     * The server base URL the app gave `CoreManager.init`, followed by the path.
     */
    public static String getHostUrl(String type, String path) {
        return CoreManager.getInstance().getHostUrl() + path;
    }

    public static String get_appid() {
        return CoreManager.getInstance().getAppId();
    }

    public static String get_prjid() {
        return CoreManager.getInstance().getPrjId();
    }

    public static String getChannel() {
        return CoreManager.getInstance().getChannel();
    }

    public static String get_package_name() {
        return CoreManager.getInstance().getContext().getPackageName();
    }

    public static String get_androidid() {
        String androidId = Settings.Secure.getString(CoreManager.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * The IMEI where the app holds READ_PHONE_STATE and the system gives it, else "".
     */
    public static String get_imei() {
        Context context = CoreManager.getInstance().getContext();
        try {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager == null ? null : telephonyManager.getImei();
            return imei == null ? "" : imei;
        } catch (Throwable throwable) {
            LogUtil.e("track-utils", "get_imei Throwable: " + throwable);
            return "";
        }
    }

    /**
     * The OAID comes from the phone maker's id service, which plain Android lacks.
     */
    public static String get_oaid() {
        return "";
    }
}
