/*
 * Holds the report target, kind and chosen reasons, and sends them together with the typed text as
 * one string map through ReportRest. On success it calls presenter.complete, and on failure it
 * passes the error to showToast.
 */
package com.draralio.ace.report.other

import com.draralio.ace.base.BaseModel
import com.draralio.net.rest.ReportRest

class OtherReportModel(private val presenter: OtherReportPresenter): BaseModel(){
    var reportType = 0
    var id = ""
    var contents = ""

    fun reportUserOrVideo(other: String){
        val map = mutableMapOf<String, String>()
        map["object_id"] = id
        map["tips"] = contents
        map["other"] = other
        map["type"] = reportType.toString()
        ReportRest.instance.reportUserOrVideo(map, {
            presenter.complete()
        }, {
            presenter.showToast(it)
        })
    }
}
