/*
 * Holds the current conditions read from one JSON object: city, description, icon id and
 * temperature. Every field is required by the constructor, and Celsius is the stored unit; the
 * static toFahrenheit converts it and is shared with the daily forecast.
 */
package com.brinedor.weather.ipc.data.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather, from the "weather" object of the server's answer. Temperatures are in
 * Celsius.
 */
public class WeatherModel {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    /**
     * A missing key or a value of the wrong type throws JSONException, so no half-filled model is
     * built.
     */
    public WeatherModel(JSONObject json) throws JSONException {
        city = json.getString("city");
        weatherDesc = json.getString("weatherDesc");
        weatherIconID = json.getInt("weatherIconID");
        currentTemp = json.getDouble("currentTemp");
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    /**
     * Converted on each call from the stored Celsius value.
     */
    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    public static double toFahrenheit(double celsius) {
        // Multiplying first keeps the arithmetic in double, where 9 / 5 on its own would be the
        // int 1; for example 25 gives 25 * 9 = 225, then 45, then 77.
        return celsius * 9 / 5 + 32;
    }
}
