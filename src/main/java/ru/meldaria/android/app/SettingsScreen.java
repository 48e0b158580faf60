/*
 * AbstractScreen subclass with no behavior of its own; both constructors just forward to the
 * parent.
 */
package ru.meldaria.android.app;

import android.content.Context;
import android.util.AttributeSet;

public class SettingsScreen extends AbstractScreen {

	public SettingsScreen(Context context) {
		super(context);
	}

	public SettingsScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
}
