package com.draralio.ace.buildVideo.release

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.utils.ArgumentValue
import com.draralio.net.entity.ChallengeListEntity
import retrofit2.Call

class ReleaseVideoModel(val presenter: ReleasePresenter) : BaseModel() {
    private var call: Call<*>? = null

    var isLoading = false
    var draftInfo: DraftInfo = DraftInfo()
    /**
     * Holds the name of an ArgumentValue entry, starting as EDIT.
     */
    var releaseFrom = ArgumentValue.EDIT.name
    var title = ""
    /**
     * Lists and maps start empty rather than null, so callers can read them before anything is
     * loaded.
     */
    var hotList: ChallengeListEntity = ChallengeListEntity()
    var history: MutableList<ChallengeListEntity.Item> = mutableListOf()

    var searchList: ChallengeListEntity = ChallengeListEntity()
    var lastTitle = ""
    var userMap: MutableMap<String, String> = mutableMapOf()

    fun requestHotChallenge(title: String = "") {
    }

}
