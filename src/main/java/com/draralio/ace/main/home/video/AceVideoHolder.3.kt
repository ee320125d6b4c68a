package com.draralio.ace.main.home.video

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.GamePlayView
import com.draralio.ace.widget.LoveView
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.utils.toDistance
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.loadUrlCircle
import com.draralio.player.media.AceVideoView
import org.jetbrains.anko.imageResource
import java.util.regex.Pattern

// This file shows one section of the AceVideoHolder class: the accessors for its
// views, its public state, and the method that binds a video item to the holder.
// Members declared in other sections and used here:
//   private fun setLocationIcon(id: String)
//   private fun getDistance(id: String, data: VideoListEntity.Item)
//   private fun likeDoubleClick()
//   fun setVideoGameInfo(info: TimeGameInfo)
//   fun setChallengeTag(challengeInfoEntity: ChallengeInfoEntity)
//   fun stopComment()
class AceVideoHolder(context: Context,
                     var isPure: (() -> Boolean)? = null,
                     var isContinue: (() -> Boolean)? = null) : BaseViewHolder(context) {

    var from: ArgumentValue = ArgumentValue.MAIN

    private val authorName by lazy { findViewById<TextView>(R.id.txt_authorName) }
    private val introduction by lazy { findViewById<TextView>(R.id.txt_introduction) }
    private val container by lazy { findViewById<LinearLayout>(R.id.video_Container) }
    private val authorAvatar by lazy { findViewById<ImageView>(R.id.iv_authorAvatar) }

    private val videoView by lazy { findViewById<AceVideoView>(R.id.video_video) }

    private val videoLikeCount by lazy { findViewById<TextView>(R.id.txt_videoLikeCount) }
    private val videoCommentCount by lazy { findViewById<TextView>(R.id.txt_videoCommentCount) }
    private val videoShareCount by lazy { findViewById<TextView>(R.id.txt_videoShareCount) }
    private val videoLike by lazy { findViewById<ImageView>(R.id.iv_videoLike) }
    private val loveView by lazy { findViewById<LoveView>(R.id.woven_lvBtnFavorite) }
    private val commentContainer by lazy { findViewById<LinearLayout>(R.id.comment_container) }
    private val likeContainer by lazy { findViewById<LinearLayout>(R.id.ll_videoLike) }
    private val shareContainer by lazy { findViewById<LinearLayout>(R.id.video_share_container) }

    private val challengeTag by lazy { findViewById<LinearLayout>(R.id.challenge_tag_container) }
    private val challengeText by lazy { findViewById<TextView>(R.id.type_text) }

    private val buttons by lazy { findViewById<LinearLayout>(R.id.ll_buttons) }
    private val thinkButton by lazy { findViewById<ImageView>(R.id.iv_think) }
    private val follow by lazy { findViewById<ImageView>(R.id.iv_follow) }
    private val shareButton by lazy { findViewById<ImageView>(R.id.iv_share) }

    private val pureContainer by lazy { findViewById<LinearLayout>(R.id.pure_container) }
    private val looperContainer by lazy { findViewById<LinearLayout>(R.id.loop_container) }
    private val looperImage by lazy { findViewById<ImageView>(R.id.loopImage) }
    private val looperText by lazy { findViewById<TextView>(R.id.loopText) }
    private val pureOn by lazy { findViewById<LinearLayout>(R.id.pureOn) }
    private val pureOff by lazy { findViewById<LinearLayout>(R.id.pureOff) }
    private val progress by lazy { findViewById<SeekBar>(R.id.plv_vodLvSeekBar) }
    private val nowTime by lazy { findViewById<TextView>(R.id.txt_nowTime) }
    private val totalTime by lazy { findViewById<TextView>(R.id.txt_totalTime) }

    internal val bigGoodContainer by lazy { findViewById<RelativeLayout>(R.id.big_goods_layout) }
    private val bigTitle by lazy { findViewById<TextView>(R.id.big_title) }
    private val bigImage by lazy { findViewById<ImageView>(R.id.big_image) }
    private val bigType by lazy { findViewById<ImageView>(R.id.big_type) }
    private val bigTransmit by lazy { findViewById<TextView>(R.id.big_transmit) }
    private val bigOrigin by lazy { findViewById<TextView>(R.id.big_origin) }
    private val bigCancel by lazy { findViewById<ImageView>(R.id.big_cancel) }

    private val smallGoodContainer by lazy { findViewById<RelativeLayout>(R.id.small_layout) }
    private val smallTitle by lazy { findViewById<TextView>(R.id.small_title) }
    private val smallImage by lazy { findViewById<ImageView>(R.id.small_image) }

    private val gameView by lazy { findViewById<GamePlayView>(R.id.rl_game) }
    private val challengeView by lazy { findViewById<ImageView>(R.id.iv_challenge) }

    /**
     * These lateinit views must be assigned before bindViewHolder runs, or reading them throws.
     */
    private lateinit var locationTitle: TextView
    internal lateinit var distance: TextView
    private lateinit var locationContainer: LinearLayout

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // Items of any other type are ignored after the base binding.
        if (data !is VideoListEntity.Item) return
        // Holders are reused, so the tag is hidden here; a non-empty title shows it again through
        // setChallengeTag.
        if (data.challengeInfo.data.title.isEmpty()) {
            challengeTag.visibility = View.GONE
        }
        data.challengeInfo.apply { if (this.data.title.isNotEmpty()) setChallengeTag(this) }
        challengeView.visibility = View.INVISIBLE
        data.gameInfoEntity?.apply {
            val timeGameInfo = TimeGameInfo()
            timeGameInfo.action = this.data.action
            // Params are parsed only when present, and the game info is applied only when an
            // action is set.
            if (this.data.params.isNotEmpty()) timeGameInfo.params = gsonInstance.fromJson(this.data.params, TimeGameInfo.Param::class.java)
            if (timeGameInfo.action.isNotEmpty()) setVideoGameInfo(timeGameInfo)
        }
        container.visibility = View.VISIBLE
        // An empty name still sets the text, clearing what an earlier item left in this reused
        // holder.
        if (data.videoName.isEmpty()) {
            introduction.text = data.videoName
        } else {
            // Alpha is zero, so tapping a span shows no highlight background.
            introduction.highlightColor = Color.parseColor("#00ffffff")
            // Without a LinkMovementMethod the ClickSpans never receive taps.
            introduction.movementMethod = LinkMovementMethod.getInstance()
            // Mentions look like @[id:name] or #[id:name]; only the prefix and name are shown
            val p = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")
            val m = p.matcher(data.videoName)
            val ssb = SpannableStringBuilder()
            var p1 = 0
            while (m.find()) {
                ssb.append(data.videoName.subSequence(p1, m.start()))
                // ssb.length is never negative, so the span always starts right after the plain
                // text copied before this match.
                val p0 = if (ssb.length < 0) 0 else ssb.length
                val p2: Int
                if (m.group().startsWith("@")) {
                    ssb.append("@")
                    // The first ClickSpan argument is 0 for an @ mention and 1 for a # mention.
                    p2 = 0
                } else {
                    ssb.append("#")
                    p2 = 1
                }
                ssb.append(m.group(3))
                ssb.setSpan(ClickSpan(p2, m.group(2), this, data), p0, ssb.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Moves past the whole bracketed token so the next plain-text copy starts after
                // it.
                p1 = m.end()
            }
            // Appends the text after the last match; with no matches at all this copies the whole
            // name unchanged.
            if (p1 < data.videoName.length) {
                ssb.append(data.videoName.subSequence(p1, data.videoName.length))
            }
            introduction.text = ssb
        }
        data.countInfo.apply {
            videoLikeCount.text = numLike.toRoundString()
            videoCommentCount.text = numComment.toRoundString()
            videoShareCount.text = numShare.toRoundString()
        }
        videoView.imageUrl = data.cover
        val status = data.statusInfo
        // statusInfo may be null; only deleted videos switch the cover to FIT_CENTER.
        if (status != null && status.isDeleted()) {
            videoView.cover?.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        loveView.setDoubleClick {
            // A double tap likes the video only for a logged-in user.
            if (AppConfig.isLogin) likeDoubleClick()
        }
        if (data.userID == AppConfig.userEntity.userID) {
            shareButton.imageResource = R.mipmap.icon_more
        }
        val avatar = data.user?.avatar
        if (avatar.isNullOrEmpty()) authorAvatar.imageResource = R.mipmap.icon_avatar_defult
        else authorAvatar.loadUrlCircle(avatar + "?x-oss-process=image/resize,h_160", false, R.mipmap.icon_avatar_defult)
        follow.visibility = View.GONE
        // Shows "@--" when there is no user or no nickname.
        authorName.text = "@${data.user?.nickName ?: "--"}"
        if (data.regionTitle.isNotEmpty() && data.regionID.isNotEmpty()) {
            locationContainer.visibility = View.VISIBLE
            locationTitle.text = data.regionTitle
            // A negative distance means none is known yet, so getDistance is asked for it;
            // otherwise the stored value is formatted.
            if (data.distance < 0) getDistance(data.regionID, data) else distance.text = data.distance.toDistance()
        } else {
            locationContainer.visibility = View.GONE
        }
        setLocationIcon(data.regionCategoryID)
        stopComment()
    }
}
