/*
 * Holds the state of a form that creates or edits one contact and exposes it as a StateFlow for
 * the UI to observe. loadForEdit fetches the full contact list, picks the contact by id and fills
 * the form. updateField changes one field at a time, selected by a string key. save checks the
 * name, turns the form into a request and calls update or create. delete removes the contact by
 * id. The personId that loadForEdit stores is shared by save and delete, so loadForEdit must run
 * first for either of them to act on an existing contact.
 */
package com.ixvono.device.ui.pages.social

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.CreatePersonReq
import com.ixvono.device.data.api.Person
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 联系人新建/编辑 ViewModel
 */
class PersonFormViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every field is a non-null String so text inputs can bind to it directly; an empty string
     * means no value, and toReq turns empty strings back into null.
     */
    data class FormData(
        val name: String = "",
        val realName: String = "",
        val relation: String = "",
        val relationLabel: String = "",
        val gender: String = "",
        val avatarColor: String = "#1976D2",
        val birthday: String = "",
        val phone: String = "",
        val occupation: String = "",
        val workplace: String = "",
        val address: String = "",
        val notes: String = "",
    )

    data class UiState(
        val isEdit: Boolean = false,
        val isLoading: Boolean = false,
        val isSaving: Boolean = false,
        val error: String? = null,
        val saved: Boolean = false,
        val form: FormData = FormData(),
    )

    /**
     * Each change replaces the whole UiState with a copy rather than changing it in place, so
     * collectors see every update as a new value.
     */
    private val _s = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _s

    /** Id of the contact being edited; null for a new contact. */
    private var personId: String? = null

    /**
     * A null id returns without touching state, which leaves the form in create mode with its
     * defaults. The id is matched against each contact's id converted to a string, so a numeric id
     * 42 matches "42".
     */
    fun loadForEdit(personId: String?) {
        if (personId == null) return
        this.personId = personId
        viewModelScope.launch {
            // Starting from a fresh UiState discards any earlier form and error before loading.
            _s.value = UiState(isEdit = true, isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val response = api.listPersons()
                val person = (response.data ?: emptyList()).find {
                    it.id?.toString() == personId
                }
                if (person != null) {
                    // This copy keeps the isEdit = true that was set just above.
                    _s.value = _s.value.copy(
                        isLoading = false,
                        form = person.toForm(),
                    )
                } else {
                    // In both failure paths the form falls back to its defaults and isLoading ends
                    // false.
                    _s.value = UiState(isEdit = true, error = "未找到联系人")
                }
            } catch (e: Exception) {
                _s.value = UiState(isEdit = true, error = e.message)
            }
        }
    }

    /**
     * The key must match a property name exactly and is case-sensitive; an unknown key such as
     * "email" falls to else and leaves the form unchanged.
     */
    fun updateField(field: String, value: String) {
        val form = _s.value.form
        _s.value = _s.value.copy(
            form = when (field) {
                "name" -> form.copy(name = value)
                "realName" -> form.copy(realName = value)
                "relation" -> form.copy(relation = value)
                "relationLabel" -> form.copy(relationLabel = value)
                "gender" -> form.copy(gender = value)
                "avatarColor" -> form.copy(avatarColor = value)
                "birthday" -> form.copy(birthday = value)
                "phone" -> form.copy(phone = value)
                "occupation" -> form.copy(occupation = value)
                "workplace" -> form.copy(workplace = value)
                "address" -> form.copy(address = value)
                "notes" -> form.copy(notes = value)
                else -> form
            },
        )
    }

    fun save(onSuccess: () -> Unit) {
        val state = _s.value
        // A name of only spaces also fails this check, and in that case no coroutine is started.
        if (state.form.name.isBlank()) {
            _s.value = state.copy(error = "称呼不能为空")
            return
        }
        viewModelScope.launch {
            // The request is built from the snapshot taken before launch, not from any later edits
            // to the form.
            _s.value = state.copy(isSaving = true, error = null)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val req = state.form.toReq()
                // An edited contact is saved with updatePerson under its id; a new one with createPerson.
                val id = personId
                if (state.isEdit && id != null) api.updatePerson(id, req) else api.createPerson(req)
                // saved is set before onSuccess runs, and onSuccess runs inside the coroutine.
                _s.value = _s.value.copy(isSaving = false, saved = true)
                onSuccess()
            } catch (e: Exception) {
                // The form data is kept, so the user can retry the save.
                _s.value = _s.value.copy(isSaving = false, error = e.message)
            }
        }
    }

    /**
     * No loading flag or error is set here. If an exception is thrown it is swallowed and
     * onSuccess does not run. If no id was loaded, no backend call is made and onSuccess still
     * runs.
     */
    fun delete(onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // Deletes the edited contact on the backend, then notifies the caller.
                personId?.let { id -> getApplication<IxvonoApp>().backendApi.deletePerson(id) }
                onSuccess()
            } catch (_: Exception) {}
        }
    }

    /**
     * Null fields become empty strings, except avatarColor, which falls back to the same default
     * that FormData uses.
     */
    private fun Person.toForm(): FormData = FormData(
        name = name ?: "",
        realName = realName ?: "",
        relation = relation ?: "",
        relationLabel = relationLabel ?: "",
        gender = gender ?: "",
        avatarColor = avatarColor ?: "#1976D2",
        birthday = birthday ?: "",
        phone = phone ?: "",
        occupation = occupation ?: "",
        workplace = workplace ?: "",
        address = address ?: "",
        notes = notes ?: "",
    )

    /**
     * Empty strings become null, so phone "" is sent as null; avatarColor is always passed through
     * as it is.
     */
    private fun FormData.toReq(): CreatePersonReq = CreatePersonReq(
        name = name.ifEmpty { null },
        realName = realName.ifEmpty { null },
        relation = relation.ifEmpty { null },
        relationLabel = relationLabel.ifEmpty { null },
        gender = gender.ifEmpty { null },
        avatarColor = avatarColor,
        birthday = birthday.ifEmpty { null },
        phone = phone.ifEmpty { null },
        occupation = occupation.ifEmpty { null },
        workplace = workplace.ifEmpty { null },
        address = address.ifEmpty { null },
        notes = notes.ifEmpty { null },
    )
}
