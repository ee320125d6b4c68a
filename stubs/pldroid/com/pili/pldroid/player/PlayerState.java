// Stands in for the PLDroid player's PlayerState.
package com.pili.pldroid.player;

public enum PlayerState {
    IDLE, PREPARING, PREPARED, PLAYING, BUFFERING, PAUSED, COMPLETED, RECONNECTING, PLAYING_CACHE, DESTROYED
}
