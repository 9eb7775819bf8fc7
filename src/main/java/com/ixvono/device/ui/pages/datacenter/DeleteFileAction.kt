package com.ixvono.device.ui.pages.datacenter

import java.io.File

private class DeleteFileAction(private val item: DataCenterViewModel.FileItem, private val model: DataCenterViewModel) {
    suspend operator fun invoke() {
        // Remove local file, stripping any directory prefix from the name
        val fileName = item.name.substringAfterLast('/').ifEmpty { item.name }
        val f = File(model.appCtx.filesDir, "sounds/$fileName")
        if (f.exists()) f.delete()
        // Remove from DB
        try {
            val dao = model.appCtx.database.transcriptDao()
            dao.deleteByFileName(item.name)
        } catch (e: Exception) {}
        model.cache.clear()
        model.loadTab()
    }
}
