/*
 * Gson maps a referral response of an error flag, a message object and a responsecode string.
 */
package com.pelrerix.model

import com.google.gson.annotations.SerializedName

data class ReferModel(
    @SerializedName("error")
	val error: Boolean,

    @SerializedName("message")
	val message: com.pelrerix.model.Message,

    @SerializedName("responsecode")
	val responsecode: String
) {
	/**
	 * Both lists are untyped and default to null.
	 */
	data class Message(

		@field:SerializedName("packages")
		val packages: List<Any?>? = null,

		@field:SerializedName("tests")
		val tests: List<Any?>? = null
	)
}
