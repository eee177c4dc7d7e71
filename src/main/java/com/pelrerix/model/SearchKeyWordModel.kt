/*
 * Holds a response with an error flag, a response code and a list of test entries.
 */
package com.pelrerix.model

data class SearchKeyWordModel(
    val error: Boolean,
    val message: List<Message>,
    val responsecode: String
) {
    /**
     * Every field has a default, so a Message can be built empty; is_Selectd starts false.
     */
    data class Message(
        var cost: String? = null,
        var id: String? = null,
        var name: String? = null,
        var is_Selectd: Boolean = false,
        var pathlab_id: String? = null,
        var pathtest_id: String? = null,
        var test_name: String? = null,
        var test_cost: String? = null
    )
}
