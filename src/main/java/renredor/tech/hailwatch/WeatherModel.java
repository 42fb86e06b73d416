package renredor.tech.hailwatch;

import java.util.List;

/**
 * The current weather answer: the place's name and its conditions.
 */
public class WeatherModel {

    private String name;
    private List<Weather> weather;

    public String getName() {
        return name;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    public static class Weather {
        /**
         * A condition code; Gson leaves 0 when the key is missing.
         */
        private int id;

        public int getId() {
            return id;
        }
    }
}
