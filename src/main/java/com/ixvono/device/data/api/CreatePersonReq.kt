/*
 * Holds optional string fields describing a person, as a kotlinx.serialization model.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so any subset can be set; whether nulls are written depends on
 * the Json encodeDefaults setting.
 */
@Serializable
data class CreatePersonReq(
    val name: String? = null,
    val realName: String? = null,
    val relation: String? = null,
    val relationLabel: String? = null,
    val gender: String? = null,
    val avatarColor: String? = null,
    val birthday: String? = null,
    val phone: String? = null,
    val occupation: String? = null,
    val workplace: String? = null,
    val address: String? = null,
    val notes: String? = null,
)
