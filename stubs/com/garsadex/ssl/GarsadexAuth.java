// Replacement written for this project: the vendor VPN SDK's session object, which no registry
// serves.
package com.garsadex.ssl;

public class GarsadexAuth {

    private static final GarsadexAuth INSTANCE = new GarsadexAuth();

    public static GarsadexAuth getInstance() {
        return INSTANCE;
    }

    public void vpnLogout() {
    }
}
