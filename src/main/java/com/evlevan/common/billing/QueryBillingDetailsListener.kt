package com.evlevan.common.billing

/** Told how a query of product details ended: the service's response code and what it found. */
interface QueryBillingDetailsListener {
    fun onBillingDetailsResponse(responseCode: Int, inAppsResult: BillingObjects)
}
