/*
 * Holds four string fields; only tag_name can be reassigned after construction.
 */
package com.pelrerix.model

data class SearchPayloadModel(
    val accesstoken:String,
    val appid:String,
    val city_id:String,
    var tag_name:String
)
