/*
 * Draws a count badge in the top-right corner of its bounds: a green disc, a slightly smaller
 * white disc on top leaving a thin green ring, and centred gray text. setCount stores the text,
 * decides whether anything is drawn, and calls invalidateSelf so draw runs again. Sizes come from
 * the bounds at draw time.
 */
package com.pelrerix.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.pelrerix.R;

import java.util.Objects;

public final class BadgeDrawable extends Drawable {
    private final Paint mBadgePaint;
    private final Paint mBadgeGreenPaint;
    private final Paint mTextPaint;
    private final Rect mTxtRect;
    /**
     * Shown as given when it is two characters or fewer. Anything longer is replaced by "99+", so
     * "100" and "abc" both show "99+".
     */
    private String mCount;
    /**
     * Starts false, so nothing is drawn until setCount runs. Only "0" hides the badge: "00" or ""
     * still draw the discs.
     */
    private boolean mWillDraw;

    public BadgeDrawable(Context context) {
        super();
        this.mTxtRect = new Rect();
        this.mCount = "";
        Objects.requireNonNull(context, "context");
        float textSize = context.getResources().getDimension(R.dimen.text_size_small_1);
        this.mBadgePaint = new Paint();
        this.mBadgePaint.setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.white));
        this.mBadgePaint.setAntiAlias(true);
        this.mBadgePaint.setStyle(Paint.Style.FILL);
        this.mBadgeGreenPaint = new Paint();
        this.mBadgeGreenPaint.setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.color_green));
        this.mBadgeGreenPaint.setAntiAlias(true);
        this.mBadgeGreenPaint.setStyle(Paint.Style.FILL);
        this.mTextPaint = new Paint();
        this.mTextPaint.setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.color_gray));
        this.mTextPaint.setTypeface(Typeface.DEFAULT);
        this.mTextPaint.setTextSize(textSize);
        this.mTextPaint.setAntiAlias(true);
        this.mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public final void setCount(String count) {
        Objects.requireNonNull(count, "count");
        this.mCount = count;
        this.mWillDraw = !"0".equalsIgnoreCase(count);
        this.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Objects.requireNonNull(canvas, "canvas");
        if (!this.mWillDraw) {
            return;
        }
        // Worked example for 48×48 bounds: radius = 24 / 2 = 12, centerX = 48 − 12 − 1 + 5 = 40,
        // centerY = 12 − 5 = 7. The +5 and −5 push the centre up and to the right of the
        // quarter-size circle.
        Rect bounds = this.getBounds();
        Objects.requireNonNull(bounds, "bounds");
        float width = (float)(bounds.right - bounds.left);
        float height = (float)(bounds.bottom - bounds.top);
        float radius = Math.max(width, height) / 2.0F;
        radius /= 2;
        float centerX = width - radius - 1.0F + (float)5;
        float centerY = radius - (float)5;
        int offset;
        // With short text the green disc is (int)(12 + 7) = 19 and the white disc (int)(12 + 5) =
        // 17. With longer text they are 20 and 18, slightly larger to fit "99+". The ring is 2 px
        // in both cases.
        if (this.mCount.length() <= 2) {
            offset = 7;
            double temp = (double)radius + offset;
            offset = (int)temp;
            float circleRadius = (float)offset;
            canvas.drawCircle(centerX, centerY, circleRadius, mBadgeGreenPaint);
            offset = 5;
        } else {
            offset = 8;
            double temp = (double)radius + offset;
            offset = (int)temp;
            float circleRadius = (float)offset;
            canvas.drawCircle(centerX, centerY, circleRadius, mBadgeGreenPaint);
            offset = 6;
        }

        // offset now holds the white disc's margin (5 or 6) from whichever branch ran. It is
        // reused so the white disc is drawn after, and on top of, the green one.
        double temp = (double)radius + offset;
        offset = (int)temp;
        float circleRadius = (float)offset;
        canvas.drawCircle(centerX, centerY, circleRadius, mBadgePaint);
        this.mTextPaint.getTextBounds(this.mCount, 0, this.mCount.length(), this.mTxtRect);
        // The text is drawn from its baseline, so half the measured text height is added to centre
        // it vertically. With CENTER alignment, centerX already centres it horizontally.
        float textY = centerY + (float)(this.mTxtRect.bottom - this.mTxtRect.top)/ (float)2;
        if (this.mCount.length() > 2) {
            canvas.drawText("99+", centerX, textY, this.mTextPaint);
        } else {
            canvas.drawText(this.mCount, centerX, textY, this.mTextPaint);
        }
    }

    /**
     * Alpha and color filters are ignored: the paints always draw at their fixed colors.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter( ColorFilter colorFilter) {
    }

    /**
     * UNKNOWN tells the framework it cannot assume anything about transparency; the badge covers
     * only part of its bounds.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
