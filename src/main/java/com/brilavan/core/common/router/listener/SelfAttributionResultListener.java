/*
 * Called with no arguments when an attribution attempt has ended.
 */
package com.brilavan.core.common.router.listener;

public interface SelfAttributionResultListener {
    void onFinish();
}
