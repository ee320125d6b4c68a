/*
 * Builds a profile header in code with Anko. It shows an avatar with a level badge, action icons
 * or follow controls, the nickname, account alias, signature, location/gender/age chips,
 * like/fan/follow counts and a three-tab strip. The init block creates the whole view tree and
 * stores every widget that later changes in a lateinit field, so the update methods may run only
 * after construction. updateUser fills texts, images and visibility from a UserEntity and picks
 * the own-profile or other-profile controls by comparing user IDs; updateNum and updateBadgeNum
 * write counts into the stat texts and into tabs 1 and 2. Every clickable child has its own id and
 * passes itself to the one optional click callback.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.isNumber
import com.draralio.common.utils.toRoundString
import com.draralio.net.entity.StatEntity
import com.draralio.net.loadUrlCircle
import com.draralio.widget.AceTabLayout
import com.draralio.widget.LineView

import java.util.Calendar

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

/**
 * 个人头像信息
 */
class MineHeadView(context: Context, click: ((View) -> Unit)? = null) : FrameLayout(context) {
    lateinit var nickName: TextView
    /**
     * Shows the badge name that setBadge sets, next to the nickname in the name row.
     */
    lateinit var badge: TextView
    lateinit var account: TextView
    lateinit var signatureText: TextView
    lateinit var vipImage: ImageView
    /**
     * Shown in place of shareOrFollow when the viewed user is already followed; its click reaches
     * the callback only while canClickShare is true.
     */
    lateinit var unFollow: ImageView
    lateinit var moreImage: ImageView
    /**
     * Follow button shown for users not yet followed. It sits in the same spot as unFollow, and
     * updateFollow or its own click handler keeps just one of the two visible.
     */
    lateinit var shareOrFollow: Button
    lateinit var headImage: ImageView
    /**
     * Checked only by the unFollow click handler; the shareOrFollow button and the other children
     * ignore it.
     */
    var canClickShare: Boolean = true
    /**
     * URL of the avatar last loaded into headImage. updateUser compares against it and reloads the
     * image only when the first URL in the user's list differs from this one.
     */
    var avatarUrl = ""

    /**
     * A value of exactly 1 means followed and shows the unFollow image; 0 or any other code shows
     * the follow button instead.
     */
    fun updateFollow(isFollow: Int) {
        if (isFollow == 1) {
            shareOrFollow.visibility = View.GONE
            unFollow.visibility = View.VISIBLE
        } else {
            shareOrFollow.visibility = View.VISIBLE
            unFollow.visibility = View.GONE
        }
    }

    /**
     * Branches that set a view in every case reset it on each call. The when blocks have no else
     * branch, though, so a labelLevel outside 0..4 or a gender outside 0..2 leaves those views as
     * an earlier call or init left them.
     */
    fun updateUser(data: UserEntity) {
        nickName.text = data.nickName
        account.text = "高手号：${data.alias}"
        // An empty signature falls back to the same placeholder text that init sets.
        if (data.signature.isEmpty())
            signatureText.text = "本宝宝暂时没有想好签名"
        else
            signatureText.text = data.signature
        //账号等级
        when (data.awardInfo.labelLevel) {
            0 -> vipImage.visibility = View.GONE
            1 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.imageResource = R.mipmap.icon_vip_1
            }
            2 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.imageResource = R.mipmap.icon_vip_2
            }
            3 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.imageResource = R.mipmap.icon_vip_3
            }
            4 -> {
                vipImage.visibility = View.VISIBLE
                vipImage.imageResource = R.mipmap.icon_vip_4
            }
        }
        // The image is reloaded only when the list has an element and its first URL differs from
        // avatarUrl. An empty or null list leaves the current picture in place. The appended query
        // asks the image host for a version resized to a height of 320.
        val avatarUrls = data.avatarUrls
        if (!avatarUrls.isNullOrEmpty() && avatarUrl != avatarUrls.first())
            avatarUrls?.first()?.apply {
                avatarUrl = this
                headImage.loadUrlCircle("$avatarUrl?x-oss-process=image/resize,h_320", false, R.mipmap.icon_avatar_defult)
            }
        if (avatarUrls.isNullOrEmpty()) {
        } else {
        }
        // The shown user is compared with the signed-in user held in AppConfig. On the own profile
        // only the action icons show; for anyone else the more/follow controls show, and the
        // follow state comes from data.isFollow.
        if (data.userID == AppConfig.userEntity.userID) {
            myViewContainer.visibility = View.VISIBLE
            otherViewContainer.visibility = View.GONE
        } else {
            myViewContainer.visibility = View.GONE
            otherViewContainer.visibility = View.VISIBLE
            updateFollow(data.isFollow)
        }
        //城市信息
        if (data.city.isEmpty()) {
            locationView.visibility = View.GONE
        } else {
            locationView.visibility = View.VISIBLE
            locationText.text = data.city
        }
        //性别信息 性别（0:未知 1:男 2:女）
        when (data.gender) {
            0 -> {
                genderNull.visibility = View.VISIBLE
                genderImage.visibility = View.GONE
                if (data.city == "")
                    genderView.backgroundResource = R.drawable.background_color6656ea_rect
                else
                    genderView.backgroundResource = R.drawable.background_no_gender
            }
            1 -> {
                genderNull.visibility = View.GONE
                genderImage.visibility = View.VISIBLE
                if (data.city == "")
                    genderView.backgroundResource = R.mipmap.background_gender_man_rect
                else
                    genderView.backgroundResource = R.mipmap.background_gender_man
                genderImage.imageResource = R.mipmap.icon_gender_man
            }
            2 -> {
                genderNull.visibility = View.GONE
                genderImage.visibility = View.VISIBLE
                if (data.city == "")
                    genderView.backgroundResource = R.mipmap.background_gender_rect
                else
                    genderView.backgroundResource = R.mipmap.background_gender
                genderImage.imageResource = R.mipmap.icon_gender_woman
            }
        }
        //年龄信息
        val list = data.birthday.split(".")
        // With no usable year, the age placeholder shows. genderView holds ageText too, so it is
        // hidden only when gender is also unknown (0), because genderNull already stands in for
        // it.
        if (list.isNullOrEmpty() || !list.first().isNumber()) {
            ageText.visibility = View.GONE
            ageNull.visibility = View.VISIBLE
            if (data.gender == 0) {
                genderView.visibility = View.GONE
            } else
                genderView.visibility = View.VISIBLE
        } else {
            var age = Calendar.getInstance().get(Calendar.YEAR) - list.first().toInt()
            // A birth year later than the current year would give a negative age, so the age is
            // clamped to 0.
            if (age < 0) {
                age = 0
            }
            ageText.text = "$age"
            ageText.visibility = View.VISIBLE
            ageNull.visibility = View.GONE
            // genderView must be visible here because ageText lives inside it.
            genderView.visibility = View.VISIBLE
        }
    }


    /**
     * 被赞数、粉丝数和喜欢数
     */
    fun updateNum(entity: StatEntity) {
        // Each count is formatted with toRoundString and followed by a space and a two-character
        // label. The last three characters (space plus label) get a 14dp size and everything
        // before them, the number, gets 21dp. Example: "12 被赞" has length 5, so indices 0..2 are
        // large and 2..5 are small. The dip values are converted to pixels because
        // AbsoluteSizeSpan here takes a pixel size.
        val data = entity.data
        val likeText = "${data.videoLikeNum.toRoundString()} 被赞"
        val spannableString = SpannableString(likeText)
        //设置字体大小
        spannableString.setSpan(AbsoluteSizeSpan(context.dip(21)), 0, likeText.length -3, Spanned
                .SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(AbsoluteSizeSpan(context.dip(14)), likeText.length - 3, likeText.length, Spanned
                .SPAN_INCLUSIVE_INCLUSIVE)

        likeNumText.text = spannableString
        val fansText = "${data.fanNum.toRoundString()} 粉丝"
        val fansString = SpannableString(fansText)
        //设置字体大小
        fansString.setSpan(AbsoluteSizeSpan(context.dip(21)), 0, fansText.length - 3, Spanned
                .SPAN_INCLUSIVE_INCLUSIVE)
        fansString.setSpan(AbsoluteSizeSpan(context.dip(14)), fansText.length - 3, fansText.length, Spanned
                .SPAN_INCLUSIVE_INCLUSIVE)
        fanNumText.text = fansString
        val followNum = "${data.followNum.toRoundString()} 关注"
        // Same number/label size split as above, written with apply. The follow text gets its
        // spans only here, since init sets it as plain text.
        followNumText.text = SpannableString(followNum).apply {
            setSpan(AbsoluteSizeSpan(context.dip(21)), 0, followNum.length - 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            setSpan(AbsoluteSizeSpan(context.dip(14)), followNum.length - 3, followNum.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        // The like tab (child 1, after the works tab) may be a bare TextView or a RelativeLayout wrapping one. Any other shape,
        // or an empty container, gives null, and the tab text is left unchanged.
        val likeTab = tabLayout.tabContainer.let { if (it.childCount > 1) it.getChildAt(1) else null }
                .let {
                    when (it) {
                        is RelativeLayout -> if (it.childCount > 0 && it.getChildAt(0) is TextView) it.getChildAt(0) as TextView else null
                        is TextView -> it
                        else -> null
                    }
                }
        //喜欢tab

        likeTab?.text = "喜欢 ${data.likeNum.toRoundString()}"
    }

    /**
     * Uses the same lookup as the like tab in updateNum, but at child index 2 (badges). With fewer
     * than three tabs, or a child that is neither a TextView nor a RelativeLayout starting with
     * one, nothing changes.
     */
    fun updateBadgeNum(size: Int) {
        val tab = tabLayout.tabContainer.let { if (2 < it.childCount) it.getChildAt(2) else null }.let {
            when (it) {
                is RelativeLayout -> if (it.childCount > 0 && it.getChildAt(0) is TextView) it.getChildAt(0) as TextView else null
                is TextView -> it
                else -> null
            }
        }
        // Replaces the initial "徽章 0" label with the current badge count.
        tab?.text = "徽章 $size"
    }

    /**
     * 喜欢粉丝关注数
     */
    lateinit var likeNumText: TextView
    lateinit var followNumText: TextView
    lateinit var fanNumText: TextView

    /**
     * 个人介绍
     */
    lateinit var locationText: TextView
    /**
     * Hidden by updateUser when the city is empty.
     */
    lateinit var locationView: LinearLayout
    lateinit var genderImage: ImageView
    /**
     * Contains genderImage and ageText, so hiding it hides the age as well.
     */
    lateinit var genderView: LinearLayout
    /**
     * Placeholder chip shown instead of genderImage when gender is 0.
     */
    lateinit var genderNull: TextView
    lateinit var ageText: TextView
    /**
     * Placeholder chip shown instead of ageText when the birthday has no numeric year.
     */
    lateinit var ageNull: TextView

    /**
     * 布局容器
     */
    lateinit var myViewContainer: View

    //其他页面容器
    lateinit var otherViewContainer: View

    lateinit var tabContainer: FrameLayout
    lateinit var tabLayout: AceTabLayout
    /**
     * The name row is positioned BELOW this container's id, so the header rows that follow are
     * laid out under it.
     */
    lateinit var headContainer: RelativeLayout

    /**
     * A non-empty name is wrapped in parentheses; an empty name clears the text so nothing shows
     * beside the nickname.
     */
    fun setBadge(badge: BadgeListEntity.BadgeEntity) {
        this.badge.text = if (badge.name.isEmpty()) {
            ""
        } else {
            "(${badge.name})"
        }
    }

    /**
     * Builds one RelativeLayout whose rows are chained with BELOW rules on ids: head container,
     * name row, account, divider line, signature, info chips, counts and tabs. Each row depends on
     * the id of the row before it, so renaming an id or removing a row moves everything below it.
     */
    init {
        relativeLayout {
            headContainer = relativeLayout {
                id = R.id.mine_head_container
                relativeLayout {
                    // A 1dp padding over a white circle background leaves a thin ring around the
                    // avatar, which fills the 81dp box.
                    headImage = imageView {
                        setPadding(dip(1), dip(1), dip(1), dip(1))
                        backgroundResource = R.drawable.background_white_cycle
                        id = R.id.mine_head
                        onClick {
                            click?.invoke(this@imageView)
                        }
                        imageResource = R.mipmap.icon_avatar_defult
                    }.lparams(matchParent, matchParent)

                    // A 19dp level badge pinned to the avatar's bottom-right corner. It stays
                    // hidden until updateUser sees a level from 1 to 4.
                    vipImage = imageView {
                        imageResource = R.mipmap.icon_vip_1
                        id = R.id.user_vip
                        visibility = View.GONE
                    }.lparams(dip(19), dip(19)) {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                }.lparams(dip(81), dip(81))
                //自己
                myViewContainer = linearLayout {
                    // Both containers start hidden, and updateUser then shows exactly one of them,
                    // depending on whose profile this is.
                    visibility = View.GONE
                    gravity = Gravity.CENTER_VERTICAL
                    imageView {
                        imageResource = R.mipmap.icon_mine_feedback
                        id = R.id.mine_head_feedback
                        onClick {
                            click?.invoke(this@imageView)
                        }
                        // 6dp padding inside a 32dp box leaves 20dp for the icon, while the whole
                        // 32dp area still takes touches.
                        val padding = this.context.dip(6)
                        setPadding(padding, padding, padding, padding)
                    }.lparams(dip(32), dip(32)) {
                        rightMargin = dip(20)
                    }
                    imageView {
                        imageResource = R.mipmap.icon_mine_code
                        id = R.id.mine_head_code
                        onClick {
                            click?.invoke(this@imageView)
                        }
                        val padding = this.context.dip(6)
                        setPadding(padding, padding, padding, padding)
                    }.lparams(dip(32), dip(32)) {
                        rightMargin = dip(20)
                    }
                    imageView {
                        imageResource = R.mipmap.icon_mine_share
                        val padding = this.context.dip(6)
                        setPadding(padding, padding, padding, padding)
                        id = R.id.mine_head_share
                        onClick {
                            click?.invoke(this@imageView)
                        }
                    }.lparams(dip(32), dip(32)) {
                        rightMargin = dip(20)
                    }
                    imageView {
                        imageResource = R.mipmap.icon_mine_setting
                        id = R.id.mine_head_setting
                        onClick {
                            click?.invoke(this@imageView)
                        }
                        val padding = this.context.dip(6)
                        setPadding(padding, padding, padding, padding)
                    }.lparams(dip(32), dip(32))
                }.lparams(wrapContent, wrapContent) {
                    // Right-aligned and vertically centred in the 81dp head row, opposite the
                    // avatar.
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    rightMargin = dip(10)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                //别人页面信息
                otherViewContainer = relativeLayout {
                    // More button. It is right-aligned, and both follow controls use LEFT_OF on
                    // its id to sit beside it.
                    moreImage = imageView {
                        setPadding(dip(9), dip(9), dip(9), dip(9))
                        backgroundResource = R.drawable.background_colord8_tra_round3
                        id = R.id.mine_head_more_set
                        onClick {
                            click?.invoke(this@imageView)
                        }
                        imageResource = R.mipmap.icon_music_genre_more
                    }.lparams(dip(35), dip(35)) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }

                    // The unFollow click forwards to the callback only while canClickShare is
                    // true.
                    unFollow = imageView {
                        imageResource = R.mipmap.icon_already_follow
                        id = R.id.mine_head_share_follow_already
                        onClick {
                            if (canClickShare) {
                                click?.invoke(this@imageView)
                            }
                        }
                    }.lparams(dip(35), dip(35)){
                        rightMargin = dip(7)
                        addRule(RelativeLayout.LEFT_OF,R.id.mine_head_more_set)
                    }
                    // Starts hidden; updateFollow decides whether it or unFollow is shown.
                    shareOrFollow = button {
                        visibility =  View.GONE
                        id = R.id.mine_head_share_follow
                        backgroundResource = R.drawable.background_coloraccent_round3
                        textColor = Color.WHITE
                        setPadding(0, 0, 0, 0)
                        textSize = 15f
                        // The callback runs first. Then the button hides itself and shows unFollow
                        // at once, without waiting for updateFollow, and its text is replaced.
                        onClick {
                            click?.invoke(this@button)
                            if (this@MineHeadView.shareOrFollow.visibility == View.VISIBLE) {
                                this@MineHeadView.shareOrFollow.visibility = View.GONE
                                this@MineHeadView.unFollow.visibility = View.VISIBLE
                                this@MineHeadView.shareOrFollow.text = "关注"
                            }
                        }
                        setText(R.string.follow_it)
                    }.lparams(dip(79), dip(35)) {
                        rightMargin = dip(7)
                        addRule(RelativeLayout.LEFT_OF,R.id.mine_head_more_set)
                    }
                }.lparams(wrapContent, wrapContent) {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    rightMargin = dip(16)
                }
            }.lparams(matchParent, dip(81)) {
                // The 85dp top margin places the avatar row that far below the top of the header.
                topMargin = dip(85)
                leftMargin = dip(23)
            }

            // The nickname and badge share one row; its id anchors the account line below it.
            linearLayout {
                id = R.id.mine_name
                gravity = Gravity.CENTER_VERTICAL
                //昵称
                nickName = textView {
                    textSize = 19f
                    text = ""
                    textColor = Color.WHITE
                }
                badge = textView {
                    textSize = 14f
                    textColorResource = R.color.color_FF8500
                }.lparams(wrapContent, wrapContent) {
                    leftMargin = dip(4)
                }

            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.BELOW, R.id.mine_head_container)
                topMargin = dip(14)
                leftMargin = dip(21)
            }
            //高手号
            account = textView {
                textSize = 14f
                id = R.id.mine_account
                text = "高手号："
                textColor = Color.WHITE
            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.BELOW, R.id.mine_name)
                topMargin = dip(4)
                leftMargin = dip(21)
            }
            // A divider 1 raw pixel high (not dip) at 10% alpha, spanning the width minus 20dp on
            // each side.
            ankoView({ LineView(it) }, theme = 0) {
                id = R.id.line
                alpha = 0.1f
                setBackgroundResource(R.color.white)
            }.lparams(matchParent, 1) {
                horizontalMargin = dip(20)
                addRule(RelativeLayout.BELOW, R.id.mine_account)
                topMargin = dip(8)
            }
            //签名
            signatureText = textView {
                id = R.id.mine_signature
                textSize = 12f
                text = "本宝宝暂时没有想好签名"
                textColor = Color.WHITE
                alpha = 0.7f
            }.lparams(wrapContent, wrapContent) {
                leftMargin = dip(21)
                topMargin = dip(9)
                addRule(RelativeLayout.BELOW, R.id.line)
            }

            // Chip row fixed at 16dp high. Its chips use matchParent height, so they all take that
            // height.
            linearLayout {
                id = R.id.mine_head_info
                //位置
                locationView = linearLayout {
                    verticalPadding = dip(2)
                    horizontalPadding = dip(7)
                    backgroundResource = R.mipmap.background_location
                    imageView {
                        imageResource = R.mipmap.icon_location
                    }.lparams(dip(12), dip(12))
                    locationText = textView {
                        textSize = 9f
                        textColor = Color.WHITE
                    }.lparams(wrapContent, wrapContent) {
                        leftMargin = dip(2)
                    }
                }.lparams(dip(85), matchParent)
                //性别
                genderView = linearLayout {
                    verticalPadding = dip(2)
                    backgroundResource = R.mipmap.background_gender
                    gravity = Gravity.CENTER_HORIZONTAL
                    genderImage = imageView {
                        imageResource = R.mipmap.icon_gender_woman
                    }.lparams(dip(12), dip(12))

                    ageText = textView {
                        textSize = 9f
                        textColor = Color.WHITE
                    }.lparams(wrapContent, wrapContent) {
                        leftMargin = dip(2)
                    }

                }.lparams(dip(35), matchParent) {
                    leftMargin = dip(2)
                }
                genderNull = textView {
                    text = "性别未填写"
                    textSize = 9f
                    textColor = Color.WHITE
                    horizontalPadding = dip(2)
                    gravity = Gravity.CENTER
                    alpha = 0.4f
                    visibility = View.GONE
                    backgroundResource = R.drawable.background_colord8_tra_round3
                }.lparams(wrapContent, matchParent) {
                    leftMargin = dip(2)
                }
                ageNull = textView {
                    textSize = 9f
                    textColor = Color.WHITE
                    alpha = 0.4f
                    text = "年龄未填写"
                    horizontalPadding = dip(2)
                    gravity = Gravity.CENTER
                    visibility = View.GONE
                    backgroundResource = R.drawable.background_colord8_tra_round3
                }.lparams(wrapContent, matchParent) {
                    leftMargin = dip(2)
                }
            }.lparams(wrapContent, dip(16)) {
                addRule(RelativeLayout.BELOW, R.id.mine_signature)
                leftMargin = dip(21)
                topMargin = dip(8)

            }
            linearLayout {
                id = R.id.mine_head_num_container
                likeNumText = textView {
                    id = R.id.mine_like_count
                    // The initial spans use fixed indices for "0 被赞": 0..1 is the digit and 1..4
                    // is the space and label. updateNum later replaces the text and works out its
                    // spans from the length.
                    val text = "0 被赞"
                    val spannableString = SpannableString(text)
                    //设置字体大小
                    spannableString.setSpan(AbsoluteSizeSpan(dip(21)), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    spannableString.setSpan(AbsoluteSizeSpan(dip(14)), 1, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    this.text = spannableString
                    textSize = 14f
                    textColor = Color.WHITE
                    onClick {
                        click?.invoke(this@textView)
                    }
                }
                fanNumText = textView {
                    id = R.id.mine_head_num_fans
                    val text = "0 粉丝"
                    val spannableString = SpannableString(text)
                    //设置字体大小
                    spannableString.setSpan(AbsoluteSizeSpan(dip(21)), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    spannableString.setSpan(AbsoluteSizeSpan(dip(14)), 1, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    this.text = spannableString
                    textSize = 14f
                    textColor = Color.WHITE
                    onClick {
                        click?.invoke(this@textView)
                    }
                }.lparams {
                    leftMargin = dip(25)
                }
                followNumText = textView {
                    id = R.id.mine_head_num_follow
                    // Set as plain text without spans; updateNum adds the size spans when real
                    // counts arrive.
                    text = "0 关注"
                    textSize = 14f
                    textColor = Color.WHITE
                    onClick {
                        click?.invoke(this@textView)
                    }
                }.lparams {
                    leftMargin = dip(25)
                }
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(6)
                bottomMargin = dip(6)
                leftMargin = dip(21)
                addRule(RelativeLayout.BELOW, R.id.mine_head_info)
            }
            tabContainer = frameLayout {
                // Tab order matters: 0 works, 1 likes (updateNum writes into child 1) and 2 badges
                // (updateBadgeNum looks for child 2).
                tabLayout = ankoView({ AceTabLayout(it) }, theme = 0) {
                    backgroundColorResource = R.color.color_28273B
                    textColor = ContextCompat.getColor(context, R.color.color_97)
                    textSize = 15f
                    textSelectColor = Color.WHITE
                    normalTypeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    indicatorWith = dip(29)
                    indicatorHeight = dip(3)
                    indicatorDrawableRes = R.drawable.background_white_round2
                    indicatorBottom = dip(6)
                    tabItem("作品", 1f)
                    tabItem("喜欢", 1f)
                    // The badge tab starts at 0 until updateBadgeNum writes the real count.
                    tabItem("徽章 0", 1f)
                }.lparams(matchParent, dip(43))
            }.lparams(matchParent, dip(43)) {
                addRule(RelativeLayout.BELOW, R.id.mine_head_num_container)
            }
            // Makes the root RelativeLayout fill this FrameLayout.
            lparams(matchParent, matchParent)
        }
    }
}
