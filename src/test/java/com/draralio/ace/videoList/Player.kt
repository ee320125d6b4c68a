package com.draralio.ace.videoList

import android.view.View
import com.draralio.ace.AppRule
import com.draralio.ace.answer
import com.draralio.ace.await
import com.draralio.ace.main.home.video.AceVideoHolder
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.CommonRest
import org.jetbrains.anko.internals.AnkoInternals

/** A page of videos from the local server, fetched through the app's own REST client. */
fun page(path: String, vararg params: Pair<String, String>): VideoListEntity =
        answer { CommonRest.instance.getData<VideoListEntity>(path, mapOf(*params), it) }

/** Opens the player as the app's grids do: the list handed over in Ace.videoList, its type and the tapped position. */
fun AppRule.openPlayer(list: VideoListEntity?, type: ArgumentValue, position: Int, vararg extras: Pair<String, Any?>) =
        start(ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(), ArgumentKey.VIDEO_ENTITY_TYPE.value to type,
                ArgumentKey.VIDEO_SELECT_POSITION.value to position, *extras) { app.videoList = list?.copyInstance() }

/** Opens one video as links and messages do (VIDEO_ID), and waits until it is the one in view. */
fun AppRule.openVideo(id: String) = start(ArgumentKey.VIDEO_ID.value to id)
        .also { p -> await { p.row != null && p.presenter.model.nowPlayItem?.videoID == id } }

private fun AppRule.start(vararg extras: Pair<String, Any?>, handOver: () -> Unit = {}): VideoListActivity {
    handOver()
    return open(AnkoInternals.createIntent(app, VideoListActivity::class.java, extras)).get() as VideoListActivity
}

/** The row of the video in view. */
val VideoListActivity.row get() = recycleView.findViewHolderForAdapterPosition(presenter.model.nowPlayPosition) as? AceVideoHolder

/** Clicks a view of the row in view. */
fun VideoListActivity.tap(id: Int) = row!!.itemView.findViewById<View>(id)!!.performClick()
