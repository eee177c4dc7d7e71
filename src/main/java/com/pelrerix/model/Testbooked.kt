/*
 * Carries four nullable string fields, so any of them may be absent.
 */
package com.pelrerix.model

data class Testbooked(
    val pkg_description: String?,
    val precondition: String?,
    val test_cost: String?,
    val test_name: String?
)
