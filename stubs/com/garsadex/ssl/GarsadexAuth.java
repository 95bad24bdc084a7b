// Replacement written for this project: the vendor VPN SDK's session object, which no registry
// serves. The logout is sent to the gateway off the main thread.
package com.garsadex.ssl;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

import java.io.IOException;
import java.net.URL;

public class GarsadexAuth {

    private static final String TAG = "GarsadexAuth";
    private static final GarsadexAuth INSTANCE = new GarsadexAuth();

    public static GarsadexAuth getInstance() {
        return INSTANCE;
    }

    public void vpnLogout() {
        GarsadexAuthForward forward = GarsadexAuthForward.getInstance();
        String ticket = forward.getTicketInfo("auth.ticket.key");
        String url = (String) SettingManager.getInstance().getGlobalValue("global_url");
        int timeout = GarsadexAuthManager.getInstance().timeoutMillis;
        forward.setTicketInfo("auth.ticket.key", null);
        forward.setTicketInfo("auth.ticketEnable.key", null);
        TicketAuthManager.getInstance().clearTicketInfo();
        if (ticket == null || url == null) {
            return;
        }
        new Thread(() -> {
            try {
                GarsadexAuthManager.request(new URL(url), timeout, "LOGOUT", ticket);
            } catch (IOException e) {
                Log.error(TAG, "logout failed: " + e);
            }
        }, "vpn-logout").start();
    }
}
