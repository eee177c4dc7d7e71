/*
 * Carries only an error flag and a response code, with no message text.
 */
package com.pelrerix.model

data class ErrorModel(val error:Boolean,val responsecode:String)
