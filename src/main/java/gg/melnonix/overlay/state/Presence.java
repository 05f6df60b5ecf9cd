/*
 * Four presence states, where every state except OFFLINE counts as online.
 */
package gg.melnonix.overlay.state;

public enum Presence {
    PLAYING, LAUNCHER, DND, OFFLINE;

    public boolean online() { return this != OFFLINE; }
}
