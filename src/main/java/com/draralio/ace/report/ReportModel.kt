/*
 * Holds the target id, the report type and the chosen reasons, and sends them as one report
 * through ReportRest. On success it calls presenter.complete().
 */
package com.draralio.ace.report

import com.draralio.ace.base.BaseModel
import com.draralio.net.rest.ReportRest

class ReportModel(private val presenter: ReportPresenter) : BaseModel() {
    var reportType: Int = 0

    var id: String = ""

    var contents: ArrayList<String> = arrayListOf()

    fun reportUserOrVideo() {
        // With no reasons selected, no request is made and the presenter is not notified.
        if (contents.isEmpty()) {
            return
        }

        val hashMap = mutableMapOf<String, String?>("object_id" to id, "tips" to getContent(), "other" to "", "type" to reportType.toString())

        ReportRest.instance.reportUserOrVideo(hashMap, {
            presenter.complete()
        }, {

        })
    }

    /**
     * Joins the reasons with commas and no trailing separator. For example, [低俗, 抄袭] gives
     * "低俗,抄袭", and an empty list gives "".
     */
    fun getContent(): String {
        val builder = StringBuilder()

        contents.forEachIndexed { index, _ ->
            builder.append(contents[index])

            if (index != contents.lastIndex) {
                builder.append(",")
            }
        }

        return builder.toString()
    }
}
