/*
 * Glides a map Marker from its current position to a target over 3000 ms. The public entry point
 * uses a Handler loop that reschedules itself about every 16 ms. Two private variants do the same
 * move with a ValueAnimator or an ObjectAnimator. All three compute each frame with
 * LatLngInterpolator.Linear, which moves latitude in a straight line and longitude the shorter way
 * around the globe.
 */
package com.pelrerix.misc;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public  class AnimationUtil {
    /**
     * Returns at once, and the marker moves on later Handler callbacks. Calling it again during a
     * move starts a second loop, and both loops then set the position on each frame.
     */
    public static void animateMarkerTo(final Marker marker, final LatLng finalPosition) {
        AnimationUtil.animateMarkerToGB(marker, finalPosition);
    }

    private static void animateMarkerToGB(final Marker marker, final LatLng finalPosition) {
        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
        final LatLng startPosition = marker.getPosition();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // Looper thread. Markers are normally changed on the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 3000;
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {

                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // Progress is measured from the fixed start time, not summed per frame, so late
                // frames catch up. For example, elapsed 1500 gives t = 0.5, and the
                // accelerate-decelerate curve maps that to v = 0.5.
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);

                // Each frame interpolates from the captured start position, not from the marker's
                // current one. The first frame with t at or above 1 is the last, because it posts
                // nothing further.
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));

                // Repeat till progress is complete
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static void animateMarkerToHC(final Marker marker, final LatLng finalPosition) {
        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
        final LatLng startPosition = marker.getPosition();

        // Animates a fraction from 0 to 1 over 3000 ms with the animator's default interpolator.
        // Each update recomputes the position from the fixed start.
        final ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = animation.getAnimatedFraction();
                LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, finalPosition);
                marker.setPosition(newPosition);
            }
        });
        valueAnimator.setFloatValues(0, 1);
        valueAnimator.setDuration(3000);
        valueAnimator.start();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void animateMarkerToICS(Marker marker, LatLng finalPosition) {
        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
        TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> latLngInterpolator.interpolate(fraction, startValue, endValue);
        // The Property looks up the marker's position accessors by the name "position". Given only
        // an end value, ObjectAnimator reads the current position as the start.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(3000);
        animator.start();
    }

    static interface LatLngInterpolator {
        public LatLng interpolate(float fraction, LatLng from, LatLng to);

        public class Linear implements AnimationUtil.LatLngInterpolator {
            public LatLng interpolate(float fraction, LatLng from, LatLng to) {
                // Latitude is a plain linear blend with no wrap.
                double lat = (to.latitude - from.latitude) * fraction + from.latitude;
                double lngDelta = to.longitude - from.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // For example, going from 170 to -170 gives a delta of -340. That is over 180,
                    // so adding 360 makes it 20, an eastward move across the meridian.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                // The result can pass ±180: in that example, fraction 0.5 gives 10 + 170 = 180.
                double lng = lngDelta * fraction + from.longitude;
                return new LatLng(lat, lng);
            }
        }
    }
}
