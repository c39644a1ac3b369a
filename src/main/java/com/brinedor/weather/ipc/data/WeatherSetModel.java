/*
 * Turns the weather server's JSON answer into a current-weather model and a daily-forecast model,
 * and keeps the raw text alongside them. The constructor parses the text at once, so an object
 * exists only if both parts parsed. Across a Parcel only the text travels: writeToParcel writes
 * it, and CREATOR rebuilds both models by running the same constructor on the text it reads back.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather and the daily forecast, built from the weather server's JSON answer. It
 * travels as that text.
 */
public class WeatherSetModel implements Parcelable {
    /**
     * Kept so that writeToParcel can send the answer as plain text instead of flattening each
     * model.
     */
    private final String json;
    private final WeatherModel weatherModel;
    private final WeatherDailyModel dailyModel;

    /**
     * @throws IllegalArgumentException when the text is not a weather answer
     */
    public WeatherSetModel(String json) {
        this.json = json;
        try {
            // Both keys are required: a missing "weather" object or "daily" array, or a malformed
            // field inside either, throws JSONException here.
            JSONObject root = new JSONObject(json);
            weatherModel = new WeatherModel(root.getJSONObject("weather"));
            dailyModel = new WeatherDailyModel(root.getJSONArray("daily"));
        } catch (JSONException e) {
            // The cause is kept on the unchecked exception, so callers need no JSONException
            // handling and can still see which field failed.
            throw new IllegalArgumentException("not a weather answer", e);
        }
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        // The parcel holds only a string and no file descriptors, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are ignored; the receiving side reparses this text, so a parcel made from text
        // that parsed once parses again.
        dest.writeString(json);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel source) {
            // Reading goes back through the parsing constructor, so a text that no longer parses
            // throws IllegalArgumentException here.
            return new WeatherSetModel(source.readString());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
