// Stand-in for xyz.danoz:recyclerviewfastscroller's SectionTitleIndicator (the served 0.1.3 is built on android.support's RecyclerView, not androidx).
package xyz.danoz.recyclerviewfastscroller.sectionindicator.title;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

/**
 * The bubble beside the fast scroller's handle: a round label showing the title of the section
 * being scrolled through. Hidden until the scroller hands it a section.
 */
public abstract class SectionTitleIndicator<T> extends FrameLayout implements SectionIndicator<T> {

    private final TextView titleView;

    public SectionTitleIndicator(Context context) {
        this(context, null);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionTitleIndicator(Context context, AttributeSet attrs, int defStyle) {
        // The look is fixed here and attrs only reach FrameLayout; the library reads the bubble's
        // colours and text settings from its own attributes.
        super(context, attrs, defStyle);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(24);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        bubble.setColor(Color.parseColor("#1976D2"));
        titleView.setBackground(bubble);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(INVISIBLE);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }
}
