/*
 * Finds the title, description and arrow views of one inflated row once, when the holder is built;
 * a layout missing any of those ids makes construction throw.
 */
package com.draralio.ace.setting.personalInfo

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R

class PersonalInfoItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    
    val titleView: TextView = itemView.findViewById(R.id.tv_title)!!
    val descriptionView: TextView = itemView.findViewById(R.id.tv_description)!!
    val arrowView: ImageView = itemView.findViewById(R.id.iv_arrow)!!
}
