package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.brinedor.weather.widget.App;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Decodes the skin image stored at the asset path key.
     */
    public static Bitmap load(String key) {
        // The key is a full asset path such as "skins/blue.png"; the application must already be
        // created.
        try (InputStream in = App.getInstance().getAssets().open(key)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("no skin " + key, e);
        }
    }

    /**
     * Shrinks the bitmap factor times in each direction.
     */
    public static Bitmap scale(Bitmap bitmap, int factor) {
        // factor must be positive. The floor of 1 keeps tiny bitmaps valid: 64 x 40 at 2 gives 32
        // x 20, at 100 gives 1 x 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / factor),
                Math.max(1, bitmap.getHeight() / factor), true);
    }

    /**
     * Draws the text into a bitmap just big enough for it. The height comes from the text size,
     * with a quarter of it below the baseline.
     */
    public static Bitmap renderText(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // Integer height: 40 px text gives 50 rows, with the baseline at 40 and 10 rows below for
        // descenders.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, sizePx * 5 / 4), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, sizePx, paint);
        return bitmap;
    }
}
