/*
 * Pairs a nullable name with a nullable reference_id, compared by value.
 */
package com.pelrerix.model

data class BeneficiaryDetail(val name: String?, val reference_id: String?) {
}
