package renredor.tech.hailwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Books the next poll: an alarm that fires the PendingIntent this poll was started through, so the
 * next poll repeats the same request.
 */
public class AlarmHelper {

    private final Context context;

    public AlarmHelper(Context context) {
        this.context = context;
    }

    /**
     * @param elapsedRealtimeMillis absolute time on the elapsed-realtime clock
     */
    public void scheduleDelayedAlarm(long elapsedRealtimeMillis) {
        // PendingIntents match without their extras: this hands back the one that carries the request
        PendingIntent operation = PendingIntent.getService(context, 0,
                new Intent(context, WeatherService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation == null) // not started by a poll: there is nothing to go on with
            return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Replaces any alarm already booked with this operation, so at most one next poll waits.
        // The clock counts deep sleep and wakes the device; set is inexact from API 19 on, so the
        // poll may come late.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtimeMillis, operation);
    }
}
