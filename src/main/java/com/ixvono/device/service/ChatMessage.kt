/*
 * Pairs a role string with content text as one immutable value.
 */
package com.ixvono.device.service

data class ChatMessage(
    val role: String,
    val content: String
)
