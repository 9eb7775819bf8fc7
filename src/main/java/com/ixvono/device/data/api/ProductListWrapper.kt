package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * A missing "products" key decodes to an empty list.
 */
@Serializable
data class ProductListWrapper(
    val products: List<Product> = emptyList(),
)
