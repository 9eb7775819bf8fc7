package com.ixvono.device.ui.pages.orders

/** 套餐方案选项 */
data class PeriodOption(
    val key: String,
    val label: String,
    val months: Int,
    val rate: Double,       // 折扣率
    val discount: String,   // 折扣文字
    val discountLabel: String, // 优惠标签
)
