/*
 * Holds a dashboard response: an error flag, a response code and a message whose sections are each
 * optional and null unless set.
 */
package com.pelrerix.model

import org.json.JSONObject

data class DashBoardModel(var error: Boolean? = null,
                          var message: Message, var responsecode: String) {
    data class Message(var reportModel: ReportModel? = null,
                       var trendingReportModel: TrendingReportModel? = null,
                       var popularTestPkgModel: PopularTestPkgModel? = null,
                       var key_improvement_area: KeyImprovementArea?=null,
                       var upcoming_test: UpcomingTest?=null,
                       var userModel: UserGroup.Message? = null)

    /**
     * These two wrap the raw JSON of their section without parsing it.
     */
    data class KeyImprovementArea(var jsonObject: JSONObject)
    data class UpcomingTest(var jsonObject: JSONObject)
}
