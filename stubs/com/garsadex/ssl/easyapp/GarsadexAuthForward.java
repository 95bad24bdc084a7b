// Replacement written for this project: the vendor VPN SDK's store of the last login, which no
// registry serves.
package com.garsadex.ssl.easyapp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GarsadexAuthForward {

    private static final GarsadexAuthForward INSTANCE = new GarsadexAuthForward();

    private final Map<String, String> ticketInfo = new HashMap<>();
    private Context context;

    public static GarsadexAuthForward getInstance() {
        return INSTANCE;
    }

    public String getTicketInfo(String key) {
        return ticketInfo.get(key);
    }

    public void setTicketInfo(String key, String value) {
        ticketInfo.put(key, value);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
