// Replacement written for this project: the vendor VPN SDK's global settings, which no registry
// serves.
package com.garsadex.ssl.service.setting;

import java.util.HashMap;
import java.util.Map;

public class SettingManager {

    private static final SettingManager INSTANCE = new SettingManager();

    private final Map<String, Object> globalValues = new HashMap<>();

    public static SettingManager getInstance() {
        return INSTANCE;
    }

    public Object getGlobalValue(String key) {
        return globalValues.get(key);
    }

    public void setGlobalValue(String key, Object value) {
        globalValues.put(key, value);
    }
}
