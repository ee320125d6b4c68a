/*
 * Drives the discover screen: it asks DiscoverModel for hot tags, liked tags, talents, banners and
 * the search hint, then pushes each result into the fragment's adapters and views. It also turns
 * clicks into activity launches and analytics events. Each hot tag gets its own TagVideoModel,
 * kept in a synchronized map keyed by tag id. Those models load the tag's horizontal video list,
 * and results come back through updateItemList or setItemList. Both write into model.hotTagList on
 * an IO coroutine and refresh the adapter row on the main thread. Click handlers index the model's
 * lists directly, so those lists must be loaded before the matching items can be clicked.
 */
package com.draralio.ace.main.discover

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import java.util.Collections

import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.WebActivity
import com.draralio.ace.entity.BannerEntity
import com.draralio.ace.main.discover.tagChoose.TagChooseActivity
import com.draralio.ace.main.home.tagVideo.TagVideoActivity
import com.draralio.ace.main.message.MessageCategory
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.HotTagListEntity
import com.draralio.net.entity.TagEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.textColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiscoverPresenter (val fragment: DiscoverFragment) : BasePresenter(fragment.activity) {

    /**
     * Built on first use and given this presenter, so the model exists only once a request or a
     * click needs it.
     */
    private val model by lazy { DiscoverModel(this) }

    /**
     * Written from IO coroutines in setHotTagList and read on the main thread in itemClickItem,
     * hence the synchronized wrapper. Entries are never removed, so later hot-tag lists reuse the
     * models already created.
     */
    private val itemModelMap by lazy { Collections.synchronizedMap(mutableMapOf<String,TagVideoModel>()) }

    /**
     * Only the hot tag list is loaded here; everything else is reloaded in onResume on every
     * resume.
     */
    fun initData() {

        model.requestHotTagList()

    }

    override fun onResume() {

        model.requestLikeTag()
        /*达人*/
        model.getTalentHot()
        /*banner*/
        model.getBanners()

        model.getSearchHotList()

    }

    /*列表点击*/
    fun clickItem(view: View, position: Int) {

        when(view.id) {

            R.id.tag_choose_text_container -> {

                UmengProxy.onEvent(fragment.activity, UMengEventID.DISCOVER_TAG_CLICK.value)

                // position indexes model.likeTag directly, so a position outside that list throws
                // rather than being ignored.
                fragment.startActivity<TagVideoActivity>(ArgumentKey.TAG.value to VideoListEntity.TagInfo(model.likeTag.data.tags[position].tagName))

            }

            // Both the enter arrow and the count of a hot-tag row open the same tag page.
            R.id.discover_item_right_enter, R.id.discover_item_right_num -> {

                UmengProxy.onEvent(fragment.activity, UMengEventID.DISCOVER_TAG_LIST_CLICK.value)

                fragment.startActivity<TagVideoActivity>(ArgumentKey.TAG.value to VideoListEntity.TagInfo(model.hotTagList.data.tags[position].tagName))

            }

        }
    }

    /*横版视频的点击*/
    fun itemClickItem(view: View, position: Int, itemView: View) {

        // Finds the row that holds the clicked horizontal item. The holder's index picks the tag,
        // while position is the video's place within that tag's list.
        val recyclerViewHolder = fragment.recycleView.findContainingViewHolder(itemView)

        UmengProxy.onEvent(fragment.activity, UMengEventID.DISCOVER_VIDEO_CLICK.value)

        if (recyclerViewHolder is DiscoverViewHolder) {
            // Nothing opens unless the tag has a TagVideoModel whose tagVideoList has loaded.
            itemModelMap[model.hotTagList.data.tags[recyclerViewHolder.index].tagID]?.tagVideoList?.let {

                (fragment.activity?.application as? Ace)?.videoList = it.copyInstance()

                // The list itself travels through the application object; the intent carries only
                // an empty VideoListEntity, the selected position, the tag name and the report
                // page.
                fragment.startActivity<VideoListActivity>(ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_TAG,
                        ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                        ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                        ArgumentKey.VIDEO_TAG.value to VideoListEntity.TagInfo(model.hotTagList.data.tags[recyclerViewHolder.index].tagName),
                        ArgumentKey.REPORT_PAGE.value to EventPage.DISCOVER_PAGE.value)

            }
        }
    }

    fun setHotTagList(hotTagList: HotTagListEntity) {

        // The rows show at once, and each tag's videos are filled in later as its request returns.
        fragment.tagAdapter.setNewData(hotTagList.data.tags)

        GlobalScope.launch(Dispatchers.IO) {
            for (tagEntity in hotTagList.data.tags) {
                val tagId = tagEntity.tagID
                // Tags with a null or empty id get no model and no request.
                if (tagId.isNullOrEmpty()) continue

                // An existing model is kept, so a repeated hot-tag list only re-requests videos.
                if (!itemModelMap.containsKey(tagId)) {
                    val tagVideoModel = TagVideoModel(this@DiscoverPresenter)
                    tagVideoModel.tagInfo = tagEntity
                    itemModelMap[tagId] = tagVideoModel
                }

                itemModelMap[tagId]?.requestTagVideo()
            }

        }


    }

    /**
     * Stores items as the tag's videoList. The write runs on IO and the row refresh on Main.
     */
    fun updateItemList(tagID: String, start: Int, items: VideoListEntity) {
        GlobalScope.launch(Dispatchers.IO) {
            // indexOf compares against a TagEntity built from the id alone, so the match depends
            // on how TagEntity defines equality.
            val index = model.hotTagList.data.tags.indexOf(TagEntity(tagID))
            if (index > -1) {
                model.hotTagList.data.tags[index].videoList = items
                withContext(Dispatchers.Main) {
                    // Adapter positions run one ahead of the tag list; for example, tag index 0 is
                    // refreshed at adapter position 1.
                    fragment.tagAdapter.notifyItemChanged(index + 1)
                }

            }
        }

    }

    /*横版列表刷新*/
    fun setItemList(tagID: String, videoList: VideoListEntity?) {

        GlobalScope.launch(Dispatchers.IO) {
            // Same lookup and offset as updateItemList, but a null list may be stored here.
            val index = model.hotTagList.data.tags.indexOf(TagEntity(tagID))
            if (index > -1) {
                model.hotTagList.data.tags[index].videoList = videoList
                withContext(Dispatchers.Main) {
                    fragment.tagAdapter.notifyItemChanged(index + 1)
                }

            }
        }
    }

    fun setLikeTag(likeTag: HotTagListEntity) {
        // An empty list hides the liked-tag container and shows the noLike view instead.
        if (likeTag.data.tags.isNotEmpty()) {
            /*更新数据*/
            fragment.noLike.visibility = View.GONE
            fragment.likeContainer.visibility = View.VISIBLE
            (fragment.likeRecycle.adapter as? CommonRecycleAdapter)?.setNewData(likeTag.data.tags)
            
            // The first time this preference reads as false, the flag is saved before the prompt
            // appears, so the prompt shows only once.
            if (fragment.activity?.get(PreferenceKey.DISCOVER_SHOW_PROMPT, false) == false) {
                // remember that the prompt has been shown
                fragment.activity?.let {
                    val editor = it.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                    editor.putBoolean(PreferenceKey.DISCOVER_SHOW_PROMPT.name, true)
                    editor.apply()
                }
                fragment.promptImage.visibility = View.VISIBLE
                GlobalScope.launch(Dispatchers.Main) {
                    // The prompt hides itself after 4000 ms if the coroutine is still active.
                    delay(4000)
                    if (isActive) {
                        fragment.promptImage.visibility = View.GONE
                    }
                }
            }

        } else {
            /*显示推荐*/
            fragment.noLike.visibility = View.VISIBLE
            fragment.likeContainer.visibility = View.GONE
        }


    }

    fun clickPlus() {
        // Users who are not logged in get a JUMP_LOGIN event posted to EventBus instead of opening
        // the tag chooser.
        if (AppConfig.isLogin) {
            UmengProxy.onEvent(fragment.activity, UMengEventID.DISCOVER_ADD.value)
            fragment.startActivity<TagChooseActivity>()
        } else EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
    }

    fun setTalentList() {
        fragment.userAdapter.setNewData(model.talentListEntity.data.items)
    }

    fun clickTalentItem(position: Int) {

        // getOrNull makes a position outside the talent list do nothing.
        model.talentListEntity.data.items.getOrNull(position)?.let {

            fragment.startActivity<MineActivity>(ArgumentKey.USER_ID.value to it.userID,
                    ArgumentKey.USER_ENTITY.value to it)

        }

    }

    fun setBanner(list: List<BannerEntity.Item>) {
        fragment.bannerAdapter.setNewData(list)
    }

    fun getBannerSpanSize(position: Int): Int {
        // Falls back to a span of 2 when there are no banners or position is past the end; with 3
        // items, position 3 gets 2 and position 1 gets items[1].size.
        return if (model.bannerEntity.data.items.isNullOrEmpty() || model.bannerEntity.data.items.size <= position)
            2 else model.bannerEntity.data.items[position].size
    }

    fun clickBanner(position: Int) {
        model.bannerEntity.data.items.getOrNull(position)?.let {

            val value = it.link
            // A banner without a link does nothing, not even a report.
            if (value != null) {
                // open the banner link and keep the id of the opened challenge for the report
                val openedId = fragment.activity?.let { context ->
                    val uri = Uri.parse(value)
                    // The "http" prefix also matches "https" links, which open in WebActivity with
                    // the URL and title extras.
                    if (value.startsWith("http")) {
                        val intent = Intent(context, WebActivity::class.java)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.putExtra("URL", value)
                        intent.putExtra("TITLE", "高手")
                        context.startActivity(intent)
                        ""
                    } else {
                        // Other links are routed by their URI authority, compared against the
                        // MessageCategory values.
                        when (uri.authority) {
                            MessageCategory.VIDEO.value -> {
                                val intent = Intent(context, VideoListActivity::class.java)
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                // The id is the text after the last slash, so a link ending in
                                // "/42" yields "42".
                                val id = value.split("/").last()
                                intent.putExtra(ArgumentKey.VIDEO_ID.value, id)
                                context.startActivity(intent)
                                id
                            }
                            MessageCategory.USER.value -> {
                                val intent = Intent(context, MineActivity::class.java)
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                val id = value.split("/").last()
                                intent.putExtra(ArgumentKey.USER_ID.value, id)
                                context.startActivity(intent)
                                id
                            }
                            MessageCategory.CHALLENGE.value -> {
                                // The challenge id is the path with its leading slash removed, so
                                // a path of "/15" gives "15"; an empty path opens nothing.
                                val id = uri.path?.replaceFirst("/", "")
                                if (id != null && id.isNotEmpty()) {
                                    val intent = Intent(context, ChallengeActivity::class.java)
                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                    intent.putExtra(ArgumentKey.CHALLENGE_ID.value, id)
                                    context.startActivity(intent)
                                    id
                                } else ""
                            }
                            else -> ""
                        }
                    }
                } ?: ""

                // The check looks for the challenge category anywhere in the link text, so a web
                // link containing it is also reported, with an empty openedId.
                if (value.contains(MessageCategory.CHALLENGE.value)) {
                    ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                            "referpage" to EventPage.DISCOVER_PAGE.value,
                            "action" to ActionID.ENTER_CHALLENGE.value,
                            "param1" to openedId
                    )
                }
            }
        }

    }

    /*搜索框的文字*/
    fun setSearchTitle(title: String) {

        fragment.searchTitle.text = title
        // The hint text is also recoloured to white each time it is set.
        fragment.searchTitle.textColor = Color.WHITE

    }
}
