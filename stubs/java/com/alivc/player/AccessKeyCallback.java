/*
 * Stand-in for the Alivc player SDK (com.alivc.player), which no Maven repository here serves.
 * How the player asks the app for credentials.
 */
package com.alivc.player;

public interface AccessKeyCallback {
    AccessKey getAccessToken();
}
