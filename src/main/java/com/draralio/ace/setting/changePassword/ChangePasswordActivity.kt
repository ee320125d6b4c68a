/*
 * Builds the change-password form in code with Anko: a title bar with a right-hand "change" text,
 * then two masked fields for the old and new password, each capped at 20 characters. Title clicks
 * go to a lazily created ChangePasswordPresenter, which receives the clicked view. The two
 * EditText fields are kept in public lateinit properties so the entered text can be read outside
 * the layout block. They are only assigned while createView runs, so reading them earlier throws
 * UninitializedPropertyAccessException.
 */
package com.draralio.ace.setting.changePassword

import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ChangePasswordActivity : BaseActivity() {
    private val presenter by lazy { ChangePasswordPresenter(this) }
    /**
     * Assigned inside createView; both fields must be read only after the layout has been built.
     */
    lateinit var oldEdit: EditText
    lateinit var newEdit: EditText

    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, theme = 0) {
                id = R.id.title
                titleText.textResource = R.string.change_password
                rightText.textResource = R.string.change
                rightText.textColorResource = R.color.colorAccent
                // Every title click, including one on the right-hand text, arrives here with the
                // clicked view, and the presenter decides by its id.
                click = { presenter.clickView(it) }
            }.lparams {
                width = wrapContent
                height = wrapContent
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            verticalLayout {
                leftPadding = dip(16)
                rightPadding = dip(14)
                textView {
                    alpha = 0.7f
                    textSize = 15f
                    textColor = Color.WHITE
                    setText(R.string.please_input_old_password)
                }

                oldEdit = editText {
                    backgroundColorResource = R.color.color_D8_transparent
                    leftPadding = dip(13)
                    gravity = Gravity.CENTER_VERTICAL
                    textSize = 16f
                    textColorResource = R.color.color_EB
                    // The password variation takes effect only together with TYPE_CLASS_TEXT;
                    // combined, the field shows masked characters instead of the typed text.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // LengthFilter caps input at 20 characters and truncates pasted text to fit,
                    // so a 25-character paste into an empty field keeps only the first 20.
                    filters = arrayOf(InputFilter.LengthFilter(20))

                }.lparams {
                    width = matchParent
                    height = dip(42)
                    topMargin = dip(7)
                }

                textView {
                    alpha = 0.7f
                    textSize = 15f
                    textColor = Color.WHITE
                    setText(R.string.please_input_new_password)
                }

                newEdit = editText {
                    backgroundColorResource = R.color.color_D8_transparent
                    leftPadding = dip(13)
                    gravity = Gravity.CENTER_VERTICAL
                    textSize = 16f
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    // Same 20-character cap as the old-password field; a different limit must be
                    // set in both filters.
                    filters = arrayOf(InputFilter.LengthFilter(20))
                    textColorResource = R.color.color_EB
                }.lparams {
                    width = matchParent
                    height = dip(42)
                    // A larger top margin than the old-password field (20dp against 7dp) visually
                    // separates the two label-and-field pairs.
                    topMargin = dip(20)
                }

            }.lparams {
                width = matchParent
                height = wrapContent
                topMargin = dip(28)
            }
        }
    }

}
