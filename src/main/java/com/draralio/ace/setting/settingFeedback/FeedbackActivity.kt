/*
 * Builds the feedback screen in code with the Anko layout DSL, and exposes the two input fields
 * and the counter label as fields. The title bar and the submit button both hand their view to the
 * lazily created presenter through clickView. The content field updates the counter label as the
 * user types. A bottom panel shows an image; tapping it copies a string resource to the clipboard
 * and shows a toast.
 */
package com.draralio.ace.setting.settingFeedback

import android.content.ClipData
import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputFilter
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener

class FeedbackActivity:BaseActivity() {


    /**
     * The presenter is created on first use, which is the first click on the title or the submit
     * button, and receives this activity.
     */
    private val presenter: FeedbackPresenter by lazy {
        FeedbackPresenter(this)
    }

    lateinit var logo:Bitmap
    /**
     * Assigned inside createView, so it must not be read before the layout is built.
     */
    lateinit var contentEdit:EditText
    /**
     * The content field's text listener reads this field, but it is assigned only after that field
     * is built. This works because no text change happens between the two assignments.
     */
    lateinit var contentLength:TextView

    lateinit var numberEdit:EditText
    lateinit var submitText: TextView

    override fun createView() {
        verticalLayout{
            // END gravity pushes wrap-content children such as the title and the counter label to
            // the trailing edge, while match-parent children fill the width.
            gravity = Gravity.END
            ankoView({ TitleView(it) }, 0) { //标题
                id = R.id.title
                this.titleText.textResource = R.string.feedback
                this.click = { presenter.clickView(it)}
            }.lparams(width =  WRAP_CONTENT , height = WRAP_CONTENT ){
                // dip scales the value returned by getDimension.
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            contentEdit = editText {
                hintResource = R.string.feedback_content
                textColor = Color.WHITE
                hintTextColor = Color.WHITE
                alpha = 0.7f
                textSize = 14f
                gravity = Gravity.START //将光标位置设置为起始点
                horizontalPadding = dip(10)
                verticalPadding = dip(5)
                // The 256-character cap must stay in step with the "/256" suffix on the counter
                // label, both in the listener and in its initial text.
                filters = arrayOf(InputFilter.LengthFilter(256))
                backgroundResource = R.drawable.background_color97_round3
                textChangedListener {
                    // The counter shows the length of the whole current text, with 0 if it is
                    // null. For example, after 12 characters are typed it reads "12/256".
                    onTextChanged { charSequence, _, _, _ ->
                        contentLength.text = "${charSequence?.length ?: 0}" + "/256"
                    }
                }
            }.lparams(height = dip(164),width = matchParent){
                topMargin = dip(2)
                leftMargin = dip(16)
                rightMargin = dip(15)
            }

            // The initial "0/256" matches an empty content field until the first text change
            // replaces it.
            contentLength = textView (){//输入进度
                alpha = 0.7f
                text = "0/256"
                textColor = Color.WHITE
                textSize = 11f
            }.lparams{
                topMargin = dip(5)
                rightMargin = dip(15)
            }

            linearLayout {
                leftPadding = dip(16)
                rightPadding = dip(16)
                // Both children have zero width, so weights 3.1 and 1 split the row's free width.
                // The contact field gets about 76% of that width and the button about 24%.
                numberEdit = editText(){
                    hintResource = R.string.number_phone_qq_weiChat
                    textColor = Color.WHITE
                    hintTextColor = Color.WHITE
                    leftPadding = dip(9)
                    textSize = 12f
                    alpha = 0.7f
                    backgroundResource = R.drawable.background_color97_round3
                }.lparams(width = 0, height = matchParent, weight = 3.1f) //手机号
                submitText = button {
                    id = R.id.feedback_button_submit
                    textResource = R.string.submit
                    backgroundResource = R.drawable.background_coloraccent_round3
                    textColor = Color.WHITE
                    textSize = 14f
                    // Padding is cleared so the label fits inside the row's fixed 35dp height.
                    setPadding(0,0,0,0)
                    // this@button passes the button view itself, not the receiver of the coroutine
                    // onClick lambda.
                    onClick { presenter.clickView(this@button) }
                }.lparams(width = 0, height = matchParent, weight = 1f){
                    leftMargin = dip(12)
                }
            }.lparams (width = matchParent, height = dip(35) ){
                bottomMargin = dip(15)
                topMargin = dip(15)
            }

            // With matchParent height, this panel takes up whatever vertical space is left below
            // the input row.
            verticalLayout {
                backgroundColorResource = R.color.color_D8_transparent
                gravity = Gravity.CENTER_HORIZONTAL
                textView {
                    textColor = Color.WHITE
                    textSize = 15f
                    setText(R.string.add_app_weiChat)
                }.lparams{
                    topMargin = dip(40)
                }
                imageView {
                    onClick {
                        // The copied text is the same string resource that is appended to the
                        // account label below. "Label" is only the clip's description.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label",resources.getString(R.string.weiChat_number)))
                        Toast.makeText(this@FeedbackActivity, "已经复制到剪切板，快去添加吧", Toast.LENGTH_SHORT).show()
                    }
                    setImageResource(R.mipmap.app_qrcode)


                }.lparams(width = dip(144),height = dip(144)){
                    topMargin = dip(20)
                }
                textView {
                    textColor = Color.WHITE
                    textSize = 12f
                    // Concatenates the account prefix and the account string, with no separator
                    // added in code.
                    text = resources.getString(R.string.weiChat_account) + resources.getString(R.string.weiChat_number)
                }.lparams(width = wrapContent,height = wrapContent){
                    topMargin = dip(8)
                }
                textView {
                    alpha = 0.7f
                    textColor = Color.WHITE
                    textSize = 11f
                    setText(R.string.click_image_add_weiChat)
                }.lparams(width = wrapContent,height = wrapContent){
                    topMargin = dip(13)
                }


            }.lparams(width = matchParent, height = matchParent)


        }

    }
}
