/*
 * Holds the request fields; only city_id can be changed after construction.
 */
package com.pelrerix.model

data class DashBoardAPIModel(
    val accesstoken: String,
    val appid: String,
    val subuser_id: String,
    val user_id: String,
    var city_id: String
)
