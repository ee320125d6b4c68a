/*
 * Builds the teen-mode password screen in code: a title bar with a back button, a heading, a
 * password field and a notice, stacked and centred horizontally. Lifecycle and event callbacks go
 * straight to a lazily created AdolescentSetPresenter. The keyboard opens shortly after the field
 * is built, and any text change that leaves four characters after trimming calls the presenter's
 * jumpToNext.
 */
package com.draralio.ace.adolescent

import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import com.draralio.widget.PasswordEdit

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class AdolescentSetActivity : BaseActivity() {
    /**
     * Created on first access, so whichever of initData or message runs first constructs it with
     * this activity.
     */
    val presenter: AdolescentSetPresenter by lazy {
        AdolescentSetPresenter(this)
    }
    lateinit var editText: PasswordEdit
    lateinit var titleText: TextView
    lateinit var recommentText: TextView

    override fun initData() {
        presenter.initData()
    }

    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

    override fun createView() {
        verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            ankoView({ TitleView(it) }, 0) {
                imageLeft.setImageResource(R.mipmap.icon_back_black)
                // Only a tap on the left image goes back; clicks on views with other ids are
                // ignored.
                click = {
                    if (it.id == R.id.title_view_leftImage) onBackPressed()
                }
                titleText.text = "青少年模式"
                titleText.setTextColor(Color.BLACK)
            }.lparams(matchParent, dip(40)) {
                topMargin = dip(50)
            }
            titleText = textView {
                text = "设置密码"
                textSize = 19f
                setTextColor(Color.BLACK)
                typeface = Typeface.DEFAULT_BOLD
            }.lparams(wrapContent, wrapContent) {

                topMargin = dip(80)
            }
            editText = ankoView({ PasswordEdit(it) }, 0) {
                // setMaxEms limits the field's width in ems, not how many characters it accepts.
                setMaxEms(4)
                // The 500 ms delay means the lambda runs after ankoView has returned and editText
                // has been assigned; calling it at once would read the lateinit field before it is
                // set.
                postDelayed({
                    showSoftKeyBoard(editText)
                }, 500)
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Reads the field's current text rather than s, and trim strips only
                        // leading and trailing whitespace. Typing a fourth character after "123"
                        // gives a length of 4 and calls jumpToNext; deleting from five characters
                        // back to four calls it again.
                        if (text.trim().length == 4) {
                            presenter.jumpToNext()
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }.lparams(matchParent, dip(50)) {
                leftMargin = dip(80)
                rightMargin = dip(80)
                topMargin = dip(40)
            }
            recommentText = textView {
                text = "开启青少年模式，需要先设置独立密码\n22点至次日凌晨6时期间无法使用软件"
                textSize = 14f
                gravity = Gravity.CENTER_HORIZONTAL
                textColorResource = R.color.color_C5C5C5
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(50)
                rightMargin = dip(50)
                leftMargin = dip(50)
            }
        }
    }
}
