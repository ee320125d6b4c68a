/*
 * Builds the similar-feeling settings screen and hands its logic to MessageSettingPresenter.
 * createView lays out a title bar with a back image and a help image, then a 55dp row holding a
 * label and a switch. initData then asks the presenter to load state, and the presenter reads and
 * drives the switch kept in the public switch field. The right title image logs an analytics event
 * before opening DiscoverHelperActivity.
 */
package com.draralio.ace.main.message.messageSetting

import android.graphics.Color
import android.widget.Switch

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.UMengEventID

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerVertical
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedSwitch
import org.jetbrains.anko.verticalLayout

class MessageSettingActivity : BaseActivity() {

    /**
     * Assigned in createView and read by the presenter, so createView must have run before
     * initData, or reading it throws.
     */
    lateinit var switch: Switch
    /**
     * Created on first use, which happens in initData, so the presenter and its model then live as
     * long as this activity.
     */
    private val presenter by lazy {
        MessageSettingPresenter(this)
    }

    override fun initData() {
        presenter.iniData()
    }

    override fun createView() {
        verticalLayout {
            // 标题
            ankoView({ TitleView(it) }, 0) {
                titleText.textResource = R.string.same_feeling_setting
                imageRight.imageResource = R.mipmap.icon_discover_helper
                click = {
                    when (it.id) {
                        R.id.title_view_leftImage -> {
                            onBackPressed()
                        }
                        R.id.title_view_rightImage -> {
                            // The click is logged before navigation, so it is recorded even if
                            // starting the help screen fails.
                            UmengProxy.onEvent(
                                this@MessageSettingActivity,
                                UMengEventID.SIMILAR_INFO_CLICK.value
                            )
                            // Starts the help screen with no extras.
                            AnkoInternals.internalStartActivity(
                                this@MessageSettingActivity,
                                DiscoverHelperActivity::class.java,
                                arrayOf()
                            )
                        }
                    }
                }
            }.lparams {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            relativeLayout {
                backgroundColorResource = R.color.color_D8_transparent
                textView {
                    textResource = R.string.receive_message_feeling
                    textSize = 15f
                    textColor = Color.WHITE
                    alpha = 0.7f
                }.lparams {
                    leftMargin = dip(15)
                    centerVertical()
                }
                // Checked means the feature is on; the presenter sets the first state and attaches
                // the change listener, so no listener is set here.
                switch = themedSwitch(R.style.AppTheme) {
                    setTrackResource(R.drawable.switch_track_selector)
                    textSize = 20f
                    textOn = "   "
                    textOff = "   "
                }.lparams(dip(48), dip(20)) {
                    centerVertical()
                    alignParentRight()
                    rightMargin = dip(15)
                }
            }.lparams(matchParent, dip(55))
        }
    }
}
