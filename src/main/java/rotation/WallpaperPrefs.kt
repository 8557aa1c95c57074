package rotation

import android.content.Context
import org.json.JSONObject

/**
 * A saved rotation: the image files to rotate through and when and where to apply them.
 */
class RotationConfig(
    val imagePaths: List<String>,
    val enabled: Boolean,
    val isIntervalRotation: Boolean,
    val intervalMinutes: Int,
    val isLockScreenRotation: Boolean,
    val isHomeScreenRotation: Boolean,
)

/**
 * The rotation's preferences. The config is kept as one JSON string under [KEY_CONFIG], e.g.
 * {"imagePaths":["/a.jpg","/b.jpg"],"enabled":true,"isIntervalRotation":true,
 * "intervalMinutes":30,"isLockScreenRotation":false,"isHomeScreenRotation":true}.
 */
class WallpaperPrefs(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadConfig(): RotationConfig? {
        val json = prefs.getString(KEY_CONFIG, null) ?: return null
        return try {
            val o = JSONObject(json)
            val paths = o.optJSONArray("imagePaths")
            RotationConfig(
                imagePaths = List(paths?.length() ?: 0) { paths!!.getString(it) },
                enabled = o.optBoolean("enabled"),
                isIntervalRotation = o.optBoolean("isIntervalRotation"),
                intervalMinutes = o.optInt("intervalMinutes"),
                isLockScreenRotation = o.optBoolean("isLockScreenRotation"),
                isHomeScreenRotation = o.optBoolean("isHomeScreenRotation"),
            )
        } catch (e: Exception) {
            null
        }
    }

    fun isEnabled(): Boolean = loadConfig()?.enabled ?: false

    fun setNextRunTime(timeMs: Long) {
        prefs.edit().putLong(KEY_NEXT_RUN_TIME, timeMs).apply()
    }

    /** The position in the image list of the next image to apply. */
    var nextIndex: Int
        get() = prefs.getInt(KEY_NEXT_INDEX, 0)
        set(value) = prefs.edit().putInt(KEY_NEXT_INDEX, value).apply()

    companion object {
        const val PREFS_NAME = "wallpaper_rotation"
        const val KEY_CONFIG = "config"
        const val KEY_NEXT_RUN_TIME = "next_run_time"
        const val KEY_NEXT_INDEX = "next_index"
    }
}
