/*
 * Projects latitude and longitude onto screen pixels with the Winkel tripel formulas, where
 * phiConstant is the standard parallel acos(2/π). It then scales and offsets the raw map
 * coordinates by fixed factors of the given point's x and y. For (0°, 0°), theta is 0 and sinc
 * gives 1, so mx and my are 0 and the result is (0.467·x, 0.588·y) of the supplied point.
 */
package com.talradex.helpers;

import android.graphics.PointF;

import com.talradex.model.LatLng;

public class MapProjection {
    private final static double phiConstant = Math.acos(2.0 / Math.PI);

    // Projects a geographic location onto map pixel coordinates for a map of the given size
    public static PointF project(PointF center, LatLng loc) {


        float horizontalDistanceAdjust = 0.467f;
        float VerticalDistanceAdjust = .588f;
        float w = center.x;
        float h = center.y;
        float x = w * horizontalDistanceAdjust;
        float y = h * VerticalDistanceAdjust;

        double lambda = Math.PI * loc.longitude / 180.0;
        double phi = Math.PI * loc.latitude / 180.0;
        double theta = Math.acos(Math.cos(phi) * Math.cos(lambda / 2.0));
        //Convert the geographic point to map coordinate
        double mx = 0.5 * (lambda * Math.cos(phiConstant) + (2.0 * Math.cos(phi) * Math
                .sin(lambda / 2.0)) / sinc(theta));
        double my = 0.5 * (phi + Math.sin(phi) / sinc(theta));


        mx = mx / 2.55f;
        mx = mx * w / 0.947f;

        // my is negated so that northern latitudes move up the screen, where y grows downward.
        my = -my / Math.PI * 2;
        my = my * h / (1.656f * .5f);

        mx /= 2;
        my /= 2;

        return new PointF((float) (mx + x), (float) (my + y));
    }

    private static double sinc(double theta) {
        // Returns 1 at theta = 0, the limit of sin θ/θ, which avoids a division by zero at the
        // origin.
        return theta == 0 ? 1 : Math.sin(theta) / theta;
    }
}
