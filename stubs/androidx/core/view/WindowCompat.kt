/*
 * Stand-in for the androidx.core.view members the ad bridge calls (androidx is not served here),
 * doing their work on the platform's Window API (API 30 and up).
 */
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}

class WindowInsetsCompat {
    object Type {
        @JvmStatic
        fun navigationBars(): Int = WindowInsets.Type.navigationBars()
    }
}

class WindowInsetsControllerCompat(private val window: Window, view: View) {
    fun hide(types: Int) {
        window.insetsController?.hide(types)
    }

    var systemBarsBehavior: Int
        get() = window.insetsController?.systemBarsBehavior ?: WindowInsetsController.BEHAVIOR_DEFAULT
        set(value) {
            window.insetsController?.systemBarsBehavior = value
        }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
