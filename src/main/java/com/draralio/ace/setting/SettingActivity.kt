/*
 * Builds a settings screen with the Anko view DSL and hands every tap to a lazily created
 * SettingPresenter. createView stacks a title bar, a list of rows generated from two parallel
 * resource arrays, a personalization switch, an adolescent-mode row and two full-width action
 * buttons. Generic rows and the title bar pass the tapped view itself to presenter.clickView, so
 * the view id is what separates the cases; the other controls call dedicated presenter methods.
 * The cache and version labels are kept in fields while the views are built, so they must not be
 * read before createView has run.
 */
package com.draralio.ace.setting

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.appcompat.v7.switchCompat
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class SettingActivity : BaseActivity() {
    /**
     * Built on first access, whether that comes from initData or from the first click, and reused
     * after that.
     */
    private val presenter: SettingPresenter by lazy {
        SettingPresenter(this)
    }
    override fun initData() {
        presenter.initData()
    }
    /**
     * Public and lateinit: assigned only when the clear-cache row is built in createView, so
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var cacheText : TextView
    private lateinit var versionText: TextView

    /**
     * Parallel to itemIds: entry i gives the label of the row whose id is itemIds[i], so both
     * arrays must keep the same length and order.
     */
    private val itemNames = arrayOf(R.string.account_management, R.string.clear_cache
            , R.string.check_for_updates, R.string.user_agreement, R.string.user_secrecy, R.string.blacklist, R.string.personal_info_list, R.string.third_sdk_list)
    private val itemIds = arrayOf(R.id.setting_account_management, R.id.setting_clear_cache
            , R.id.setting_check_for_updates, R.id.setting_user_agreement, R.id.setting_user_privacy, R.id.setting_black_list, R.id.setting_personal_info_list, R.id.setting_third_sdk_list)
    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, theme = 0) {
                id = R.id.title
                titleText.textResource = R.string.setting
                click = { view ->
                    presenter.clickView(view)
                }
            }.lparams(width = wrapContent, height = wrapContent) {
                // The dimension is read from resources and then passed through dip before it is
                // used as the top margin.
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            verticalLayout {
                backgroundColorResource = R.color.color_D8_transparent
                // Builds one 54dp row for each index, for example i = 1 gives the clear_cache
                // label with the setting_clear_cache id.
                for (i in 0 until itemNames.size) {
                    relativeLayout {
                        horizontalPadding = dip(15)
                        // The id must be set before the when below, because that block chooses the
                        // right-hand widget by id.
                        id = itemIds[i]
                        if (i == 0){
                            // The account-management row is still built but hidden, so its id
                            // stays in the view tree.
                            visibility = View.GONE
                        }
                        gravity = Gravity.CENTER_VERTICAL
                        onClick{
                            // Passes the row, not the label, so the presenter sees the itemIds
                            // entry.
                            presenter.clickView(this@relativeLayout)
                        }
                        textView(itemNames[i]) {
                            textColor = Color.WHITE
                            alpha = 0.7f
                            textSize = 15f
                        }
                        // Clear-cache gets an empty label for the presenter to fill,
                        // check-for-updates shows AppConfig.versionName, and every other row shows
                        // an arrow icon.
                        when (id) {
                            R.id.setting_clear_cache ->
                                cacheText = textView {
                                    textSize = 13f
                                    alpha = 0.5f
                                    textColor = Color.WHITE
                                }.lparams(wrapContent, wrapContent) {
                                    alignParentRight()
                                    rightMargin = dip(2)
                                }
                            R.id.setting_check_for_updates ->
                                versionText = textView {
                                    textSize = 13f
                                    alpha = 0.5f
                                    textColor = Color.WHITE
                                    text = AppConfig.versionName
                                }.lparams(wrapContent, wrapContent) {
                                    rightMargin = dip(2)
                                    alignParentRight()
                                }
                            else -> imageView {
                                imageResource = R.mipmap.right_enter_white
                            }.lparams(dip(15), dip(15)) { alignParentRight() }
                        }
                    }.lparams(width = matchParent, height = dip(54))
                }
                relativeLayout {
                    horizontalPadding = dip(15)
                    gravity = Gravity.CENTER_VERTICAL
                    // Fixed Chinese label for the personalized-recommendation toggle.
                    textView("个性化推荐开关") {
                        textColor = Color.WHITE
                        alpha = 0.7f
                        textSize = 15f
                    }
                    switchCompat {
                        // The initial state defaults to on when nothing is stored under SWITCH_AI.
                        isChecked = get(PreferenceKey.SWITCH_AI, true)
                        onCheckedChange { buttonView, isChecked ->
                            val editor = this@SettingActivity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                            editor.putBoolean(PreferenceKey.SWITCH_AI.name, isChecked)
                            editor.apply()
                            if(isChecked){
                                toast("个性化推荐已打开")
                            }else{
                                toast("个性化推荐已关闭")
                            }
                        }
                    }.lparams(dip(50), dip(30)) { alignParentRight() }
                }.lparams(matchParent, dip(54)) { topMargin = dip(4) }
                relativeLayout {
                    horizontalPadding = dip(15)
                    gravity = Gravity.CENTER_VERTICAL
                    textView(R.string.adolescent_mode) {
                        textColor = Color.WHITE
                        alpha = 0.7f
                        textSize = 15f
                    }
                    textView {
                        textSize = 13f
                        alpha = 0.5f
                        textColor = Color.WHITE
                        // Shows the "not set" text only while ADOLESCENT_SWITCH is false, which is
                        // also the default; the text is computed once here and nothing in this
                        // class refreshes it.
                        text = if(!get(PreferenceKey.ADOLESCENT_SWITCH,false)) "未设置" else ""
                    }.lparams(wrapContent, wrapContent){
                        alignParentRight()
                        // The 30dp margin keeps this label clear of the 15dp arrow placed 5dp from
                        // the right edge.
                        rightMargin = dip(30)
                    }.run { refreshDrawableState() }
                    imageView {
                        imageResource = R.mipmap.right_enter_white
                    }.lparams(dip(15), dip(15)){
                        alignParentRight()
                        rightMargin = dip(5)
                    }
                }.lparams(matchParent, dip(54)) { topMargin = dip(4) }.onClick {
                    presenter.adolescentMode()
                }
            }.lparams(width = matchParent, height = wrapContent) { topMargin = dip(30) }
            textView {
                backgroundColorResource = R.color.color_D8_transparent
                textColor = Color.WHITE
                alpha = 0.7f
                textSize = 15f
                gravity = Gravity.CENTER
                // Logging out goes to its own presenter method and does not go through clickView.
                onClick { presenter.exitLogin() }
                setText(R.string.login_out)
            }.lparams(width = matchParent, height = dip(55)) {
                topMargin = dip(15)
            }
            textView {
                backgroundColorResource = R.color.color_D8_transparent
                textColor = Color.WHITE
                alpha = 0.7f
                textSize = 15f
                gravity = Gravity.CENTER
                // Removing the account likewise calls its own presenter method, with a smaller 8dp
                // gap above this button.
                onClick { presenter.removeAccount() }
                setText(R.string.remove_account)
            }.lparams(width = matchParent, height = dip(55)) {
                topMargin = dip(8)
            }
        }

    }

}
