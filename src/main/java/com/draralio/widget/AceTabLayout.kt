/*
 * A horizontally scrolling tab strip whose tabs are added one by one as text tabs (from a string
 * or a string resource), image tabs or caller-built views. Every add call appends a key to tabList
 * and a flag to tabCanSelect in the same order it adds a child to tabContainer, so the three share
 * indexes, and a click finds its tab by looking up its key. Setting selectIndex restyles the old
 * and new text tabs through the TextView stored under the R.id.tab_text tag, then slides the
 * indicator image under the new tab's centre. Style setters push their value onto tabs already
 * added, and text tabs read the current values when they are created. A text tab's optional badge
 * is its second child, which showRedPoint and setCountText toggle.
 */
package com.draralio.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class AceTabLayout(context: Context) : HorizontalScrollView(context) {
    /**
     * Index of the selected tab. The setter returns early for an equal value or one at or beyond
     * tabList.size, so those leave the selection unchanged.
     */
    var selectIndex = 0
        set(value) {
            if (value == field) {
                return
            } else if (value < tabList.size) {
                // This runs before the tabCanSelect check, so it also fires for a tab that then
                // refuses selection.
                onTabSelectBefore?.invoke(value)
                // For a tab added with canSelect = false, the old tab keeps its selected style and
                // the indicator stays where it is.
                if (!tabCanSelect[value]) {
                    return
                }
                // This is read before field is assigned, so it still returns the previous tab.
                // Image and custom-view tabs are not RelativeLayouts and are not restyled.
                val oldTab = tabContainer.getChildAt(selectIndex)
                if (oldTab is RelativeLayout) {
                    (oldTab.getTag(R.id.tab_text) as? TextView)?.run {
                        textColor = this@AceTabLayout.textColor
                        typeface = normalTypeface
                        textSize = this@AceTabLayout.textSize
                    }
                }

                field = value
                // Fires after selectIndex holds the new value but before the new tab is styled and
                // before the indicator moves.
                onTabSelectAfter?.invoke(value)

                val newTab = tabContainer.getChildAt(selectIndex)
                if (newTab is RelativeLayout) {
                    (newTab.getTag(R.id.tab_text) as? TextView)?.run {
                        textColor = textSelectColor
                        typeface = selectTypeface
                        textSize = textSelectSize
                    }
                }
                // The move uses the tab's left and width, so the tab must already be laid out for
                // the indicator to land under it.
                moveIndicator(value)
            }
        }
    /**
     * Read only when a text tab is created, so changing it later does not affect existing tabs.
     */
    var showLayer = false

    /**
     * Returns the tab at [position] if it is a [T], otherwise the first child of a
     * RelativeLayout tab if that child is a [T].
     */
    inline fun <reified T : View> getTabItem(position: Int): T? {
        // ViewGroup.getChildAt returns null for an index outside the children, so a negative
        // position also ends in null.
        if (position < tabContainer.childCount) {
            val view = tabContainer.getChildAt(position)
            if (view is T) {
                return view
            }
            // A text tab adds its TextView before any badge, so getTabItem<TextView>(i) reaches
            // the label of text tab i.
            if (view is RelativeLayout) {
                if (view.childCount > 0 && view.getChildAt(0) is T) {
                    return view.getChildAt(0) as T
                }
            }
        }
        return null
    }

    /**
     * Assigned in init. Every style setter below iterates over it, so they must not run before
     * construction finishes.
     */
    lateinit var tabContainer: LinearLayout

    /**
     * Text tabs get no typeface when created, so this typeface only reaches a tab once it is
     * deselected or once this setter runs.
     */
    var normalTypeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        set(value) {
            field = value
            for (i in 0 until tabContainer.childCount) {
                if (i != selectIndex) {
                    val childView = tabContainer.getChildAt(i)
                    if (childView is RelativeLayout) {
                        (childView.getTag(R.id.tab_text) as? TextView)?.typeface = normalTypeface
                    }
                }
            }
        }

    var selectTypeface = Typeface.defaultFromStyle(Typeface.BOLD)
        set(value) {
            field = value
            if (selectIndex < tabContainer.childCount) {
                val childView = tabContainer.getChildAt(selectIndex)
                if (childView is RelativeLayout) {
                    (childView.getTag(R.id.tab_text) as? TextView)?.run {
                        typeface = selectTypeface
                    }
                }
            }
        }

    /**
     * 创建tab的列表
     */
    private val tabList = mutableListOf<Int>()

    /**
     * 该Tab是否可以被点击
     */
    private val tabCanSelect = mutableListOf<Boolean>()

    /**
     * 选中指示器的颜色
     */
    var indicatorColor: Int = Color.RED
        set(value) {
            field = value
            indicator?.backgroundColor = value
        }

    /**
     * Fires only when the already-selected tab is clicked again. A click on any other tab goes
     * through selectIndex and the before/after callbacks instead.
     */
    var onTabClick: ((Int) -> Unit)? = null
    var onTabSelectBefore: ((Int) -> Unit)? = null
    var onTabSelectAfter: ((Int) -> Unit)? = null

    /**
     * 正常的文字颜色
     */
    var textColor: Int = Color.BLACK
        set(value) {
            for (i in 0 until tabContainer.childCount) {
                if (i != selectIndex) {
                    val childView = tabContainer.getChildAt(i)
                    if (childView is RelativeLayout) {
                        (childView.getTag(R.id.tab_text) as? TextView)?.run {
                            textColor = value
                        } ?: continue
                    }
                }
            }

            field = value
        }

    /**
     * 选中时的文字颜色
     */
    var textSelectColor: Int = Color.RED
        set(value) {
            if (selectIndex < tabContainer.childCount) {
                val childView = tabContainer.getChildAt(selectIndex)
                if (childView is RelativeLayout) {
                    (childView.getTag(R.id.tab_text) as? TextView)?.run {
                        textColor = value
                    }
                }
            }
            field = value
        }

    /**
     * Only the margin field of the existing params is changed. No layout is requested here, so the
     * change shows on the next layout pass.
     */
    var indicatorBottom: Int = 0
        set(value) {
            field = value
            val lp = indicator?.layoutParams as? RelativeLayout.LayoutParams
            lp?.bottomMargin = value
        }

    /**
     * 文字的水平padding/元素间隔
     */
    var space: Int = context.dip(10)
        set(value) {
            field = value
            val count = tabContainer.childCount
            if (count > 0) {
                for (i in 0 until count) {
                    // Text tabs pad their TextView. Image and custom-view tabs, not being
                    // RelativeLayouts, pad the child itself.
                    val child = tabContainer.getChildAt(i)
                    ((child as? RelativeLayout)?.getTag(R.id.tab_text) as? TextView ?: child).horizontalPadding = value / 2
                }
            }
        }

    /**
     * 指示器的宽度
     */
    var indicatorWith: Int = 40
        set(value) {
            indicator?.layoutParams?.width = value
            field = value
        }

    /**
     * 指示器的高度
     */
    var indicatorHeight: Int = 10
        set(value) {
            indicator?.layoutParams?.height = value
            field = value
        }

    /**
     * 指示器的背景drawable
     */
    var indicatorDrawableRes: Int? = null
        set(value) {
            if (value != null) {
                field = value
                indicator?.run {
                    backgroundColor = Color.TRANSPARENT
                    imageResource = value
                }
            }
        }

    /**
     * Applied to every unselected text tab. The selected tab keeps textSelectSize.
     */
    var textSize: Float = 15F
        set(value) {
            field = value
            val count = tabContainer.childCount
            if (count > 0) {
                for (i in 0 until count) {
                    val tab = tabContainer.getChildAt(i)
                    if (tab is RelativeLayout) {
                        (tab.getTag(R.id.tab_text) as? TextView)?.run {
                            if (selectIndex != i) textSize = value
                        }
                    }
                }
            }
        }

    var textSelectSize: Float = 15F
        set(value) {
            field = value
            if (selectIndex < tabContainer.childCount) {
                val childView = tabContainer.getChildAt(selectIndex)
                if (childView is RelativeLayout) {
                    (childView.getTag(R.id.tab_text) as? TextView)?.run {
                        textSize = value
                    }
                }
            }
        }

    private var indicator: ImageView? = null

    /**
     * isFillViewport stretches the content to the scroll view's width, which gives weighted tabs
     * and centre gravity room to spread.
     */
    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true

        // The indicator is added first, so it is drawn beneath the tab container. It stays GONE
        // until the first tab is added.
        relativeLayout {
            indicator = imageView {
                visibility = View.GONE
                backgroundColor = indicatorColor
                indicatorDrawableRes?.let {
                    backgroundColor = Color.TRANSPARENT
                    imageResource = it
                }
            }.lparams(indicatorWith, indicatorHeight) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            tabContainer = linearLayout {
                gravity = Gravity.CENTER_HORIZONTAL
            }.lparams(matchParent, matchParent) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        }
    }

    /**
     * 创建tab文字
     */
    fun tabItem(text: String, weight: Float = 0f, canSelect: Boolean = true, redPoint: Int = -1) {
        // Equal texts give equal keys, so clicks on such tabs all resolve to the first of them.
        val tabHashCode = text.hashCode()
        tabList.add(tabHashCode)
        tabCanSelect.add(canSelect)
        val tabLayout = tabContainer.relativeLayout {

            val tabText = textView {
                id = R.id.tab_text
                setText(text)
                gravity = Gravity.CENTER
                textSize = this@AceTabLayout.textSize
                horizontalPadding = space / 2
                textColor = this@AceTabLayout.textColor
                if (showLayer)
                    this.setShadowLayer(5F, 1F, 2F, Color.DKGRAY)
            }.lparams(height = wrapContent, width = wrapContent) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            if (redPoint == 0) {
                PointView(context).apply {
                    visibility = View.GONE
                    backgroundResource = R.drawable.background_colorfd4c4c_round10
                }.also { addView(it) }.lparams(context.dip(7), context.dip(7)) {
                    // Aligned to the label's right and top edges, so the badge sits on the label's
                    // top-right corner.
                    addRule(RelativeLayout.ALIGN_RIGHT, R.id.tab_text)
                    addRule(RelativeLayout.ALIGN_TOP, R.id.tab_text)
                }
            } else if (redPoint == 1) {
                CountView(context).apply {
                    textView.textSize = 9F
                    // The count badge is pushed a further 2dp right and 3dp up past that corner.
                    translationX = context.dip(2).toFloat()
                    translationY = -context.dip(3).toFloat()
                    visibility = View.GONE
                }.also { addView(it) }.lparams(wrapContent, context.dip(14)) {
                    addRule(RelativeLayout.ALIGN_RIGHT, R.id.tab_text)
                    addRule(RelativeLayout.ALIGN_TOP, R.id.tab_text)
                }

            }
            // the tab's TextView is looked up later through this tag
            setTag(R.id.tab_text, tabText)
        }.apply {
            onClick {
                // Clicks do nothing while the whole layout is disabled, or when the tab's text is
                // blank.
                if (!this@AceTabLayout.isEnabled) return@onClick
                if (text.trim().isEmpty()) {
                    return@onClick
                }
                if (selectIndex == tabList.indexOf(tabHashCode)) {
                    onTabClick?.invoke(selectIndex)
                } else {
                    selectIndex = tabList.indexOf(tabHashCode)
                }
            }
        }

        // 设置LayoutParams
        tabLayout.layoutParams = if (weight != 0f) {
            LinearLayout.LayoutParams(0, matchParent, weight)
        } else {
            LinearLayout.LayoutParams(wrapContent, matchParent)
        }

        // 设置选择的位置
        when {
            // The first tab is styled as selected here because selectIndex is already 0, and the
            // setter returns early for an equal value. The assignment further down is a no-op for
            // the same reason.
            tabList.size == 1 -> {
                val tab = tabContainer.getChildAt(0)
                if (tab is RelativeLayout) {
                    (tab.getTag(R.id.tab_text) as? TextView)?.run {
                        textColor = textSelectColor
                        typeface = selectTypeface
                        textSize = textSelectSize
                    }
                }
                indicator?.visibility = View.VISIBLE
                indicator?.let {
                    moveIndicatorWithOutAnim(0)
                }
                selectIndex = 0
            }
            // Re-centres the indicator when the new tab's key resolves to the current selection,
            // for example a later tab whose text equals the selected tab's text.
            selectIndex == tabList.indexOf(tabHashCode) -> {
                moveIndicatorWithOutAnim(selectIndex)
            }
        }
    }

    /**
     * 创建tab的自定义View
     */
    fun tabItemView(createView: (Context) -> View, weight: Float = 0f, canSelect: Boolean = true) {
        val view = createView(this.context)
        tabList.add(view.hashCode())
        tabCanSelect.add(canSelect)
        view.onClick {
            // isEnabled here is the tab layout's own flag, as with text tabs.
            if (!isEnabled) return@onClick
            if (selectIndex == tabList.indexOf(view.hashCode())) {
                onTabClick?.invoke(selectIndex)
            } else {
                selectIndex = tabList.indexOf(view.hashCode())
            }
        }

        // 添加tab到布局
        tabContainer.addView(view)

        // 设置LayoutParams
        view.layoutParams = if (weight != 0f) {
            LinearLayout.LayoutParams(0, matchParent, weight)
        } else {
            LinearLayout.LayoutParams(wrapContent, matchParent)
        }

        // 设置选择的位置
        when {
            tabList.size == 1 -> {
                indicator?.visibility = View.VISIBLE
                indicator?.let {
                    moveIndicatorWithOutAnim(0)
                }
            }
        }

    }

    /**
     * 创建tab图片
     */
    fun tabItemImage(imageIdRes: Int, weight: Float = 0f, padding: Int = 0, canSelect: Boolean = true) {
        tabList.add(imageIdRes)
        tabCanSelect.add(canSelect)

        val tabImage = tabContainer.imageView {
            imageResource = imageIdRes
        }
        // Sets the whole container's gravity to CENTER, which centres every tab vertically as well
        // as horizontally.
        tabContainer.gravity = Gravity.CENTER
        tabImage.horizontalPadding = space / 2
        tabImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // This uniform padding replaces the space / 2 horizontal padding set two lines up. A later
        // change of space writes space / 2 horizontally again.
        tabImage.setPadding(padding, padding, padding, padding)
        tabImage.onClick {
            if (!isEnabled) return@onClick
            if (selectIndex == tabList.indexOf(imageIdRes)) {
                onTabClick?.invoke(selectIndex)
            } else {
                selectIndex = tabList.indexOf(imageIdRes)
            }
        }

        // 设置LayoutParams
        tabImage.layoutParams = if (weight != 0f) {
            LinearLayout.LayoutParams(0, matchParent, weight)
        } else {
            LinearLayout.LayoutParams(wrapContent, matchParent)
        }

        // 设置选择的位置
        when {
            tabList.size == 1 -> {
                indicator?.visibility = View.VISIBLE
                indicator?.let {
                    moveIndicatorWithOutAnim(0)
                }
                selectIndex = 0
            }
        }
    }

    /**
     * 创建tab文字
     */
    fun tabItem(textID: Int, weight: Float = 0f, canSelect: Boolean = true, redPoint: Int = -1) {
        val text = resources.getString(textID)
        tabList.add(textID)
        tabCanSelect.add(canSelect)
        val tabLayout = tabContainer.relativeLayout {

            val tabText = textView {
                id = R.id.tab_text
                setText(text)
                gravity = Gravity.CENTER
                textSize = this@AceTabLayout.textSize
                horizontalPadding = space / 2
                textColor = this@AceTabLayout.textColor
                if (showLayer)
                    this.setShadowLayer(5F, 1F, 2F, Color.DKGRAY)
            }.lparams(height = wrapContent, width = wrapContent) {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            if (redPoint == 0) {
                // Unlike the string overload, this PointView gets no background resource.
                PointView(context).apply {
                    visibility = View.GONE
                }.also { addView(it) }.lparams(context.dip(7), context.dip(7)) {
                    addRule(RelativeLayout.ALIGN_RIGHT, R.id.tab_text)
                    addRule(RelativeLayout.ALIGN_TOP, R.id.tab_text)
                }
            } else if (redPoint == 1) {
                CountView(context).apply {
                    textView.textSize = 9F
                    translationX = context.dip(2).toFloat()
                    translationY = -context.dip(3).toFloat()
                    visibility = View.GONE
                }.also { addView(it) }.lparams(wrapContent, context.dip(14)) {
                    addRule(RelativeLayout.ALIGN_RIGHT, R.id.tab_text)
                    addRule(RelativeLayout.ALIGN_TOP, R.id.tab_text)
                }

            }
            // the tab's TextView is looked up later through this tag
            setTag(R.id.tab_text, tabText)
        }
        tabLayout.apply {
            onClick {
                if (!this@AceTabLayout.isEnabled) return@onClick
                if (text.trim().isEmpty()) {
                    return@onClick
                }
                if (selectIndex == tabList.indexOf(textID)) {
                    onTabClick?.invoke(selectIndex)
                } else {
                    selectIndex = tabList.indexOf(textID)
                }
            }
        }

        // 设置LayoutParams
        tabLayout.layoutParams = if (weight != 0f) {
            LinearLayout.LayoutParams(0, matchParent, weight)
        } else {
            LinearLayout.LayoutParams(wrapContent, matchParent)
        }

        // 设置选择的位置
        when {
            tabList.size == 1 -> {
                val tab = tabContainer.getChildAt(0)
                if (tab is RelativeLayout) {
                    (tab.getTag(R.id.tab_text) as? TextView)?.run {
                        textColor = textSelectColor
                        typeface = selectTypeface
                        textSize = textSelectSize
                    }
                }
                indicator?.visibility = View.VISIBLE
                indicator?.let {
                    moveIndicatorWithOutAnim(0)
                }
            }
            selectIndex == tabList.indexOf(textID) -> {
                moveIndicatorWithOutAnim(selectIndex)
            }
        }
    }

    /**
     * Runs after 52 ms. It places the indicator directly, then goes through the selectIndex
     * setter, so a position the setter rejects as equal or not selectable still moves the
     * indicator without changing the selection.
     */
    fun resSetSelect(position: Int) {
        postDelayed({
            moveIndicatorWithOutAnim(position)
            selectIndex = position
        }, 52)
    }

    /**
     * Target translationX is the tab's centre minus the indicator's laid-out centre. For example,
     * a tab at left 200 with width 100 has centre 250; an indicator at left 0 with width 40 has
     * centre 20; so the target is 230. It animates from the current translationX over 80 ms.
     */
    private fun moveIndicator(to: Int) {
        tabContainer.getChildAt(to).let {
            val middleX = it.left + it.width / 2
            indicator?.let { ie ->
                ObjectAnimator.ofFloat(ie, "translationX", ie.translationX, (middleX - (ie.left + ie.width / 2)).toFloat()).apply {
                    duration = 80
                    start()
                }
            }
        }
    }

    /**
     * Posts to the tab so the positions are read after pending layout, then waits 50 ms more on
     * the indicator before setting the same target translationX without animation.
     */
    private fun moveIndicatorWithOutAnim(to: Int) {
        tabContainer.getChildAt(to).run {
            post {
                tabContainer.getChildAt(to).let {
                    val middleX = it.left + it.width / 2
                    indicator?.let { ie ->
                        ie.postDelayed({
                            ie.translationX = (middleX - (ie.left + ie.width / 2)).toFloat()
                        }, 50)
                    }
                }
            }
        }
    }

    /**
     * Shows and sets only a CountView badge. Tabs with a PointView or no badge are left alone, and
     * a negative index gets null from getChildAt and falls through.
     */
    fun setCountText(count: String, index: Int) {
        if (index > tabContainer.childCount - 1) return

        val tab = tabContainer.getChildAt(index)
        if (tab is RelativeLayout) {
            if (tab.childCount > 1) {
                val point = tab.getChildAt(1)
                if (point is CountView) {
                    point.text = count
                    point.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Toggles either badge type. Hiding uses GONE, so the badge takes no layout space.
     */
    fun showRedPoint(index: Int, isShow: Boolean) {
        if (index > tabContainer.childCount - 1)
            return

        val tab = tabContainer.getChildAt(index)
        if (tab is RelativeLayout) {
            if (tab.childCount > 1) {
                val point = tab.getChildAt(1)
                if (point is CountView || point is PointView) {
                    if (isShow) {
                        point.visibility = View.VISIBLE
                    } else {
                        point.visibility = View.GONE
                    }
                }
            }
        }
    }
}
