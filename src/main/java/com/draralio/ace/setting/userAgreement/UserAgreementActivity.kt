/*
 * Builds a user agreement screen with Anko: a title bar above a scrolling text view, with title
 * clicks sent to a lazily built UserAgreePresenter. initData reads disclaimer.txt from the assets
 * on the IO dispatcher and then puts the text into that view on the main thread. textView must
 * already be set by createView when the read finishes, or the lateinit access throws.
 */
package com.draralio.ace.setting.userAgreement

import android.graphics.Color
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.udid.FSFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class UserAgreementActivity : BaseActivity() {

    private val presenter: UserAgreePresenter by lazy { UserAgreePresenter(this) }

    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, theme = 0) {

                id = R.id.title
                titleText.setText(R.string.user_agreement)
                click = { presenter.clickView(it) }

            }.lparams(wrapContent, wrapContent) {
                topMargin = context.dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            scrollView {
                // Kept in the lateinit field so initData can fill it after the background read.
                textView = textView {
                    textColor = Color.WHITE
                    alpha = 0.7f
                    horizontalPadding = context.dip(16)
                    topPadding = context.dip(2)
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, matchParent)
        }
    }

    // Shows the disclaimer text loaded from the assets
    lateinit var textView: TextView

    override fun initData() {
        super.initData()
        // The coroutine lives in GlobalScope, so it is not cancelled when this activity is
        // destroyed.
        GlobalScope.launch(Dispatchers.IO) {

            val read = FSFile.readAssets(this@UserAgreementActivity, "disclaimer.txt")

            // Switching to Main is needed because views may only be changed on the UI thread.
            withContext(Dispatchers.Main) {

                textView.text = read
            }
        }
    }

}
