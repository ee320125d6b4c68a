/*
 * Keeps process-wide idle and in-use lists of AceMediaPlayer so that players are reused instead of
 * recreated. getMedia moves a player into the in-use list and releaseMedia resets it and returns
 * it to the idle list. releasePool frees every player in both lists. stopOther pauses the players
 * in use on the main thread. The lists are plain LinkedLists with no locking.
 */
package com.draralio.player.media

import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MediaPool {

    companion object {
        private val mediaIdlePool: LinkedList<AceMediaPlayer> by lazy { LinkedList<AceMediaPlayer>()}
        private val mediaUsingPool: LinkedList<AceMediaPlayer> by lazy { LinkedList<AceMediaPlayer>()}

        /**
         * On an empty idle list, three players are created: one is returned as in use and two are
         * left idle. The next two calls reuse those two.
         */
        fun getMedia():AceMediaPlayer{
            var result: AceMediaPlayer
            if(mediaIdlePool.isEmpty()) {
                val newMedia = AceMediaPlayer()
                mediaIdlePool.addLast(AceMediaPlayer())
                mediaIdlePool.addLast(AceMediaPlayer())
                mediaUsingPool.addLast(newMedia)
                result = newMedia
            }else{
                val idleMedia = mediaIdlePool.removeFirst()
                mediaUsingPool.addLast(idleMedia)
                result = idleMedia
            }
            return result
        }

        /**
         * Puts the player back at the end of the idle list and clears all four callbacks, so its
         * next user starts with no listeners.
         */
        fun releaseMedia(aceMediaPlayer: AceMediaPlayer) {
            mediaUsingPool.remove(aceMediaPlayer)
            aceMediaPlayer.reset()
            mediaIdlePool.addLast(aceMediaPlayer)
            aceMediaPlayer.onStateChange = null
            aceMediaPlayer.onStateChange2 = null
            aceMediaPlayer.progressListener = null
            aceMediaPlayer.renderStart = null
        }

        fun releasePool() {
            mediaIdlePool.forEach {
                it.releaseMedia()
            }
            mediaIdlePool.clear()

            mediaUsingPool.forEach {
                it.releaseMedia()
            }
            mediaUsingPool.clear()
        }

        /**
         * Passing null pauses every player in use. The loop runs later on the main thread, not
         * before this call returns.
         */
        fun stopOther(aceMediaPlayer: AceMediaPlayer? = null) {
            GlobalScope.launch(Dispatchers.Main){
                mediaUsingPool.forEach {
                    if(it != aceMediaPlayer)it.pause()
                }
            }
        }
    }
}
