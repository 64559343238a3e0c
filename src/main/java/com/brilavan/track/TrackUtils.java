package com.brilavan.track;

import com.brilavan.track.keybehaviors.utils.ActiveKeyBehaviorInitSuccessCallBack;
import com.brilavan.track.keybehaviors.utils.CallBackReportListener;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands what the key-behavior module reports on to the modules that registered for it.
 */
public class TrackUtils {
    private static final TrackUtils INSTANCE = new TrackUtils();

    private volatile ActiveKeyBehaviorInitSuccessCallBack activeKeyBehaviorInitSuccessCallBack;
    private final ConcurrentHashMap<String, CallBackReportListener> callBackReportListeners = new ConcurrentHashMap<>();

    public static TrackUtils getInstance() {
        return INSTANCE;
    }

    public void setActiveKeyBehaviorInitSuccessCallBack(ActiveKeyBehaviorInitSuccessCallBack callBack) {
        activeKeyBehaviorInitSuccessCallBack = callBack;
    }

    /**
     * One listener per module type; a later one replaces the earlier.
     */
    public void addCallBackReportListener(String moduleType, CallBackReportListener listener) {
        callBackReportListeners.put(moduleType, listener);
    }

    /**
     * Called by the key-behavior module once it has started.
     */
    public void onActiveKeyBehaviorInitSuccess(String s) {
        ActiveKeyBehaviorInitSuccessCallBack callBack = activeKeyBehaviorInitSuccessCallBack;
        if (callBack != null) {
            callBack.onInitSuccess(s);
        }
    }

    /**
     * Called by the key-behavior module for each callback it reports; every listener gets it.
     */
    public void onCallBackReport(String moduleType, String eventName) {
        for (CallBackReportListener listener : callBackReportListeners.values()) {
            listener.onCallBack(moduleType, eventName);
        }
    }
}
