/*
 * Provides one form for creating or editing a contact. The field list pairs each
 * PersonFormViewModel field name with its label. The screen maps the form state into those same
 * keys, so each text field both reads its value and sends edits by name through updateField.
 * loadForEdit decides between new and edit mode from the id. Save and delete both receive onDone,
 * which the ViewModel calls when it finishes.
 */
package com.ixvono.device.ui.pages.social

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** 表单字段：updateField 的字段名 → 标签 */
private val personFields = listOf(
    "name" to "称呼", "realName" to "真实姓名", "relation" to "关系（family/work/school/friend/other）",
    "relationLabel" to "关系说明", "gender" to "性别", "phone" to "电话", "birthday" to "生日",
    "occupation" to "职业", "workplace" to "单位", "address" to "地址", "notes" to "备注", "avatarColor" to "头像颜色",
)

/** 联系人新建 / 编辑；personId 为空时新建 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonFormScreen(personId: String?, vm: PersonFormViewModel = viewModel(), onDone: () -> Unit = {}) {
    val s by vm.s.collectAsState()
    // loadForEdit is called with the id as given, including null, and runs again if the id
    // changes.
    LaunchedEffect(personId) { vm.loadForEdit(personId) }
    Scaffold(topBar = { TopAppBar(title = { Text(if (s.isEdit) "编辑联系人" else "新建联系人") }) }) { p ->
        Column(Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The loading text appears above the fields; the fields themselves stay visible and
            // editable while loading.
            if (s.isLoading) Text("加载中...", color = Color.Gray)
            val form = s.form
            // Keys here must match those in personFields; a key found only in personFields falls
            // back to an empty field.
            val values = mapOf(
                "name" to form.name, "realName" to form.realName, "relation" to form.relation,
                "relationLabel" to form.relationLabel, "gender" to form.gender, "phone" to form.phone,
                "birthday" to form.birthday, "occupation" to form.occupation, "workplace" to form.workplace,
                "address" to form.address, "notes" to form.notes, "avatarColor" to form.avatarColor,
            )
            // Field order follows personFields; each keystroke sends that field's key and the full
            // new text to updateField.
            personFields.forEach { (key, label) ->
                OutlinedTextField(values[key] ?: "", { vm.updateField(key, it) }, Modifier.fillMaxWidth(), label = { Text(label) })
            }
            s.error?.let { Text(it, color = Color(0xFFE53935)) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Save is disabled while isSaving is set, so a second save cannot start until the
                // first finishes.
                Button(onClick = { vm.save(onDone) }, enabled = !s.isSaving) { Text(if (s.isSaving) "保存中..." else "保存") }
                // Delete appears only in edit mode and is not disabled while saving.
                if (s.isEdit) OutlinedButton(onClick = { vm.delete(onDone) }) { Text("删除") }
            }
        }
    }
}
