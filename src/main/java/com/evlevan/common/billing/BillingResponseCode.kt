package com.evlevan.common.billing

/** The store billing service's response codes. */
class BillingResponseCode {
    companion object {
        val OK = 0
        val USER_CANCELED = 1
        val SERVICE_UNAVAILABLE = 2
        val BILLING_UNAVAILABLE = 3
        val ITEM_UNAVAILABLE = 4
        val ERROR = 6
    }
}
