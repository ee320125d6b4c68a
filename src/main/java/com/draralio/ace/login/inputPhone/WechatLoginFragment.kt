/*
 * Builds the WeChat login screen in code with the Anko layout DSL, showing a header with a close
 * icon and title, a login button, a help link, and an agreement row with a checkbox-style toggle.
 * The whole view tree is created in createView, which also assigns toggleButton. The login
 * button's click handler reads toggleButton, and the WeChat login call goes to the presenter only
 * when the toggle is checked. The presenter is created lazily, so the first accepted login tap
 * constructs it with this fragment.
 */
package com.draralio.ace.login.inputPhone

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ToggleButton
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.buttonDrawableResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.toggleButton
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.matchParent
import android.widget.Toast
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.draralio.ace.common.WebActivity
import com.draralio.ace.setting.userAgreement.UserAgreementActivity
import com.draralio.ace.utils.ArgumentKey
import org.jetbrains.anko.startActivity

/**
 * The fragment's only shared state is toggleButton, which is written during layout building and
 * read later by the login click handler.
 */
class WechatLoginFragment : BaseFragment() {
    /**
     * This is lateinit because the widget only exists once createView has run. The login click
     * handler reads it, which it can do because that handler is itself attached during the same
     * build.
     */
    lateinit var toggleButton: ToggleButton

    /**
     * This returns the root view of the tree built inside UI; every listener below is a closure
     * over this fragment, so its activity, context and presenter are read at click time, not at
     * build time.
     */
    override fun createView(): View {
        return UI {
            relativeLayout {
                backgroundResource = R.drawable.background_bluetopurple_rect
                relativeLayout {
                    imageView {
                        setPadding(dip(12), dip(12), dip(12), dip(12))
                        // This goes through the host activity's back handling rather than
                        // finishing directly; if the fragment is detached, activity is null and
                        // the tap does nothing.
                        onClick {
                            activity?.onBackPressed()
                        }
                        imageResource = R.mipmap.icon_cancel
                    }.lparams {
                        // The 12dp padding on each side of this 40dp box leaves 40 - 24 = 16dp for
                        // the icon itself, while the whole 40dp stays tappable.
                        width = dip(40)
                        height = dip(40)
                        alignParentLeft()
                        centerVertically()
                    }

                    textView(R.string.login_wechat) {
                        textSize = 25f
                        singleLine = true
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        centerInParent()
                    }

                }.lparams {
                    width = matchParent
                    // The header bar is 50dp tall with a 50dp top margin, so it spans 50dp to
                    // 100dp from the top of the screen.
                    height = dip(50)
                    topMargin = dip(50)
                }

                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    linearLayout {
                        id = R.id.layout_login
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        backgroundResource = R.drawable.bg_login_wechat
                        // Login only proceeds when the agreement toggle is checked. Otherwise a
                        // short toast asks the user to agree first, and that toast is skipped if
                        // the fragment has no context.
                        onClick { if(toggleButton.isChecked) presenter.loginByWeiChat(true) else context?.let { Toast.makeText(it, "请先阅读并同意高手用户协议及高手隐私政策", Toast.LENGTH_SHORT).show() } }
                        imageView {
                            id = R.id.iv_login_icon
                            imageResource = R.mipmap.ic_weixin_white
                        }.lparams {
                            width = dip(24)
                            height = dip(24)
                            rightMargin = dip(8)
                        }
                        textView(R.string.login_wechat) {
                            id = R.id.tv_login_txt
                            textSize = 16f
                            singleLine = true
                            textColor = Color.WHITE
                            gravity = Gravity.CENTER
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                        }
                    }.lparams {
                        // The button has a fixed 200dp width. The column centres its children
                        // horizontally, so the 64dp side margins only matter on screens narrower
                        // than 200 + 64 + 64 = 328dp.
                        width = dip(200)
                        height = dip(50)
                        topMargin = dip(60)
                        leftMargin = dip(64)
                        rightMargin = dip(64)
                    }

                    textView(R.string.login_help) {
                        // The help text opens the feedback screen of the imported feedback SDK,
                        // with no arguments passed from this fragment.
                        onClick { FeedbackAPI.openFeedbackActivity() }
                        textSize = 12f
                        singleLine = true
                        textColor = Color.WHITE
                        gravity = Gravity.CENTER
                    }.lparams {
                        gravity = Gravity.CENTER_HORIZONTAL
                        width = wrapContent
                        height = wrapContent
                        bottomMargin = dip(30)
                        topMargin = dip(40)
                    }
                    linearLayout {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        // The returned widget is stored in the field so the login handler can
                        // check its state. It starts unchecked, so the user must tap it before
                        // logging in.
                        toggleButton = toggleButton {
                            backgroundColor = Color.TRANSPARENT
                            padding = dip(8)
                            isChecked = false
                            // Both labels are empty, so only the button drawable shows; its
                            // checked state is drawn by that drawable resource.
                            textOff = ""
                            textOn = ""
                            buttonDrawableResource = R.drawable.bg_toggle_btn
                        }.lparams {
                            width = dip(30)
                            height = dip(30)
                            rightMargin = dip(8)
                        }
                        textView("已阅读并同意") {
                            textSize = 12f
                            // The grey-white colour is read from resources at build time through
                            // the context's resources.
                            textColor = resources.getColor(R.color.white_transparent7)
                        }.lparams {
                            width = wrapContent
                            height = wrapContent
                        }

                        textView(" 高手用户协议"){
                            textSize = 12f
                            textColor = Color.WHITE
                            // This opens the user agreement screen with no extras; with no
                            // context, nothing opens.
                            onClick {
                                context?.let {
                                    it.startActivity<UserAgreementActivity>()
                                }
                            }
                        }.lparams{
                            width = wrapContent
                            height = wrapContent
                            rightMargin = dip(5)
                        }

                        textView(" 高手隐私政策"){
                            textSize = 12f
                            textColor = Color.WHITE
                            onClick {
                                context?.let {
                                    // The privacy policy is shown through the generic WebActivity,
                                    // which is passed the page address and a title as extras under
                                    // the ArgumentKey URL and TITLE names.
                                    it.startActivity<WebActivity>(ArgumentKey.URL.value to "https://static.app.example/privacy/privacygs.html"
                                            ,ArgumentKey.TITLE.value to " 隐私政策")
                                }
                            }
                        }.lparams{
                            width = wrapContent
                            height = wrapContent
                        }

                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    // With a 120dp top margin, the content column starts 20dp below the header's
                    // bottom edge at 100dp.
                    topMargin = dip(120)
                }
            }
        }.view
    }

    /**
     * The presenter is created on first access, which here is the first login tap made while the
     * toggle is checked. It is then kept for the fragment's lifetime and holds a reference to this
     * fragment.
     */
    internal val presenter: WechatLoginPresenter by lazy {
        WechatLoginPresenter(this)
    }
}
