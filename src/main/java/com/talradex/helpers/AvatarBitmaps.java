/*
 * Renders a one-character avatar into a new square ARGB_8888 bitmap. One variant draws a circle in
 * the theme's primary color; the other fills the whole square with a color the caller passes. Both
 * then center the first character of the text in white on top. Each call allocates its own bitmap,
 * canvas and paints, so calls share no state.
 */
package com.talradex.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

import com.mikepenz.fastadapter.R;

public class AvatarBitmaps {
    /**
     * The size is converted from dp to pixels with the display density. At 40 dp and density 2.0
     * this gives an 80×80 bitmap, a circle of radius 40 centered at (40,40) that touches every
     * edge, and a text size of (int)(40 × 1.25) = 50.
     */
    public static Bitmap createLetterAvatar(Context context, float sizeDp, String letter) {

        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = context.getTheme();
        // With resolveRefs set to true, a reference to a color resource is followed to its value,
        // and the resulting data is used as a color int.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        @ColorInt int color = typedValue.data;

        final float scale = context.getResources().getDisplayMetrics().density;

        float radius = (sizeDp * scale);
        float center = radius / 2;

        Bitmap bitmap = Bitmap.createBitmap((int) radius, (int) radius, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bitmap is cleared to fully transparent, so the corners outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        //draw oval
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawCircle(center, center, center, paint);
        // Null or empty text becomes "?", and longer text is cut to its first char.
        letter = letter == null || letter.length() == 0 ? "?" : letter;
        letter = letter.substring(0, 1);
        //write letter
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize((int) (center * 1.25));
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        Rect textBounds = new Rect();
        textPaint.getTextBounds(letter, 0, letter.length(), textBounds);
        // Text bounds are measured relative to the drawing origin on the baseline. Subtracting
        // their center from the bitmap center therefore puts the glyph's visual middle at the
        // middle of the bitmap, whatever its ascent or descent.
        float x = center - textBounds.exactCenterX();
        float y = center - textBounds.exactCenterY();
        canvas.drawText(letter, x, y, textPaint); //(x,y) are coordinates of the left-bottom corner of the text
        return bitmap;
    }

    /**
     * Here sizeDp is used directly as the pixel size, with no density scaling. drawPaint covers
     * the whole square rather than a circle. A size of 48 gives a 48×48 bitmap with text size
     * (int)(24 × 1.25) = 30.
     */
    public static Bitmap createColorAvatar(Context context, float sizeDp, String letter, int color) {

        float radius = sizeDp;
        float center = radius / 2;

        Bitmap bitmap = Bitmap.createBitmap((int) radius, (int) radius, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);
        //fill
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawPaint(paint);

        letter = letter == null || letter.length() == 0 ? "?" : letter;
        letter = letter.substring(0, 1);
        //write letter
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize((int) (center * 1.25));
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        Rect textBounds = new Rect();
        textPaint.getTextBounds(letter, 0, letter.length(), textBounds);
        float x = center - textBounds.exactCenterX();
        float y = center - textBounds.exactCenterY();
        canvas.drawText(letter, x, y, textPaint); //(x,y) are coordinates of the left-bottom corner of the text

        return bitmap;
    }
}
