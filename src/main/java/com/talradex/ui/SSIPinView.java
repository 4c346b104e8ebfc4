/*
 * Image view that overlays one main pin and any number of square sub-markers at positions given as
 * latitude and longitude. Setters project coordinates into source-image pixels with MapProjection
 * and store them; each redraw converts them to current view coordinates, so the markers follow
 * zoom and pan. Nothing is drawn over the image until it is ready.
 */
package com.talradex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.talradex.helpers.MapProjection;
import com.talradex.model.LatLng;
import com.talradex.worldphone.R;

import java.util.ArrayList;
import java.util.List;

public class SSIPinView extends SubsamplingScaleImageView {
    private Paint _paint;
    private Bitmap _pinImage;
    private Bitmap _subPinImage;
    private PointF _primaryPoint;
    private List<PointF> _subPoints;

    public SSIPinView(Context context) {
        this(context, null);
    }

    public SSIPinView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
        super.setParallelLoadingEnabled(true);
    }

    private void drawPin(Canvas canvas, PointF location, Bitmap image) {
        // Centers the bitmap on the point: a 40x40 pin at view (200,100) is drawn from (180,80).
        PointF vPin = sourceToViewCoord(location);
        float vX = vPin.x - (image.getWidth()/2);
        float vY = vPin.y - (image.getHeight()/2);
        canvas.drawBitmap(image, vX, vY, _paint);
    }

    private Bitmap getScaledBitmap(int resourceId) {
        float screenDpi = getResources().getDisplayMetrics().densityDpi;
        // Treats the drawables as sized for xxhdpi (480 dpi): on a 240 dpi screen the factor is
        // 0.5, so a 60-pixel bitmap becomes 30 pixels.
        float mDensity = screenDpi / DisplayMetrics.DENSITY_XXHIGH;

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);
        int width = Math.round(bmp.getWidth() * mDensity);
        int height = Math.round(bmp.getHeight() * mDensity);

        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    private void init() {
        _subPoints = new ArrayList<PointF>();

        _paint = new Paint();
        _paint.setAntiAlias(true);
        _pinImage = getScaledBitmap(R.drawable.pin);
        _subPinImage = getScaledBitmap(R.drawable.square);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before the image is ready source coordinates cannot be converted, so only the base
        // drawing happens.
        if (!isReady())
            return;

        if (_primaryPoint != null)
            drawPin(canvas, _primaryPoint, _pinImage);

        for (PointF sp : _subPoints) {
            drawPin(canvas, sp, _subPinImage);
        }
    }

    public void setPinLocation(LatLng coordinates) {
        // Null removes the main pin; hidePin relies on this path, which needs no image size.
        if (coordinates == null) {
            _primaryPoint = null;
            invalidate();
            return;
        }

        PointF size = new PointF(getSWidth(), getSHeight());
        _primaryPoint = MapProjection.project(size, coordinates);

        invalidate();
    }

    public void setSubPinLocations(List<LatLng> coordinates) {
        PointF size = new PointF(getSWidth(), getSHeight());
        // Existing sub-markers are dropped before the new list is projected.
        _subPoints.clear();
        for (LatLng coords : coordinates) {
            PointF point = MapProjection.project(size, coords);
            _subPoints.add(point);
        }

        invalidate();
    }
}
