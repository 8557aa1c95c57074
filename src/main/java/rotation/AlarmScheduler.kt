package rotation

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.brinotor.async_wallpaper.WallpaperAlarmReceiver

object AlarmScheduler {

    /**
     * Arms the one interval alarm at now plus [minutes], delivered to [WallpaperAlarmReceiver].
     * The PendingIntent is always the same, so this replaces any earlier alarm.
     */
    fun scheduleNext(context: Context, minutes: Int) {
        val intent = Intent(context, WallpaperAlarmReceiver::class.java)
        val operation = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + minutes * 60_000L,
            operation,
        )
    }
}
