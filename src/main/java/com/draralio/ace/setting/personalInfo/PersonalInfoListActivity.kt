/*
 * Shows the personal information collection list: it sets the layout, status bar padding, title
 * and back icon, then gives a RecyclerView an adapter that asks the presenter for the row count
 * and for binding each row. The presenter's initData fills its list and notifies this adapter, so
 * it is called last.
 */
package com.draralio.ace.setting.personalInfo

import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity

class PersonalInfoListActivity : BaseActivity() {
    
    private val presenter by lazy { PersonalInfoListPresenter(this) }
    
    override fun createView() {
        setContentView(R.layout.activity_personal_info_list)
        
        // 适配状态栏：设置根布局的 padding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<View>(R.id.root_layout)?.let { rootLayout ->
                rootLayout.setPadding(0, getStatusBarHeight(), 0, 0)
            }
        }
        
        findViewById<TextView>(R.id.title)!!.text = "个人信息收集清单"
        findViewById<ImageView>(R.id.icon_layout)!!.setOnClickListener { finish() }
        
        // Must be assigned before presenter.initData runs, because initData reads this field, and
        // reading a lateinit field before assignment throws.
        recyclerView = findViewById(R.id.recycler_view)!!
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = PersonalInfoAdapter()
        
        presenter.initData()
    }
    
    lateinit var recyclerView: RecyclerView
    
    private fun getStatusBarHeight(): Int {
        // Looks up the platform dimension by name; if it is not found the id is 0, so the top
        // padding becomes 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
    
    inner class PersonalInfoAdapter : RecyclerView.Adapter<PersonalInfoItemViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalInfoItemViewHolder {
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            val view = layoutInflater.inflate(R.layout.item_personal_info, parent, false)
            return PersonalInfoItemViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: PersonalInfoItemViewHolder, position: Int) {
            presenter.bindItemView(holder, position)
        }
        
        override fun getItemCount(): Int {
            return presenter.getItemCount()
        }
    }
}
