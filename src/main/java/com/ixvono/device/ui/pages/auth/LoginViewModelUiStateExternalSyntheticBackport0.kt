/*
 * Declares an empty class with no members, state or behavior.
 */
package com.ixvono.device.ui.pages.auth

class `LoginViewModel$UiState$$ExternalSyntheticBackport0` {
}
