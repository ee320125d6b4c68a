/*
 * Runs the local-video picker fragment. initData copies the music and challenge from a draft
 * argument into the model's draft, binds the model's list to the grid adapter and starts the
 * model's background load. The model then calls updateLocalVideo on the main thread after it
 * refills that list. A tapped item becomes the draft's only video and opens LocalEditActivity.
 * Both a pick and the close icon then back out of the screen.
 */
package com.draralio.ace.buildVideo.record.local

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.localVideo.LocalEditActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.AppConfig
import org.jetbrains.anko.support.v4.startActivity

class LocalVideoPresenter(val fragment: LocalVideoFragment) : BasePresenter(fragment.activity) {
    private val model by lazy { LocalVideoModel(this) }

    fun initData() {
        // Only a DraftInfo argument is used. Any other value, or none, leaves the model's fresh
        // DraftInfo untouched.
        val draft = fragment.arguments?.get(ArgumentKey.DRAFT.value)
        if (draft != null && draft is DraftInfo) {
            model.draftInfo.run {
                musicInfo = draft.musicInfo
                challengeInfo = draft.challengeInfo
            }
        }

        // These three fields are set on every init, whether or not a draft was passed in.
        model.draftInfo.canChangeVolume = 1
        model.draftInfo.originalVolume = 2f
        model.draftInfo.isDraft = "0"

        // The adapter holds the model's own list, so later changes to it show up on notify. An
        // adapter that is not a CommonRecycleAdapter gets no data.
        fragment.recycleView.adapter.apply { (this as? CommonRecycleAdapter)?.setNewData(model.localVideoList) }
        model.requestLocalVideo()
    }

    fun updateLocalVideo() {
        fragment.recycleView.adapter?.notifyDataSetChanged()
        // The empty-state text tracks the list after each reload.
        if (model.localVideoList.isEmpty()) fragment.nullText.visibility = View.VISIBLE else fragment.nullText.visibility = View.GONE
    }

    fun clickLocalItem(position: Int) {
        // Ignores positions outside the current list.
        if (position < 0 || position >= model.localVideoList.size) return
        // With a negative maxRecordSec nothing is opened; only a toast is shown.
        if (AppConfig.initConfig.maxRecordSec < 0) {
            showToast("暂不支持编辑")
            return
        }
        model.draftInfo.isLocal = 1
        // This replaces any earlier list, so the draft carries just the tapped video.
        model.draftInfo.videoInfoList = mutableListOf(model.localVideoList[position])
        fragment.startActivity<LocalEditActivity>(ArgumentKey.DRAFT.value to model.draftInfo)
        fragment.activity?.onBackPressed()
    }

    fun clickTitle(view: View) {
        if (view.id == R.id.title_view_rightImage) {
            fragment.activity?.onBackPressed()
        }
    }
}
