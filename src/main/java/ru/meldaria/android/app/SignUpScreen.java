/*
 * AbstractScreen subclass with no behavior of its own; both constructors just forward to the
 * parent.
 */
package ru.meldaria.android.app;

import android.content.Context;
import android.util.AttributeSet;

public class SignUpScreen extends AbstractScreen {
	

	public SignUpScreen(Context context) {
		super(context);
	}

	public SignUpScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
