// Replacement written for this project: the vendor VPN SDK's login progress message, which no
// registry serves.
package com.garsadex.ssl;

public class BaseMessage {
}
