/*
 * Builds the phone-login screen in code with Anko and hands each user action to an
 * InputPhonePresenter. createView assigns the widget fields while it builds the tree. Two text
 * watchers, one on the phone field and one on the code field, then keep the next button, the
 * get-code button and the choice between the phone panel and the other-login panel in step with
 * what is typed. The agreement toggle is read only at click time and passed to each presenter
 * login call, so the presenter decides what an unchecked box means. The help link opens feedback
 * through a chain of fallbacks.
 */
package com.draralio.ace.login.inputPhone

import android.content.Intent
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ToggleButton
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.common.WebActivity
import com.draralio.ace.setting.settingFeedback.FeedbackActivity
import com.draralio.ace.setting.userAgreement.UserAgreementActivity
import com.draralio.ace.utils.ArgumentKey
import android.support.v4.content.ContextCompat
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.*
import org.jetbrains.anko.support.v4.UI

class InputPhoneFragment: BaseFragment() {
    /**
     * Assigned in createView. Its checked state is read when the next button or any of the three
     * social-login icons is clicked.
     */
    lateinit var toggleButton: ToggleButton
    lateinit var editPhone: EditText
    lateinit var editCode: EditText
    lateinit var nextImage: ImageView
    lateinit var obtainCode: Button
    /**
     * Both panels sit in the same RelativeLayout, centred horizontally, so they overlap. The phone
     * field's listener keeps only one of them visible.
     */
    lateinit var otherLogin: LinearLayout
    lateinit var phoneLogin: LinearLayout


    /**
     * Built on first use, not when the fragment is created. The presenter receives this fragment,
     * so it can read the fields above.
     */
    internal val presenter: InputPhonePresenter by lazy {
        InputPhonePresenter(this)
    }

    /**
     * Every lateinit field is assigned inside this builder. Any code that reads them must run
     * after createView has returned.
     */
    override fun createView(): View? = UI {
        relativeLayout {
            backgroundResource = R.drawable.background_bluetopurple_rect
            imageView {
                padding = dip(12)
                imageResource = R.mipmap.icon_cancel
                // The safe call does nothing if the fragment is no longer attached to an activity.
                onClick { activity?.onBackPressed() }
            }.lparams(dip(40), dip(40)) {
                topMargin = dip(40)
                leftMargin = dip(4)
            }

            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                textView {
                    setText(R.string.login_phone_prompt)
                    textSize = 15f
                    singleLine = true
                    textColor = Color.WHITE
                }.lparams(wrapContent, wrapContent)

                verticalLayout {

                    editPhone = editText {
                        id = R.id.loginInput_edit_phone
                        horizontalPadding = dip(10)
                        hintResource = R.string.login_input_phone
                        backgroundResource = R.drawable.background_white_transparent2_round3
                        textSize = 17f
                        // Limits input to 11 characters, so the length-11 checks below pass only
                        // when the field is full. Pasted text longer than that is cut to 11.
                        filters = Array(1) { InputFilter.LengthFilter(11) }
                        inputType = InputType.TYPE_CLASS_PHONE
                        hintTextColor = ContextCompat.getColor(context,R.color.white_transparent4)
                        textColorResource = R.color.white

                        // The listener reads nextImage, phoneLogin, otherLogin and obtainCode,
                        // which are assigned further down. It depends on no text change firing
                        // until the whole tree is built.
                        textChangedListener {
                            afterTextChanged {
                                it?.apply {
                                    // The phone text is trimmed here, as in the code field's
                                    // listener. Both listeners must keep the same
                                    // rule, or the button state will depend on which field changed
                                    // last.
                                    nextImage.isEnabled = toString().trim().length == 11 && editCode.text.trim().toString().length > 0
                                    // This check uses the untrimmed length. Typing "1" or even a
                                    // single space shows the phone panel with the next button and
                                    // hides the social-login icons. Clearing the field shows the
                                    // icons again.
                                    if (it.toString().length > 0) {
                                        phoneLogin.visibility = View.VISIBLE
                                        otherLogin.visibility = View.GONE
                                    } else {
                                        phoneLogin.visibility = View.GONE
                                        otherLogin.visibility = View.VISIBLE
                                    }

                                    // For example, "1380013800" (10 digits) disables the button
                                    // and greys its text. One more digit gives length 11, which
                                    // enables it and turns the text white.
                                    obtainCode.isEnabled = it.toString().trim().length == 11

                                    if (it.toString().trim().length == 11) {
                                        obtainCode.setTextColor(Color.WHITE)
                                    } else {
                                        obtainCode.setTextColor(ContextCompat.getColor(context,R.color.white_transparent4))
                                    }
                                }
                            }
                        }

                    }.lparams(matchParent, dip(49))

                    // The code field and the button both have width 0 with weights 2 and 1. They
                    // therefore split the row roughly two thirds to one third, after the button's
                    // 3 dp left margin.
                    linearLayout {
                        editCode = editText {
                            // Codes are limited to 8 digits. Any non-blank code together with an
                            // 11-character phone enables the next button.
                            filters = Array(1) { InputFilter.LengthFilter(8) }
                            backgroundResource = R.drawable.background_white_transparent2_round3
                            textSize = 17f
                            hint = "输入短信验证码"
                            textColor = Color.WHITE
                            horizontalPadding = dip(10)
                            inputType = InputType.TYPE_CLASS_NUMBER
                            hintTextColor = ContextCompat.getColor(context,
                                    R.color.white_transparent4)

                            textChangedListener {
                                afterTextChanged {
                                    it?.apply {
                                        // This mirrors the phone listener's rule: trimmed code not
                                        // empty and trimmed phone exactly 11 characters. With
                                        // phone "13800138000", typing "5" here enables the button
                                        // and deleting it disables it.
                                        nextImage.isEnabled = trim().toString().length > 0 && editPhone.text.toString().trim().toString().length == 11
                                    }
                                }
                            }
                        }.lparams(0, matchParent, 2f)

                        // The button starts with grey text. After that, only the phone listener
                        // changes its enabled state and colour.
                        obtainCode = button {
                            backgroundResource = R.drawable.background_white_transparent2_round3
                            setTextColor(ContextCompat.getColor(context,
                                    R.color.white_transparent4))
                            textSize = 14f
                            text = "获取验证码"
                            onClick {
                                // Requesting the code is left entirely to the presenter. This view
                                // passes no phone number, so the presenter reads it itself.
                                presenter.getCode()
                            }
                        }.lparams(0, matchParent, 1f) {
                            leftMargin = dip(3)
                        }
                    }.lparams(matchParent, dip(49)) {
                        topMargin = dip(5)
                    }
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(15)
                }

                linearLayout {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // Starts unchecked. Nothing in this view blocks a login while it is unchecked.
                    // Its state is only forwarded.
                    toggleButton = toggleButton {
                        backgroundColor = Color.TRANSPARENT
                        padding = dip(5)
                        isChecked = false
                        textOff = ""
                        textOn = ""
                        buttonDrawableResource = R.drawable.bg_toggle_btn
                    }.lparams(dip(23), dip(23))

                    textView {
                        text = "已阅读并同意"
                        textSize = 12f
                        singleLine = true
                        textColor = resources.getColor(R.color.white_transparent7)
                    }.lparams(wrapContent, wrapContent)

                    textView {
                        text = " 高手服务协议"
                        textSize = 12f
                        singleLine = true
                        textColor = Color.WHITE
                        // Both agreement links do nothing if the view has no context.
                        onClick { context?.startActivity<UserAgreementActivity>() }
                    }.lparams(wrapContent, wrapContent)

                    textView {
                        text = " 高手隐私政策"
                        textSize = 12f
                        singleLine = true
                        textColor = Color.WHITE
                        // Opens the shared WebActivity, passing a URL and a title under the
                        // ArgumentKey names that it reads.
                        onClick {
                            context?.startActivity<WebActivity>(ArgumentKey.URL.value to "https://static.vendor.example/privacy/privacygs.html",
                                    ArgumentKey.TITLE.value to  " 隐私政策")
                        }
                    }.lparams(wrapContent, wrapContent)

                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(10)
                }

                relativeLayout {

                    phoneLogin = verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        // Starts disabled. Only the two text watchers enable it, when the phone
                        // has 11 trimmed characters and the code is not blank.
                        nextImage = imageView {
                            id = R.id.loginInput_next
                            isEnabled = false
                            imageResource = R.drawable.intput_password_confirm
                            onClick {
                                // Passes the toggle's state at the moment of the click, not its
                                // state when the view was built.
                                presenter.loginByPhone(toggleButton.isChecked)
                            }
                        }.lparams(dip(43), dip(43)) {
                            topMargin = dip(12)
                        }

                        // Hidden at first, so a fresh screen shows the other-login panel until the
                        // phone field gets text.
                        visibility = View.GONE
                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }

                    // This panel is assigned to otherLogin through also after its layout params
                    // are set, because it has no assignment at the front like phoneLogin.
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        textView {
                            setText(R.string.other_login_type)
                            textSize = 12f
                            singleLine = true
                            textColor = Color.WHITE
                            gravity = Gravity.CENTER_HORIZONTAL
                        }.lparams(wrapContent, wrapContent)

                        linearLayout {
                            imageView {
                                imageResource = R.mipmap.icon_login_weichat
                                onClick {
                                    // Each social icon follows the same pattern as the next
                                    // button: a separate presenter method that receives the
                                    // agreement state.
                                    presenter.loginByWeiChat(toggleButton.isChecked)
                                }
                            }.lparams(dip(40), dip(40))

                            imageView {
                                imageResource = R.mipmap.icon_login_qq
                                onClick {
                                    presenter.loginByQQ(toggleButton.isChecked)
                                }
                            }.lparams(dip(40), dip(40)) {
                                leftMargin = dip(30)
                            }

                            imageView {
                                imageResource = R.mipmap.icon_login_sina
                                onClick {
                                    presenter.loginBySina(toggleButton.isChecked)
                                }
                            }.lparams(dip(40), dip(40)){
                                leftMargin = dip(30)
                            }
                        }.lparams(wrapContent, wrapContent) {
                            topMargin = dip(16)
                        }
                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }.also { otherLogin = it }
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(92)
                }

                textView {
                    textSize = 12f
                    singleLine = true
                    textColor = Color.WHITE
                    setText(R.string.login_help)
                    // The help text is the only entry point to openFeedbackWithFallback in this
                    // file.
                    onClick { openFeedbackWithFallback() }
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(13)
                }
            }.lparams(wrapContent, wrapContent) {
                // The whole form block is placed 150 dp below the top of the screen and centred
                // horizontally.
                topMargin = dip(150)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        }
    }.view

    /**
     * Opens feedback in up to three steps, each tried only if the step before it threw. First the
     * FeedbackAPI screen, then the app's own FeedbackActivity, then a short toast. If the fragment
     * has no activity when the last step runs, nothing is shown.
     */
    internal fun openFeedbackWithFallback() {
        try {
            // Any exception from this call, whether from setup or at runtime, moves on to the next
            // step.
            FeedbackAPI.openFeedbackActivity()
        } catch (e: Exception) {
            try {
                // Uses the fragment's startActivity, which can throw if the fragment is no longer
                // attached. That case is caught by the inner catch.
                startActivity(Intent(activity, FeedbackActivity::class.java))
            } catch (e: Exception) {
                // The toast needs a live activity as its context. If the activity is null, the
                // failure is dropped silently.
                activity?.let { Toast.makeText(it, "反馈功能暂时不可用，请稍后再试", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
