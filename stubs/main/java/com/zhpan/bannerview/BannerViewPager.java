/*
 * Stand-in for com.zhpan.bannerview.BannerViewPager, which no registry here serves: a ViewPager2
 * with a page indicator, auto-play that follows a Lifecycle, and a page-click listener. Only the
 * members that this app calls.
 */
package com.zhpan.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class BannerViewPager<T> extends FrameLayout {

    public interface OnPageClickListener {
        void onPageClick(View clickedView, int position);
    }

    private static final int INTERVAL = 3000;
    private final ViewPager2 viewPager;
    private final Indicator indicator;
    private BaseBannerAdapter<T> adapter;
    private OnPageClickListener pageClickListener;
    private boolean canLoop = true;
    private boolean autoPlay = true;
    /**
     * At the last page this stub jumps back to page 0. The library, when looping, keeps scrolling
     * forward over a much larger item count instead.
     */
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            int next = viewPager.getCurrentItem() + 1;
            if (next >= adapter.getItemCount()) {
                if (!canLoop) return;
                next = 0;
            }
            viewPager.setCurrentItem(next);
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new Indicator(context);
        float density = getResources().getDisplayMetrics().density;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (24 * density), Gravity.BOTTOM);
        params.bottomMargin = (int) (16 * density);
        addView(indicator, params);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.position = position;
                indicator.offset = positionOffset;
                indicator.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                indicator.position = position;
                indicator.offset = 0;
                indicator.invalidate();
                startLoop();
            }
        });
    }

    public BannerViewPager<T> setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        return this;
    }

    public BannerViewPager<T> setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    /** Auto-play pauses while the lifecycle is paused and stops when it is destroyed. */
    public BannerViewPager<T> setLifecycleRegistry(Lifecycle lifecycle) {
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) startLoop();
            else if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) removeCallbacks(nextPage);
        });
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderColor(int normalColor, int checkedColor) {
        indicator.normalColor = normalColor;
        indicator.checkedColor = checkedColor;
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderWidth(int normalWidth, int checkedWidth) {
        indicator.normalWidth = normalWidth;
        indicator.checkedWidth = checkedWidth;
        return this;
    }

    /** 0 (NORMAL) jumps the checked slider to the new page; any other mode slides it with the page. */
    public BannerViewPager<T> setIndicatorSlideMode(int slideMode) {
        indicator.slideMode = slideMode;
        return this;
    }

    /** 0 (CIRCLE) draws dots; any other style draws bars. */
    public BannerViewPager<T> setIndicatorStyle(int style) {
        // The library draws distinct shapes for its DASH and ROUND_RECT styles, while here every
        // non-zero style draws the same bar.
        indicator.style = style;
        return this;
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T> adapter) {
        this.adapter = adapter;
        return this;
    }

    public BannerViewPager<T> setOnPageClickListener(OnPageClickListener listener) {
        this.pageClickListener = listener;
        return this;
    }

    public void registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback callback) {
        viewPager.registerOnPageChangeCallback(callback);
    }

    public void create(List<T> data) {
        adapter.data = new ArrayList<>(data);
        adapter.pageClickListener = pageClickListener;
        viewPager.setAdapter(adapter);
        indicator.count = data.size();
        indicator.invalidate();
        startLoop();
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    private void startLoop() {
        removeCallbacks(nextPage);
        if (autoPlay && adapter != null && adapter.getItemCount() > 1) {
            postDelayed(nextPage, INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    private static class Indicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int count, position, style, slideMode;
        float offset;
        int normalColor = 0x8C6C6D72, checkedColor = 0x8C18171C;
        int normalWidth, checkedWidth;

        Indicator(Context context) {
            super(context);
            normalWidth = checkedWidth = (int) (8 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (count < 2) return;
            float step = normalWidth * 2;
            float left = (getWidth() - (count - 1) * step - checkedWidth) / 2f;
            for (int i = 0; i < count; i++) {
                boolean checked = slideMode == 0 && i == position;
                float x = left + i * step + (i > position && slideMode == 0 ? checkedWidth - normalWidth : 0);
                draw(canvas, x, checked ? checkedWidth : normalWidth, checked ? checkedColor : normalColor);
            }
            if (slideMode != 0) {
                draw(canvas, left + (position + offset) * step, checkedWidth, checkedColor);
            }
        }

        private void draw(Canvas canvas, float x, float width, int color) {
            paint.setColor(color);
            float cy = getHeight() / 2f;
            if (style == 0) {
                canvas.drawCircle(x + width / 2, cy, width / 2, paint);
            } else {
                canvas.drawRect(x, cy - normalWidth / 4f, x + width, cy + normalWidth / 4f, paint);
            }
        }
    }
}
