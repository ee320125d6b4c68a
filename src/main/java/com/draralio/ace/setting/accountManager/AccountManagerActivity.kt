/*
 * Builds the account management screen in code with Anko: a title bar above a translucent section
 * holding one tappable "change password" row with a right arrow. Clicks from the title bar and
 * from the row both go to the same presenter.clickView, which dispatches on the clicked view's id.
 * The presenter is created lazily, so the first click builds it.
 */
package com.draralio.ace.setting.accountManager

import android.graphics.Color
import android.view.Gravity
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class AccountManagerActivity : BaseActivity() {
    /**
     * Only the click lambdas below read this, so the presenter is built on the first click, after
     * createView has finished.
     */
    private val presenter by lazy { AccountManagerPresenter(this) }

    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, theme = 0) {
                id = R.id.title
                titleText.textResource = R.string.account_management
                // The presenter dispatches on the id of the view passed here; from the title only
                // R.id.title_view_leftImage is handled, as back navigation.
                click = { presenter.clickView(it) }

            }.lparams {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            verticalLayout {
                backgroundColorResource = R.color.color_D8_transparent
                relativeLayout {
                    horizontalPadding = dip(15)
                    // The presenter matches this id to open ChangePasswordActivity, so renaming it
                    // means changing the presenter's when branch too.
                    id = R.id.account_change_password
                    gravity = Gravity.CENTER_VERTICAL
                    // Passes the row itself rather than the inner text or arrow, so a tap anywhere
                    // in the 54dp row still carries the matched id.
                    onClick { presenter.clickView(this@relativeLayout) }
                    textView {
                        textColor = Color.WHITE
                        alpha = 0.7f
                        textSize = 15f
                        setText(R.string.change_password)
                    }
                    imageView(R.mipmap.right_enter_white)
                            .lparams(dip(15), dip(15)) {
                                // Pins the arrow to the row's right edge while the label stays at
                                // the left.
                                alignParentRight()

                            }

                }.lparams(matchParent, dip(54))
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(30)
            }

        }
    }

}
