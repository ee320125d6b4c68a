/*
 * Builds the record screen's game-mode picker as an Anko view tree: a 40dp title bar with a clear
 * button, a thin divider, and a 115dp row of three equal columns (timing, countdown,
 * storytelling). Each tappable item gets the RecordActivity through its own click object:
 * GameModelNoneClick for the clear icon and GameModelZeroClick, GameModelOneClick and
 * GameModelTwoClick for the columns. While building, it stores each column's selection dot in
 * activity.modelPoint1 to modelPoint3 so the activity can mark the chosen mode later. Each call to
 * invoke replaces those fields with the new views.
 */
package com.draralio.ace.buildVideo.record

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import com.draralio.ace.R
import com.draralio.widget.LineView
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view

class GameModelDialogView(private val activity: RecordActivity) : (Context)-> View {
    /**
     * with(context) makes the Anko builders and dip() work against the given Context, and the
     * outer relativeLayout is the View that gets returned.
     */
    override fun invoke(context: Context): View = with(context) {
        relativeLayout {
            //背景颜色
            backgroundResource = R.color.color_15132B_transparent8

            //标题栏
            relativeLayout {
                // The divider and the mode row both use this id in below(), so without it they
                // would lose their vertical anchor.
                id = R.id.record_game_title_container

                textView {
                    text = "请选择新玩法"
                    textSize = 15f
                    textColor = Color.WHITE
                }.lparams {
                    leftMargin = dip(15)
                    centerVertically()
                }

                // This is a 1dp by 23dp vertical separator. With a 45dp right margin it sits 12dp
                // left of the clear icon, which spans 13dp to 33dp from the right edge.
                ankoView({ LineView(it) }, theme = 0) {
                    alpha = 0.2f
                    setBackgroundResource(R.color.color_A2A2A2)
                }.lparams(width = dip(1), height = dip(23)) {
                    centerVertically()
                    alignParentRight()
                    rightMargin = dip(45)
                }

                imageView{
                    // The 2dp padding leaves a 16 by 16dp area for the image inside the 20dp box,
                    // while the tap area stays 20dp.
                    setPadding(dip(2),dip(2),dip(2),dip(2))
                    imageResource = R.mipmap.icon_clear_game_model
                    onClick(GameModelNoneClick(activity))
                }.lparams(width = dip(20), height = dip(20)) {
                    alignParentRight()
                    rightMargin = dip(13)
                    centerVertically()
                }
            }.lparams(matchParent, dip(40))

            //分割线
            ankoView({ LineView(it) }, theme = 0) {
                alpha = 0.2f
                setBackgroundResource(R.color.color_A2A2A2)
            }.lparams(matchParent, dip(1)) {
                below(R.id.record_game_title_container)
            }

            //玩法行
            linearLayout {
                //计时
                verticalLayout {
                    gravity = Gravity.CENTER
                    // The listener is on the column itself, so a tap on the icon or the label also
                    // reaches this handler, because neither child has its own listener.
                    onClick(GameModelZeroClick(activity))

                    imageView {
                        imageResource = R.mipmap.icon_record_jishi
                    }.lparams(width = dip(30), height = dip(30))

                    textView {
                        text = "计时"
                        textSize = 15f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }

                    // INVISIBLE, unlike GONE, keeps the dot's 7dp and its 10dp top margin
                    // reserved, so showing the dot later does not move the icon or label.
                    activity.modelPoint1 = view {
                        backgroundResource = R.drawable.background_coloraccent_circle
                        visibility = View.INVISIBLE
                    }.lparams(width = dip(7), height = dip(7)) {
                        topMargin = dip(10)
                    }

                }.lparams(width = 0, height = matchParent, weight = 1f)

                //分割
                ankoView({ LineView(it) }, theme = 0) {
                    alpha = 0.2f
                    setBackgroundResource(R.color.color_A2A2A2)
                }.lparams (width = dip(2), height = matchParent) {
                    // With 25dp and 40dp margins in the 115dp row, each separator is 50dp tall and
                    // sits closer to the top.
                    topMargin = dip(25)
                    bottomMargin = dip(40)
                }

                //倒计时
                verticalLayout {
                    // Each column has width 0 and weight 1, so the three columns share the width
                    // left after the two 2dp separators. On a 360dp row each column gets (360 − 4)
                    // / 3 ≈ 118.7dp.
                    gravity = Gravity.CENTER
                    onClick(GameModelOneClick(activity))

                    imageView {
                        imageResource = R.mipmap.icon_record_daojishi
                    }.lparams(width = dip(30), height = dip(30))

                    textView {
                        text = "倒计时"
                        textSize = 15f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }

                    activity.modelPoint2 = view {
                        backgroundResource = R.drawable.background_coloraccent_circle
                        visibility = View.INVISIBLE
                    }.lparams(width = dip(7), height = dip(7)) {
                        topMargin = dip(10)
                    }

                }.lparams (width = 0, height = matchParent, weight = 1f)

                //分割
                ankoView({ LineView(it) }, theme = 0) {
                    alpha = 0.2f
                    verticalPadding = dip(38)
                    setBackgroundResource(R.color.color_A2A2A2)
                }.lparams (width = dip(2), height = matchParent) {
                    topMargin = dip(25)
                    bottomMargin = dip(40)
                }

                //讲故事
                verticalLayout {
                    gravity = Gravity.CENTER
                    onClick(GameModelTwoClick(activity))

                    imageView {
                        imageResource = R.mipmap.icon_record_story
                    }.lparams(width = dip(30), height = dip(30))

                    textView {
                        text = "讲故事"
                        textSize = 15f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }

                    // This builder never makes any dot visible. They stay hidden until other code
                    // on the activity changes them.
                    activity.modelPoint3 = view {
                        backgroundResource = R.drawable.background_coloraccent_circle
                        visibility = View.INVISIBLE
                    }.lparams(width = dip(7), height = dip(7)) {
                        topMargin = dip(10)
                    }

                }.lparams (width = 0, height = matchParent, weight = 1f)

            }.lparams(matchParent, dip(115)) {
                below(R.id.record_game_title_container)
            }

        }
    }
}
