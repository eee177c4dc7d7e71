/*
 * Holds a response with an error flag, a response code and a list of nullable tag display entries.
 */
package com.pelrerix.model

data class SearchModel(
    val error: Boolean,
    val message: List<Message>,
    val responsecode: String
) {
    data class Message(
        val tag_name: String?,
        val tagname_bg_color: String?,
        val text_color: String?,
        val pkgimage: String?
    )
}
