/*
 * View that draws one drawable at a size given in dp. setLogo turns that size into pixels with the
 * screen density, sets it as the drawable's bounds and asks for a new layout, and onMeasure then
 * takes the bounds as the view's own size.
 */
package ru.meldaria.android.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one drawable at a size given in dp.
 */
public class Logo extends View {

    private Drawable logo;

    public Logo(Context context) {
        super(context);
    }

    public Logo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLogo(int drawableId, int widthInDp, int heightInDp) {
        float density = getResources().getDisplayMetrics().density;
        logo = getResources().getDrawable(drawableId);
        // E.g. 48 dp at density 2.0 gives 96 px.
        logo.setBounds(0, 0, Math.round(widthInDp * density), Math.round(heightInDp * density));
        requestLayout();
    }

    public Drawable getLogo() {
        return logo;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before setLogo the view measures as a plain view; once a logo is set, the measure specs
        // are ignored.
        if (logo == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(logo.getBounds().width(), logo.getBounds().height());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (logo != null) {
            logo.draw(canvas);
        }
    }
}
