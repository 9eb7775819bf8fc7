/*
 * Reuses the shared tool flow, picking the to-do prompt through qaType.
 */
package com.ixvono.device.ui.pages.tools

import android.app.Application

class TodoViewModel(app: Application) : ToolsViewModel(app) {
    override val qaType = "todo"
}
