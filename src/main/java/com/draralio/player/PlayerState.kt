/*
 * Playback states: non-negative values run from reset to complete, and negative values mark
 * stopped or failed states.
 */
package com.draralio.player

enum class PlayerState(val value:Int) {
    RESET(0),
    PREPARE(1),
    PREPAREOK(2),
    PLAY(3),
    PAUSE(4),
    COMPLETE(5),

    STOP(-1),
    RELEASE(-2),
    ERROR(-3),
    PREPARESTOP(-4);
}
