/*
 * AbstractScreen subclass with no behavior of its own; both constructors just forward to the
 * parent.
 */
package ru.meldaria.android.app;

import android.content.Context;
import android.util.AttributeSet;

public class WatchdogScreen extends AbstractScreen {


	public WatchdogScreen(Context context) {
		super(context);
	}

	public WatchdogScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
}
