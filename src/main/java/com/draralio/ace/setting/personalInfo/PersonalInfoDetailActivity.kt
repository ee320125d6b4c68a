/*
 * Shows a list of personal-information entries for one of three categories, chosen by a string
 * extra that also becomes the screen title. start puts the category in the intent. createView
 * reads it and wires the back button, the time-filter dropdown and the RecyclerView, and initData
 * fills dataList through initDataByType and hands it to the inner adapter. Tapping a row flips
 * that item's isExpanded flag and rebinds only that row, and the row's view holder shows or hides
 * its details section from the flag. Choosing a time option recolours the three option labels,
 * closes the dropdown and rebuilds the list, which discards every expansion flag.
 */
package com.draralio.ace.setting.personalInfo

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BaseViewHolder

class PersonalInfoDetailActivity : BaseActivity() {

    companion object {
        /**
         * Intent key for the category string. createView reads it back, and when the extra is
         * missing it falls back to the same text as TYPE_NETWORK_IDENTITY.
         */
        const val EXTRA_INFO_TYPE = "info_type"
        /**
         * The three category constants serve both as the title text and as the keys initDataByType
         * matches by string equality, so any other string is shown as the title above an empty
         * list.
         */
        const val TYPE_DEVICE_ATTRIBUTE = "设备属性信息"
        const val TYPE_NETWORK_IDENTITY = "用户网络身份标识和鉴权信息"
        const val TYPE_USER_USAGE = "用户使用信息"
        
        /**
         * Launches the screen for one category; infoType should be one of the TYPE_ constants for
         * the list to have rows.
         */
        fun start(context: Context, infoType: String) {
            val intent = Intent(context, PersonalInfoDetailActivity::class.java)
            intent.putExtra(EXTRA_INFO_TYPE, infoType)
            context.startActivity(intent)
        }
    }

    private var infoType: String = ""
    private lateinit var recyclerView: RecyclerView
    /**
     * Created on first use, which is when createView attaches it to the RecyclerView; until
     * setNewData runs it has no rows.
     */
    private val adapter by lazy { PersonalInfoDetailAdapter() }
    /**
     * Holds the item objects built by initDataByType. The adapter keeps its own list of the same
     * objects, so flipping isExpanded through adapter.getItem changes the shared object, while
     * clearing this list leaves the adapter's rows alone until setNewData runs.
     */
    private val dataList = mutableListOf<Any>()
    
    // 时间筛选相关
    private var currentTimeFilter = "最近7天"
    private lateinit var timeFilterText: TextView
    private lateinit var timeFilterView: View
    private lateinit var timeOptionsLayout: View
    private lateinit var timeFilterArrow: ImageView
    /**
     * Only toggleTimeFilter changes this flag, which keeps it in step with the visibility of
     * timeOptionsLayout and the arrow image.
     */
    private var isTimeFilterExpanded = false

    override fun createView() {
        setContentView(R.layout.activity_personal_info_detail)
        
        // 获取传入的类型
        infoType = intent.getStringExtra(EXTRA_INFO_TYPE) ?: "用户网络身份标识和鉴权信息"
        
        // 为状态栏留出空间
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KITKAT and later the root view gets top padding equal to the status bar height,
            // so content starts below the bar; a missing root_layout is skipped by the safe call.
            val rootLayout = findViewById<View>(R.id.root_layout)
            rootLayout?.setPadding(0, getStatusBarHeight(), 0, 0)
        }
        
        // 设置标题
        findViewById<TextView>(R.id.title)!!.text = infoType
        
        // 设置返回事件
        findViewById<ImageView>(R.id.icon_layout)!!.setOnClickListener { onBackPressed() }
        
        // 初始化时间筛选
        timeFilterText = findViewById(R.id.tv_time_filter)!!
        timeFilterView = findViewById(R.id.ll_time_filter)!!
        timeOptionsLayout = findViewById(R.id.ll_time_options)!!
        timeFilterArrow = findViewById(R.id.iv_time_filter)!!
        
        // Clicking the header row opens or closes the option list.
        timeFilterView.setOnClickListener { toggleTimeFilter() }
        
        // The index passed to selectTimeOption must match the order of the list built inside it: 0
        // for the 7-day label, 1 for 30 days, 2 for 90 days.
        findViewById<TextView>(R.id.tv_option_7days)!!.setOnClickListener { 
            selectTimeOption("最近7天", 0) 
        }
        findViewById<TextView>(R.id.tv_option_30days)!!.setOnClickListener { 
            selectTimeOption("最近30天", 1) 
        }
        findViewById<TextView>(R.id.tv_option_90days)!!.setOnClickListener { 
            selectTimeOption("最近90天", 2) 
        }
        
        // 初始化RecyclerView
        recyclerView = findViewById(R.id.recycler_view)!!
        // A vertical linear layout. The adapter stays empty until initDataByType calls setNewData.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun initData() {
        initDataByType()
    }
    
    /**
     * Clears dataList and refills it with new item objects for the current infoType, so each call
     * forgets any expansion set on the old objects. TYPE_DEVICE_ATTRIBUTE gives eight rows,
     * TYPE_USER_USAGE four, TYPE_NETWORK_IDENTITY two, and any other string none.
     */
    private fun initDataByType() {
        dataList.clear()
        when (infoType) {
            TYPE_USER_USAGE -> {
                // 用户使用信息数据
                dataList.add(UserUsageItem(
                    "视频播放记录",
                    "用于分析用户使用习惯",
                    "优化产品功能和用户体验",
                    "已收集",
                    false
                ))
                dataList.add(UserUsageItem(
                    "视频分享",
                    "用于分析用户使用习惯",
                    "优化产品功能和用户体验",
                    "已收集",
                    false
                ))
                dataList.add(UserUsageItem(
                    "视频点赞",
                    "用于分析用户使用习惯",
                    "优化产品功能和用户体验",
                    "已收集",
                    false
                ))
                dataList.add(UserUsageItem(
                    "关注别人",
                    "用于分析用户使用习惯",
                    "优化产品功能和用户体验",
                    "已收集",
                    false
                ))
            }
            TYPE_NETWORK_IDENTITY -> {
                // 用户网络身份标识和鉴权信息数据
                dataList.add(NetworkIdentityItem(
                    "头像",
                    "用于个人身份标识",
                    "在各个功能模块中展示用户头像",
                    "1次",
                    false
                ))
                dataList.add(NetworkIdentityItem(
                    "昵称",
                    "用于个人身份标识",
                    "在各个功能模块中展示用户昵称",
                    "1次",
                    false
                ))
            }
            TYPE_DEVICE_ATTRIBUTE -> {
                // 设备属性信息数据
                dataList.add(DeviceAttributeItem(
                    "设备型号",
                    "用于适配不同设备",
                    "确保应用在不同设备上正常运行",
                    "已收集",
                    false
                ))
                dataList.add(DeviceAttributeItem(
                    "操作系统版本",
                    "用于适配不同系统",
                    "确保应用兼容性",
                    "已收集",
                    false
                ))
                dataList.add(DeviceAttributeItem(
                    "设备网络状态信息",
                    "用于网络状态监控",
                    "确保应用网络通畅",
                    "已收集",
                    false
                ))
                dataList.add(DeviceAttributeItem(
                    "IP地址",
                    "用于网络定位",
                    "提供个性化内容分发",
                    "已收集",
                    false
                ))
                dataList.add(DeviceAttributeItem(
                    "应用软件版本",
                    "用于统计分析和用户行为追踪",
                    "提供个性化服务",
                    "已收集",
                    false
                ))
                dataList.add(DeviceAttributeItem(
                    "Android ID",
                    "用于设备识别",
                    "提供个性化服务和安全保障",
                    "已收集",
                    false
                ))
                dataList.add(DeviceAttributeItem(
                    "设备序列号",
                    "用于设备识别",
                    "提供个性化服务和安全保障",
                    "已收集",
                    false
                ))
                dataList.add(DeviceAttributeItem(
                    "网络设备硬件地址(MAC)",
                    "用于设备识别",
                    "提供个性化服务和安全保障",
                    "已收集",
                    false
                ))
            }
        }
        // Runs for every infoType, including ones no branch matched, so the adapter is emptied in
        // that case too.
        adapter.setNewData(dataList)
    }
    
    /**
     * Looks up the platform dimension by name. getIdentifier returns 0 when no such resource
     * exists, and the result then stays 0, so no padding is added.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
    
    /**
     * Flips the flag first, then makes the visibility and the arrow follow the new value; two
     * calls restore the starting state.
     */
    private fun toggleTimeFilter() {
        isTimeFilterExpanded = !isTimeFilterExpanded
        if (isTimeFilterExpanded) {
            timeOptionsLayout.visibility = View.VISIBLE
            timeFilterArrow.setImageResource(com.draralio.ace.R.mipmap.ic_arrow_up)
        } else {
            timeOptionsLayout.visibility = View.GONE
            timeFilterArrow.setImageResource(com.draralio.ace.R.mipmap.ic_arrow_down)
        }
    }
    
    /**
     * The option labels can only be tapped while timeOptionsLayout is visible, because GONE views
     * receive no touches, so the toggleTimeFilter call below closes the dropdown. Example:
     * position 1 paints the 30-day label with colorAccent and the other two with color_333.
     */
    private fun selectTimeOption(filter: String, position: Int) {
        currentTimeFilter = filter
        timeFilterText.text = filter
        
        // 更新选中状态
        val views = listOf(
            findViewById<TextView>(R.id.tv_option_7days),
            findViewById<TextView>(R.id.tv_option_30days),
            findViewById<TextView>(R.id.tv_option_90days)
        )
        // The index comes from the order of the listOf above and is compared with position to pick
        // the highlighted label.
        views.forEachIndexed { index, textView ->
            textView!!.setTextColor(
                if (index == position) resources.getColor(R.color.colorAccent) 
                else resources.getColor(R.color.color_333)
            )
        }
        
        // 关闭下拉菜单
        toggleTimeFilter()
        
        // 刷新数据
        refreshDataByTimeFilter()
    }
    
    /**
     * Reloads by infoType alone, producing the same rows as before with all expansion flags reset.
     */
    private fun refreshDataByTimeFilter() {
        // 按当前类型重新加载数据
        initDataByType()
    }
    
    /**
     * getItem returns null for a position past the end, which matches no branch and changes
     * nothing. Otherwise the item's isExpanded is flipped in place and only that row is rebound,
     * so its holder redraws the arrow and details.
     */
    private fun clickItem(position: Int) {
        val item = adapter.getItem(position)
        when (item) {
            is NetworkIdentityItem -> {
                item.isExpanded = !item.isExpanded
                adapter.notifyItemChanged(position)
            }
            is UserUsageItem -> {
                item.isExpanded = !item.isExpanded
                adapter.notifyItemChanged(position)
            }
            is DeviceAttributeItem -> {
                item.isExpanded = !item.isExpanded
                adapter.notifyItemChanged(position)
            }
        }
    }
    
    // 适配器
    inner class PersonalInfoDetailAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val adapterDataList = mutableListOf<Any>()
        
        /**
         * These numbers must agree with the when in onCreateViewHolder: 0 for network identity, 1
         * for usage, 2 for device attribute; any other object maps to 0.
         */
        override fun getItemViewType(position: Int): Int {
            return when (adapterDataList[position]) {
                is NetworkIdentityItem -> 0
                is UserUsageItem -> 1
                is DeviceAttributeItem -> 2
                else -> 0
            }
        }
        
        /**
         * All three holders inflate the same row layout and differ only in which item class their
         * bind accepts.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = layoutInflater.inflate(R.layout.item_personal_info_detail, parent, false)
            val holder = when (viewType) {
                0 -> NetworkIdentityItemViewHolder(view)
                1 -> UserUsageItemViewHolder(view)
                2 -> DeviceAttributeItemViewHolder(view)
                else -> NetworkIdentityItemViewHolder(view)
            }
            // The listener is attached once per holder and reads adapterPosition at click time, so
            // it follows whichever row the holder shows after recycling. NO_POSITION, returned
            // while the holder's place is not settled in layout, is ignored.
            holder.itemView.setOnClickListener {
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    clickItem(position)
                }
            }
            return holder
        }
        
        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Binds only when position is inside adapterDataList; otherwise the holder is left as
            // it was.
            if (position < adapterDataList.size) {
                val item = adapterDataList[position]
                holder.bindViewHolder(position, item, adapterDataList)
            }
        }
        
        override fun getItemCount(): Int = adapterDataList.size
        
        // 替换全部数据并刷新
        fun setNewData(newData: List<Any>) {
            adapterDataList.clear()
            adapterDataList.addAll(newData)
            notifyDataSetChanged()
        }
        
        /**
         * Returns null instead of throwing when position is past the end of the list.
         */
        fun getItem(position: Int): Any? {
            return if (position < adapterDataList.size) adapterDataList[position] else null
        }
    }
    
    // 用户网络身份标识和鉴权信息ViewHolder
    inner class NetworkIdentityItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * The views are looked up once when the holder is created, and each !! fails at that point
         * if the row layout lacks the id.
         */
        val titleText: TextView = itemView.findViewById(R.id.tv_title)!!
        val purposeText: TextView = itemView.findViewById(R.id.tv_purpose)!!
        val scenarioText: TextView = itemView.findViewById(R.id.tv_scenario)!!
        val collectionText: TextView = itemView.findViewById(R.id.tv_collection)!!
        val arrowIcon: ImageView = itemView.findViewById(R.id.iv_arrow)!!
        val detailsLayout: LinearLayout = itemView.findViewById(R.id.ll_details)!!
        
        /**
         * Data of any other class leaves the views as they were. Both branches set the arrow and
         * the details visibility because a recycled holder keeps the previous row's state:
         * expanded shows the left arrow and the details, collapsed shows the right arrow and hides
         * them.
         */
        override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
            super.bindViewHolder(position, data, dataList)
            if (data is NetworkIdentityItem) {
                titleText.text = data.title
                purposeText.text = data.purpose
                scenarioText.text = data.scenario
                collectionText.text = data.collection
                
                if (data.isExpanded) {
                    arrowIcon.setImageResource(R.drawable.ic_arrow_left)
                    detailsLayout.visibility = View.VISIBLE
                } else {
                    arrowIcon.setImageResource(R.drawable.ic_arrow_right)
                    detailsLayout.visibility = View.GONE
                }
            }
        }
    }
    
    // 用户使用信息ViewHolder
    inner class UserUsageItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tv_title)!!
        val purposeText: TextView = itemView.findViewById(R.id.tv_purpose)!!
        val scenarioText: TextView = itemView.findViewById(R.id.tv_scenario)!!
        val collectionText: TextView = itemView.findViewById(R.id.tv_collection)!!
        val arrowIcon: ImageView = itemView.findViewById(R.id.iv_arrow)!!
        val detailsLayout: LinearLayout = itemView.findViewById(R.id.ll_details)!!
        
        /**
         * Same binding as the network identity holder, accepting only UserUsageItem.
         */
        override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
            super.bindViewHolder(position, data, dataList)
            if (data is UserUsageItem) {
                titleText.text = data.title
                purposeText.text = data.purpose
                scenarioText.text = data.scenario
                collectionText.text = data.collection
                
                if (data.isExpanded) {
                    arrowIcon.setImageResource(R.drawable.ic_arrow_left)
                    detailsLayout.visibility = View.VISIBLE
                } else {
                    arrowIcon.setImageResource(R.drawable.ic_arrow_right)
                    detailsLayout.visibility = View.GONE
                }
            }
        }
    }
    
    // 设备属性信息ViewHolder
    inner class DeviceAttributeItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tv_title)!!
        val purposeText: TextView = itemView.findViewById(R.id.tv_purpose)!!
        val scenarioText: TextView = itemView.findViewById(R.id.tv_scenario)!!
        val collectionText: TextView = itemView.findViewById(R.id.tv_collection)!!
        val arrowIcon: ImageView = itemView.findViewById(R.id.iv_arrow)!!
        val detailsLayout: LinearLayout = itemView.findViewById(R.id.ll_details)!!
        
        /**
         * Same binding again, accepting only DeviceAttributeItem.
         */
        override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
            super.bindViewHolder(position, data, dataList)
            if (data is DeviceAttributeItem) {
                titleText.text = data.title
                purposeText.text = data.purpose
                scenarioText.text = data.scenario
                collectionText.text = data.collection
                
                if (data.isExpanded) {
                    arrowIcon.setImageResource(R.drawable.ic_arrow_left)
                    detailsLayout.visibility = View.VISIBLE
                } else {
                    arrowIcon.setImageResource(R.drawable.ic_arrow_right)
                    detailsLayout.visibility = View.GONE
                }
            }
        }
    }
}
