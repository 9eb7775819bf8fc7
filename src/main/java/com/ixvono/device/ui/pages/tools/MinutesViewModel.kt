/*
 * Overrides the base class's qaType with "minutes"; this is its only member.
 */
package com.ixvono.device.ui.pages.tools

import android.app.Application

/** 会议纪要 */
class MinutesViewModel(app: Application) : ToolsViewModel(app) {
    override val qaType = "minutes"
}
