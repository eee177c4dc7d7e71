/*
 * Holds a response with an error flag, a response code and a list of report entries, each linking
 * a report to its patient, booking and pathlab.
 */
package com.pelrerix.model

data class ReportModel(
    val error: Boolean,
    val message: List<Message>,
    val responsecode: String
) {
    /**
     * Only profile_pic is a var, so it alone can change after construction.
     */
    data class Message(
        val booking_id: String,
        val patient_age: String?,
        val patient_gender: String?,
        val patient_id: String,
        val patient_name: String,
        var profile_pic: String?,
        val report_id: String,
        val report_name: String,
        val report_upload: String,
        val report_url: String,
        val user_id: String,
        val is_smart_report_available: Boolean,
        val pathlab_id: String,
        val path_service_id: String
    )
}
