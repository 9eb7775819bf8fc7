package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * A purchasable product. Every field may be missing from the payload; [code]
 * falls back to an empty string, the rest to null. `features` is a list of
 * text entries, while `attrs` carries structured metadata.
 */
@Serializable
data class Product(
    val id: Long? = null,
    val code: String = "",
    val name: String? = null,
    val type: String? = null,
    val priceCents: Int? = null,
    val priceYuan: String? = null,
    val periodDays: Int? = null,
    val features: List<String>? = null,
    val attrs: ProductAttrs? = null,
    val sort: Int? = null,
)
