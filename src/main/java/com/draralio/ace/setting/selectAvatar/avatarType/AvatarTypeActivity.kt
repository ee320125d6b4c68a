/*
 * Builds a screen with a title bar and a two-by-two grid of round avatar images, each drawn from
 * the AvatarBean passed in the launching intent. Clicks on the title and on each avatar go to
 * AvatarTypePresenter, which reads avatarBean and pageForm back from this activity to open the
 * customize screen. The grid reads indexes 0 to 3 of both the avatar and background lists, so each
 * list needs at least four entries or building the view throws. Without a bean in the intent, only
 * the title is shown.
 */
package com.draralio.ace.setting.selectAvatar.avatarType

import android.widget.LinearLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.setting.selectAvatar.AvatarBean
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.CycleImageView
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class AvatarTypeActivity : BaseActivity() {
    /**
     * Created on first use; createView only refers to it inside click lambdas, so in practice that
     * is the first click.
     */
    private val presenter: AvatarTypePresenter by lazy { AvatarTypePresenter(this) }
    /**
     * Null when the extra is missing or is not an AvatarBean, because the safe cast yields null
     * instead of throwing.
     */
    val avatarBean: AvatarBean? by lazy { intent.getSerializableExtra(ArgumentKey.AVATAR_BEAN.value) as? AvatarBean }
    /**
     * Falls back to AVATAR_PAGE_PERSONAL when the extra is missing or of another type; the
     * presenter forwards this value unchanged to the next screen.
     */
    val pageForm: ArgumentValue by lazy { (intent.getSerializableExtra(ArgumentKey.AVATAR_PAGE_FROM.value) as? ArgumentValue)?:ArgumentValue.AVATAR_PAGE_PERSONAL }

    override fun createView() {
        verticalLayout {
            val title = TitleView(context).apply {
                id = R.id.title
                titleText.setText(R.string.change_avatar)
                // The presenter acts only on clicks whose view id is the title's left image.
                click = { presenter.clickView(it) }
            }
            addView(title, LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            })

            // The whole avatar grid is skipped when no bean was passed.
            avatarBean?.let { avatar ->
                verticalLayout {
                    linearLayout {
                        val head1 = CycleImageView(context).apply {
                            // The presenter maps head2 to head4 to indexes 1 to 3, and any other
                            // id, including this one, to index 0.
                            id = R.id.avatar_holder_head1
                            setImageResource(avatar.avatar.first())
                            backCycleColorResource = avatar.background.first()
                            // this@apply passes the image view itself rather than the click
                            // handler's receiver, so the presenter can read its id.
                            onClick { presenter.clickItem(this@apply) }
                        }
                        // A width of 0 with weight 1 splits each row evenly between its two
                        // avatars.
                        addView(head1, LinearLayout.LayoutParams(0, matchParent, 1f))

                        val head2 = CycleImageView(context).apply {
                            backCycleColorResource = avatar.background[1]
                            id = R.id.avatar_holder_head2
                            setImageResource(avatar.avatar[1])
                            onClick { presenter.clickItem(this@apply) }
                        }
                        addView(head2, LinearLayout.LayoutParams(0, matchParent, 1f))

                    }.layoutParams = LinearLayout.LayoutParams(matchParent, dip(110))

                    linearLayout {
                        val head3 = CycleImageView(context).apply {
                            id = R.id.avatar_holder_head3
                            setImageResource(avatar.avatar[2])
                            backCycleColorResource = avatar.background[2]
                            onClick { presenter.clickItem(this@apply) }
                        }
                        addView(head3, LinearLayout.LayoutParams(0, matchParent, 1f))

                        val head4 = CycleImageView(context).apply {
                            backCycleColorResource = avatar.background[3]
                            id = R.id.avatar_holder_head4
                            setImageResource(avatar.avatar[3])
                            onClick { presenter.clickItem(this@apply) }
                        }
                        addView(head4, LinearLayout.LayoutParams(0, matchParent, 1f))
                    }.layoutParams = LinearLayout.LayoutParams(matchParent, dip(110)).apply {
                        topMargin = dip(65)
                    }
                }.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                    topMargin = dip(71)
                }
            }
        }
    }
}
