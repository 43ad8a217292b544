package com.evlevan.common.billing

import org.json.JSONObject

/**
 * A product as the store sells it: its id, price (as shown, and in micros of its currency), title
 * and description, read from the store's JSON answer.
 */
class ProductDetail(json: String) {
    private val item = JSONObject(json)
    val sku: String = item.optString("productId")
    val price: String = item.optString("price")
    val priceAmountInMicros: Long = item.optLong("price_amount_micros")
    val priceCurrencyCode: String = item.optString("price_currency_code")
    val title: String = item.optString("title")
    val description: String = item.optString("description")
}
