/*
 * Shows a title bar and, below it, a white text view that displays the string passed in the
 * launching intent under ArgumentKey.TEXT.
 */
package com.draralio.ace.qrCode

import android.graphics.Color
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

class TextActivity : BaseActivity() {
    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, theme = 0) {
                titleText.text = "文本"

                click = {
                    when (it.id) {
                        // Only the left image of the title bar is handled, and it closes the
                        // screen like the back key; clicks on any other title view child are
                        // ignored.
                        R.id.title_view_leftImage -> onBackPressed()
                    }
                }
            }.lparams() {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            textView {
                textColor = Color.WHITE
                textSize = 13f
                verticalPadding = dip(4)
                horizontalPadding = dip(5)

                val text = intent.getStringExtra(ArgumentKey.TEXT.value)

                // If the intent carries no such extra, the text view is left empty instead of
                // being given null.
                if (text != null) {
                    this.text = text
                }

            }.lparams(matchParent, wrapContent)
        }
    }
}
