/*
 * Overrides the base class's qaType with "review"; this is its only member.
 */
package com.ixvono.device.ui.pages.tools

import android.app.Application

/** 复盘总结 */
class ReviewViewModel(app: Application) : ToolsViewModel(app) {
    override val qaType = "review"
}
