package com.brilavan.core.kinetic.api;

import android.content.Context;

import com.brilavan.core.common.utils.MMKVUtils;

/**
 * Keeps the application context and the settings the app starts the SDK with.
 */
public class CoreManager {
    private static final CoreManager INSTANCE = new CoreManager();

    private Context context;
    private String appId;
    private String prjId;
    private String channel;
    private String hostUrl;

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the app once at start; hostUrl is the base URL of the SDK's servers.
     */
    public void init(Context context, String appId, String prjId, String channel, String hostUrl) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.prjId = prjId;
        this.channel = channel;
        this.hostUrl = hostUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getPrjId() {
        return prjId;
    }

    public String getChannel() {
        return channel;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    /**
     * Stores the channel and campaign that brought the install.
     */
    public void setBuyChannel(String channel, String campaignId, int type) {
        MMKVUtils.putString("buy_channel", channel);
        MMKVUtils.putString("buy_campaign_id", campaignId);
        MMKVUtils.putInt("buy_channel_type", type);
    }
}
