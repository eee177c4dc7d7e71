/*
 * Immutable value holder for a message's texts, URL, referrer code and coin count.
 */
package com.pelrerix.model

data class Message(
    val coins: Int,
    val content1: String,
    val content2: String,
    val referrer_code: String,
    val sms: String,
    val subtitle: String,
    val title: String,
    val url: String
)
