package com.draralio.ace.buildVideo.release

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.utils.ArgumentValue
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.rest.ChallengeRest
import retrofit2.Call

class ReleaseVideoModel(val presenter: ReleasePresenter) : BaseModel() {
    private var call: Call<*>? = null

    val isLoading get() = loading.isNotEmpty()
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

    /** The lists whose next page is on its way; one request at a time for each. */
    private val loading = mutableSetOf<ChallengeListEntity>()

    /**
     * An empty title pages the hot challenges onto hotList (after the history already in it); a
     * title searches onto searchList, from page 1 again when it is new. Each page goes to the
     * presenter while its list is still the one for lastTitle, the caption's topic; the last page
     * ends paging.
     */
    fun requestHotChallenge(title: String = "") {
        if (title != lastTitle) {
            lastTitle = title
            if (title.isNotEmpty()) searchList = ChallengeListEntity()
        }
        val list = if (title.isEmpty()) hotList else searchList
        if (list in loading) return
        if (list.data.lastPage == 1) return presenter.hasNoMore()
        loading += list
        presenter.isLoading()
        ChallengeRest.instance.searchChallenge(mutableMapOf("title" to title, "order" to "2", "type" to "0",
                "pg" to list.page.toString(), "sz" to "20"), { entity ->
            loading -= list
            val items = entity.data.items.orEmpty()
            val start = list.data.items.size
            list.data.items.addAll(items)
            list.data.lastPage = if (items.isEmpty()) 1 else entity.data.lastPage
            list.page += 1
            if (isShown(list)) {
                presenter.updateHot(start, items.size, list.data.items)
                if (list.data.lastPage == 1) presenter.hasNoMore() else presenter.loadOK()
            }
        }, {
            loading -= list
            if (isShown(list)) {
                presenter.loadError()
                presenter.showToast(it)
            }
        })
    }

    private fun isShown(list: ChallengeListEntity) = list === (if (lastTitle.isEmpty()) hotList else searchList)

}
