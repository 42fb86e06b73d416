/*
 * Holds the forecast JSON as Gson fills it by field name: the city's name and a list of
 * time-stamped blocks, each with condition ids.
 */
package renredor.tech.hailwatch;

import com.google.gson.annotations.SerializedName;

/**
 * The forecast answer: the city and its 3-hour blocks, each with its time and conditions.
 */
public class ForecastModel {

    private City city;
    /**
     * The nested class named List hides java.util.List in this file, so the JSON list type is
     * written with its full package name.
     */
    private java.util.List<List> list;

    public City getCity() {
        return city;
    }

    public java.util.List<List> getList() {
        return list;
    }

    public static class City {
        private String name;

        public String getName() {
            return name;
        }
    }

    public static class List {
        @SerializedName("dt_txt")
        private String dtTxt;
        private java.util.List<Weather> weather;

        public String getDtTxt() {
            return dtTxt;
        }

        public java.util.List<Weather> getWeather() {
            return weather;
        }
    }

    public static class Weather {
        private int id;

        public int getId() {
            return id;
        }
    }
}
