package com.ixvono.device

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking

/**
 * The app under Robolectric (robolectric.properties names it). Robolectric makes a new application
 * for each test, but two process-wide singletons outlive it: lifecycle's AndroidViewModelFactory,
 * which would hand view models the first test's application, and the preferences DataStore, whose
 * sign-in would leak into the next test. Both are reset here, so each test starts signed out.
 * ProcessLifecycleOwner is one too: its registry gets a fresh start, or every earlier test's
 * application would hear this one's foreground and background (and reach for the devices).
 */
class TestApp : IxvonoApp() {
    /**
     * Cleared so the next AndroidViewModelFactory.getInstance builds a factory over this test's
     * application, not an earlier one.
     */
    override fun onCreate() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val process = ProcessLifecycleOwner.get()
        // Replaced before super.onCreate, so whatever the app adds to the process lifecycle lands
        // on the fresh registry.
        ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }
            .set(process, LifecycleRegistry(process))
        super.onCreate()
        // Blocks until the stored user is cleared, so no test code runs while an earlier sign-in
        // is still readable.
        runBlocking { prefsManager.clearUser() }
    }
}
