/*
 * Shows a full-screen dialog that pages horizontally through a list of badges and lets the user
 * set or stop using one as their title. Views are built once in createView and kept in lateinit
 * fields; show() hands a non-empty list to the adapter and renders its first badge; scrolling then
 * calls onPageSelect, which re-renders the badge under the snap point through setData. The use
 * button calls setBadge. setBadge sends the badge id and an action type off the main thread, then
 * on the UI thread updates the badge, posts an EventBus message and redraws. The button's text
 * doubles as the badge's use state, so setData and setBadge must agree on the exact label strings.
 */
package com.draralio.ace.main.mine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.draralio.ace.R
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.dialog.FullScreenDialog
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.ace.utils.NetPath
import com.draralio.common.AppConfig
import com.draralio.common.entity.BaseEntity
import com.draralio.common.gsonInstance
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.cache.CacheEntity
import com.draralio.net.cache.cacheDatabase
import com.draralio.net.cache.insertOrUpdate
import com.draralio.net.rest.CommonNewRest
import com.draralio.widget.LineView
import com.draralio.widget.ScheduleView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.imageView
import org.jetbrains.anko.button
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.backgroundResource
import retrofit2.Call

/**
 * Full-screen badge viewer whose fields hold the views that setData rewrites each time the
 * selected page changes.
 */
class BadgeOKDialog(context: Context) : FullScreenDialog(context) {
    /**
     * Adapter index of the badge currently rendered; setBadge acts on this entry of data.
     */
    var position = 0
    /**
     * The same list given to the adapter in show(), kept so a page index can be mapped back to its
     * badge.
     */
    var data: MutableList<BadgeListEntity.BadgeEntity>? = null
    private lateinit var badgeAdapter: CommonRecycleAdapter
    private lateinit var title: TextView
    private lateinit var lineContainer: android.support.constraint.ConstraintLayout
    private lateinit var rarityText: TextView
    private lateinit var nextName: TextView
    private lateinit var nextProgress: ScheduleView
    private lateinit var progressText: TextView
    private lateinit var remainingText: TextView

    /**
     * Public so callers can reach it; its text is read back by setBadge as the current use state,
     * so labels set here and in setData must match the literals compared there.
     */
    lateinit var  useButton: Button

    /**
     * Builds a dimmed full-screen overlay: a centered vertical column of badge pager, rarity row,
     * use button and next-stage progress, plus a close icon pinned near the bottom.
     */
    override fun createView(context: Context) = context.relativeLayout {
        backgroundColorResource = R.color.black_transparent5
        verticalLayout {
            gravity = Gravity.CENTER
            // Headline that show() hides unless the badge is newly earned.
            title = textView {
                id = R.id.badge_tile
                text = "恭喜你获得徽章"
                textSize = 24f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                textColor = Color.WHITE
            }.lparams(wrapContent, wrapContent)

            recyclerView {
                id = R.id.badge_badge_recycle
                val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                layoutManager = manager
                // Each row is a BadgeDialogViewHolder; the adapter receives its items through
                // setNewData in show().
                badgeAdapter = CommonRecycleAdapter { itemContext, _ -> BadgeDialogViewHolder(itemContext) }
                adapter = badgeAdapter
                // Snaps the nearest item to the center after a fling, so there is one clearly
                // selected badge per scroll.
                val helper = LinearSnapHelper()
                helper.attachToRecyclerView(this)
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // Only reports a page once scrolling stops, so intermediate positions
                        // during a drag never trigger setData.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            helper.findSnapView(manager)?.let { snapView ->
                                onPageSelect(getChildAdapterPosition(snapView))
                            }
                        }
                    }
                })
                // Pads items so the first and last can scroll to the screen center and inner items
                // sit 100dp apart.
                addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        val position = parent.getChildAdapterPosition(view)
                        when (position) {
                            // Half the screen width minus 80dp centres the first item; e.g. a
                            // 1080px screen at density 3 gives (1080 - 240) / 2 = 420px. With a
                            // single item, position 0 also equals itemCount - 1, but this branch
                            // matches first.
                            0 -> {
                                outRect?.left = (AppConfig.screenWidth - dip(80)) / 2
                                outRect?.right = dip(55)
                            }
                            // Mirror of the first case, so the last badge can also reach the
                            // center.
                            adapter!!.itemCount - 1 -> {
                                outRect?.right = (AppConfig.screenWidth - dip(80)) / 2
                                outRect?.left = dip(50)
                            }
                            else -> {
                                outRect?.left = dip(50)
                                outRect?.right = dip(50)
                            }
                        }

                    }

                })
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(31)
            }

            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                textView {
                    id = R.id.badge_rare
                    text = "徽章稀有度:"
                    textSize = 14f
                    gravity = Gravity.CENTER
                    textColorResource = R.color.color_cc
                }.lparams(wrapContent, wrapContent)
                imageView {
                    imageResource = R.mipmap.icon_badge_rarity
                }.lparams(dip(14), dip(14)) {
                    leftMargin = dip(4)
                    rightMargin = dip(4)
                }
                // Filled by setData with the badge rarity followed by a percent sign.
                rarityText = textView {
                    id = R.id.badge_rare
                    text = "%"
                    textSize = 14f
                    gravity = Gravity.CENTER
                    textColorResource = R.color.color_cc
                }.lparams(wrapContent, wrapContent)
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(12)
            }

            useButton = button {
                id = R.id.badge_button_use
                text = "设定为称号"
                textSize = 16f
                textColor = Color.WHITE
                setPadding(0, 0, 0, 0)
                typeface = Typeface.DEFAULT_BOLD
                // The click handler runs setBadge, which reads the button label to decide what to
                // send.
                onClick {
                    setBadge()
                }
                backgroundResource = R.drawable.background_coloraccent_round3
            }.lparams(dip(103), dip(30)) {
                topMargin = dip(15)
            }

            // A "next stage" caption centred between two 1px lines that stretch out to the left
            // and right edges.
            constraintLayout {
                id = R.id.badge_parent
                textView {
                    id = R.id.badge_text_next
                    text = "下一阶段"
                    textSize = 14f
                    gravity = Gravity.CENTER
                    textColorResource = R.color.white
                }.lparams(wrapContent, wrapContent) {
                    leftToLeft = R.id.badge_parent
                    rightToRight = R.id.badge_parent
                    topToTop = R.id.badge_parent
                    bottomToBottom = R.id.badge_parent
                    validate()
                }
                // Left line ends at the caption's left edge through rightToLeft, so its width
                // shrinks as the caption grows.
                ankoView({ LineView(it) }, theme = 0) {
                    setBackgroundResource(R.color.color_cc)
                }.lparams(matchConstraint, dip(1)) {
                    leftMargin = dip(30)
                    rightMargin = dip(10)
                    leftToLeft = R.id.badge_parent
                    rightToLeft = R.id.badge_text_next
                    topToTop = R.id.badge_parent
                    bottomToBottom = R.id.badge_parent
                    validate()
                }
                ankoView({ LineView(it) }, theme = 0) {
                    setBackgroundResource(R.color.color_cc)
                }.lparams(matchConstraint, dip(1)) {
                    leftMargin = dip(10)
                    rightMargin = dip(35)
                    leftToRight = R.id.badge_text_next
                    rightToRight = R.id.badge_parent
                    topToTop = R.id.badge_parent
                    bottomToBottom = R.id.badge_parent
                    validate()
                }
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(40)
            }.also { lineContainer = it }

            nextName = textView {
                id = R.id.badge_next_name
                text = "天女散花"
                textSize = 16f
                gravity = Gravity.CENTER
                textColorResource = R.color.color_cc
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(25)
            }

            // Bar for the next stage; setData sets its max and progress from the badge's next
            // fields.
            nextProgress = ankoView({ ScheduleView(it) }, theme = 0) {
                color = ContextCompat.getColor(context,R.color.color_56D14D)
            }.lparams(dip(90), dip(12)) {
                topMargin = dip(15)
            }

            progressText = textView {
                text = "(1/100)"
                textColorResource = R.color.color_cc
                textSize = 11f
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(5)
            }

            remainingText = textView {
                text = "还需要99次转发"
                textColorResource = R.color.color_cc
                textSize = 14f
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(10)
                // The large bottom margin keeps the progress text clear of the close icon pinned
                // near the bottom of the overlay.
                bottomMargin = dip(150)
            }

        }.lparams(matchParent,matchParent)
        // Close icon centred horizontally 60dp above the bottom edge; tapping it dismisses the
        // dialog.
        imageView {
            imageResource = R.mipmap.icon_cancel_cycle
            setPadding(dip(2), dip(2), dip(2), dip(2))
            onClick {
                this@BadgeOKDialog.dismiss()
            }
        }.lparams(dip(39), dip(39)) {
            bottomMargin = dip(60)
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
    }

    fun onPageSelect(page: Int) {
        // The page > -1 check drops NO_POSITION, and the position check skips re-rendering when the
        // snap lands on the page already shown.
        if (page > -1 && position != page) {
            position = page
            // getOrNull keeps an index past the end of data from throwing; such a page is simply
            // not rendered.
            data?.apply {
                getOrNull(position)?.let { setData(it) }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun setData(badge: BadgeListEntity.BadgeEntity) {
        // Rarity is shown as given with a percent sign added, e.g. 12.5 becomes "12.5%".
        rarityText.text = badge.rarity.toString() + "%"

        // Status 1 means unlocked; any other status shows the locked label and grey background.
        if (badge.status == 1) {
            // For an unlocked badge, isUsed 1 offers the "stop using" label, any other value
            // offers "set as title".
            if (badge.isUsed == 1) {
                useButton.backgroundResource = R.drawable.background_colora448ff_round3
                useButton.text = "不使用该称号"
            }else {
                useButton.backgroundResource = R.drawable.background_coloraccent_round3
                useButton.text = "设定为称号"
            }
        }else{
            useButton.backgroundResource = R.drawable.background_color666_round3
            useButton.text = "未解锁"
        }
        // Fills the progress views only when a next stage exists; the visibility block below hides
        // them otherwise.
        badge.next?.apply {
            nextName.text = name
            nextProgress.max = total
            nextProgress.progress = current

            progressText.text = "($current/$total)"

            // Maps the numeric action to its BadgeAction text; an action matching no entry leaves
            // the text empty.
            var text = ""
            when (action) {
                BadgeAction.VIEW.id -> {
                    text = BadgeAction.VIEW.text
                }
                BadgeAction.FOLLOW.id -> {
                    text = BadgeAction.FOLLOW.text
                }
                BadgeAction.COMM.id -> {
                    text = BadgeAction.COMM.text
                }
                BadgeAction.SHARE.id -> {
                    text = BadgeAction.SHARE.text
                }
                BadgeAction.LIKE.id -> {
                    text = BadgeAction.LIKE.text
                }
                BadgeAction.BE_FOLLOW.id -> {
                    text = BadgeAction.BE_FOLLOW.text
                }
                BadgeAction.BE_COMM.id -> {
                    text = BadgeAction.BE_COMM.text
                }
                BadgeAction.BE_SHARE.id -> {
                    text = BadgeAction.BE_SHARE.text
                }
                BadgeAction.BE_LIKE.id -> {
                    text = BadgeAction.BE_LIKE.text
                }
            }
            // Remaining count is total minus current; e.g. total 100 and current 1 with the share
            // action gives "还需99次" followed by that action's text.
            remainingText.text = "还需${total - current}次${text}"
        }
        // INVISIBLE rather than GONE keeps their space, so the layout does not shift between
        // badges with and without a next stage.
        if (badge.next == null) {
            nextName.visibility = View.INVISIBLE
            nextProgress.visibility = View.INVISIBLE
            progressText.visibility = View.INVISIBLE
            remainingText.visibility = View.INVISIBLE
        } else {
            nextName.visibility = View.VISIBLE
            nextProgress.visibility = View.VISIBLE
            progressText.visibility = View.VISIBLE
            remainingText.visibility = View.VISIBLE
        }
    }

    /**
     * The list must not be empty, since first() throws on an empty list; it also relies on
     * createView having assigned the lateinit views.
     */
    fun show(badgeEntity: MutableList<BadgeListEntity.BadgeEntity>, isNew : Boolean = false) {
        title.visibility = if (isNew) View.VISIBLE else View.GONE
        // Adapter and data get the same list instance, so adapter positions index directly into
        // data.
        badgeAdapter.setNewData(badgeEntity)

        data = badgeEntity
        // Reset so the first snap onto page 0 is skipped by onPageSelect rather than re-rendered.
        position = 0

        badgeEntity.first().let {
            setData(it)
        }
        show()
    }

    private fun setBadge() {
        // Type 0 when the label is "设定为称号" (set), 1 for any other label. E.g. an unused badge
        // shows the set label, sends type 0, and on success becomes isUsed 1 and shows the "stop
        // using" label.
        data?.getOrNull(position)?.let { badge ->
            val type = if (useButton.text != "设定为称号") 1 else 0

            val rest = CommonNewRest.instance
            val path = NetPath.SET_BADGE.value
            // The badge id is sent as is, the type as a string; both go into the signed request
            // and the cache key.
            val params = mutableMapOf("badge_id" to badge.id, "type" to type.toString())
            val cacheAble = false
            val call: ((Call<*>) -> Unit)? = null
            // Reads the label before setData changes it, so isUsed flips: the set label gives 1,
            // the other label gives 0.
            val success: (BaseEntity) -> Unit = {
                badge.isUsed = if (useButton.text == "设定为称号") 1 else 0
                if (type == 0) Toast.makeText(useButton.context,"设置成功",Toast.LENGTH_SHORT).show()
                else Toast.makeText(useButton.context,"取消设置",Toast.LENGTH_SHORT).show()

                EventBus.getDefault().post(EventMessage(EventType.UPDATE_USE_BADGE, badge))
                setData(badge)
            }
            // Shows the server message, HTTP code or network error text as a short toast.
            val failed: (String) -> Unit = {
                Toast.makeText(useButton.context,it,Toast.LENGTH_SHORT).show()
            }

            // Runs the request on a background thread; every callback that touches views is
            // wrapped in uiThread.
            rest.doAsync {
                try {
                    // request url with its query string, used as the cache key
                    val sb = StringBuilder("$path")
                    if (params.isNotEmpty()) {
                        sb.append("?")
                        for ((key, value) in params) {
                            sb.append("$key=$value")
                            sb.append("&")
                        }
                        // Removes the trailing '&', giving e.g. "path?badge_id=5&type=0".
                        sb.deleteCharAt(sb.lastIndex)
                    }
                    // Parameters are passed through createSignParams before the call is built.
                    val c = CommonNewRest.mService.getData(path, rest.createSignParams(params))
                    // Hands the call object to the optional callback so the request could be
                    // cancelled from outside.
                    uiThread { call?.invoke(c) }
                    // Runs only when cacheAble is true; it serves the stored response for this url
                    // before the network reply arrives.
                    if (!c.isCanceled && cacheAble) {
                        val url = sb.toString()
                        // deliver the cached response while the request is running
                        GlobalScope.async(Dispatchers.IO) {
                            var entity = CacheEntity()
                            AppConfig.appContext?.cacheDatabase?.use {
                                val parser = classParser<CacheEntity>()
                                // Looks up the net_cache row whose url column equals the cache key
                                // built above.
                                entity = select("net_cache").whereArgs("url={URL}", "URL" to url)
                                    .exec { parseSingle(parser) }
                            }
                            withContext(Dispatchers.Main) {
                                val response = entity.response
                                if (!c.isCanceled) {
                                    // The cached copy is delivered marked isCache(true), and only
                                    // if the call has not been cancelled in the meantime.
                                    success(gsonInstance.fromJson(response.replace("\"last_pg\":0", "\"last_pg\":1"),
                                        BaseEntity::class.java).isCache(true))
                                }
                            }
                        }
                    }
                    // execute() blocks this background thread until the server replies or throws.
                    val response = c.execute()
                    val json = response.body()?.string()
                    // Parsed before the HTTP status is checked, so a null or unparsable body is
                    // handled by the catch below.
                    val entity = gsonInstance.fromJson(json, BaseEntity::class.java)
                    uiThread {
                        if (response.isSuccessful) {
                            // A successful HTTP status is not enough; the body's retcode must be
                            // the string "200" to count as success.
                            if (entity.retcode == "200") {
                                success(entity.isCache(false))
                                // Stores the raw json under the query-string key only after a
                                // confirmed success.
                                if (cacheAble && json != null) {
                                    insertOrUpdate(sb.toString(), json)
                                }
                            } else {
                                failed(entity.retmsg)
                            }
                        } else {
                            // A non-2xx status is logged and its numeric code shown as the failure
                            // message.
                            Log.e(rest.TAG, response.code().toString())
                            failed(response.code().toString())
                        }
                    }
                } catch (e: Exception) {
                    Log.e(rest.TAG, e.message ?: e.toString())
                    // An exception whose message is exactly "Canceled" is logged but shows no
                    // toast; every other failure shows the network error text.
                    if (e.message != "Canceled") {
                        uiThread { failed("网络异常😫") }
                    }
                }
            }
        }
    }
}
