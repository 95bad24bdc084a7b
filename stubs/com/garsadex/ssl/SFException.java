// Replacement written for this project: the vendor VPN SDK's checked exception, which no registry
// serves.
package com.garsadex.ssl;

public class SFException extends Exception {

    public SFException(String message) {
        super(message);
    }
}
