/*
 * Declares only abstract methods and holds no state, so every module must implement each one, even
 * the ones it ignores. init reports through its boolean whether the module started. Events come in
 * three forms, from a bare name up to an id with string parameters. Payments come in two forms:
 * one by amount, price and count, the other by amount, currency and channel.
 */
package com.brilavan.track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * A tracking module: its start, its events and payments, and the host activity's lifecycle.
 */
public abstract class BaseTJAgent {
    public abstract boolean init(Context context);

    public abstract void event(Context context, String eventName);

    public abstract void event(Context context, String eventName, String eventId);

    public abstract void event(Context context, String eventId, HashMap<String, String> params);

    public abstract void pay(double money, double price, int num);

    public abstract void pay(double money, String currency, int channelId, double reserve, int code);

    public abstract void onCreate(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
