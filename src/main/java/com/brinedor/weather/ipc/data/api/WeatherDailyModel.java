/*
 * Builds the day-by-day forecast from a JSON array, one WeatherDailyInfo per element, in array
 * order. Each element must carry dt, tempMax, tempMin and weatherIconID; the first element that
 * lacks one aborts the whole build with JSONException. Temperatures are stored as given, and the
 * Fahrenheit getters convert on each call through WeatherModel.toFahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily forecast, from the "daily" array of the server's answer, today first.
 */
public class WeatherDailyModel {
    /**
     * Index i of this list holds element i of the array; an empty array leaves it empty.
     */
    private final List<WeatherDailyInfo> weathers = new ArrayList<>();

    public WeatherDailyModel(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            weathers.add(new WeatherDailyInfo(json.getJSONObject(i)));
        }
    }

    /**
     * Returns the list the model holds, not a copy, so a caller that changes it changes the model.
     */
    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One day; dt is in Unix seconds, temperatures in Celsius.
     */
    public static class WeatherDailyInfo {
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        /**
         * Package-private, so days are created only while a WeatherDailyModel parses its array.
         */
        WeatherDailyInfo(JSONObject json) throws JSONException {
            // getLong accepts a number or a numeric string; anything else throws JSONException.
            dt = json.getLong("dt");
            tempMax = json.getDouble("tempMax");
            tempMin = json.getDouble("tempMin");
            weatherIconID = json.getInt("weatherIconID");
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Computed on each call, not stored; for example a tempMax of 20 gives 20 * 9 / 5 + 32 =
         * 68.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
