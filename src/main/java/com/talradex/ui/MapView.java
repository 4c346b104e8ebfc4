/*
 * Composes a world-map image that cannot be panned or zoomed by touch, a pulse image fixed at the
 * center, and a text label just right of center; the map moves only through the animate and set
 * methods. Every call that needs the map's source size goes through whenReady, which runs it at
 * once if the image has loaded and otherwise queues it for onReady to run in order. animate zooms
 * so the target lies at the view center, places the pin there and starts the pulse once the move
 * ends, so the pulse sits over the pin; hidePin cancels that pending start.
 */
package com.talradex.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.talradex.helpers.MapProjection;
import com.talradex.helpers.UiUtils;
import com.talradex.model.LatLng;
import com.talradex.worldphone.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.telephony.Area;

public class MapView extends RelativeLayout implements SubsamplingScaleImageView.OnImageEventListener {
    private SSIPinView _imageView;
    private ImageView _pulseView;
    private Handler _handler;
    private TextView _labelView;

    private Animation _pulseAnimation;

    private List<Runnable> _runQueue;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        _handler = new Handler();
        // Wrapped so that additions take the same lock onReady holds while running and clearing
        // the queue.
        _runQueue = Collections.synchronizedList(new ArrayList<Runnable>());

        // Image view
        _imageView = new SSIPinView(context);
        // Ids let the RelativeLayout rules refer to views; the label is positioned by the spacer's
        // id.
        _imageView.setId(1);
        _imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _imageView.setImage(ImageSource.resource(R.drawable.world_map));
        addView(_imageView);

        _imageView.setOnImageEventListener(this);
        // Allows points of the image up to its edges to be brought to the view center, which is
        // where animate places its target.
        _imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
        // Caps the zoom that a large scale argument to animate or setScaledView can reach.
        _imageView.setMaxScale(6);

        // Disable user input
        _imageView.setPanEnabled(false);
        _imageView.setZoomEnabled(false);

        // Pulse view
        _pulseView = new ImageView(context);
        _pulseView.setId(3);
        LayoutParams pvp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centered in the layout, the same spot animate moves its target to, so the pulse ends up
        // over the pin.
        pvp.addRule(RelativeLayout.CENTER_IN_PARENT);
        _pulseView.setLayoutParams(pvp);
        _pulseView.setImageResource(R.drawable.pulse_image);
        addView(_pulseView);

        // Pulse animation
        _pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse);
        // Starts hidden; startPulse and stopPulse only run or clear the animation and never change
        // this visibility.
        _pulseView.setVisibility(View.INVISIBLE);

        // Label
        initLabel(context);
    }

    private void initLabel(Context context) {
        _labelView = new TextView(context);

        LayoutParams tvp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // An empty 20-pixel-wide column at the horizontal center; the label sits to its right with
        // a 10 dp margin, beside the centered pin rather than on top of it.
        LinearLayout spacer = new LinearLayout(context);
        spacer.setId(1000);
        LayoutParams spacerParams = new LayoutParams(20, LayoutParams.MATCH_PARENT);
        spacerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        spacer.setLayoutParams(spacerParams);

        addView(spacer);

        tvp.addRule(RelativeLayout.RIGHT_OF, spacer.getId());
        tvp.addRule(RelativeLayout.CENTER_VERTICAL);
        tvp.setMargins(UiUtils.dpToPx(10, context), 0, 0, 0);
        _labelView.setLayoutParams(tvp);
        _labelView.setTextColor(getResources().getColor(com.mikepenz.materialize.R.color.primary));
        _labelView.setId(2);

        addView(_labelView);
    }

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void startPulse() {
        _pulseView.startAnimation(_pulseAnimation);
    }

    private void stopPulse() {
        _pulseView.clearAnimation();
    }

    private void whenReady(Runnable task) {
        // Queued tasks keep their order and capture their arguments, so several calls made before
        // loading replay in sequence.
        if (_imageView.isReady()) {
            task.run();
        } else {
            _runQueue.add(task);
        }
    }

    /**
     * Zooms and pans to a specific area
     * @param point a LatLng for the target area to animate to
     * @param scale Target scale
     * @param duration Duration in milliseconds.
     */
    public void animate(final LatLng point, final float scale, final long duration) {
        // Cleared up front so the pulse does not show over the map while it moves.
        stopPulse();
        whenReady(new Runnable() {
            @Override
            public void run() {
                // Projection works in the image's source pixels, which are only known once the
                // image is ready.
                PointF size = new PointF(_imageView.getSWidth(), _imageView.getSHeight());
                PointF center = MapProjection.project(size, point);

                _imageView.animateScaleAndCenter(scale, center)
                        .withDuration(duration)
                        .withEasing(SubsamplingScaleImageView.EASE_IN_OUT_QUAD)
                        .withInterruptible(false).start();

                _imageView.setPinLocation(point);

                // Fires after the animation duration has passed; each animate call posts its own
                // start, and hidePin removes all pending ones.
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPulse();
                    }
                }, duration);
            }
        });
    }

    /**
     * Zooms/Pans to global view in the specified time
     * @param duration The length of the animation in Milliseconds.
     */
    public void animateGlobalView(final long duration) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                PointF size = new PointF(_imageView.getSWidth(), _imageView.getSHeight());
                PointF center = new PointF(size.x / 2, size.y / 2);

                // A scale of 0 about the image center zooms out as far as the view permits and
                // shows the whole map.
                _imageView.animateScaleAndCenter(0f, center)
                        .withDuration(duration)
                        .withEasing(SubsamplingScaleImageView.EASE_IN_OUT_QUAD)
                        .withInterruptible(false).start();
            }
        });
    }

    public void animateLabelIn(String text, long duration) {
        // Fades the label from transparent to opaque over the given milliseconds.
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(duration);

        _labelView.setText(text);
        _labelView.startAnimation(anim);
    }

    public void setLabelText(String text) {
        _labelView.setText(text);
    }

    /**
     * Zooms and pans to specific area without animation
     * @param point a LatLng for the target area
     * @param scale Target scale
     */
    public void setScaledView(final LatLng point, final float scale) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                PointF size = new PointF(_imageView.getSWidth(), _imageView.getSHeight());
                PointF center = MapProjection.project(size, point);

                // Jumps without animation and, unlike animate, starts no pulse.
                _imageView.setScaleAndCenter(scale, center);
                _imageView.setPinLocation(point);
            }
        });
    }

    /**
     * Translate the map to its default centering and scaling
     */
    public void setGlobalView() {
        whenReady(new Runnable() {
            @Override
            public void run() {
                _imageView.resetScaleAndCenter();
            }
        });
    }

    /**
     * Sets active areas
     * @param areas List of areas to set
     */
    public void setActiveAreas(final List<Area> areas) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                ArrayList<LatLng> latlons = new ArrayList<LatLng>();
                for (Area mArea : areas) {
                    // Areas with either coordinate exactly 0 are skipped, so a place on the
                    // equator or the prime meridian gets no marker.
                    if (mArea.aLatitude != 0 && mArea.aLongitude != 0)
                        latlons.add(new LatLng(mArea.aLatitude, mArea.aLongitude));
                }
                // Replaces the whole set of secondary markers rather than adding to it.
                _imageView.setSubPinLocations(latlons);
            }
        });
    }

    public void hidePin() {
        // Removes every pending message on this handler, including a pulse start posted by animate
        // that has not fired yet.
        _handler.removeCallbacksAndMessages(null);
        stopPulse();
        _imageView.setPinLocation(null);
    }

    // Event Handlers for SSI View
    @Override
    public void onReady() {
        // Runs the queued tasks on the calling thread in the order they were added, then empties
        // the queue so none runs twice.
        synchronized (_runQueue) {
            for (Runnable task : _runQueue) {
                task.run();
            }
            _runQueue.clear();
        }
    }

    @Override
    public void onImageLoaded() {}

    @Override
    public void onPreviewLoadError(Exception e) {}

    @Override
    public void onImageLoadError(Exception e) {}

    @Override
    public void onTileLoadError(Exception e) {}
}
