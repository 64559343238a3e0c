/*
 * Receives each reported callback as a module type and an event name.
 */
package com.brilavan.track.keybehaviors.utils;

public interface CallBackReportListener {
    void onCallBack(String moduleType, String eventName);
}
