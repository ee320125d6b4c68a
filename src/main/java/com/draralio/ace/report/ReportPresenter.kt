/*
 * Drives the report screen. initData reads the report kind and the target id from the launching
 * intent into the lazily created model and sets the title, and clickView and clickItem then act on
 * that model state. clickItem adds or removes chosen reasons in model.contents. The complete
 * button calls model.reportUserOrVideo only when there is both an id and at least one reason. The
 * other-reason item passes the current content, kind and id to OtherReportActivity and closes this
 * screen. complete is the success callback.
 */
package com.draralio.ace.report

import android.view.View

import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.report.other.OtherReportActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

class ReportPresenter(private val activity: ReportActivity): BasePresenter(activity){
    private val model by lazy { ReportModel(this) }

    fun initData(){
        // Any other extra value, including a missing one, falls into the video branch, so
        // reportType 1 is the default.
        if(activity.intent.getSerializableExtra(ArgumentKey.REPORT.value) == ArgumentValue.REPORT_USER){
            model.reportType = 0
            activity.title.titleText.textResource = R.string.user_report
        }else{
            model.reportType = 1
            activity.title.titleText.textResource = R.string.video_report
        }
        // A missing id becomes an empty string, which clickView rejects before any request is
        // sent.
        model.id = activity.intent.getStringExtra(ArgumentKey.REPORT_ID.value) ?: ""
    }

    fun clickView(view: View){
        when(view.id){
            R.id.title_view_leftImage ->{
                activity.onBackPressed()
            }

            R.id.report_complete ->{
                if(model.id.isEmpty()){
                    if(model.reportType == 0){
                        showToast("举报的用户不存在")
                    }else{
                        showToast("举报的视频不存在")
                    }
                }else if(model.contents.isEmpty()){
                    showToast("举报的内容不能为空")
                }else{
                    model.reportUserOrVideo()
                }
            }
        }
    }

    fun clickItem(content: String, isAdd: Boolean, id: Int){
        if(id == R.id.report_other){
            // reportType is turned back into the matching ArgumentValue so the next screen can run
            // the same user-or-video check.
            activity.startActivity<OtherReportActivity>(ArgumentKey.REPORT_VALUE.value to model.getContent(),
                    ArgumentKey.REPORT.value to if(model.reportType == 0) ArgumentValue.REPORT_USER else ArgumentValue.REPORT_VIDEO,
                    ArgumentKey.REPORT_ID.value to model.id)
            activity.finish()
        }else{
            if(isAdd){
                model.contents.add(content)
            }else{
                model.contents.remove(content)
            }
        }
    }

    fun complete(){
        showToast("举报成功")
        activity.finish()
    }
}
