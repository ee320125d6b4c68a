/*
 * Loads a paged user list for one user from the endpoint in `path`, accumulates the rows in
 * `entity`, and tells the presenter which range changed and whether to show the empty text.
 * `requestList` uses the last loaded user's ID as the paging cursor, and `isLoading` keeps
 * requests from overlapping. `followUser` and `blackUser` change the user's flags before calling
 * the server. On success they notify other screens through `EventBus`.
 */
package com.draralio.ace.main.mine.follow

import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.PathNet
import com.draralio.net.entity.UserListEntity
import com.draralio.net.rest.UserRest
import org.greenrobot.eventbus.EventBus

class FollowListModel(val presenter: FollowListPresenter): BaseModel() {
    var entity = UserListEntity()
    var user: UserEntity? = null
    var isLoading = false
    var from = ArgumentValue.MAIN
    var path = PathNet.FOLLOW

    fun requestList(isRefresh: Boolean = false) {
        // No request is made once a response has set `lastPage` to 1, or while one is in flight.
        if (entity.data.lastPage == 1 || isLoading) {
            return
        }
        // Without a user this only updates the empty text, and `isLoading` stays false.
        val user = this.user ?: run { presenter.showNullText(entity.data.items.isNullOrEmpty()); return }
        isLoading = true
        // The cursor is "0" on refresh or with an empty list; otherwise it is the last row's
        // `userID`.
        var lastObjectID = 0.toString()
        if (!entity.data.items.isNullOrEmpty() && !isRefresh) {
            lastObjectID = entity.data.items.last().userID
        }
        if (entity.data.items.isNullOrEmpty()){
            lastObjectID = 0.toString()
        }
        val params = mutableMapOf(
            "user_id" to user.userID,
            "last_object_id" to lastObjectID
        )
        UserRest.instance.getUserList(path.value, params, {
            if (!it.data.items.isNullOrEmpty()) {
                // New rows go after the existing ones: with 20 loaded and 10 received, this gives
                // `updateList(false, 20, 10)`.
                var start = entity.data.items.size
                if (isRefresh) {
                    entity.data.items.clear()
                    start = 0
                }
                entity.data.items.addAll(it.data.items!!)
                presenter.updateList(isRefresh, start, it.data.items!!.size)
            }
            if (it.data.items.isNullOrEmpty()){
                // An empty refresh still clears old rows and rebinds with a count of 0.
                if (isRefresh) {
                    entity.data.items.clear()
                    presenter.updateList(true, 0, 0)
                }
            }
            entity.data.lastPage = it.data.lastPage
            isLoading = false
            if (!entity.data.items.isNullOrEmpty()){
                presenter.showNullText(false)
            }else{
                presenter.showNullText(true)
            }
        }, {
            // On failure the loaded rows are kept and only the lock is released.
            isLoading = false
            if (!entity.data.items.isNullOrEmpty()){
                presenter.showNullText(false)
            }else{
                presenter.showNullText(true)
            }
            presenter.showToast(it)
        })
    }

    fun followUser(user: UserEntity, type:Int) {

        val param = mutableMapOf(
            "object_id" to user.userID,
            "type" to type.toString()
        )
        // The follow state is set before the server answers.
        user.isFollow = type
        UserRest.instance.followUser(param, {
            reportBadge(BadgeAction.FOLLOW.id,user.userID)
            EventBus.getDefault().post(EventMessage(EventType.FOLLOW_STATE_CHANGE, user, presenter.TAG))
        })
    }

    fun blackUser(user: UserEntity,type: Int) {
        val param = mutableMapOf("object_id" to user.userID, "type" to type.toString())
        // The old follow state is kept so the failure path can restore it.
        val oldFollow = user.isFollow
        user.isFollow = 0
        UserRest.instance.blackUser(param, {
            if (type == 1){
                presenter.showToast("已拉黑")
            }else{
                presenter.showToast("解除拉黑")
            }
            // `isBlack` changes only after the server confirms.
            user.isBlack = type
            presenter.sendEvent(EventMessage(EventType.BLACK_STATE_CHANGE, user))
        }, {
            user.isFollow = oldFollow
            // Rebinds the rows, so the restyled button shows the unchanged state again.
            presenter.updateList(true, 0, 0)
            presenter.showToast(it)
        })
    }
}
