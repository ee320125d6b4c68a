/*
 * A view holder that builds a badge tile in code with Anko and fills it from a
 * BadgeListEntity.BadgeEntity. createRootView supplies a centered vertical LinearLayout, which
 * init casts to _LinearLayout and fills with child views, keeping references that bindViewHolder
 * later updates. Binding sets the name, rarity, progress bar and a remaining-count line built from
 * BadgeAction, then branches on status. Status 1 hides the progress views and loads the icon in
 * colour; any other status shows them and loads a grayscale icon.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.entity.BadgeListEntity
import com.draralio.common.utils.toRoundString
import com.draralio.net.GrayscaleTransformation
import com.draralio.net.loadUrl
import com.draralio.widget.ScheduleView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

/**
 * The root layout is built by a top-level function because it must exist before the superclass
 * constructor runs, and the class body can only touch it later through itemView.
 */
class BadgeViewHolder(context: Context) : BaseViewHolder(createRootView(context)) {
    private lateinit var icon: ImageView

    /**
     * Shown only when isUsed is 1, drawn as a 16 dp marker in the icon's bottom-right corner.
     */
    private lateinit var  UsingImage :ImageView

    private lateinit var name: TextView

    private lateinit var nextProgress: ScheduleView
    private lateinit var progressText: TextView
    private lateinit var remainingText: TextView

    private lateinit var rarityView:TextView

    init {


        (itemView as _LinearLayout).apply {
            // A RelativeLayout sized like the icon (73x58 dp) so the in-use marker can sit over
            // the icon's corner instead of taking space of its own.
            relativeLayout {
                icon = imageView {

                }.lparams(dip(73), dip(58)) {


                }
                UsingImage= imageView{
                    imageResource=R.mipmap.icon_badge_using

                }.lparams(dip(16), dip(16)){
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                }
            }.lparams(dip(73), dip(58))


            name = textView {

                textColor = Color.WHITE
                textSize = 12f


            }.lparams {
                topMargin = dip(5)

                bottomMargin = dip(10)
            }

            // The bar only gets a colour here; its max and progress come from total and current on
            // each bind.
            nextProgress = ankoView({ ScheduleView(it) }, theme = 0) {
                color = ContextCompat.getColor(context, R.color.color_56D14D)

            }.lparams(dip(60), dip(12))

            progressText = textView {
                // Placeholder text that is replaced on every bind of a BadgeEntity.
                text = "(1/100)"
                textColorResource = R.color.color_cc
                textSize = 9f
            }.lparams {
                topMargin = dip(5)
            }

            remainingText = textView {
                text = "还需要99次转发"
                textColorResource = R.color.color_cc
                textSize = 12f
            }.lparams {
                topMargin = dip(5)

                bottomMargin = dip(10)
            }


            // A rounded pill holding a 12 dp rarity icon and the rarity text, centered by the
            // pill's gravity.
            linearLayout {
                backgroundResource=R.drawable.background_colorff8500_round1
                gravity=Gravity.CENTER
                verticalPadding=dip(3)
                horizontalPadding=dip(6)
                imageView {
                    imageResource=R.mipmap.icon_badge_rarity
                }.lparams(dip(12), dip(12)){
                    rightMargin=dip(3)
                }
                rarityView= textView {
                    textSize=9f
                    textColor=Color.WHITE
                    gravity=Gravity.CENTER

                }.lparams(wrapContent, wrapContent)
            }.lparams(wrapContent, wrapContent)


        }
    }

    override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
        super.bindViewHolder(position, data, dataList)
        // For any other data type nothing is rewritten, so the views keep whatever an earlier bind
        // put in them.
        if (data is BadgeListEntity.BadgeEntity) {
            name.text = data.name
            // Rarity is shown as a percentage, so a rarity of 5 ends in "5%".
            rarityView.text="稀有度: "+data.rarity+"%"
            nextProgress.max = data.total
            nextProgress.progress = data.current
            progressText.text = "(${data.current}/${data.total})"

            UsingImage.visibility=if(data.isUsed==1)View.VISIBLE else View.GONE
            // The count is total minus current, formatted with toRoundString. For example, total
            // 100 and current 1 give 99, followed by the label of the BadgeAction whose id matches
            // action. An unmatched action adds an empty label.
            remainingText.text = "还需${(data.total - data.current).toRoundString()}次${ when(data.action){
                BadgeAction.VIEW.id -> BadgeAction.VIEW.text
                BadgeAction.FOLLOW.id -> BadgeAction.FOLLOW.text
                BadgeAction.COMM.id -> BadgeAction.COMM.text
                BadgeAction.SHARE.id -> BadgeAction.SHARE.text
                BadgeAction.LIKE.id-> BadgeAction.LIKE.text
                BadgeAction.BE_FOLLOW.id -> BadgeAction.BE_FOLLOW.text
                BadgeAction.BE_COMM.id -> BadgeAction.BE_COMM.text
                BadgeAction.BE_SHARE.id -> BadgeAction.BE_SHARE.text
                BadgeAction.BE_LIKE.id -> BadgeAction.BE_LIKE.text
                else -> {""}
            }
            }"
            // Both branches set visibility explicitly because a reused holder may still carry the
            // visibility from its previous badge.
            if (data.status==1){
                nextProgress.visibility=View.GONE
                progressText.visibility=View.GONE
                remainingText.visibility=View.GONE
                icon.loadUrl("${data.icon}?x-oss-process=image/resize,h_200")
            }else{
                nextProgress.visibility=View.VISIBLE
                progressText.visibility=View.VISIBLE
                remainingText.visibility=View.VISIBLE
                // Glide applies GrayscaleTransformation as a bitmap transform, so badges whose
                // status is not 1 show a gray copy of the same resized image.
                Glide.with(icon)
                        .load("${data.icon}?x-oss-process=image/resize,h_200")
                        .apply(RequestOptions.bitmapTransform(GrayscaleTransformation()))
                        .into(icon)
            }
        }
    }

}


/**
 * Private and top-level, so the constructor can call it while building the argument for
 * BaseViewHolder.
 */
private fun createRootView(context: Context) = context.run {
    verticalLayout {
        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        verticalPadding = dip(15)

    }.apply {
        // Gravity is set after construction, so every child of the vertical layout is centered
        // horizontally.
        gravity = Gravity.CENTER
    }
}
