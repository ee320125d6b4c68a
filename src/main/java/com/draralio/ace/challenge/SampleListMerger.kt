/*
 * Puts fetched sample videos at the front of the challenge list. Every sample is flagged isSample
 * = 1, entries from the collection whose videoID matches a sample are dropped, and the samples are
 * inserted at index 0.
 */
package com.draralio.ace.challenge

import com.draralio.net.entity.SampleVideoEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SampleListMerger(
        private val entity: SampleVideoEntity,
        private val collection: Collection<SampleVideoEntity.Video>,
        private val model: ChallengeModel
){
    suspend operator fun invoke(){
        val removeList = mutableListOf<SampleVideoEntity.Video>()
        entity.data.samples.forEach {sample ->
            if (sample.isSample == 0)
                sample.isSample = 1
            collection.forEach { video ->
                if (sample.videoID == video.videoID){
                    removeList.add(video)
                }
            }
        }
        model.challengeVideoList.data.items.removeAll(removeList)
        model.challengeVideoList.data.items.addAll(0,entity.data.samples)


        // The list changes in the caller's context; only the presenter notification switches to
        // Main, and only when order is 1.
        withContext(Dispatchers.Main){
            if ( model.order == 1 )
                model.presenter.notifyList(0,0)
        }
    }

}
