// Stands in for the PLDroid player's PLOnSeekCompleteListener.
package com.pili.pldroid.player;

public interface PLOnSeekCompleteListener {
    void onSeekComplete();
}
