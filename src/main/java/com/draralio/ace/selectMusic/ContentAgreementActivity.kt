/*
 * Builds the content-agreement screen in code with Anko: a vertical column with a title bar whose
 * left image goes back, then a scroll view showing the agreement text.
 */
package com.draralio.ace.selectMusic

import android.graphics.Color
import android.view.ViewGroup
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ContentAgreementActivity: BaseActivity(){

    override fun createView() {
        verticalLayout {

            ankoView({ TitleView(it) }, theme = 0) {
                id = R.id.title
                titleText.textResource = R.string.content_agreement
                // The handler receives the tapped view, and only the left image id triggers back
                // navigation; taps on any other id fall through the when and do nothing.
                click = {
                    when(it.id){
                        R.id.title_view_leftImage ->{
                            onBackPressed()
                        }
                    }
                }
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT,height = ViewGroup.LayoutParams.WRAP_CONTENT){
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            // With match-parent height placed after the title, the scroll view fills the column's
            // remaining space, so long agreement text scrolls below the title.
            scrollView {
                textView {
                    textResource = R.string.content_agreement_content
                    textColor = Color.WHITE
                    // White at 0.7 alpha draws the body text as a dimmed white.
                    alpha = 0.7f
                    horizontalPadding = dip(16)
                    topPadding = dip(2)
                }.lparams(width = matchParent,height = wrapContent)
            }.lparams(width = matchParent,height = matchParent)
        }
    }
}
