/*
 * Stand-in for the Alivc player SDK (com.alivc.player), which no Maven repository here serves.
 * A key pair the app hands the player when it asks for credentials.
 */
package com.alivc.player;

public class AccessKey {
    private final String mAccessKeyId;
    private final String mAccessKeySecret;

    public AccessKey(String accessKeyId, String accessKeySecret) {
        mAccessKeyId = accessKeyId;
        mAccessKeySecret = accessKeySecret;
    }
}
