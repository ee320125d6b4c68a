/*
 * Builds, in code with Anko layout blocks, a screen where the user enters a title and a
 * description for a new challenge and confirms them with a bottom button. createView assembles a
 * title bar, a title field with a clear icon, a tall description field and the button. Loading
 * data and the confirm click are both passed to a presenter that is created lazily. Each text
 * field shortens its own input after every edit and asks the presenter to show a toast when it
 * does.
 */
package com.draralio.ace.challenge.createChallenge

import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageView
import org.jetbrains.anko.button
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener

class CreateChallengeActivity: BaseActivity() {
    /**
     * These lateinit views are assigned only inside createView, so reading them before it runs
     * throws.
     */
    lateinit var titleView: TitleView
    lateinit var editTitle:EditText
    lateinit var editContent:EditText
    /**
     * Created on first use, whether from initData or a click, and given this activity as its
     * argument.
     */
    private val presenter: CreateChallengePresenter by lazy { CreateChallengePresenter(this) }
    override fun initData() {
        presenter.initData()
    }
    override fun createView() {
        relativeLayout {
            verticalLayout{
                titleView = TitleView(context).apply {
                    // The string resource goes through Html.fromHtml so any markup in it is shown
                    // as styled text.
                    this.titleText.setText(Html.fromHtml(getString(R.string.create_new_challenge)))
                    // The callback receives the clicked view, and only the left image id acts on
                    // it, closing the screen; clicks on any other id are ignored.
                    this.click = {
                        if (it.id == R.id.title_view_leftImage){
                            onBackPressed()
                        }
                    }
                }
                addView(titleView, LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                    topMargin = context.dip(resources.getDimension(R.dimen.titleViewTopMargin))
                })
                relativeLayout {
                    editTitle = editText {
                        hint = "发起挑战主题"
                        textSize = 14f
                        leftPadding = dip(15)
                        // The 60dp right padding keeps typed text from running under the 54dp
                        // clear icon that is laid over the right edge of this field.
                        rightPadding = dip(60)
                        textColor = Color.WHITE
                        hintTextColor = Color.GRAY
                        backgroundColorResource = R.color.color_D8_transparent
                        textChangedListener {
                            afterTextChanged {
                                // Keep the title at most 20 characters long
                                val length = editTitle.text.toString().length
                                if (length > 20)
                                {
                                    // This deletes from index 20 to the end, so pasting 25
                                    // characters keeps the first 20. The deletion changes the text
                                    // and fires this listener again, but the length is then 20, so
                                    // nothing more is removed.
                                    editTitle.text.delete(20,length)
                                    presenter.showToast("挑战标题最多20个字")
                                }
                            }
                        }
                    }.lparams(matchParent, matchParent)
                    imageView{
                        imageResource = R.mipmap.icon_delete_cancel
                        padding = dip(18)
                        onClick {
                            // Clearing also fires the listener above, and an empty length of 0
                            // leaves nothing to trim.
                            editTitle.setText("")
                        }
                    }.layoutParams = RelativeLayout.LayoutParams(dip(54),dip(54)).apply {
                        // Together with CENTER_VERTICAL, this places the icon over the right end
                        // of the 54dp row.
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                }.layoutParams = LinearLayout.LayoutParams(matchParent, dip(54)).apply {
                    topMargin = dip(10)
                }
                editContent = editText {
                    hint = "简单描述你发起的挑战"
                    textSize = 14f
                    topPadding = dip(17)
                    // TOP gravity makes text start at the top of the 241dp box rather than in its
                    // middle.
                    gravity = Gravity.TOP
                    horizontalPadding = dip(15)
                    textColor = Color.WHITE
                    hintTextColor = Color.GRAY
                    backgroundColorResource = R.color.color_D8_transparent
                    textChangedListener {
                        afterTextChanged {
                            // Keep the description at most 50 characters long
                            val length = editContent.text.toString().length
                            if (length > 50)
                            {
                                 // This follows the same pattern as the title with a limit of 50,
                                 // so 53 characters lose their last 3.
                                 editContent.text.delete(50,length)
                                presenter.showToast("挑战描述最多50个字")
                            }
                        }
                    }
                }.lparams(matchParent, dip(241)) {
                    topMargin = dip(15)
                }
            }
            button {
                textResource = R.string.confirm
                textSize = 16f
                textColor = Color.WHITE
                backgroundResource = R.drawable.background_coloraccent_round3
                onClick {
                    // The activity passes no text here, so whatever clickOk does with the input
                    // happens in the presenter.
                    presenter.clickOk()
                }
            }.layoutParams = RelativeLayout.LayoutParams(matchParent,dip(45)).apply {
                // The button is pinned 65dp above the bottom of the outer RelativeLayout,
                // independent of the vertical stack above it.
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                bottomMargin = dip(65)
                leftMargin = dip(15)
                rightMargin = dip(15)
            }
        }
    }
}
