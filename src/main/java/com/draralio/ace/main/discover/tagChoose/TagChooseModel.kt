/*
 * Loads the full tag list for the current user and sends like/unlike choices through TagRest,
 * passing results back to TagChoosePresenter. requestAllTag keeps the response, then on an IO
 * coroutine copies each item's isLikes flags onto its tags and collects the liked ones in tagLike.
 * Only then does it hand the response to the presenter on the main thread. The isLoading and
 * isUpdate flags make repeat calls return early while a request is in flight; both are reset on
 * success and on failure.
 */
package com.draralio.ace.main.discover.tagChoose

import com.draralio.ace.base.BaseModel
import com.draralio.common.AppConfig
import com.draralio.net.entity.AllTagListEntity
import com.draralio.net.entity.TagEntity
import com.draralio.net.rest.TagRest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TagChooseModel(val presenter: TagChoosePresenter) : BaseModel() {

    var allTagEntity: AllTagListEntity? = null
    /**
     * Cleared only after the presenter has the result, so a call made while the tags are still
     * being marked is also ignored.
     */
    private var isLoading = false
    private var isUpdate = false

    //已选中的标签列表
    var tagLike: MutableList<TagEntity> = mutableListOf()
    //喜欢
    var likes: MutableList<TagEntity> = mutableListOf()
    //不喜欢
    var unlikes: MutableList<TagEntity> = mutableListOf()

    fun requestAllTag() {
        if (isLoading) return
        isLoading = true
        TagRest.instance.getAllTagList(mutableMapOf(
                "user_id" to AppConfig.userEntity.userID
        ), {
            allTagEntity = it
            GlobalScope.launch(Dispatchers.IO) {
                // Emptied first so a reload does not add the same liked tags twice.
                tagLike.clear()
                allTagEntity?.data?.items?.apply {
                    if (isNotEmpty()) {
                        forEach { item ->
                            val tags = item.tags
                            // Tags are matched to isLikes by index, so an item whose isLikes
                            // is shorter than its tags is skipped and none of its tags are marked
                            // or collected.
                            if (tags.size <= item.isLikes.size) {
                                tags.forEachIndexed { i, tagEntity ->
                                    tagEntity.isLike = item.isLikes[i]
                                    // Only the value 1 counts as liked; for example, isLikes [1,
                                    // 0, 1] adds the first and third tags.
                                    if (tagEntity.isLike == 1) tagLike.add(tagEntity)
                                }
                            }
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    presenter.updateAllTag(it)
                    isLoading = false
                }
            }
        }, {
            isLoading = false
        })
    }

    /**
     * The parameters shadow the likes and unlikes fields, so the request sends the strings passed
     * in, not those lists.
     */
    fun likeTag(likes: String, unlikes: String) {
        if (isUpdate) return
        isUpdate = true
        TagRest.instance.likeTag(mutableMapOf(
                "user_id" to AppConfig.userEntity.userID,
                "likes" to likes,
                "unlikes" to unlikes
        ), {
            presenter.updateOk()
            isUpdate = false
        }, {
            isUpdate = false
        })

    }
}
