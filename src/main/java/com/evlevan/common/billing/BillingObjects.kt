package com.evlevan.common.billing

/** What a billing details query found: the products the store sells among those asked for. */
class BillingObjects(val products: List<ProductDetail>)
