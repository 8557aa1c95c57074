/* Stand-in for androidx.core.splashscreen (not served here): installing it applies nothing. */
package androidx.core.splashscreen

import android.app.Activity

class SplashScreen private constructor() {
    companion object {
        @JvmStatic
        fun installSplashScreen(activity: Activity): SplashScreen = SplashScreen()
    }
}
