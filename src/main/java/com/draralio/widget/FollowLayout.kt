/*
 * Arranges children in rows, left to right, and starts a new row when the next child's width plus
 * its margins would pass the available width. onMeasure records the children of each row and each
 * row's height, and onLayout only replays those lists, so it depends on the latest measure pass.
 * The layout also manages its own tag children: setTagList binds list elements to holders made by
 * createViewHolder, reusing existing holders and adding or removing views as the list grows or
 * shrinks. Clicks on a tag report its list position through itemClick. Children need
 * MarginLayoutParams, because both passes cast to that type.
 */
package com.draralio.widget

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class FollowLayout(context: Context): ViewGroup(context){

    /**
     * These are parallel lists: entry i of each describes row i. They are cleared and rebuilt on
     * every measure.
     */
    private val mLineViews: ArrayList<List<View>> = ArrayList<List<View>>()
    private val mLineHeight: ArrayList<Int> = ArrayList()
    /**
     * Holders are kept in child order, so holder i shows element i of the current list.
     */
    private var tagList:MutableList<FollowViewHolder> = mutableListOf()

    /**
     * These spacings are read only when createViewHolder builds a new view, so changing them
     * affects only tags created afterward.
     */
    var itemLeftSpace = 0
    var itemBottomSpace = 0


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mLineViews.clear()
        mLineHeight.clear()

        // Starting at minus the horizontal padding means that, with no children and an inexact
        // spec, adding the padding back at the end gives a width of 0.
        var maxWidth = (0 - paddingLeft
                - paddingRight)
        // The spec's size is used as the row limit in every mode, not only when the mode is
        // EXACTLY.
        val exactlyMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var maxHeight = paddingTop + paddingBottom
        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        // The rows are measured and recorded in every mode. When the size is not exact, it comes
        // from the rows and the offered width.
        var lineViews: MutableList<View> = ArrayList()
        val cCount = childCount
        if (cCount > 0) {
            var lineWidth = 0
            var lineHeight = 0
            for (i in 0 until  cCount) {
                val child: View = getChildAt(i)
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
                val lp = child.layoutParams as MarginLayoutParams
                // 子View的宽 = 子View实际的宽 + 子View的leftMargin + 子View的RightMargin;
                val childWidth: Int = (child.getMeasuredWidth()
                        + lp.leftMargin + lp.rightMargin)
                // 子View的高 = 子View实际的高 + 子View的topMargin + 子View的bottomMargin
                val childHeight: Int = (child.getMeasuredHeight()
                        + lp.topMargin + lp.bottomMargin)
                // For example, with 300px available and children 120, 120 and 100 wide (margins
                // included): 120 + 120 = 240 fits, but 240 + 100 = 340 does not, so the first two
                // form row one and the third starts row two.
                if (lineWidth + childWidth > exactlyMaxWidth) {
                    //与父view最大可用宽比较，如果要换行则取lineWidth、ViewGroup实际宽度的最大值
                    //则宽度的测量值为lineWidth
                    //否则为ViewGroup父容器中的最大宽度
                    maxWidth = Math.max(lineWidth, exactlyMaxWidth)
                    //View在换行后分别有高度和宽度，
                    //而根据换行的准则，一行中会有多个View，则这些View中的
                    //最大宽度为maxWith，多行的高度累加即为maxHeight
                    maxHeight += lineHeight
                    //记录每一行的最大高度
                    mLineHeight.add(lineHeight)
                    //纪录每一行的view
                    mLineViews.add(lineViews)
                    lineViews = ArrayList()
                    lineViews.add(child)
                    //新行的宽度从childWidth开始
                    lineWidth = childWidth
                    lineHeight = childHeight
                } else {
                    lineWidth += childWidth
                    lineHeight = Math.max(lineHeight, childHeight)
                    // Because the width is never less than the available width, an inexact spec
                    // still ends up as wide as the offered size, unless a single child is wider.
                    maxWidth = Math.max(lineWidth, exactlyMaxWidth)
                    lineViews.add(child)
                }
                //对行数的最后一行进行处理
                if (i == cCount - 1) {
                    mLineViews.add(lineViews)
                    maxWidth = Math.max(childWidth, maxWidth)
                    maxHeight += lineHeight
                    mLineHeight.add(lineHeight)
                }
            }
        }
        // Spec sizes are used only when both modes are EXACTLY. Otherwise the height is the sum of
        // row heights plus the vertical padding, which maxHeight started with.
        if (modeWidth == MeasureSpec.EXACTLY
                && modeHeight == MeasureSpec.EXACTLY)  { //如果ViewGroup是精确值，那么不管子View如何定义其宽高
            maxWidth = MeasureSpec.getSize(widthMeasureSpec) //宽度为ViewGroup的宽度
            maxHeight = MeasureSpec.getSize(heightMeasureSpec) //高度为ViewGroup的高度
        } else {
            // The rows were measured inside the padding, so it is added back.
            maxWidth += paddingLeft + paddingRight
        }
        setMeasuredDimension(maxWidth, maxHeight)
    }

    /**
     * Inflated children get margin-aware params, so the MarginLayoutParams casts in onMeasure and
     * onLayout succeed.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return ViewGroup.MarginLayoutParams(getContext(), attrs)
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(wrapContent, wrapContent)
    }

    /**
     * The arguments are unused. Each child sits at the running left plus its leftMargin and the
     * row top plus its topMargin. left then advances by the child's full margin-inclusive width,
     * and each row restarts at paddingLeft, one recorded row height lower.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var lineHeight: Int
        var cCount: Int
        var left = paddingLeft
        var top = paddingTop
        //得到行数
        var lineNum = mLineViews.size
        for (i in 0 until lineNum) {
            var child: View
            lineHeight = mLineHeight.get(i)
            //该行中所有子View
            val viewlist = mLineViews.get(i)
            //子View个数
            cCount = viewlist.size
            for (j in 0 until cCount) {
                child = viewlist.get(j)
                val lp = child.layoutParams as MarginLayoutParams
                // 计算childView的left,top,right,bottom
                // 上 + 测量高度获得下，leftMargin + 测量宽度获得右。
                val lc = left + lp.leftMargin
                val tc = top + lp.topMargin
                val rc = lc + child.getMeasuredWidth()
                val bc = tc + child.getMeasuredHeight()
                child.layout(lc, tc, rc, bc)
                //增加上一个控件的宽度
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
            }
            left = paddingLeft
            top += lineHeight
        }
    }


    /**
     * bindData returns the holder, so creating and binding can be chained in one expression.
     */
    abstract class FollowViewHolder(val view: View) {
        abstract fun bindData(data: Any): FollowViewHolder
    }

    internal class TextViewHolder(view: View) : FollowViewHolder(view) {

        /**
         * The view must contain a TextView with id tag_text, or !! throws when the holder is
         * constructed.
         */
        val textView: TextView = view.findViewById<TextView>(R.id.tag_text)!!

        override fun bindData(data: Any): TextViewHolder {
            // Data that is not a String leaves the previous text in place.
            if (data is String) {
                textView.text = data
            }
            return this
        }
    }

    /**
     * This is the default factory and can be replaced. The view is a padded frame with a
     * single-line text at most 6 ems wide, ellipsized at the end and 28dp high. The frame's
     * margins come from itemLeftSpace and itemBottomSpace.
     */
    var createViewHolder: () -> FollowViewHolder =  {
        context.frameLayout {
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                leftMargin = itemLeftSpace
                bottomMargin = itemBottomSpace
            }
            horizontalPadding = context.dip(10)
            setBackgroundResource(R.drawable.background_tag_round3)
            textView {
                id = R.id.tag_text
                textColor = Color.WHITE
                textSize = 11f
                gravity = Gravity.CENTER
                singleLine = true
                maxEms = 6
                ellipsize = TextUtils.TruncateAt.END
            }.lparams(wrapContent, context.dip(28))
        }.let { view ->
            TextViewHolder(view)
        }
    }

    /**
     * This receives the list position a holder had when it was created. Holders keep their index
     * while reused, so that position stays valid.
     */
    var itemClick: ((Int) -> Unit)? = null

    private var textList:List<Any> = mutableListOf()

    /**
     * The list is copied, so later changes to the caller's list have no effect. Existing holders
     * are rebound first. For example, with 5 holders and 3 elements, holders 0 to 2 are rebound
     * and the views of holders 3 and 4 are removed.
     */
    fun setTagList(list: List<Any>) {
        textList = list.toMutableList()

        // Equal sizes take this branch: every holder is rebound and none is added. Here addView
        // itself requests a new layout.
        if (textList.size >= tagList.size) {
            var index = 0
            tagList.forEach {
                it.bindData(textList.get(index))
                index ++
            }

            if (index < textList.size) {
                (index until textList.size).forEach { position ->
                    val itemViewHolder =  createViewHolder().bindData(textList.get(position))
                    itemViewHolder.view.onClick {
                        itemClick?.invoke(position)
                    }
                    tagList.add(itemViewHolder)
                    addView(itemViewHolder.view)

                }
            }

        } else {
            var index = 0
            textList.forEach {
                tagList.get(index).bindData(it)
                index ++
            }

            if (index < tagList.size) {
                (index until tagList.size).forEach {
                    removeViewInLayout(tagList.get(it).view)
                }
            }
            // This keeps only the first index holders, so tagList again has one holder per list
            // element.
            tagList.removeAll { tagList.indexOf(it) >= index }

            // removeViewInLayout does not request layout or invalidate on its own, so both are
            // requested here.
            requestLayout()
            invalidate()
        }
    }
}
