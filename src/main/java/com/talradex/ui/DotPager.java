/*
 * Custom view that draws one dot per page in a centered horizontal row, filling the current page's
 * dot with the selected color and the rest with the plain one. Dot size, spacing and both colors
 * are read from resources once at construction; setPageCount and setCurrentPage store their value
 * and trigger a redraw.
 */
package com.talradex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talradex.worldphone.R;

public class DotPager extends View {
    private float mCircleSize;
    private int mCurrentDotColor;
    private int mCurrentPage;
    private int mDotColor;
    private int mPageCount;
    private Paint mPaint;
    private float mSpacing;
    private RectF mTempRectF = new RectF();

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    public DotPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(); }

    public DotPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(); }

    public DotPager(Context context) {
        super(context);
        init(); }

    private void init() {
        Resources res = getResources();
        mSpacing = (float)res.getDimensionPixelSize(R.dimen.dot_pager_spacing);
        mCircleSize = (float)res.getDimensionPixelSize(R.dimen.dot_pager_circle_size);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mDotColor = ContextCompat.getColor(getContext(), R.color.tutorial_pager_dot);
        mCurrentDotColor = ContextCompat.getColor(getContext(), R.color.tutorial_pager_dot_selected); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount == 0) return;
        // Row width is every dot plus the gaps between them: 3 dots of size 10 with spacing 5 give
        // 3*15-5 = 40.
        float total = (mPageCount * (mCircleSize + mSpacing)) - mSpacing;
        // Centered in the full view width; in a 100-pixel-wide view that row starts at 30, putting
        // the dots at 30, 45 and 60.
        float startLeft = (getWidth() - total) / 2;
        mTempRectF.top = (float)getPaddingTop();
        mTempRectF.bottom = (float)(getHeight() - getPaddingBottom());
        for (int i = 0; i < mPageCount; i++) {
            mTempRectF.left = startLeft + (i * (mCircleSize + mSpacing));
            mTempRectF.right = mTempRectF.left + mCircleSize;
            float cx = mTempRectF.centerX();
            float cy = mTempRectF.centerY();
            // A current page outside 0..count-1 leaves every dot in the plain color.
            mPaint.setColor(i == mCurrentPage ? mCurrentDotColor : mDotColor);
            canvas.drawCircle(cx, cy, mCircleSize * 0.5f, mPaint); } }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the drawn row width plus horizontal padding and one dot's height plus vertical
        // padding, leaving resolveSize to fit both to the parent's constraints.
        int desiredWidth = (int)((mPageCount * (mCircleSize + mSpacing)) - mSpacing);
        setMeasuredDimension(resolveSize(desiredWidth + (getPaddingLeft() + getPaddingRight()), widthMeasureSpec),
                resolveSize(((int)mCircleSize) + (getPaddingTop() + getPaddingBottom()), heightMeasureSpec)); }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate(); }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        invalidate(); } }
