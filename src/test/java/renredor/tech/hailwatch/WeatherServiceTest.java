/*
 * Checks WeatherService end to end against the local weather server and its sample places. Each
 * test builds a request and polls through HailWatch's helpers, then checks the broadcast hail
 * messages or the booked alarm. Robolectric gives each test a fresh application, so broadcasts and
 * alarms from one test are not seen in the next.
 */
package renredor.tech.hailwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renredor.tech.hailwatch.HailWatch.broadcast;
import static renredor.tech.hailwatch.HailWatch.nextAlarm;
import static renredor.tech.hailwatch.HailWatch.poll;
import static renredor.tech.hailwatch.HailWatch.request;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Polls run through WeatherService in Robolectric against the OpenWeatherMap stand-in's sample
 * places: Denver (80202) has hail now and in forecast blocks 0, 15 and 16; Miami (33101) is clear.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    @BeforeClass
    public static void startStub() throws Exception {
        // Reuses HailWatch's server start, so both test classes read the same places file.
        HailWatch.startStub();
    }

    /** Afternoon in the default time zone, where a 12-hour clock would show another hour. */
    @Before
    public void setAfternoon() {
        // The offset is 14 minus the current UTC hour, so local time reads 14:xx: at 09 UTC the
        // offset is +5, and the range -9 to +14 stays within Java's limits. A 12-hour hh pattern
        // would then print 02 and miss the 60-second check.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - LocalDateTime.now(ZoneOffset.UTC).getHour())));
    }

    @Test
    public void nextPollIsBookedWithTheSameRequest() throws Exception {
        // Index is the timesADay sent, value the expected delay: 0 gives 24 h, 2 gives 6 h, 4
        // gives 0 h.
        long[] hours = {24, 12, 6, 1, 0}; // timesADay 0 to 3, then one out of range
        for (int times = 0; times < hours.length; times++) {
            poll(request(false, 0, 0, "33101", "us", 0, times));
            ScheduledAlarm alarm = nextAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
            // Exact equality only holds if the elapsed-time clock has not moved between the
            // service's reading and this one.
            assertEquals(SystemClock.elapsedRealtime() + TimeUnit.HOURS.toMillis(hours[times]), alarm.getTriggerAtMs());
            // The saved intent shows that the alarm repeats the same request extras.
            Intent next = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("33101", next.getStringExtra(Constants.ZIP_EXTRA));
            assertEquals(times, next.getIntExtra(Constants.TIMES_A_DAY_EXTRA, -1));
        }
    }

    @Test
    public void noPollIsBookedWithoutThePollsPendingIntent() {
        // The service runs without the poll's PendingIntent ever being created, so AlarmHelper's
        // FLAG_NO_CREATE lookup gives null and no alarm is booked.
        Robolectric.buildIntentService(WeatherService.class, request(false, 0, 0, "33101", "us", 0, 0))
                .create().handleIntent();
        assertNull(nextAlarm());
    }

    @Test
    public void hailNowByZip() throws Exception {
        poll(request(false, 0, 0, "80202", "us", 0, 0));
        assertHailNowInDenver();
    }

    @Test
    public void hailNowByGps() throws Exception {
        // These coordinates pick Denver as the nearest listed place.
        poll(request(true, 39.7f, -105f, "", "", 0, 0));
        assertHailNowInDenver();
    }

    @Test
    public void forecastByZipHasHailBlocksInsideTheDaysOnly() throws Exception {
        poll(request(false, 0, 0, "80202", "us", 2, 0));
        assertForecastHailInDenver();
    }

    @Test
    public void forecastByGpsHasHailBlocksInsideTheDaysOnly() throws Exception {
        poll(request(true, 39.7f, -105f, "", "", 2, 0));
        assertForecastHailInDenver();
    }

    @Test
    public void clearPlaceBroadcastsNothing() throws Exception {
        poll(request(false, 0, 0, "33101", "us", 0, 0));
        poll(request(false, 0, 0, "33101", "us", 2, 0));
        // Both a current-weather poll and a two-day forecast poll for a clear place must leave no
        // broadcast within 3 s.
        assertNull(broadcast(3000));
    }

    private static List<String> messages() throws InterruptedException {
        Intent broadcast = broadcast(5000);
        // The broadcast is taken as the first one within 5 s, and its action is checked before its
        // message list is read.
        assertEquals(Constants.WEATHER_ACTION, broadcast.getAction());
        return broadcast.getStringArrayListExtra(Constants.WEATHER_EXTRA);
    }

    private static String hail(String time) {
        // Formats the hail notification string with the place name and a time.
        return RuntimeEnvironment.getApplication().getString(R.string.notification_hail, "Denver", time);
    }

    /** One message, stamped with the local time on a 24-hour clock. */
    private static void assertHailNowInDenver() throws Exception {
        List<String> messages = messages();
        assertEquals(1, messages.size());
        // The text with an empty time works as a prefix only while the time placeholder ends the
        // string resource.
        String prefix = hail("");
        assertTrue(messages.get(0), messages.get(0).startsWith(prefix));
        // The rest is parsed in the default zone set above, so it must be local time within a
        // minute of now.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(messages.get(0).substring(prefix.length())).getTime();
        assertTrue(messages.get(0), Math.abs(System.currentTimeMillis() - time) < 60000);
    }

    /** Two days are blocks 0 to 15, from the next 3-hour boundary of UTC on: block 16 is left out. */
    private static void assertForecastHailInDenver() throws Exception {
        LocalDateTime hour = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        // Next 3-hour UTC boundary: at 10:40 UTC the hour is 10:00, 10 % 3 is 1, so 09:00 plus 3
        // gives 12:00.
        LocalDateTime first = hour.minusHours(hour.getHour() % 3).plusHours(3);
        DateTimeFormatter dtTxt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Block 15 is 15 × 3 = 45 h after block 0. Block 16, at 48 h, falls outside two days.
        // dt_txt is compared as sent, without conversion to local time.
        assertEquals(Arrays.asList(hail(dtTxt.format(first)), hail(dtTxt.format(first.plusHours(45)))), messages());
    }
}
