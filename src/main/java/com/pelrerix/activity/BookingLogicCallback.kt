package com.pelrerix.activity

/**
 * Tells the booking screen which pickup cell was tapped: 1 for the date, 2 for the time.
 */
interface BookingLogicCallback {
    fun onItemClick(dateClicked: Int)
}
