/*
 * Carries a temperature unit code as one immutable value, set once in the constructor and only
 * read afterwards.
 */
package com.brinedor.weather.ipc.data;

public class WeatherConfig {
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    /**
     * 0 Celsius, 1 Fahrenheit.
     */
    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
