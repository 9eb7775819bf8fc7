/*
 * Forwards process-wide lifecycle changes to two callbacks once init has registered it with
 * ProcessLifecycleOwner.
 */
package com.ixvono.device.service

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * 进程前/后台切换监听（ProcessLifecycleOwner）：进入前台回调 [onForeground]，进入后台回调 [onBackground]。
 */
class AppLifecycleManager(
    context: Context,
    private val onForeground: () -> Unit,
    private val onBackground: () -> Unit,
) : DefaultLifecycleObserver {

    /** 在主线程调用一次（Application.onCreate）。 */
    fun init() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * The process reaches onStart when its first activity starts and onStop a short delay after
     * its last activity stops.
     */
    override fun onStart(owner: LifecycleOwner) = onForeground()

    override fun onStop(owner: LifecycleOwner) = onBackground()
}
