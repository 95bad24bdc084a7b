// Replacement written for this project: the vendor VPN SDK's login error codes, which no registry
// serves.
package com.garsadex.ssl.common;

public enum ErrorCode {
    /** The gateway could not be reached or broke off the exchange. */
    GATEWAY_UNREACHABLE,
    /** The gateway refused the credentials. */
    AUTH_REFUSED
}
