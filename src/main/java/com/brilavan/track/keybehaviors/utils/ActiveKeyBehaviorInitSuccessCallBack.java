/*
 * Receives the single string that TrackUtils hands on when the key-behavior module starts.
 */
package com.brilavan.track.keybehaviors.utils;

public interface ActiveKeyBehaviorInitSuccessCallBack {
    void onInitSuccess(String s);
}
