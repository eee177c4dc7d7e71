/*
 * Carries the outcome of an order booking as a data class, whose equals, hashCode and copy are
 * built from all eighteen constructor properties.
 */
package com.pelrerix.model

/**
 * The last three properties are var, so setting them after construction changes equality and
 * hashCode.
 */
data class OrderSuccess(
    val address: String,
    val beneficiary_details: ArrayList<BeneficiaryDetail>?,
    val bookingRefid: String?,
    val bookingid: String?,
    val coupon_amount: Int,
    val coupon_code: String?,
    val error: Boolean,
    val labname: String?,
    val message: String?,
    val message1: String?,
    val responsecode: String?,
    val tca_bookingid: String?,
    val testbooked: ArrayList<Testbooked>?,
    val testcostpayable: Int,
    val testtime: String?,
    var precondition: String?,
    var transactionID: String?,
    var paymentMode: String?
)
