package com.ixvono.device.repository

/**
 * 接口业务异常。
 */
class ApiException(
    val code: Int,
    override val message: String,
) : Exception(message)
