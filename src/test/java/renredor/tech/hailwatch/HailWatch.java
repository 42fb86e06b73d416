/*
 * Runs one poll of WeatherService under Robolectric against the local HTTPS weather server, with
 * the request read from system properties, and prints the hail messages broadcast within five
 * seconds and the next booked alarm. WeatherServiceTest shares its static helpers. The request is
 * built as an intent and sent through a PendingIntent, as the alarm would send it. The started
 * service is then run on it, and the broadcast and the alarm that the run leaves behind are read
 * back from Robolectric's shadows.
 */
package renredor.tech.hailwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

import openweathermap.OpenWeatherStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: one poll of WeatherService in its host, Robolectric, against the OpenWeatherMap
 * stand-in, on the request given as properties (zip, country, gps, lat, lon, days, times, places).
 */
@RunWith(RobolectricTestRunner.class)
public class HailWatch {

    /** Starts the stand-in, to which stubs/hosts points the API's host name. */
    @BeforeClass
    public static void startStub() throws Exception {
        // Without a places property the sample file stubs/places.txt is used.
        OpenWeatherStub.start(System.getProperty("places", "stubs/places.txt"));
    }

    /**
     * The extras carry the whole request, so a later poll can be rebuilt from the PendingIntent
     * alone.
     */
    static Intent request(boolean gps, float lat, float lon, String zip, String country, int days, int times) {
        return new Intent(RuntimeEnvironment.getApplication(), WeatherService.class)
                .putExtra(Constants.LOCATION_EXTRA, gps)
                .putExtra(Constants.LAT_EXTRA, lat)
                .putExtra(Constants.LONG_EXTRA, lon)
                .putExtra(Constants.ZIP_EXTRA, zip)
                .putExtra(Constants.COUNTRY_EXTRA, country)
                .putExtra(Constants.DAYS_AHEAD_EXTRA, days)
                .putExtra(Constants.TIMES_A_DAY_EXTRA, times);
    }

    /** Starts a poll as Android's alarm does, through its PendingIntent, and runs it in WeatherService. */
    static void poll(Intent request) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_UPDATE_CURRENT stores this request's extras in the PendingIntent, which is what the
        // FLAG_NO_CREATE lookup in AlarmHelper later finds and reuses for the next alarm.
        PendingIntent.getService(app, 0, request,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
        // send() only records the service start in Robolectric, so the intent is taken back here
        // and the service is run on it by hand, synchronously.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(WeatherService.class, started).create().handleIntent();
    }

    /** The first broadcast within the wait, or null when none came. */
    static Intent broadcast(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        // Checks every 20 ms until the deadline and returns the earliest recorded broadcast, so a
        // later one is never seen.
        while (System.currentTimeMillis() < end) {
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            if (!broadcasts.isEmpty())
                return broadcasts.get(0);
            Thread.sleep(20);
        }
        return null;
    }

    static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        // Gives null when no alarm is scheduled.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void run() throws Exception {
        // A missing property falls back to gps false, lat and lon 0, an empty zip and country, and
        // days and times 0.
        poll(request(Boolean.getBoolean("gps"), Float.parseFloat(System.getProperty("lat", "0")),
                Float.parseFloat(System.getProperty("lon", "0")), System.getProperty("zip", ""),
                System.getProperty("country", ""), Integer.getInteger("days", 0), Integer.getInteger("times", 0)));
        Intent broadcast = broadcast(5000);
        List<String> messages = broadcast == null ? null : broadcast.getStringArrayListExtra(Constants.WEATHER_EXTRA);
        System.out.println(messages == null ? "No hail alert within 5 s" : String.join("\n", messages));
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // The trigger time minus now, in hours: an alarm 86400000 ms ahead prints 24.0 h.
        System.out.println(alarm == null ? "No next poll booked" : "Next poll in "
                + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 3600000.0 + " h, request "
                + shadowOf(alarm.operation).getSavedIntent().getExtras());
    }
}
