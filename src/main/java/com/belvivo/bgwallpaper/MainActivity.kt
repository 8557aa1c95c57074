/*
 * Hosts the Flutter UI and registers two method channels: one copies an image file into the shared
 * photo collection, the other turns a chosen video into a wallpaper. A video request first copies
 * the file into app storage and records its path in shared preferences, then applies it to the
 * home screen, the lock screen or both. For the home screen it first tries a reflective direct
 * switch to VideoWallpaperService and polls until that is the active wallpaper. If the direct
 * switch fails, it opens the system live-wallpaper picker, and that outcome comes back through
 * onActivityResult using the single pendingResult slot. Calls are answered with a status string on
 * success paths or with result.error for bad arguments and I/O failures.
 */
package com.belvivo.bgwallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.core.splashscreen.SplashScreen
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream

class MainActivity : FlutterActivity() {

    companion object {
        private const val TAG = "VideoWallpaper"
        private const val CHANNEL = "com.belvivo.bgwallpaper/video_wallpaper"
        /**
         * Request code that links the picker launch to its onActivityResult callback; results with
         * any other request code are ignored here.
         */
        private const val REQUEST_SET_VIDEO_WALLPAPER = 9527

        /**
         * Status strings sent to Dart as success values; argument and I/O problems use
         * result.error instead.
         */
        private const val STATUS_APPLIED = "applied"
        private const val STATUS_NEED_CONFIRM = "need_confirm"
        private const val STATUS_FAILED = "failed"
    }

    /**
     * Holds the channel result while the system picker is open. It is a single slot, so only the
     * most recent picker launch's result is kept, and it is cleared as soon as it is answered.
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Created and attached in configureFlutterEngine, so these must not be touched before the
     * engine is configured.
     */
    private lateinit var adBridge: NativePangleAdBridge
    private lateinit var deviceInfoBridge: DeviceInfoBridge
    private lateinit var umengAnalyticsBridge: UmengAnalyticsBridge
    private lateinit var tobidAdBridge: TobidAdBridge

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 穿山甲原生广告桥接
        adBridge = NativePangleAdBridge(this, flutterEngine)
        adBridge.attach()

        // 设备信息桥接
        deviceInfoBridge = DeviceInfoBridge(this, flutterEngine)
        deviceInfoBridge.attach()

        // 友盟统计桥接
        umengAnalyticsBridge = UmengAnalyticsBridge(this, flutterEngine)
        umengAnalyticsBridge.attach()

        // Tobid 广告桥接
        tobidAdBridge = TobidAdBridge(this, flutterEngine)
        tobidAdBridge.attach()

        // 保存到系统相册的 MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "com.belvivo.bgwallpaper/gallery_saver")
            .setMethodCallHandler { call, result ->
                if (call.method == "saveImageToGallery") {
                    // A missing or empty path is rejected as INVALID_ARG before any file access.
                    val path = call.argument<String>("path")
                    if (path.isNullOrEmpty()) {
                        result.error("INVALID_ARG", "path is null or empty", null)
                        return@setMethodCallHandler
                    }
                    saveImageToGallery(path, result)
                } else {
                    result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "setVideoWallpaper" -> {
                        val path = call.argument<String>("path")
                        // When Dart omits type it defaults to 1, home screen only; other unknown
                        // values are rejected later in setVideoWallpaper.
                        val type = call.argument<Int>("type") ?: 1
                        if (path.isNullOrEmpty()) {
                            result.error("INVALID_ARG", "path is null or empty", null)
                            return@setMethodCallHandler
                        }
                        setVideoWallpaper(path, type, result)
                    }
                    "openWallpaperPicker" -> {
                        // Opens the picker directly, without copying a video or updating the
                        // stored path.
                        launchLiveWallpaperPicker(result)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * 桌面壁纸入口：优先反射 WallpaperManager.setWallpaperComponent 直接切换，
     * 反射不可用时弹系统动态壁纸选择页。
     */
    private fun applyHomeVideoWallpaper(result: MethodChannel.Result) {
        // A true return only means the reflective call did not throw; verifyApplied then answers
        // the result asynchronously after checking the active wallpaper.
        if (applyLiveWallpaperDirectly()) {
            verifyApplied(result)
            return
        }
        Log.w(TAG, "reflection unavailable, launch system picker directly")
        launchLiveWallpaperPicker(result)
    }

    /**
     * 反射调 WallpaperManager.setWallpaperComponent(ComponentName) 直接把当前激活壁纸
     * 切到 VideoWallpaperService，不弹系统确认页，返回 true 表示调用本身成功（未抛异常）。
     * 调用成功后再用 [isOurLiveWallpaperActive] 验证是否真的切上了。
     */
    private fun applyLiveWallpaperDirectly(): Boolean {
        return try {
            val component = ComponentName(this, VideoWallpaperService::class.java)
            val wm = WallpaperManager.getInstance(this)
            // getDeclaredMethod looks the method up on WallpaperManager itself, and isAccessible
            // lets it be invoked even when it is not public.
            val method = WallpaperManager::class.java
                .getDeclaredMethod("setWallpaperComponent", ComponentName::class.java)
            method.isAccessible = true
            method.invoke(wm, component)
            Log.d(TAG, "setWallpaperComponent invoke ok")
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "setWallpaperComponent denied by security: ${e.message}")
            false
        } catch (e: NoSuchMethodException) {
            // 定制 ROM 可能没有这个方法，由调用方降级走系统选择页
            Log.w(TAG, "setWallpaperComponent not found on this OEM: ${e.message}")
            false
        } catch (e: Exception) {
            Log.e(TAG, "setWallpaperComponent failed", e)
            false
        }
    }

    /**
     * 当前激活的系统壁纸是否就是本 App 的 [VideoWallpaperService]。
     */
    private fun isOurLiveWallpaperActive(): Boolean {
        return try {
            val wm = WallpaperManager.getInstance(this)
            @Suppress("DEPRECATION")
            val info = wm.wallpaperInfo ?: return false
            val ourComponent = ComponentName(this, VideoWallpaperService::class.java)
            val service = info.serviceName ?: return false
            // Both the package and the service must match. For example, package
            // com.belvivo.bgwallpaper with service com.belvivo.bgwallpaper.VideoWallpaperService
            // matches, but the same service name under another package does not.
            val matched = info.packageName == ourComponent.packageName &&
                (service == ourComponent.className ||
                    service == VideoWallpaperService::class.java.name ||
                    service.endsWith(".VideoWallpaperService"))
            Log.d(TAG, "wallpaper check pkg=${info.packageName} service=$service matched=$matched")
            matched
        } catch (e: Exception) {
            Log.e(TAG, "isOurLiveWallpaperActive failed", e)
            false
        }
    }

    /**
     * 弹系统动态壁纸选择页，让用户手动确认，结果在 onActivityResult 里回传。
     */
    private fun launchLiveWallpaperPicker(result: MethodChannel.Result) {
        try {
            // The extra names our service, so the picker opens with that component preselected
            // instead of the full list.
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(this@MainActivity, VideoWallpaperService::class.java)
                )
            }
            // Stored before launching so onActivityResult can find it; if the launch throws, it is
            // cleared and the error is answered at once.
            pendingResult = result
            startActivityForResult(intent, REQUEST_SET_VIDEO_WALLPAPER)
        } catch (e: Exception) {
            pendingResult = null
            Log.e(TAG, "launchLiveWallpaperPicker failed", e)
            result.error("LAUNCH_FAILED", e.message, null)
        }
    }

    /**
     * 把用户选中的视频拷到 App 私有目录，作为壁纸来源。
     */
    private fun persistVideoFile(sourcePath: String): String? {
        return try {
            val source = File(sourcePath)
            if (!source.exists()) {
                Log.e(TAG, "source not exists: $sourcePath")
                return null
            }
            // If the directory cannot be created, copyTo throws and the method returns null.
            val targetDir = File(filesDir, "video_wallpaper").apply {
                if (!exists()) mkdirs()
            }
            // The name is fixed, so each new video overwrites the previous one and the stored path
            // stays the same across calls.
            val target = File(targetDir, "current_wallpaper.mp4")
            source.copyTo(target, overwrite = true)
            target.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "persistVideoFile failed", e)
            null
        }
    }

    /**
     * 把壁纸图片通过 MediaStore 保存到系统相册。version 29+ 写入 Pictures 下的公共目录，
     * 写入期间标记 IS_PENDING。
     */
    private fun saveImageToGallery(sourcePath: String, result: MethodChannel.Result) {
        try {
            val source = File(sourcePath)
            if (!source.exists()) {
                result.error("FILE_NOT_FOUND", "file not exists: $sourcePath", null)
                return
            }

            // The base name is kept; png and webp keep their type, anything else is saved as jpg,
            // e.g. /x/abc.jpeg becomes abc.jpg.
            val extension = source.extension.lowercase().takeIf { it == "png" || it == "webp" } ?: "jpg"
            val displayName = "${source.nameWithoutExtension}.$extension"

            val contentResolver = applicationContext.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, if (extension == "jpg") "image/jpeg" else "image/$extension")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 指定公共目录：相册 → Pictures/
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/半格壁纸")
                    // IS_PENDING = 1 keeps the new entry hidden from other apps until it is reset
                    // to 0 after the bytes are copied.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val imageUri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            if (imageUri == null) {
                result.error("INSERT_FAILED", "ContentResolver.insert returned null", null)
                return
            }

            // use closes both streams even if the copy throws; a null output stream ends the call
            // with OPEN_OUTPUT_STREAM_FAILED.
            contentResolver.openOutputStream(imageUri)?.use { out ->
                FileInputStream(source).use { inputStream ->
                    inputStream.copyTo(out)
                }
            } ?: run {
                result.error("OPEN_OUTPUT_STREAM_FAILED", "openOutputStream returned null", null)
                return
            }

            // Reset only on Q and later, matching where it was set; before Q the entry is visible
            // as soon as it is inserted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val update = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                contentResolver.update(imageUri, update, null, null)
            }

            Log.d(TAG, "saveImageToGallery ok: $displayName -> $imageUri")
            result.success(displayName)
        } catch (e: Exception) {
            Log.e(TAG, "saveImageToGallery failed: $sourcePath", e)
            result.error("SAVE_FAILED", e.message, null)
        }
    }

    /**
     * 用 MediaMetadataRetriever 抽视频首帧，写入 FLAG_LOCK 把锁屏壁纸切到该帧。
     * 抽帧失败 / setBitmap 抛异常 → 返回 false。
     */
    private fun setLockWallpaperFromVideo(videoPath: String): Boolean {
        // Released in finally on every path, including the early return when no frame is decoded.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath)
            // Time 0 with OPTION_CLOSEST_SYNC picks the sync frame nearest the start, i.e. the
            // first keyframe.
            val bitmap: Bitmap = retriever.getFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            ) ?: return false
            val wm = WallpaperManager.getInstance(this)
            // A null crop hint uses the whole bitmap, and FLAG_LOCK limits the change to the lock
            // screen.
            wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
            true
        } catch (e: Exception) {
            Log.e(TAG, "setLockWallpaperFromVideo failed", e)
            false
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    /**
     * 把视频拷到 App 私有目录并记下路径，再按类型设置壁纸。
     *
     * @param type 1=仅桌面；2=仅锁屏；3=全部
     */
    private fun setVideoWallpaper(path: String, type: Int, result: MethodChannel.Result) {
        try {
            val persisted = persistVideoFile(path) ?: run {
                result.error("COPY_FAILED", "无法复制视频文件", null)
                return
            }
            Log.d(TAG, "persisted video path=$persisted, type=$type")
            // The path is saved before any wallpaper is applied, so it is recorded even when
            // applying later fails.
            applicationContext.getSharedPreferences(VideoWallpaperService.PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(VideoWallpaperService.KEY_VIDEO_PATH, persisted)
                .apply()

            when (type) {
                1 -> applyHomeVideoWallpaper(result)
                2 -> {
                    val ok = setLockWallpaperFromVideo(persisted)
                    result.success(if (ok) STATUS_APPLIED else STATUS_FAILED)
                }
                3 -> {
                    // For type 3 the lock-screen outcome is not reported; the answer comes only
                    // from the home-screen step.
                    setLockWallpaperFromVideo(persisted)
                    applyHomeVideoWallpaper(result)
                }
                else -> result.error("INVALID_ARG", "unknown type: $type", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "setVideoWallpaper failed", e)
            result.error("SET_FAILED", e.message, null)
        }
    }

    /**
     * 切完成后轮询 [WallpaperManager.wallpaperInfo] 验证是否真的生效。
     * 验证通过回 "applied"；轮询耗尽仍未生效但 reflection 调用本身没抛异常，也回 "applied"。
     */
    private fun verifyApplied(
        result: MethodChannel.Result,
        attempt: Int = 0,
        maxAttempts: Int = 6,
        delayMs: Long = 500L,
    ) {
        // Re-checks itself through postDelayed. With the defaults it checks at 0, 0.5, 1.0 … 3.0
        // s, seven checks in all, then answers applied even if no match was seen.
        if (isOurLiveWallpaperActive()) {
            Log.d(TAG, "direct apply verified at attempt=$attempt")
            result.success(STATUS_APPLIED)
            return
        }
        if (attempt >= maxAttempts) {
            Log.w(TAG, "verify timeout but reflection ok, treat as applied")
            result.success(STATUS_APPLIED)
            return
        }
        // Posting to the decor view runs each re-check on the main thread, where the channel
        // result is answered.
        window.decorView.postDelayed(
            { verifyApplied(result, attempt + 1, maxAttempts, delayMs) },
            delayMs
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SET_VIDEO_WALLPAPER) {
            // Null means no picker request is outstanding, so a stray callback is ignored.
            val result = pendingResult ?: return
            pendingResult = null
            val status = when {
                // RESULT_OK counts as applied; any other code still counts as applied if the
                // active wallpaper is ours.
                resultCode == Activity.RESULT_OK -> STATUS_APPLIED
                isOurLiveWallpaperActive() -> STATUS_APPLIED
                else -> STATUS_FAILED
            }
            result.success(status)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 冷启动 splash，必须在 super.onCreate 之前调。
        SplashScreen.installSplashScreen(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // 友盟页面 / 会话统计
        UmengAnalyticsBridge.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        UmengAnalyticsBridge.onPause(this)
    }
}
