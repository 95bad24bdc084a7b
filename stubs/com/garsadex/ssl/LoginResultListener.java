// Replacement written for this project: the vendor VPN SDK's login callback, which no registry
// serves.
package com.garsadex.ssl;

import com.garsadex.ssl.common.ErrorCode;

public interface LoginResultListener {

    void onLoginFailed(ErrorCode errorCode, String message);

    void onLoginProcess(int step, BaseMessage message);

    void onLoginSuccess();
}
