package com.pelrerix.model

/**
 * Request of trendingUserOption: the tests shown on the dashboard of a user ("0" as subuser_id
 * for the user himself), comma-joined. The property names become the JSON keys.
 */
data class UpdateTestModel(var accesstoken: String, var appid: String, var user_id: String,
                           var subuser_id: String, var tests: String)
