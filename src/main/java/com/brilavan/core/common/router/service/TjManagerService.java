/*
 * Two reporting calls: an immediate upload with object parameters, and an event with string
 * parameters and a context.
 */
package com.brilavan.core.common.router.service;

import android.content.Context;

import java.util.HashMap;

/**
 * The app's analytics service.
 */
public interface TjManagerService {
    void realTimeUpload(String eventName, HashMap<String, Object> params);

    void event(Context context, String eventId, HashMap<String, String> params);
}
