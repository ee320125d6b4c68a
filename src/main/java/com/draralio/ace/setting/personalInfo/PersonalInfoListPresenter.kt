/*
 * Owns the three fixed rows of the personal information list and serves them to the activity's
 * adapter. initData rebuilds the list and refreshes the adapter, bindItemView fills one row and
 * sets its click handler, and clickItem opens the detail screen for the tapped row, passing that
 * row's title.
 */
package com.draralio.ace.setting.personalInfo

import com.draralio.ace.base.BasePresenter

class PersonalInfoListPresenter(private val activity: PersonalInfoListActivity) : BasePresenter(activity) {
    
    private val dataList = mutableListOf<PersonalInfoItem>()
    
    fun initData() {
        // Clearing first keeps repeated calls from adding the rows twice.
        dataList.clear()
        
        // 第一项：用户网络身份标识和鉴权信息
        dataList.add(PersonalInfoItem(
            title = "用户网络身份标识和鉴权信息",
            description = "头像、昵称"
        ))
        
        // 第二项：用户使用信息
        dataList.add(PersonalInfoItem(
            title = "用户使用信息",
            description = "视频播放记录、视频分享、视频点赞、关注别人"
        ))
        
        // 第三项：设备属性信息
        dataList.add(PersonalInfoItem(
            title = "设备属性信息",
            description = "设备型号、操作系统类型、唯一设备标识符"
        ))
        
        // Needs the activity's recyclerView to be assigned already; if no adapter is set, the
        // refresh is skipped.
        activity.recyclerView.adapter?.notifyDataSetChanged()
    }
    
    fun bindItemView(holder: PersonalInfoItemViewHolder, position: Int) {
        val item = dataList[position]
        holder.titleView.text = item.title
        holder.descriptionView.text = item.description
        
        // The listener keeps the position from bind time; clickItem opens nothing for a position
        // outside 0 to 2.
        holder.itemView.setOnClickListener {
            clickItem(position)
        }
    }
    
    fun getItemCount(): Int {
        return dataList.size
    }
    
    fun clickItem(position: Int) {
        // 根据点击位置打开详情页面
        when (position) {
            0 -> {
                // 第一项：用户网络身份标识和鉴权信息
                PersonalInfoDetailActivity.start(activity, "用户网络身份标识和鉴权信息")
            }
            1 -> {
                // 第二项：用户使用信息
                PersonalInfoDetailActivity.start(activity, "用户使用信息")
            }
            2 -> {
                // 第三项：设备属性信息
                PersonalInfoDetailActivity.start(activity, "设备属性信息")
            }
        }
    }
}
