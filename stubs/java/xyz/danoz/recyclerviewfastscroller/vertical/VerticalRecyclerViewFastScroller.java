// Stand-in for xyz.danoz:recyclerviewfastscroller's VerticalRecyclerViewFastScroller (the served 0.1.3 is built on android.support's RecyclerView, not androidx).
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

/**
 * A vertical track with a handle beside a RecyclerView. Dragging the handle scrolls the list to
 * the same fraction of its length; scrolling the list moves the handle. While dragging, an
 * adapter that is a SectionIndexer names the section at that position in the indicator.
 */
public class VerticalRecyclerViewFastScroller extends FrameLayout {

    private final View handle;
    private RecyclerView recyclerView;
    private SectionIndicator sectionIndicator;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
            moveHandle(range <= 0 ? 0f : view.computeVerticalScrollOffset() / (float) range);
        }
    };

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        // Colours and sizes are fixed here and attrs only reach FrameLayout; the library reads bar
        // and handle styling from its own attributes.
        super(context, attrs, defStyleAttr);
        View bar = new View(context);
        bar.setBackgroundColor(Color.parseColor("#E0E0E0"));
        addView(bar, new LayoutParams(dp(4), LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER_HORIZONTAL));
        handle = new View(context);
        handle.setBackgroundColor(Color.parseColor("#1976D2"));
        addView(handle, new LayoutParams(dp(8), dp(40), android.view.Gravity.CENTER_HORIZONTAL));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        this.sectionIndicator = sectionIndicator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (sectionIndicator instanceof View) {
                ((View) sectionIndicator).setVisibility(INVISIBLE);
            }
            return true;
        }
        float fraction = getHeight() <= 0 ? 0f : Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        int count = recyclerView.getAdapter().getItemCount();
        int position = Math.min(count - 1, (int) (fraction * count));
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
            moveHandle(fraction);
            // The bubble is only shown or hidden here and never moved with the finger, while the
            // library slides it along beside the handle.
            if (sectionIndicator != null && recyclerView.getAdapter() instanceof SectionIndexer) {
                SectionIndexer indexer = (SectionIndexer) recyclerView.getAdapter();
                sectionIndicator.setSection(indexer.getSections()[indexer.getSectionForPosition(position)]);
                if (sectionIndicator instanceof View) {
                    ((View) sectionIndicator).setVisibility(VISIBLE);
                }
            }
        }
        return true;
    }

    private void moveHandle(float fraction) {
        handle.setTranslationY(fraction * Math.max(0, getHeight() - handle.getHeight()));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
