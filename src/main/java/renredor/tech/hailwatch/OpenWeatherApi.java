/*
 * Declares Retrofit GET calls for current weather and the forecast, each by coordinates or by zip,
 * with the arguments sent as the lat, lon or zip query parameters.
 */
package renredor.tech.hailwatch;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The OpenWeatherMap calls, relative to WeatherService.BASE_URL; zip is "zip,country".
 */
public interface OpenWeatherApi {

    @GET("weather")
    Call<WeatherModel> weatherByLatLng(@Query("lat") float lat, @Query("lon") float lng);

    @GET("weather")
    Call<WeatherModel> weatherByZip(@Query("zip") String zip);

    @GET("forecast")
    Call<ForecastModel> forecastByLatLng(@Query("lat") float lat, @Query("lon") float lng);

    @GET("forecast")
    Call<ForecastModel> forecastByZip(@Query("zip") String zip);
}
