/*
 * Holds the user id, access token and app id as mutable strings.
 */
package com.pelrerix.model

data class ReferPayLoadModel(var user_id: String, var accesstoken: String, var appid: String)
