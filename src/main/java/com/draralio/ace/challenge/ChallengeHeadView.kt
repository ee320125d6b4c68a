/*
 * Builds a challenge page header in code with Anko: a cover image fills the header behind a
 * translucent column, which holds an avatar with a follow badge, a nickname, a usage count, a join
 * button, a description and a two-tab bar. The init block only builds the views and assigns the
 * lateinit fields, so callers fill them afterwards through setData, setUserEntity and setCover, in
 * any order. Clicks on the avatar, badge and join button all go to clickView with the clicked
 * view, so the host tells them apart by id. Tab changes go to onTabChanged, and both callbacks are
 * read at event time, so they can be set after construction.
 */
package com.draralio.ace.challenge

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.toRoundString
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlCircle
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.widget.AceTabLayout

import org.jetbrains.anko.*
import org.jetbrains.anko.constraint.layout.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.coroutines.onClick

class ChallengeHeadView(context:Context) :RelativeLayout(context) {
    private lateinit var challengeImage:ImageView
    private lateinit var avatar: ImageView
    private lateinit var follow: ImageView
    private lateinit var nickname: TextView
    private lateinit var useNum: TextView
    private lateinit var content: TextView
    lateinit var tabLayout: AceTabLayout
    lateinit var tabContainer:FrameLayout
    /**
     * Gets the avatar, follow badge or join button; every click handler uses a safe call, so
     * clicks do nothing while this is null.
     */
    var clickView:((View)->Unit)? = null
    /**
     * Gets the int that the tab layout passes to its onTabSelectAfter hook.
     */
    var onTabChanged:((Int)->Unit)? = null

    init {
        backgroundColorResource = R.color.black_Theme

        constraintLayout {
            id = R.id.challenge_head_container
            // The image is tied on all four sides to the container's own id with match-constraint
            // size, so it takes the height that the column below sets and sits behind it.
            challengeImage = imageView {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }.lparams(width = matchConstraint, height = matchConstraint){
                bottomToBottom = R.id.challenge_head_container
                topToTop = R.id.challenge_head_container
                startToStart = R.id.challenge_head_container
                endToEnd = R.id.challenge_head_container
            }

            // Its wrap-content height, starting with 55dp of top padding, decides the header
            // height, and its translucent background darkens the cover image beneath it.
            verticalLayout {
                backgroundColorResource = R.color.black_transparent
                topPadding = dip(55)
                gravity = Gravity.CENTER_HORIZONTAL
                lparams(width = matchParent, height = wrapContent)

                relativeLayout {

                    horizontalPadding = dip(15)

                    linearLayout {
                        relativeLayout {
                            avatar = imageView {
                                id = R.id.challenge_head_avatar
                                onClick { clickView?.invoke(this@imageView) }
                            }.lparams(width = dip(49),height = dip(49))

                            // The avatar box is 49 by 57dp, and the 16dp badge is bottom-aligned
                            // in it, so it spans 41dp to 57dp and overlaps the bottom 8dp of the
                            // 49dp avatar.
                            follow = imageView {
                                imageResource = R.mipmap.icon_follow
                                id = R.id.challenge_head_follow
                                // 2dp padding on each side leaves a 12dp square for the icon.
                                setPadding(dip(2),dip(2),dip(2),dip(2))
                                // Stays hidden until setUserEntity decides whether the badge
                                // applies.
                                visibility = View.GONE
                                onClick { clickView?.invoke(this@imageView) }
                            }.lparams(width = dip(16),height = dip(16)){
                                addRule(RelativeLayout.CENTER_HORIZONTAL)
                                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            }
                            return@relativeLayout
                        }.lparams(width = dip(49),height = dip(57))

                        verticalLayout {
                            nickname = textView {
                                textSize = 14f
                                textColor = Color.WHITE
                                singleLine = true
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams(width = wrapContent,height = wrapContent)
                            useNum = textView {
                                id = R.id.same_item_head_use_num
                                textSize = 13f
                                textColor = Color.WHITE
                                alpha = 0.7f
                                singleLine = true
                            }.lparams(width = wrapContent,height = wrapContent){
                                topMargin = dip(8)
                            }
                            return@verticalLayout
                        }.lparams{
                            leftMargin = dip(10)
                        }
                        return@linearLayout
                    }

                    // Aligned to the right edge of the row and shifted 6dp down; it starts GONE,
                    // and its clicks reach clickView with this button, which has id
                    // challenge_head_join.
                    button {
                        padding = 0
                        id = R.id.challenge_head_join
                        textResource = R.string.join
                        textColor = Color.WHITE
                        backgroundResource = R.drawable.background_coloraccent_round3
                        onClick { clickView?.invoke(this@button) }
                        visibility = View.GONE
                    }.lparams(width = dip(59),height = dip(32)){
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        topMargin = dip(6)
                    }
                    return@relativeLayout
                }.lparams(width = matchParent, height = wrapContent){
                    topMargin = dip(10)
                }

                content = textView {
                    horizontalPadding  = dip(15)
                    textSize = 15f
                    alpha = 0.7f
                    textColor = Color.WHITE
                }.lparams(width = matchParent,height = wrapContent){
                    topMargin = dip(16)
                    bottomMargin = dip(29)
                }

                // The frame and the tab layout are both fixed at 43dp, so the tab bar keeps the
                // same height inside its container.
                tabContainer = frameLayout {
                    tabLayout = ankoView({ AceTabLayout(it) }, theme = 0) {

                        backgroundColorResource = R.color.color_28273B

                        textColor = ContextCompat.getColor(context,R.color.color_97)
                        textSize = 15f
                        textSelectColor = Color.WHITE
                        normalTypeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        indicatorWith = dip(29)
                        indicatorHeight = dip(3)
                        indicatorDrawableRes = R.drawable.background_white_round2
                        indicatorBottom = dip(6)
                        // Both tabs have weight 1f, so each takes half the width; resSetSelect(0)
                        // makes the first tab the initial selection.
                        tabItem("最新",1f)
                        tabItem("最热",1f)
                        resSetSelect(0)

                        //监听
                        onTabSelectAfter = {
                            onTabChanged?.invoke(it)
                        }
                    }.lparams(width = matchParent, height = dip(43))
                }.lparams(width = matchParent,height = dip(43))
            }.lparams(width = matchParent, height = wrapContent)
        }.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
    }

    /**
     * Fills the text and avatar from the entity: type 0 uses the challenge nickname format and any
     * other type uses the laboratory format. Both format strings and the count are parsed as HTML
     * after String.format, so markup in the resources is applied.
     */
    fun setData(info:ChallengeInfoEntity){
        val user = info.data.user
        var challengeNickname = resources.getString(if (info.data.type == 0) R.string.challenge_nickname else R.string.laboratory_nickname)

        nickname.text = Html.fromHtml(String.format(challengeNickname,user.nickName))
        var num = resources.getString(R.string.challenge_num)
        // The user count goes through toRoundString before it is put into the challenge_num
        // format.
        useNum.text = Html.fromHtml(String.format(num,info.data.userNum.toRoundString()))
        val url = user.avatar
        // A null or empty URL skips loading, so the avatar keeps whatever image it had before.
        if(!url.isNullOrEmpty()) avatar.loadUrlCircle(url)
        content.text = info.data.desc
    }

    /**
     * The badge is hidden when the user is already followed (isFollow == 1) or is the signed-in
     * user from AppConfig. Otherwise it is shown with full horizontal scale, full opacity and the
     * default icon restored, so a badge changed earlier appears fresh.
     */
    fun setUserEntity(userEntity: UserEntity) {
        if (userEntity.isFollow == 1 || userEntity.userID == AppConfig.userEntity.userID)
            follow.visibility = View.GONE
        else {
            follow.visibility = View.VISIBLE
            follow.setScaleX(1F)
            follow.alpha = 1f
            follow.imageResource = R.mipmap.icon_follow
        }
    }

    /**
     * Loads the cover into the background image on its own, without depending on setData.
     */
    fun setCover(cover: String) {
        challengeImage.loadUrl(cover)
    }
}
