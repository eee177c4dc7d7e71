package com.pelrerix.model

/**
 * Request of getUserGroup. The property names become the JSON keys, so renaming one changes the
 * request.
 */
data class UserGroupPayload(var accesstoken: String, var appid: String, var user_id: String)
