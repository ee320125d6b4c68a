/*
 * Builds the personal-info screen in code with Anko and hands user actions and lifecycle events to
 * a PersonalPresenter. createView lays out a title bar with a save button, a head image
 * overlapping a translucent panel of nickname, account, gender and birthday rows, and a signature
 * row beneath it. The editable and display views are kept in lateinit fields so the presenter can
 * read and fill them. Gender and photo choices appear in lazily built CommonDialogs whose entries
 * call back into the presenter. The launch intent arrives through initData, and a later intent
 * through onNewIntent.
 */
package com.draralio.ace.personalInfo

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.widget.TitleView

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener

class PersonalInfoActivity : BaseActivity() {

    /**
     * Hands the launch intent to the presenter; because presenter is lazy, this call may be what
     * creates it.
     */
    override fun initData() {
        presenter.initData(intent)

    }

    /**
     * getIntent() keeps returning the old intent unless setIntent is called, so the new intent is
     * passed explicitly and goes to initNewData rather than initData.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenter.initNewData(intent)
    }

    /**
     * Created on first access and given this activity; every click, dialog entry and lifecycle
     * hook below reaches the presenter through this one instance.
     */
    val presenter: PersonalPresenter by lazy { PersonalPresenter(this) }


    /**
     * The lateinit view fields are assigned only inside createView; reading any of them before it
     * runs throws UninitializedPropertyAccessException.
     */
    lateinit var headImage: ImageView

    lateinit var birthday: TextView

    lateinit var nickname: EditText

    lateinit var account: EditText

    lateinit var signature: EditText

    lateinit var gender: TextView

    /**
     * Anko's relativeLayout builder called on an Activity sets the root layout as the content
     * view. Children are placed by ids rather than by nesting, so the ids set below are what the
     * BELOW rules refer to.
     */
    override fun createView() {
        relativeLayout {
            TitleView(context).also {
                // The panel and the head image are both laid out BELOW R.id.title, so this id must
                // stay on the title view.
                it.id = R.id.title
                it.titleText.setText(R.string.personal_title)
                it.rightText.setText(R.string.save_string)
                it.rightText.textSize = 14f
                it.rightText.setTextColor(Color.WHITE)
                // Replaces the save text's layout params with a 55x29 dp box, centred vertically
                // and 15 dp from the right edge, which frames the rounded accent background set
                // below.
                it.rightText.layoutParams = RelativeLayout.LayoutParams(dip(55), dip(29)).also {
                    it.addRule(RelativeLayout.CENTER_VERTICAL)
                    it.rightMargin = dip(15)
                }
                // Title clicks go to presenter.clickView, the same method the head image's click
                // calls.
                it.click = { presenter.clickView(it) }
                it.rightText.setBackgroundResource(R.drawable.background_coloraccent_round3)
                addView(it)
            }.lparams(width = wrapContent, height = wrapContent) {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            verticalLayout {
                backgroundColorResource = R.color.color_D8_transparent
                id = R.id.personal_top_container
                // The 89 dp top padding keeps the first row clear of the head image and its
                // caption, which overlap the top of this panel; the numbers are traced at the head
                // image.
                topPadding = dip(89)
                leftPadding = dip(15)
                bottomPadding = dip(25)
                relativeLayout {
                    textView(R.string.nick_name) {
                        textColorResource = R.color.color_9FA0A2
                        textSize = 14f
                    }.lparams(width = wrapContent, height = wrapContent) {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    // Nickname and account each take at most 15 characters; LengthFilter cuts off
                    // inserted text beyond that instead of rejecting the whole edit.
                    nickname = editText {
                        id = R.id.personal_nickname
                        setTextColor(Color.WHITE)
                        background = null
                        textSize = 14f
                        singleLine = true
                        dip(1).let { setPadding(it, it, it, it) }
                        filters = arrayOf(InputFilter.LengthFilter(15))
                    }.lparams(width = matchParent, height = dip(25)) {
                        leftMargin = dip(65)
                    }

                }

                relativeLayout {
                    textView(R.string.ace_account_number) {
                        textColorResource = R.color.color_9FA0A2
                        textSize = 14f
                    }.lparams(width = wrapContent, height = wrapContent) {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    account = editText {
                        id = R.id.personal_account

                        setTextColor(Color.WHITE)
                        background = null
                        textSize = 14f
                        singleLine = true
                        dip(1).let { setPadding(it, it, it, it) }
                        filters = arrayOf(InputFilter.LengthFilter(15))
                    }.lparams(width = matchParent, height = dip(25)) {
                        leftMargin = dip(65)
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    topMargin = dip(26)
                }
                // The caption lines up under the account field because it uses the same 65 dp left
                // margin as the value views.
                textView(R.string.account_prompt) {
                    textColorResource = R.color.color_9FA0A2
                    textSize = 9f
                }.lparams(width = matchParent, height = wrapContent) {
                    topMargin = dip(2)
                    leftMargin = dip(65)
                }
                relativeLayout {
                    verticalPadding = dip(5)
                    // The whole row is clickable, so tapping either the label or the value calls
                    // showGenderSelect; the birthday row below works the same way with
                    // showDateSelect.
                    onClick { presenter.showGenderSelect() }
                    textView(R.string.gender) {
                        textColorResource = R.color.color_9FA0A2
                        textSize = 14f
                    }.lparams(width = wrapContent, height = wrapContent) {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                    gender = textView {
                        id = R.id.personal_gender
                        setTextColor(Color.WHITE)
                        textSize = 14f
                    }.lparams(width = wrapContent, height = wrapContent) {
                        leftMargin = dip(65)
                    }
                }.lparams(width = matchParent, height = matchParent) {
                    topMargin = dip(8)
                }
                relativeLayout {
                    verticalPadding = dip(5)
                    onClick { presenter.showDateSelect() }
                    textView(R.string.birthday) {
                        textColorResource = R.color.color_9FA0A2
                        textSize = 14f
                    }.lparams(width = wrapContent, height = wrapContent) {
                        addRule(RelativeLayout.CENTER_VERTICAL)

                    }

                    birthday = textView {
                        id = R.id.personal_birthday

                        setTextColor(Color.WHITE)
                        textSize = 14f
                    }.lparams(width = wrapContent, height = wrapContent) {
                        leftMargin = dip(65)
                    }

                }.lparams(width = matchParent, height = matchParent) {
                    topMargin = dip(16)
                }
            }.lparams(width = matchParent, height = wrapContent) {
                // The panel starts 68 dp below the title bar.
                addRule(RelativeLayout.BELOW, R.id.title)
                topMargin = dip(68)
            }
            // Declared after the panel so that RelativeLayout draws it on top. It starts 34 dp
            // below the title and is 68 dp tall, so its centre sits at 34 + 34 = 68 dp, exactly on
            // the panel's top edge. It ends at 102 dp, and its caption follows 8 dp lower. The
            // panel's content only begins at 68 + 89 = 157 dp, so the nickname row stays below
            // both.
            headImage = imageView {
                id = R.id.personal_head_image

                setPadding(dip(1), dip(1), dip(1), dip(1))
                setBackgroundResource(R.drawable.background_gray_ring)
                // this@imageView names the ImageView; a bare this inside Anko's coroutine onClick
                // lambda is the coroutine scope, not the view.
                onClick { presenter.clickView(this@imageView) }
            }.lparams(width = dip(68), height = dip(68)) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.BELOW, R.id.title)
                topMargin = dip(34)
            }

            textView(R.string.personal_change_head) {
                textColorResource = R.color.color_9FA0A2
                textSize = 12f
            }.lparams(width = wrapContent, height = wrapContent) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.BELOW, R.id.personal_head_image)
                topMargin = dip(8)
            }
            linearLayout {
                backgroundColorResource = R.color.color_D8_transparent
                leftPadding = dip(15)

                textView(R.string.personal_signature) {
                    textColorResource = R.color.color_9FA0A2
                    textSize = 14f
                }.lparams {
                    gravity = Gravity.CENTER_VERTICAL
                }
                signature = editText {
                    background = null
                    id = R.id.personal_signature
                    setPadding(0, 0, 0, 0)
                    hintTextColor = ContextCompat.getColor(context, R.color.color_9FA0A2)
                    hint = "是时候展现真正的技能了（1-50个字）"
                    setTextColor(Color.WHITE)
                    textSize = 12f
                    // With plain TYPE_CLASS_TEXT and no multi-line flag the field stays on one
                    // line, and IME_ACTION_DONE shows a done key on the keyboard instead of a
                    // newline.
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    inputType = InputType.TYPE_CLASS_TEXT
                    textChangedListener {
                        // Trims the signature to at most 50 characters
                        afterTextChanged {
                            // Reads the text back through the signature field, which holds this
                            // same EditText. The delete call re-triggers afterTextChanged; that
                            // second pass sees exactly 50 and does nothing. Example: a paste that
                            // brings the text to 63 characters deletes the range 50..63, leaves 50
                            // and shows one toast.
                            signature.text.let { s ->
                                s?.toString()?.length?.apply {
                                    if (this > 50) {
                                        s?.delete(50, this)
                                        presenter.showToast("个性签名最多50个字")
                                    }
                                }
                            }

                        }
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    leftMargin = dip(22)
                    gravity = Gravity.CENTER_VERTICAL

                }
            }.lparams(width = matchParent, height = dip(41)) {
                // Anchored under the panel by its id with a 10 dp gap; the fixed 41 dp height
                // holds the label and the one-line field, both centred vertically.
                addRule(RelativeLayout.BELOW, R.id.personal_top_container)
                topMargin = dip(10)
            }
        }
    }

    /**
     * Built once on first access, so each show and dismiss works on the same dialog. The first two
     * entries pass 1 and 2 to changeGender, in the order of the man and woman labels; the third
     * only asks the presenter to dismiss.
     */
    val genderDialog by lazy {
        // Anko's UI builds these views in an AnkoContext on this activity, and .view passes their
        // root layout to CommonDialog.
        CommonDialog(UI {
            verticalLayout {
                dip(10).let { padding = it }
                textView {
                    textSize = 17f
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(Color.BLACK)
                    verticalPadding = dip(10)
                    setText(R.string.man)
                    onClick { presenter.changeGender(1) }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    leftMargin = dip(5)
                }

                textView {
                    textSize = 17f
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(Color.BLACK)
                    verticalPadding = dip(10)
                    setText(R.string.woman)
                    onClick { presenter.changeGender(2) }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    leftMargin = dip(5)
                }
                textView {
                    textSize = 17f
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(Color.BLACK)
                    verticalPadding = dip(10)
                    setText(R.string.cancel_text)
                    onClick { presenter.dismissGender() }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    leftMargin = dip(5)
                }
            }
        }.view)
    }

    /**
     * Follows the same pattern as genderDialog: one entry calls presenter.openAppImage and the
     * other calls presenter.dismissPhoto.
     */
    val photoDialog by lazy {
        CommonDialog(UI {
            verticalLayout {
                dip(10).let { padding = it }
                textView {
                    textSize = 17f
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(Color.BLACK)
                    verticalPadding = dip(10)
                    setText(R.string.choose_image_from_system)
                    onClick { presenter.openAppImage() }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    leftMargin = dip(5)
                }
                textView {
                    textSize = 17f
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(Color.BLACK)
                    verticalPadding = dip(10)
                    setText(R.string.cancel_text)
                    onClick { presenter.dismissPhoto() }
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    leftMargin = dip(5)
                }
            }
        }.view)
    }

    /**
     * The presenter sees the permission result before the base class does.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * data may be null, for example when the started activity returns no result; it is forwarded
     * unchecked to the presenter and then to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * The presenter runs before super.onResume, so it acts before the base class's resume work.
     */
    override fun onResume() {
        presenter.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        hideSoftInput()
    }

    /**
     * super is never called, so the default back action of finishing the activity does not run
     * here; whether the screen closes is left to the presenter.
     */
    override fun onBackPressed() {
        presenter.onBackPressed()
    }
}
