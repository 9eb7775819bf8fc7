/*
 * Holds one person record, with contact, relation and activity fields, that kotlinx.serialization
 * can encode and decode.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding still succeeds when any key is
 * absent, and that field reads as null.
 */
@Serializable
data class Person(
    val id: Long? = null,
    val name: String? = null,          // 昵称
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
    val notes: String? = null,         // 备注
    val claimCount: Int? = null,
    val speechSeconds: Int? = null,    // 说话时长
    val createdAt: String? = null
)
