/*
 * Stand-in for the union SDK host's exit listener (the host program can't be had here): the game's
 * exit hook that the plug-in runs once the player confirms the exit.
 */
package com.elbeto.sdk.union.api;

public interface OnExitListener {
    void onSdkExit();
}
