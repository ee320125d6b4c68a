/*
 * Runs a tag-picking screen that keeps two RecyclerViews in step: a row of liked tags
 * (model.tagLike) and a full list of categories, each holding tags. Net changes since loading are
 * tracked in model.likes and model.unlikes, and the complete button is shown only while either set
 * is non-empty. Clicks from either list are posted onto likeRecycle's queue, where they update
 * these collections and then notify the adapters by position. updateAllTag pushes the loaded data
 * into both adapters, clickComplete hands the changed ids to model.likeTag, and updateOk closes
 * the screen.
 */
package com.draralio.ace.main.discover.tagChoose

import android.view.View
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.umeng.UmengProxy
import com.draralio.common.AppConfig
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.AllTagListEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TagChoosePresenter(val activity: TagChooseActivity) : BasePresenter(activity) {

    /**
     * Created on first access and bound to this presenter.
     */
    val model: TagChooseModel by lazy {
        TagChooseModel(this)
    }

    fun iniData() {
        model.requestAllTag()
    }

    /**
     * Removes the tag at position in model.tagLike from the liked row and records the change.
     */
    fun likeItemClick(view: View, position: Int) {
        UmengProxy.onEvent(activity, UMengEventID.DISCOVER_CLICK.value)
        activity.likeRecycle.post {
            val recyclerView = activity.likeRecycle
            val adapter = recyclerView.adapter!!
            val tagEntity = model.tagLike[position]
            tagEntity.isLike = 0
            // Un-liking a tag that was liked in this session cancels that pending like; otherwise
            // it is recorded as an unlike. For example, liking and then removing the same new tag
            // leaves both sets unchanged, so complete can hide again.
            if (!model.likes.remove(tagEntity)) {
                model.unlikes.add(tagEntity)
            }

            model.tagLike.remove(tagEntity)

            if (model.likes.isEmpty() && model.unlikes.isEmpty()) {
                activity.complete.setVisibility(View.GONE)
            } else {
                activity.complete.setVisibility(View.VISIBLE)
            }

            // Notified only after the list removal, so the adapter's item count matches
            // model.tagLike.
            adapter.notifyItemRemoved(position)

            if (model.tagLike.size < 1) {
                activity.likeContainer.setVisibility(View.GONE)
            }

            // Refresh the removed tag's cell in the full tag list
            GlobalScope.launch(Dispatchers.IO) {
                model.allTagEntity?.data?.items?.apply {
                    if (isNotEmpty()) {
                        for (item in this) {
                            // indexOf relies on the tag entity's equality to find the same tag
                            // inside each category.
                            val pos = item.tags.indexOf(tagEntity)
                            if (pos > -1) {
                                // A category's index in items is also its adapter position,
                                // because updateAllTag gives this same list to allRecycle.
                                val index = this.indexOf(item)
                                withContext(Dispatchers.Main) {
                                    // Returns null for rows that are not laid out, and the safe
                                    // cast then skips the refresh.
                                    val catholder = activity.allRecycle.findViewHolderForAdapterPosition(index)
                                    (catholder as? TagViewHolder)?.notifyItem(pos)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * position is the tag's index inside its category row, and itemView is used to find that row's
     * holder. An isLike of 1 adds the tag to the liked row, and any other value removes it.
     */
    fun tagTextClick(view: View, position: Int, itemView: View) {
        UmengProxy.onEvent(activity, UMengEventID.DISCOVER_CLICK.value)
        val catholder = activity.allRecycle.findContainingViewHolder(itemView) ?: return
        val items = model.allTagEntity?.data?.items ?: return
        val tagEntity = items[catholder.adapterPosition].tags[position]

        if (tagEntity.isLike == 1) {
            // With maxTagLike at 5 and five tags already liked, a sixth is refused: its isLike is
            // reset to 0 and its cell is redrawn.
            if (model.tagLike.size >= AppConfig.initConfig.tagConfig.maxTagLike) {
                showToast("最多只能喜欢" + AppConfig.initConfig.tagConfig.maxTagLike + "个分类")
                tagEntity.isLike = 0
                (catholder as? TagViewHolder)?.notifyItem(position)
                return
            }

            activity.likeRecycle.post {
                val recyclerView = activity.likeRecycle
                activity.likeContainer.setVisibility(View.VISIBLE)
                model.tagLike.add(tagEntity)
                if (!model.unlikes.remove(tagEntity)) {
                    model.likes.add(tagEntity)
                }
                val adapter = recyclerView.adapter as? CommonRecycleAdapter
                // New tags are appended, so the inserted index is the last one.
                adapter?.notifyItemInserted(model.tagLike.lastIndex)

                if (model.likes.isEmpty() && model.unlikes.isEmpty()) {
                    activity.complete.setVisibility(View.GONE)
                } else {
                    activity.complete.setVisibility(View.VISIBLE)
                }
            }
        } else {
            activity.likeRecycle.post {
                // Captured before removal so notifyItemRemoved gets the old index; -1 means the
                // tag was not in the liked row.
                val pos = model.tagLike.indexOf(tagEntity)
                if (!model.likes.remove(tagEntity)) {
                    model.unlikes.add(tagEntity)
                }

                if (model.likes.isEmpty() && model.unlikes.isEmpty()) {
                    activity.complete.setVisibility(View.GONE)
                } else {
                    activity.complete.setVisibility(View.VISIBLE)
                }

                if (pos > -1) {
                    model.tagLike.remove(tagEntity)
                    val adapter = activity.likeRecycle.adapter as? CommonRecycleAdapter
                    adapter?.notifyItemRemoved(pos)
                }

                if (model.tagLike.size < 1) {
                    activity.likeContainer.setVisibility(View.GONE)
                }
                if (model.likes.isEmpty() && model.unlikes.isEmpty()) {
                    activity.complete.setVisibility(View.GONE)
                } else {
                    activity.complete.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Replaces both adapters' data and hides the liked container while nothing is liked.
     */
    fun updateAllTag(entity: AllTagListEntity) {
        val adapter = activity.allRecycle.adapter
        if (adapter is CommonRecycleAdapter) {
            adapter.setNewData(entity.data.items)
        }

        val likeAdapter = activity.likeRecycle.adapter
        if (likeAdapter is CommonRecycleAdapter) {
            likeAdapter.setNewData(model.tagLike)
            if (model.tagLike.isEmpty()) {
                activity.likeContainer.setVisibility(View.GONE)
            } else {
                activity.likeContainer.setVisibility(View.VISIBLE)
            }
        }
    }

    fun clickComplete() {
        // Join the changed tag ids into comma-separated lists and submit them on the main thread
        val likesSnapshot = model.likes.toList()
        val unlikesSnapshot = model.unlikes.toList()
        GlobalScope.launch {
            val likeBuilder = StringBuilder()
            val unLikeBuilder = StringBuilder()
            var position = 0
            for (entity in likesSnapshot) {
                if (position == 0) {
                    likeBuilder.append(entity.tagID)
                } else {
                    likeBuilder.append(",")
                    likeBuilder.append(entity.tagID)
                }
                position++
            }
            position = 0

            for (entity in unlikesSnapshot) {
                if (position == 0) {
                    unLikeBuilder.append(entity.tagID)
                } else {
                    unLikeBuilder.append(",")
                    unLikeBuilder.append(entity.tagID)
                }
                position++
            }
            withContext(Dispatchers.Main) {
                model.likeTag(likeBuilder.toString(), unLikeBuilder.toString())
            }
        }
        // Logged as soon as the job is launched, without waiting for likeTag.
        UmengProxy.onEvent(activity, UMengEventID.DISCOVER_ADD_DONE.value)
    }

    /**
     * Closes the screen through the activity's back handling.
     */
    fun updateOk() {
        activity.onBackPressed()
    }
}
