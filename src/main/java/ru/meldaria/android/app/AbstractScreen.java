package ru.meldaria.android.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root view of a screen shown in the main body.
 */
public abstract class AbstractScreen extends LinearLayout {

    public AbstractScreen(Context context) {
        super(context);
    }

    /**
     * This is the constructor used when the screen is inflated from layout XML.
     */
    public AbstractScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
