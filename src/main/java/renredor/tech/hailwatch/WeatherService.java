/*
 * Reads location and schedule settings from each incoming intent, schedules the next run through
 * AlarmHelper, then asks the OpenWeatherMap API for either current weather or a 3-hour-block
 * forecast. The request goes out by GPS coordinates or by zip and country. onHandleIntent builds
 * the Retrofit client, copies the extras into fields and picks one of four request methods. Each
 * of those enqueues an asynchronous call whose callback turns the response into hail messages
 * through extractWeather or extractForecast, then broadcasts them with WEATHER_ACTION.
 */
package renredor.tech.hailwatch;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WeatherService extends IntentService {

    public static final String LOG_TAG = WeatherService.class.getSimpleName();
    public static final String BASE_URL = "https://api.openweathermap.org/data/2.5/";

    /**
     * The Retrofit client and all settings fields below are rebuilt or overwritten on every
     * onHandleIntent, so no value carries over from one intent to the next.
     */
    private OpenWeatherApi apiService;
    private Retrofit retrofit;
    private boolean useGps = false;
    private float latitude = 0, longitude = 0;
    private String zipCode = "", countryCode = "";
    private int daysAhead = 0;
    private int timesADay = 0;
    /**
     * Caps how far extractForecast reads: days * STRIDE blocks, so 2 days covers list indices 0 to
     * 15.
     */
    private final int STRIDE = 8; // 8 3-hour blocks in 24-hour period

    public WeatherService() {
        super("WeatherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // appends the app id to every request
        Interceptor appIdInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // Runs for every call made through this client and appends the APPID query
                // parameter, read from a string resource, to whatever URL Retrofit built.
                Request request = chain.request();
                HttpUrl url = request.url();
                url = url.newBuilder()
                        .addQueryParameter("APPID", getResources().getString(R.string.openweathermap_app_id))
                        .build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        };

        // Registered as an application interceptor, so the key is added before the request is
        // sent.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.interceptors().add(appIdInterceptor);
        OkHttpClient client = httpClient.build();
        // The base URL ends with a slash, so relative endpoint paths resolve under data/2.5/. Gson
        // maps the JSON bodies into WeatherModel or ForecastModel.
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        apiService = retrofit.create(OpenWeatherApi.class);

        // Absent keys come back as the Bundle defaults: false, 0, or null for the strings.
        Bundle extras = intent.getExtras();
        useGps = extras.getBoolean(Constants.LOCATION_EXTRA);
        latitude = extras.getFloat(Constants.LAT_EXTRA);
        longitude = extras.getFloat(Constants.LONG_EXTRA);
        zipCode = extras.getString(Constants.ZIP_EXTRA);
        countryCode = extras.getString(Constants.COUNTRY_EXTRA);
        daysAhead = extras.getInt(Constants.DAYS_AHEAD_EXTRA);
        timesADay = extras.getInt(Constants.TIMES_A_DAY_EXTRA);

        // set up the next alarm
        AlarmHelper alarmHelper = new AlarmHelper(getApplicationContext());
        // Uses elapsedRealtime, which counts time since boot including sleep, so the delay does
        // not shift when the wall clock changes.
        long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
        // 0 adds 24 h, 1 adds 12 h, 2 adds 6 h and 3 adds 1 h. Any other value adds nothing, so
        // the alarm gets the current time. For example, timesADay 2 at 1,000,000 ms gives
        // 1,000,000 + 21,600,000 = 22,600,000 ms.
        switch (timesADay) {
            case 0:
                elapsedRealtimeMillis += TimeUnit.HOURS.toMillis(24);
                break;
            case 1:
                elapsedRealtimeMillis += TimeUnit.HOURS.toMillis(12);
                break;
            case 2:
                elapsedRealtimeMillis += TimeUnit.HOURS.toMillis(6);
                break;
            case 3:
                elapsedRealtimeMillis += TimeUnit.HOURS.toMillis(1);
                break;
        }
        // The next alarm is scheduled before any request starts, so it is set whatever the network
        // call later does.
        alarmHelper.scheduleDelayedAlarm(elapsedRealtimeMillis);

        // useGps picks coordinates over zip, and daysAhead above zero picks the forecast over
        // current weather. This gives four combinations.
        if (useGps && daysAhead > 0)
            forecastByGps(latitude, longitude, daysAhead);
        else if (useGps)
            weatherByGps(latitude, longitude);
        else if (daysAhead > 0)
            forecastByZip(zipCode, countryCode, daysAhead);
        else
            weatherByZip(zipCode, countryCode);
    }

    private void weatherByGps(float lat, float lng) {
        Log.d(LOG_TAG, "weatherByGps " + lat + " " + lng);
        Call<WeatherModel> clientCall = apiService.weatherByLatLng(lat, lng);
        // enqueue returns at once. The response arrives later in onResponse or onFailure, not in
        // this method.
        clientCall.enqueue(new Callback<WeatherModel>() {
            @Override
            public void onResponse(Call<WeatherModel> call, retrofit2.Response<WeatherModel> response) {
                WeatherModel weatherModel = response.body();
                Intent intent = new Intent();
                intent.setAction(Constants.WEATHER_ACTION);
                if (weatherModel != null) {
                    // Only the first weather entry's id is checked. When it is not the hail id,
                    // nothing is broadcast.
                    if (weatherModel.getWeather().get(0).getId() == 906) { // hailing
                        intent.putStringArrayListExtra(Constants.WEATHER_EXTRA, extractWeather(weatherModel));
                        getApplicationContext().sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<WeatherModel> call, Throwable t) {
                Log.d(LOG_TAG, "Response failed " + t.getMessage());
            }
        });
    }

    private void weatherByZip(String zip, final String country) {
        Log.d(LOG_TAG, "weatherByZip " + zip + " " + country);
        // The location is sent as one string, zip and country joined by a comma, for example
        // "10001,us".
        Call<WeatherModel> clientCall = apiService.weatherByZip(zip + "," + country);
        clientCall.enqueue(new Callback<WeatherModel>() {
            @Override
            public void onResponse(Call<WeatherModel> call, retrofit2.Response<WeatherModel> response) {
                WeatherModel weatherModel = response.body();
                Intent intent = new Intent();
                intent.setAction(Constants.WEATHER_ACTION);
                if (weatherModel != null) {
                    if (weatherModel.getWeather().get(0).getId() == 906) { // hailing
                        intent.putStringArrayListExtra(Constants.WEATHER_EXTRA, extractWeather(weatherModel));
                        getApplicationContext().sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<WeatherModel> call, Throwable t) {
                Log.d(LOG_TAG, "Response failed " + t.getMessage());
            }
        });
    }

    private void forecastByGps(float lat, float lng, int days) {
        Log.d(LOG_TAG, "forecastByGps " + lat + " " + lng + " ahead " + days);
        Call<ForecastModel> clientCall = apiService.forecastByLatLng(lat, lng);
        clientCall.enqueue(new Callback<ForecastModel>() {
            @Override
            public void onResponse(Call<ForecastModel> call, retrofit2.Response<ForecastModel> response) {
                ForecastModel forecastModel = response.body();
                Intent intent = new Intent();
                intent.setAction(Constants.WEATHER_ACTION);
                // A null body skips extraction but still falls through to the broadcast, which
                // then carries the action with no WEATHER_EXTRA. A non-null body with no hail
                // blocks returns early and sends nothing.
                if (forecastModel != null) {
                    ArrayList<String> forecastMessages = extractForecast(forecastModel, days);
                    if (forecastMessages.isEmpty())
                        return;

                    intent.putStringArrayListExtra(Constants.WEATHER_EXTRA, forecastMessages);
                }
                getApplicationContext().sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<ForecastModel> call, Throwable t) {
                Log.d(LOG_TAG, "Response failed " + t.getMessage());
            }
        });
    }

    private void forecastByZip(String zip, final String country, int days) {
        Log.d(LOG_TAG, "forecastByZip " + zip + " " + country + " ahead " + days);
        Call<ForecastModel> clientCall = apiService.forecastByZip(zip + "," + country);
        clientCall.enqueue(new Callback<ForecastModel>() {
            @Override
            public void onResponse(Call<ForecastModel> call, retrofit2.Response<ForecastModel> response) {
                ForecastModel forecastModel = response.body();
                Intent intent = new Intent();
                intent.setAction(Constants.WEATHER_ACTION);
                // Same flow as forecastByGps: a null body broadcasts the bare action, and an empty
                // message list sends nothing.
                if (forecastModel != null) {
                    ArrayList<String> forecastMessages = extractForecast(forecastModel, days);
                    if (forecastMessages.isEmpty())
                        return;

                    intent.putStringArrayListExtra(Constants.WEATHER_EXTRA, forecastMessages);
                }
                getApplicationContext().sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<ForecastModel> call, Throwable t) {
                Log.d(LOG_TAG, "Response failed " + t.getMessage());
            }
        });
    }

    /**
     * Builds one message per weather entry, each with the city name and the device's current time
     * rather than any time from the response. Two entries give two identical strings.
     */
    private ArrayList<String> extractWeather(WeatherModel weatherModel) {
        List<WeatherModel.Weather> weathers = weatherModel.getWeather();
        ArrayList<String> messages = new ArrayList<>();
        Resources resources = getResources();

        // setLenient only affects parsing, so formatting the current date is unchanged by it. The
        // output uses the device's default time zone.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setLenient(false);
        Date date = new Date();

        // A null or empty weather list returns an empty message list.
        if (weathers != null && weathers.size() > 0)
            for (int i = 0; i < weathers.size(); i++)
                messages.add(String.format(resources.getString(R.string.notification_hail), weatherModel.getName(), formatter.format(date)));

        return messages;
    }

    /**
     * Walks the forecast blocks in order and keeps only the first days * STRIDE indices. For each
     * kept block, every weather entry with the hail id adds one message naming the city and that
     * block's dt_txt. For example, with days 1 and hail in block 3 only, indices 0 to 7 are read
     * and one message is returned. Blocks past the cap are still iterated but add nothing.
     */
    private ArrayList<String> extractForecast(ForecastModel forecastModel, int days) {
        List<ForecastModel.List> lists = forecastModel.getList();
        ArrayList<String> messages = new ArrayList<>();
        Resources resources = getResources();

        if (lists != null && lists.size() > 0)
            for (int i = 0; i < lists.size(); i++)
                if (i < days * STRIDE) { // only blocks within the requested number of days
                    ForecastModel.List list = lists.get(i);
                    List<ForecastModel.Weather> weathers = list.getWeather();
                    // A block can list several conditions, so one block can yield more than one
                    // message.
                    for (ForecastModel.Weather weather : weathers)
                        if (weather.getId() == 906) // hailing
                            messages.add(String.format(resources.getString(R.string.notification_hail), forecastModel.getCity().getName(), list.getDtTxt()));
                }

        return messages;
    }
}
