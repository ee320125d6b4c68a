/*
 * Fetches tag, talent, banner and search-word data through REST helpers and passes each result to
 * the presenter. Each request method is asynchronous: on success it stores the response in a
 * public field, then calls the matching presenter setter. The like-tag and hot-talent requests
 * each set a flag before sending and clear it in both callbacks, so overlapping calls are dropped.
 */
package com.draralio.ace.main.discover

import com.draralio.ace.base.BaseModel
import com.draralio.ace.entity.BannerEntity
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.net.entity.HotTagListEntity
import com.draralio.net.entity.SearchWordEntity
import com.draralio.net.entity.UserListEntity
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.TagRest

class DiscoverModel(val presenter: DiscoverPresenter) : BaseModel() {

    /**
     * True while a hot-talent request is pending; it is public, so outside code can read or reset
     * it.
     */
    var isTalentLoading: Boolean = false

    var hotTagList: HotTagListEntity = HotTagListEntity()

    var likeTag: HotTagListEntity = HotTagListEntity()

    var talentListEntity = UserListEntity()

    var bannerEntity = BannerEntity()

    /**
     * Guards only requestLikeTag, and is cleared on error as well, so a failed request does not
     * block later ones.
     */
    private var isLoading = false

    fun requestHotTagList() {
        TagRest.instance.getHotTagList({
            // A null or empty tag list leaves the previous hotTagList in place, and the presenter
            // is not notified.
            if (it.data.tags?.isNotEmpty() == true) {
                hotTagList = it
                presenter.setHotTagList(hotTagList)
            }
            if (it.data.tags?.isEmpty() == true) {
            }
        }, {
        })
    }

    /** 获取用户标签列表 */
    fun requestLikeTag() {
        if (isLoading) {
            return
        }
        // The user ID is read from the global config when the call is made, not cached.
        val userId = AppConfig.userEntity.userID
        isLoading = true
        TagRest.instance.getLikeTagList(mutableMapOf("user_id" to userId), {
            likeTag = it
            presenter.setLikeTag(likeTag)
            isLoading = false
        }) {
            isLoading = false
        }
    }

    fun getTalentHot() {
        if (isTalentLoading) {
            return
        }
        isTalentLoading = true
        CommonRest.instance.getData<UserListEntity>(NetPath.TALENT_HOT.value, success = {
            talentListEntity = it
            presenter.setTalentList()
            isTalentLoading = false
        }, error = {
            isTalentLoading = false
        })
    }

    fun getBanners() {
        CommonRest.instance.getData<BannerEntity>(NetPath.DISCOVER_BANNER.value, success = {
            this.bannerEntity = it
            if (!it.data.items.isNullOrEmpty()) {
                presenter.setBanner(it.data.items!!)
            }
        })
    }

    fun getSearchHotList() {
        CommonRest.instance.getData<SearchWordEntity>(NetPath.SEARCH_HOT_WORD.value, success = {
            if (it.data.items.isNullOrEmpty()) {
                // Only the first hot word reaches the presenter, and an empty list leaves the
                // current title unchanged.
                return@getData
            }
            val item = it.data.items?.get(0)
            item?.let { title -> presenter.setSearchTitle(title) }
        })
    }
}
