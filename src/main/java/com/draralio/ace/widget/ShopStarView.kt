/*
 * Shows a horizontal row of five 14dp star icons, all showing the disabled image at first. Setting
 * percent clamps the value to 0..5. It then switches each star between the enabled and disabled
 * image by walking the list that the init block fills in order.
 */
package com.draralio.ace.widget

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import com.draralio.ace.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView

/**
 *
 * desc：店铺星省
 *
 */
class ShopStarView(context: Context) : LinearLayout(context) {

    /**
     * A star at index i is lit when i < percent, so a fraction rounds up: 3.2 lights indices 0 to
     * 3 (four stars), 3.0 lights three, and 0 lights none.
     */
    var percent: Float = 0f
        set(value) {
            field = value
            if (field > 5) {
                field = 5f
            } else if (field < 0) {
                field = 0f
            }
            imageList.forEachIndexed { index, imageView ->
                if (index < field) {
                    imageView.imageResource = R.mipmap.icon_shop_star_able
                } else {
                    imageView.imageResource = R.mipmap.icon_shop_star_disable
                }
            }

        }

    private var image1: ImageView
    private var image2: ImageView
    private var image3: ImageView
    private var image4: ImageView
    private var image5: ImageView

    /**
     * Each imageView call adds its star to this layout in call order, and every star after the
     * first gets a 5dp gap on its left.
     */
    init {
        image1 = imageView {
            imageResource = R.mipmap.icon_shop_star_disable
        }.apply {
            layoutParams = LinearLayout.LayoutParams(dip(14), dip(14))
        }
        image2 = imageView {
            imageResource = R.mipmap.icon_shop_star_disable
        }.apply {
            layoutParams = LinearLayout.LayoutParams(dip(14), dip(14)).apply {
                leftMargin = dip(5)
            }
        }
        image3 = imageView {
            imageResource = R.mipmap.icon_shop_star_disable
        }.apply {
            layoutParams = LinearLayout.LayoutParams(dip(14), dip(14)).apply {
                leftMargin = dip(5)
            }
        }
        image4 = imageView {
            imageResource = R.mipmap.icon_shop_star_disable
        }.apply {
            layoutParams = LinearLayout.LayoutParams(dip(14), dip(14)).apply {
                leftMargin = dip(5)
            }
        }
        image5 = imageView {
            imageResource = R.mipmap.icon_shop_star_disable
        }.apply {
            layoutParams = LinearLayout.LayoutParams(dip(14), dip(14)).apply {
                leftMargin = dip(5)
            }
        }
    }

    /**
     * This list is declared after init so that it is built from the five stars already created;
     * the percent setter can only read it once construction has finished.
     */
    private val imageList: Array<ImageView> = arrayOf(image1, image2, image3, image4, image5)

}
