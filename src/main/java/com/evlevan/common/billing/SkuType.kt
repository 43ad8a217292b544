package com.evlevan.common.billing

/** The kind of store product a purchase is for; [key] is the store's name for it. */
enum class SkuType(val key: String) {
    Inapp("inapp")
}
