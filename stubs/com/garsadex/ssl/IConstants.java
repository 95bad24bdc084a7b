// Replacement written for this project: the vendor VPN SDK's constants, which no registry serves.
package com.garsadex.ssl;

public interface IConstants {

    enum VPNMode {
        EASYAPP
    }
}
