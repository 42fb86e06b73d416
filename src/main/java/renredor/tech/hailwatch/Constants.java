package renredor.tech.hailwatch;

/**
 * Names of the poll request extras that start WeatherService, and of the broadcast it sends.
 */
public final class Constants {

    /**
     * LOCATION_EXTRA is a boolean: true polls by the float LAT_EXTRA and LONG_EXTRA, false by
     * ZIP_EXTRA and COUNTRY_EXTRA.
     */
    public static final String LOCATION_EXTRA = "LOCATION_EXTRA";
    public static final String LAT_EXTRA = "LAT_EXTRA";
    public static final String LONG_EXTRA = "LONG_EXTRA";
    public static final String ZIP_EXTRA = "ZIP_EXTRA";
    public static final String COUNTRY_EXTRA = "COUNTRY_EXTRA";
    public static final String DAYS_AHEAD_EXTRA = "DAYS_AHEAD_EXTRA";
    public static final String TIMES_A_DAY_EXTRA = "TIMES_A_DAY_EXTRA";

    public static final String WEATHER_ACTION = "renredor.tech.hailwatch.WEATHER_ACTION";
    /**
     * Holds a string ArrayList of messages.
     */
    public static final String WEATHER_EXTRA = "WEATHER_EXTRA";
}
