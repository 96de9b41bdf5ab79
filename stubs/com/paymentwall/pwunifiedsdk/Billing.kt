// Stand-in for the Paymentwall billing service: no payment can be made here, so it answers unpaid.
// Only a test's own call may set paid.
package com.paymentwall.pwunifiedsdk

object Billing {
    var paid = false

    fun pay(): Boolean = paid
}
