/*
 * Runs one screen whose main_body row is swapped among sign-up, watchdog, settings,
 * additional-settings and help layouts. Each show method inflates its layout only when one of that
 * screen's marker views is missing, and wires listeners that save every edit through getA()
 * setters and setMemoryVersion keys. onCreate registers the activity with getA() as debug-message
 * consumer and user-command executor, and onDestroy gives the executor role back to
 * getA().getOffscreenExecutor(). Sign-up runs on a HandlerThread that keeps creating a UITask on
 * the UI thread and waiting for its result until it succeeds, fails for good or runs out of time.
 * Text that may be written from another thread goes through safetySetTextOutput.
 */
package ru.meldaria.android.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.meldaria.android.util.TextTools;
import ru.meldaria.i.IMobileAgentProfile;
import ru.meldaria.i.support.AppStatesEnum;
import ru.meldaria.i.support.CarStatesEnum;

/**
 * Implements both interfaces so that getA() can send debug text and switch-on/switch-off commands
 * to this activity while it exists.
 */
public class MainActivity extends MeldariaActivity implements IDebugMessageConsumer, IUserCommandsExecutor {
	/**
	 * Read in onStart: when it is true and "first-sign-up" is also true, a one-time login hint
	 * dialog is shown and the flag is stored as false.
	 */
	public static final String FIRST_START_KEY = "first_start_key";

	/**
	 * Preference key under which watchdogStatus saves the last status text, which onStart shows
	 * again.
	 */
	public static final String LAST_WATCHDOG_STATUS = "last_watchdog_status";

	/**
	 * Preference keys for the editors with the matching view ids; setTextTo fills each editor from
	 * its key and the editors' text watchers write it back.
	 */
	public static final String USER_NAME_EDITOR = "user_name_editor";

	public static final String PASSWORD_EDITOR = "password_editor";

	public static final String PHONE_NUMBER_EDITOR = "phone_number_editor";

	public static final String MOBILE_AGENT_NAME_EDITOR = "mobile_agent_name_editor";

	public static final String ENERGY_SAVING_MODE_CHECKBOX = "energy_saving_mode_checkbox";

	/**
	 * File name under which onCreate saves a stack trace received through the launching intent.
	 */
	public static final String STACK_TRACE_FILE_NAME = "e.last.txt";

	private static final String TAG = MainActivity.class.getName();

	/**
	 * Task of the current sign-up attempt. Together with signupThread it marks a running attempt,
	 * and multiTrySignUp ignores new clicks until both are null.
	 */
	private UITask signupTask;

	/**
	 * Background thread that runs the sign-up retry loop; it is quit and set to null when an
	 * attempt ends.
	 */
	private HandlerThread signupThread;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);

		// Registered before any screen is built, so debug output and user commands reach this
		// activity from the start.
		getA().setDebugMessageConsumer(this);
		getA().setUserCommandsExecutor(this);

		// Стартовые действия.
		showSignUpScreen();
		showStatusBar();
		setupDebugElements();
		skipAutoFocus();

		// The wake lock is released in onDestroy.
		getA().setWakeLock();

		// Keeps the soft keyboard hidden when the window opens, so no editor pops it up on start.
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final Intent intent = getIntent();
		final String message = intent
				.getStringExtra("uncaughtException");
		// The "uncaughtException" extra is present only when the intent carries a crash report. In
		// that case the "stacktrace" extra is tracked, saved to STACK_TRACE_FILE_NAME and the
		// message is shown in the debug status bar.
		if (message != null) {
			final String stackTrace = intent
					.getStringExtra("stacktrace");
			AnalyticsAdapter.trackException(stackTrace);
			Log.d(TAG, "store-error-into-local-folder-if-it-possible");
			new FileTools(getA()).safetySaveBufferIntoFile(stackTrace
					.getBytes(), STACK_TRACE_FILE_NAME);
			debugStatus(message);
		}
		// Application state is restored from the same intent whether or not it carried a crash
		// report.
		getA().restoreApplicationState(intent);

		// Installed last, after the screen is set up; the handler is given this activity and its
		// class.
		Thread.setDefaultUncaughtExceptionHandler(new MeldariaRuntimeExceptionHandler(
				this, MainActivity.class));
	}

	/**
	 * Turns fast taps on the status bar into a debug-mode switch.
	 */
	private void setupDebugElements() {
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			private int clickCount;

			long lastClick;

			@Override
			public void onClick(final View view) {
				// A gap of more than 2000 ms since the last tap starts a new series. Within a
				// series, every seventh tap toggles debug mode. For example, seven taps each under
				// two seconds apart toggle it on the seventh, and a fourteenth tap toggles it
				// back.
				if (System.currentTimeMillis() - lastClick > 2000) {
					clickCount = 0;
				}
				clickCount++;
				if (clickCount % 7 == 0) {
					getA().switchDebugMode();
				}
				lastClick = System.currentTimeMillis();
			}
		};

		// Серия быстрых нажатий на статусбар переключает debug-режим.
		final View statusBarText = findViewById(R.id.status_bar_text);
		statusBarText.setOnClickListener(onClickListener);

	}

	/**
	 * Gives focus to the skip_auto_focus view, so that no editor holds focus and opens the
	 * keyboard.
	 */
	private void skipAutoFocus() {
		final View skipAutoFocus = findViewById(R.id.skip_auto_focus);
		skipAutoFocus.setFocusableInTouchMode(true);
		skipAutoFocus.requestFocus();
	}

	private void showSignUpScreen() {
		// sign_up_button exists only while this screen is shown, so a repeated call does nothing.
		// Otherwise the current screen in main_body is removed and replaced.
		if (findViewById(R.id.sign_up_button) == null) {
			Log.d(TAG, "show-sign-up-screen");
			final TableRow mainBody = (TableRow) findViewById(R.id.main_body);
			mainBody.removeAllViews();

			final View createdView = View.inflate(mainBody.getContext(),
					R.layout.sign_up_screen, mainBody);
			createdView.setVisibility(View.VISIBLE);
			// Создание обработчиков.
			final Button button = (Button) findViewById(R.id.sign_up_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Clears the debug status line before each sign-up attempt.
					debugStatus("");
					final String userName = readTextFrom(R.id.user_name_editor);
					final String password = readTextFrom(R.id.password_editor);
					// Only the emptiness check trims; the untrimmed name and password are what get
					// sent.
					if (userName.trim().isEmpty() || password.trim().isEmpty()) {
						networkStatus("Введите имя и пароль");
					} else {
						// Показ и сохранение имени подключаемого агента.
						String mobileAgentName = getA().getString(
								MOBILE_AGENT_NAME_EDITOR, "");
						if (mobileAgentName.isEmpty()) {
							mobileAgentName = Hardwares.getDeviceName();
							getA().setString(MOBILE_AGENT_NAME_EDITOR,
									mobileAgentName);
						}
						// Подключение к серверу.
						try {
							// 20000 ms is the budget for all retries together, not for each
							// attempt.
							multiTrySignUp(userName, password, mobileAgentName,
									20000);
						} catch (final InterruptedException e) {
							Log.wtf(TAG, e);
						}
					}
				}
			});
			// Restores the last typed user name.
			setTextTo(R.id.user_name_editor, USER_NAME_EDITOR);
			final EditText userNameEditor = (EditText) findViewById(R.id.user_name_editor);
			userNameEditor
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(final View v,
								final boolean hasFocus) {
							if (v.getId() == R.id.user_name_editor && !hasFocus) {
								hideSoftKeyboard(v);
							}
						}
					});
			// Every keystroke saves the name, so typed values survive a restart even if sign-up
			// never succeeds.
			userNameEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					final String userName = s.toString();
					getA().setString(USER_NAME_EDITOR, userName);
				}
			});
			setTextTo(R.id.password_editor, PASSWORD_EDITOR);
			final EditText passwordEditor = (EditText) findViewById(R.id.password_editor);
			passwordEditor
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(final View v,
								final boolean hasFocus) {
							if (v.getId() == R.id.password_editor && !hasFocus) {
								hideSoftKeyboard(v);
							}
							// Unlike the user name editor, the password editor also opens the
							// keyboard when it gains focus.
							if (v.getId() == R.id.password_editor && hasFocus) {
								showSoftKeyboard(v);
							}
						}
					});
			passwordEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					final String password = s.toString();
					getA().setString(PASSWORD_EDITOR, password);
				}
			});
			final TextView slogan1 = (TextView) findViewById(R.id.slogan1);
			// The slogans are HTML string resources rendered with their markup.
			final Spanned text1 = Html.fromHtml(getResources().getString(
					R.string.slogan1));
			slogan1.setText(text1);
			slogan1.invalidate();
			final TextView slogan2 = (TextView) findViewById(R.id.slogan2);
			final Spanned text2 = Html.fromHtml(getResources().getString(
					R.string.slogan2));
			slogan2.setText(text2);
			slogan2.invalidate();
		}
	}

	private void showSettingsScreen() {
		// settings_close_button marks this screen as already shown.
		if (findViewById(R.id.settings_close_button) == null) {
			Log.d(TAG, "show-settings-screen");
			final TableRow mainBody = (TableRow) findViewById(R.id.main_body);
			mainBody.removeAllViews();

			final View createdView = View.inflate(mainBody.getContext(),
					R.layout.settings_screen, mainBody);
			createdView.setVisibility(View.VISIBLE);

			// Создание обработчиков.
			final Button button = (Button) findViewById(R.id.settings_close_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					debugStatus("");
					// Closing the settings goes back to the watchdog screen.
					showWatchdogScreen();
				}
			});
			// Создание обработчика для значения дружественного имени.
			setTextTo(R.id.mobile_agent_name_editor, MOBILE_AGENT_NAME_EDITOR);
			final EditText mobileAgentNameEditor = (EditText) findViewById(R.id.mobile_agent_name_editor);
			// Each edit stores the agent name and calls setMemoryVersion with a key naming the
			// changed setting. The same pair of calls is made by the editor on the watchdog
			// screen.
			mobileAgentNameEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					final String mobileAgentName = s.toString();
					getA().setString(MOBILE_AGENT_NAME_EDITOR,
							mobileAgentName);
					getA().setMemoryVersion("mobile-agent-name");
				}
			});
			setTextTo(R.id.phone_number_editor, PHONE_NUMBER_EDITOR);
			final EditText phoneNumberEditor = (EditText) findViewById(R.id.phone_number_editor);
			phoneNumberEditor
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(final View v,
								final boolean hasFocus) {
							if (v.getId() == R.id.phone_number_editor
									&& !hasFocus) {
								hideSoftKeyboard(v);
							}
						}
					});
			phoneNumberEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					final String phoneNumber = s.toString();
					getA().setString(PHONE_NUMBER_EDITOR, phoneNumber);
					getA().setMemoryVersion("alert-phone-number");
				}
			});
			final CheckBox energySavingMode = (CheckBox) findViewById(R.id.energy_saving_mode_checkbox);
			// The checkbox reads and writes the boolean stored under "enable-energy-saving-mode".
			energySavingMode.setChecked(getA().getBoolean(
					"enable-energy-saving-mode"));
			energySavingMode
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(final CompoundButton buttonView,
								final boolean isChecked) {
							getA().setBoolean(
									"enable-energy-saving-mode",
									isChecked);
							getA().setMemoryVersion(
									"enable-energy-saving-mode");
						}
					});
			final CheckBox manageWithDialer = (CheckBox) findViewById(R.id.manage_with_dialer_checkbox);
			// Same pattern for the stored "manage-with-dialer" boolean: it sets the initial state,
			// and each toggle saves the value and bumps its memory version.
			manageWithDialer.setChecked(getA().getBoolean(
					"manage-with-dialer"));
			manageWithDialer
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(final CompoundButton buttonView,
								final boolean isChecked) {
							getA().setBoolean(
									"manage-with-dialer",
									isChecked);
							getA().setMemoryVersion(
									"manage-with-dialer");
						}
					});

			// Дополнительные настройки.
			final TextView sensitivitySettingsText = (TextView) findViewById(R.id.additional_settings_text);
			// The additional-settings link opens a screen whose close button returns here.
			sensitivitySettingsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					debugStatus("");
					showAdditionalSettingsScreen();
				}
			});
		}
	}

	private void showAdditionalSettingsScreen() {
		// additional_settings_close_button marks this screen as already shown.
		if (findViewById(R.id.additional_settings_close_button) == null) {
			Log.d(TAG, "show-additional-settings-screen");
			final TableRow mainBody = (TableRow) findViewById(R.id.main_body);
			mainBody.removeAllViews();

			final View createdView = View.inflate(mainBody.getContext(),
					R.layout.additional_settings_screen, mainBody);
			createdView.setVisibility(View.VISIBLE);

			// Создание обработчиков.
			final Button button = (Button) findViewById(R.id.additional_settings_close_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					debugStatus("");
					showSettingsScreen();
				}
			});
			// Установка значений для редакторов.
			final EditText asdAngleEditor = (EditText) findViewById(R.id.asd_angle_editor);
			// Each editor gets its text before its watcher is attached, so filling the fields does
			// not write anything back.
			asdAngleEditor.setText(String.valueOf(
					getA().getFloat("critical-angle")));
			asdAngleEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (v.getId() == R.id.asd_angle_editor && !hasFocus) {
						hideSoftKeyboard(v);
					}
				}
			});
			asdAngleEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					// Text that does not parse, including an empty field, stores
					// IMobileAgentProfile.DEFAULT_ASD_MAX_ANGLE instead.
					final float asdMaxAngle = TextTools
							.safetyGetFloat(s.toString(), IMobileAgentProfile.DEFAULT_ASD_MAX_ANGLE);
					getA().setFloat("critical-angle",
							asdMaxAngle);
					getA().setMemoryVersion(
							"critical-angle");
				}
			});
			final EditText asdAccelerationEditor = (EditText) findViewById(R.id.asd_acceleration_editor);
			asdAccelerationEditor.setText(String.valueOf(
					getA().getFloat("max-acc")));
			asdAccelerationEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (v.getId() == R.id.asd_acceleration_editor && !hasFocus) {
						hideSoftKeyboard(v);
					}
				}
			});
			asdAccelerationEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					// Unparsable text falls back to
					// IMobileAgentProfile.DEFAULT_ASD_MAX_ACCELERATION.
					final float asdMaxAcceleration = TextTools
							.safetyGetFloat(s.toString(), IMobileAgentProfile.DEFAULT_ASD_MAX_ACCELERATION);
					getA().setFloat("max-acc",
							asdMaxAcceleration);
					getA().setMemoryVersion(
							"max-acc");
				}
			});
			final EditText wssdMinutesEditor = (EditText) findViewById(R.id.wssd_minutes_editor);
			// The stored delay in seconds is split into whole minutes here and the remainder in
			// the seconds editor. For example, 150 is shown as minutes "2" and seconds "30".
			wssdMinutesEditor.setText(String.valueOf(
					getA().getInt("watchdog-service-start-delay-in-seconds") / 60));
			wssdMinutesEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (v.getId() == R.id.wssd_minutes_editor && !hasFocus) {
						hideSoftKeyboard(v);
					}
				}
			});
			wssdMinutesEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					final String wssdMinutesText = s.toString();
					// Rebuilds the total from both editors. An empty or unparsable minutes field
					// counts as 0; for example, minutes "3" and seconds "15" store 195.
					final int wssdMinutes = TextTools.safetyGetInt(wssdMinutesText, 0);
					final EditText wssdSecondsEditor = (EditText) findViewById(R.id.wssd_seconds_editor);
					final String wssdSecondsText = wssdSecondsEditor.getText().toString();
					final int wssdSeconds = TextTools.safetyGetInt(wssdSecondsText, 0);
					getA().setInt("watchdog-service-start-delay-in-seconds",
							wssdMinutes * 60 + wssdSeconds);
					getA().setMemoryVersion("watchdog-service-start-delay-in-seconds");
				}
			});
			final EditText wssdSecondsEditor = (EditText) findViewById(R.id.wssd_seconds_editor);
			wssdSecondsEditor.setText(String.valueOf(
					getA().getInt("watchdog-service-start-delay-in-seconds") % 60));
			wssdSecondsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					if (v.getId() == R.id.wssd_seconds_editor && !hasFocus) {
						hideSoftKeyboard(v);
					}
				}
			});
			wssdSecondsEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					// An empty or unparsable seconds field counts as 30, not 0. So with minutes
					// "2" and the seconds field cleared, 150 is stored.
					final int wssdSeconds = TextTools.safetyGetInt(s.toString(), 30);
					final EditText wssdMinutesEditor = (EditText) findViewById(R.id.wssd_minutes_editor);
					final int wssdMinutes = TextTools.safetyGetInt(wssdMinutesEditor.getText().toString(), 0);
					getA().setInt("watchdog-service-start-delay-in-seconds",
							wssdMinutes * 60 + wssdSeconds);
					getA().setMemoryVersion("watchdog-service-start-delay-in-seconds");
				}
			});
		}
	}

	private void showHelpScreen() {
		// help_close_button marks this screen as already shown; closing it returns to the watchdog
		// screen.
		if (findViewById(R.id.help_close_button) == null) {
			Log.d(TAG, "show-help-screen");
			final TableRow mainBody = (TableRow) findViewById(R.id.main_body);
			mainBody.removeAllViews();

			final View createdView = View.inflate(mainBody.getContext(),
					R.layout.help_screen, mainBody);
			createdView.setVisibility(View.VISIBLE);

			// Создание обработчиков.
			final Button button = (Button) findViewById(R.id.help_close_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					debugStatus("");
					showWatchdogScreen();
				}
			});
			// Прокрутка текста.
			final TextView textView = (TextView) findViewById(R.id.help_text);
			// A scrolling movement method lets the instruction text scroll inside its view.
			textView.setMovementMethod(new ScrollingMovementMethod());
			// Инструкция пользователя.
			final String text = "<p>1. Включение - совершите дозвон на телефон в машине и Вы услышите <b>длинный</b> гудок и обрыв.</p>"
				+ "<p>2. Выключение - дозвон совершите на телефон в машине и Вы услышите <b>короткий</b> гудок и обрыв.</p>"
				+ "<p>3. Информация о тревоге, поступает на телефонный номер указанный в личном кабинете. Там же происходит"
				+ " отслеживание состояния телефона и перемещения автомобиля при тревоге.</p>";
			final Spanned html = Html.fromHtml(text);
			textView.setText(html);
		}
	}

	/**
	 * Throws IllegalStateException when the editor is not part of the current screen, for example
	 * after main_body was replaced by another layout.
	 */
	protected String readTextFrom(final int editorId) {
		final EditText editText = (EditText) findViewById(editorId);
		if (editText == null) {
			throw new IllegalStateException("Resource collected or not created.");
		}
		return editText.getText().toString();
	}

	/**
	 * Fills the editor with the stored string, or an empty one when the key is absent. The editor
	 * must be in the current layout, because there is no null check.
	 */
	protected void setTextTo(final int editorId, final String preferencesKey) {
		final EditText editText = (EditText) findViewById(editorId);
		editText.setText(getA().getString(preferencesKey, ""));
	}

	private void showWatchdogScreen() {
		// switch_on_button marks this screen as already shown.
		if (findViewById(R.id.switch_on_button) == null) {
			Log.d(TAG, "show-watchdog-screen");
			final TableRow mainBody = (TableRow) findViewById(R.id.main_body);
			mainBody.removeAllViews();

			final View createdView = View.inflate(mainBody.getContext(),
					R.layout.watchdog_screen, mainBody);
			createdView.setVisibility(View.VISIBLE);

			// Создание обработчиков.
			final Button switchOnButton = (Button) findViewById(R.id.switch_on_button);
			switchOnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Moving focus away from editors first lets their focus listeners hide the
					// keyboard.
					resetFocus();
					// beforeSwitchOnWatch runs before the expiry check, so it happens even when
					// switching on is refused.
					beforeSwitchOnWatch();
					// A stored "expiredDate" earlier than now only shows the expired-key message;
					// otherwise the watch is switched on.
					if (getA().getDate("expiredDate")
							.before(new Date())) {
						showModalMessage(getResources().getString(R.string.expired_user_key));
					} else {
						switchOnWatch();
					}
				}
			});
			final Button switchOffButton = (Button) findViewById(R.id.switch_off_button);
			switchOffButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					resetFocus();
					// Both car states are reset to U before the watch is switched off.
					getA().setCarState(CarStatesEnum.U);
					getA().setFirstDetectionCarState(CarStatesEnum.U);
					switchOffWatch();
				}
			});
			// Long press does the same as a click. Returning true consumes the press, so the click
			// listener does not fire after it.
			switchOffButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					resetFocus();
					getA().setCarState(CarStatesEnum.U);
					getA().setFirstDetectionCarState(CarStatesEnum.U);
					switchOffWatch();
					return true;
				}
			});
			// Создание обработчика для значения дружественного имени.
			final String mobileAgentName = getA().getString(
					MOBILE_AGENT_NAME_EDITOR, "");
			// Shows the stored agent name in bold, without appending.
			setTextOutput(R.id.mobile_agent_name_text, mobileAgentName, false,
					true, false);
			final EditText mobileAgentNameEditor = (EditText) findViewById(R.id.mobile_agent_name_text);
			mobileAgentNameEditor
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(final View v,
								final boolean hasFocus) {
							if (v.getId() == R.id.mobile_agent_name_text
									&& !hasFocus) {
								hideSoftKeyboard(v);
							}
						}
					});
			// Edits here save the agent name the same way as the settings editor.
			mobileAgentNameEditor.addTextChangedListener(new OnTextEdit() {
				@Override
				public void afterTextChanged(final Editable s) {
					final String mobileAgentName = s.toString();
					getA().setString(MOBILE_AGENT_NAME_EDITOR,
							mobileAgentName);
					getA().setMemoryVersion("mobile-agent-name");
				}
			});
			// Упаравление настройками.
			final TextView settingsText = (TextView) findViewById(R.id.settings_text);
			settingsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					debugStatus("");
					showSettingsScreen();
				}
			});
			// Help.
			final TextView shortHelpText = (TextView) findViewById(R.id.short_help_text);
			shortHelpText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					debugStatus("");
					showHelpScreen();
				}
			});

			final Logo appStateLogo = (Logo) findViewById(R.id.app_state_logo);
			// The logo shows the unlock drawable in CASO and the lock drawable in any other app
			// state.
			if (getA().getAppState() == AppStatesEnum.CASO) {
				appStateLogo.setLogo(R.drawable.unlock, 48, 60);
				appStateLogo.invalidate();
			} else {
				appStateLogo.setLogo(R.drawable.lock, 46, 60);
				appStateLogo.invalidate();
			}
		}
	}

	private void resetFocus() {
		final View releaseFocusView = findViewById(R.id.skip_auto_focus);
		// Clearing focus and then requesting it moves focus back to skip_auto_focus.
		releaseFocusView.clearFocus();
		releaseFocusView.requestFocus();
	}

	@Override
	public void debugStatus(final String debugMessage) {
		// Outside debug mode the message is dropped. Output is posted, so this can be called from
		// any thread.
		if (getA().isDebugMode()) {
			safetySetTextOutput(R.id.status_bar_text, debugMessage, false, false,
					false);
		}
	}

	/**
	 * Unlike debugStatus, network status is always shown.
	 */
	private void networkStatus(final String string) {
		safetySetTextOutput(R.id.network_status_text, string, false, false,
				false);
	}

	@Override
	public void onSwitchOnDebugMode() {
		// The button exists only once the status bar is inflated. The change is posted to the
		// status bar view's queue.
		final View sendLogButton = findViewById(R.id.send_log_button);
		if (sendLogButton != null) {
			final View statusBarText = findViewById(R.id.status_bar_text);
			statusBarText.post(new Runnable() {
				@Override
				public void run() {
					sendLogButton.setVisibility(View.VISIBLE);
					// Pads the status text by the button's width so the text starts after the
					// button.
					statusBarText.setPadding(sendLogButton.getWidth(), 0, 0, 0);
				}
			});
		}
	}

	@Override
	public void onSwitchOffDebugMode() {
		final View sendLogButton = findViewById(R.id.send_log_button);
		final View statusBarText = findViewById(R.id.status_bar_text);
		statusBarText.post(new Runnable() {
			@Override
			public void run() {
				// INVISIBLE keeps the button's space in the layout, and the padding is removed.
				sendLogButton.setVisibility(View.INVISIBLE);
				statusBarText.setPadding(0, 0, 0, 0);
				statusBarText.invalidate();
			}
		});
	}

	@Override
	public void safetySetTextOutput(final int textViewId,
		final String text, final boolean append, final boolean bold,
		final boolean italic) {
		// If the view is not in the current layout, nothing is shown and no error is raised.
		final TextView textView = (TextView) findViewById(textViewId);
		if (textView != null) {
			// Вывод текста выполняется в потоке интерфейса.
			textView.post(new Runnable() {
				@Override
				public void run() {
					textOutput(text, append, bold, italic, textView);
				}
			});
		}
	}

	/**
	 * Synchronous variant of safetySetTextOutput, so the caller must already be on the UI thread.
	 */
	public void setTextOutput(final int textViewId,
		final String text, final boolean append, final boolean bold,
		final boolean italic) {
		final TextView textView = (TextView) findViewById(textViewId);
		if (textView != null) {
			textOutput(text, append, bold, italic, textView);
		}
	}


	/**
	 * Shows and saves the status. With append set, only the new fragment is saved, not the
	 * combined text, and String.valueOf saves a null status as "null".
	 */
	public void watchdogStatus(final String status, final boolean append) {
		safetySetTextOutput(R.id.whatchdog_status_text, status, append, false,
				false);
		getA().setString(LAST_WATCHDOG_STATUS, String.valueOf(status));
	}

	protected void hideSoftKeyboard(final View v) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	protected void showSoftKeyboard(final View v) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	@Override
	public void switchOffWatch() {
		// Does nothing in car state A. The watchdog status view must be on screen, or
		// IllegalStateException is thrown.
		if (getA().getCarState() != CarStatesEnum.A) {
			final TextView watchdogStatusText = (TextView) findViewById(R.id.whatchdog_status_text);
			if (watchdogStatusText == null) {
				throw new IllegalStateException("Service not started");
			}
			// Switching off acts only outside CASO, while switchOnWatch acts only in CASO. The UI
			// changes are posted before the offscreen executor is told.
			if (getA().getAppState() != AppStatesEnum.CASO) {
				debugStatus("");
				// Изменение выполняется в потоке интерфейса.
				final Logo appStateLogo = (Logo) findViewById(R.id.app_state_logo);
				appStateLogo.post(new Runnable() {
					@Override
					public void run() {
						appStateLogo.setLogo(R.drawable.unlock, 48, 60);
						appStateLogo.invalidate();
					}
				});
				// Removes the countdown bar and shows the references row again.
				hidePleaseChargeUsSettings();
				final TableRow referencesRow = (TableRow) findViewById(R.id.references_row);
				referencesRow.post(new Runnable() {
					@Override
					public void run() {
						referencesRow.setVisibility(View.VISIBLE);
						referencesRow.invalidate();
					}
				});

				getA().getOffscreenExecutor().switchOffWatch();
			}
		}
	}

	/**
	 * Delegates straight to the offscreen executor.
	 */
	@Override
	public void beforeSwitchOnWatch() {
		getA().getOffscreenExecutor().beforeSwitchOnWatch();
	}

	@Override
	public void switchOnWatch() {
		// Requires a car state other than A, an existing watchdog service and app state CASO;
		// otherwise nothing happens.
		if (getA().getCarState() != CarStatesEnum.A) {
			final WatchdogService watchdogService = getA().getWatchdogService();
			if (watchdogService != null
					&& getA().getAppState() == AppStatesEnum.CASO) {
				// The three-points text and then an empty text are both posted, in that order.
				// LAST_WATCHDOG_STATUS ends up as the empty string.
				watchdogStatus(getResources().getString(R.string.three_points),
						false);
				debugStatus("");
				watchdogStatus("", false);

				// Изменение выполняется в потоке интерфейса.
				final Logo appStateLogo = (Logo) findViewById(R.id.app_state_logo);
				appStateLogo.post(new Runnable() {
					@Override
					public void run() {
						appStateLogo.setLogo(R.drawable.lock, 46, 60);
						appStateLogo.invalidate();
					}
				});
				// Изменение выполняется в потоке интерфейса.
				final TableRow referencesRow = (TableRow) findViewById(R.id.references_row);
				referencesRow.post(new Runnable() {
					@Override
					public void run() {
						referencesRow.setVisibility(View.GONE);
						referencesRow.invalidate();
					}
				});

				final String phoneNumber = getA().getString(
						PHONE_NUMBER_EDITOR, "");
				// An empty alert phone number only raises a warning toast; switching on still
				// continues.
				if (phoneNumber.isEmpty()) {
					makeToastWarning(R.string.empty_phone_number_text);
				}
				// The alert listener is installed before the offscreen executor switches on, so
				// alert text reaches the status view.
				setupAlertListener();
				getA().getOffscreenExecutor().switchOnWatch();

				final int delayStartInSeconds = getA().getInt("watchdog-service-start-delay-in-seconds");
				// Delay is two hours plus the configured start delay. For example, 30 s gives
				// 7,230,000 ms, which the countdown shows as "2:00" because the 30 s are truncated
				// from whole minutes.
				final long delayInMillis = TimeUnit.HOURS.toMillis(2)
						+ TimeUnit.SECONDS.toMillis(delayStartInSeconds);
				showChargeUsSettings(delayInMillis);
			}
		}
	}

	private void showChargeUsSettings(final long delayInMillis) {
		// non_tl_version_link_text exists only while the fragment is inflated, so the bar is built
		// once until hidePleaseChargeUsSettings removes it.
		if (findViewById(R.id.non_tl_version_link_text) == null) {
			// Изменение выполняется в потоке интерфейса.
			final TableRow pleaseChargeUsBar = (TableRow) findViewById(R.id.charge_us_bar);
			pleaseChargeUsBar.post(new Runnable() {
				@Override
				public void run() {
					pleaseChargeUsBar.removeAllViews();
					pleaseChargeUsBar.setVisibility(View.VISIBLE);
					final View pleaseChargeUsFragment = View.inflate(
							pleaseChargeUsBar.getContext(),
							R.layout.charge_us_fragment, pleaseChargeUsBar);
					pleaseChargeUsFragment.setVisibility(View.VISIBLE);
					// Whole minutes are split into hours and zero-padded minutes. For example, 125
					// minutes becomes "2:05", followed by a line separator from %n.
					final int restInMinutes = (int) TimeUnit.MILLISECONDS
							.toMinutes(delayInMillis);
					final int restInHours = restInMinutes / 60;
					final int restInMins = restInMinutes % 60;
					final String timerText = String.format(
							"До выключения:  %s:%02d%n", restInHours, restInMins);
					safetySetTextOutput(R.id.timer_text, timerText, false,
							false, false);
					final TextView nonTlVersionLinkText =
							(TextView) findViewById(R.id.non_tl_version_link_text);
					nonTlVersionLinkText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Opens the app-store URI and, when no activity can handle it, falls
							// back to the web URL.
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.meldaria.watchdog")));
							} catch (ActivityNotFoundException anf) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=ru.meldaria.watchdog")));
							}
						}
					});
				}

			});
		}
	}

	private void hidePleaseChargeUsSettings() {
		// Acts only when the fragment is present. Removing the views lets the next
		// showChargeUsSettings inflate it again.
		if (findViewById(R.id.non_tl_version_link_text) != null) {
			final TableRow pleaseChargeUsBar = (TableRow) findViewById(R.id.charge_us_bar);
			pleaseChargeUsBar.post(new Runnable() {
				@Override
				public void run() {
					pleaseChargeUsBar.setVisibility(View.GONE);
					pleaseChargeUsBar.removeAllViews();
				}
			});
		}
	}

	/**
	 * Shows an HTML string resource in the custom toast_warning layout as a long toast at the
	 * bottom centre.
	 */
	private void makeToastWarning(final int resourceId) {
		// Toast with warning text from resources.
		final LayoutInflater inflater = getLayoutInflater();
		final View layout =
				inflater.inflate(R.layout.toast_warning,
						(ViewGroup) findViewById(R.id.toast_layout_root)
				);
		final TextView warningText = (TextView) layout.findViewById(R.id.warning_text);
		final Spanned text = Html.fromHtml(getResources().getString(resourceId));
		warningText.setText(text);
		final Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void setupAlertListener() {
		final WatchdogService watchdogService = getA().getWatchdogService();
		if (watchdogService != null) {
			// Replaces any earlier listener. Alert text goes through watchdogStatus, so it is both
			// shown and saved, and afterAlert triggers the service's beepA.
			watchdogService.setAlertListener(new IWatchdogAlertListener() {
				@Override
				public void beforeAlert(final String alertText, final boolean append) {
					watchdogStatus(alertText, append);
				}

				@Override
				public void afterAlert() {
					watchdogService.beepA();
				}
			});
		}
	}

	private void clearAlertListener() {
		final WatchdogService watchdogService = getA().getWatchdogService();
		if (watchdogService != null) {
			// Removing the listener stops the service from calling back into this activity after
			// it is destroyed.
			watchdogService.setAlertListener(null);
		}
	}

	private void showStatusBar() {
		// The status bar is inflated once into its own row, separate from main_body, so switching
		// screens keeps it.
		if (findViewById(R.id.status_bar_text) == null) {
			final TableRow mainStatus = (TableRow) findViewById(R.id.main_status_bar);
			final View createdView = View.inflate(mainStatus.getContext(),
					R.layout.status_bar, mainStatus);
			createdView.setVisibility(View.VISIBLE);

			final Button sendLogButton = (Button) findViewById(R.id.send_log_button);
			sendLogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Clicks do anything only in debug mode with a running service.
					if (getA().isDebugMode()) {
						final WatchdogService watchdogService = getA().getWatchdogService();
						if (watchdogService != null) {
							watchdogService.showDebugSettingsDialog(MainActivity.this);
						}
					}
				}
			});
			sendLogButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					// Returns true only when the service exists in debug mode. Otherwise false
					// leaves the press unconsumed, and the click listener, which also does nothing
					// outside debug mode, runs.
					boolean result = false;
					if (getA().isDebugMode()) {
						final WatchdogService watchdogService = getA().getWatchdogService();
						if (watchdogService != null) {
							debugStatus("");
							if (getA().isDebugMode()) {
								watchdogService.showSaveAccerometerTrack(MainActivity.this);
							}
							result = true;
						}
					}
					return result;
				}
			});
		}
	}

	private void showModalIncommingMessage() {
		final String incommingMessage = getA().getString(
				"incoming-message", "");
		// The stored message is cleared before it is shown, so each incoming message appears once.
		if (!incommingMessage.isEmpty()) {
			getA().setString("incoming-message", "");
			showModalMessage(incommingMessage);
		}
	}

	/**
	 * Renders the message as HTML in a dialog, with LinkMovementMethod making its links clickable.
	 * The positive button only dismisses the dialog.
	 */
	protected void showModalMessage(final String message) {
		final AlertDialog.Builder modalAlert = new AlertDialog.Builder(this);
		modalAlert.setTitle(R.string.modal_alert_title);
		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.setPadding(10, 0, 10, 0);
		final TextView alertView = new TextView(this);
		alertView.setTextAppearance(this,
				android.R.style.TextAppearance_Large);
		final Spanned text = Html.fromHtml(message);
		alertView.setText(text);
		alertView.setEms(10);
		alertView.setMovementMethod(LinkMovementMethod.getInstance());
		linearLayout.addView(alertView);
		modalAlert.setView(linearLayout);
		modalAlert.setPositiveButton(R.string.modal_alert_positive_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// Ignore.
					}
				});
		modalAlert.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "start-main-activity");
		// The service is started on every start.
		getA().resume();
		startService(new Intent(this, WatchdogService.class));
		final boolean firstSignup = getA().getBoolean("first-sign-up");
		final boolean firstStart = getA().getBoolean(FIRST_START_KEY);
		// When "first-sign-up" is false, the watchdog screen replaces sign-up and debug mode,
		// alert listener and pending user commands are restored.
		if (!firstSignup) {
			showWatchdogScreen();
			if (getA().isDebugMode()) {
				getA().switchOnDebugMode();
				Log.d(TAG, "restore-debug-mode");
			}
			final WatchdogService watchdogService = getA().getWatchdogService();
			// With a stored checkpoint and a stopped service, the logo is set to the lock
			// drawable.
			if (getA().hasCheckPoint() && watchdogService != null
					&& watchdogService.isStopped()) {
				final Logo appStateLogo = (Logo) findViewById(R.id.app_state_logo);
				appStateLogo.setLogo(R.drawable.lock, 46, 60);
				appStateLogo.invalidate();
			}
			setupAlertListener();
			getA().runUserCommandOnResume();
			final TextView watchdogStatusText= (TextView) findViewById(R.id.whatchdog_status_text);
			// Outside CASO, the last saved watchdog status is shown, defaulting to not_watch, and
			// the countdown bar uses the service's remaining time.
			if (watchdogStatusText != null
					&& getA().getAppState() != AppStatesEnum.CASO) {
				final CharSequence text = getA().getString(LAST_WATCHDOG_STATUS,
						getResources().getString(R.string.not_watch));
				watchdogStatusText.setText(text);
				if (watchdogService != null) {
					final long delayInMillis = watchdogService
							.getRestTTLForWatchInMillis();
					showChargeUsSettings(delayInMillis);
				}
			} else {
				watchdogStatusText.setText(getResources()
						.getString(R.string.not_watch));
			}
		} else if (firstStart) {
			final String infoMessage = "<p style='text-align: center'>Для авторизации в приложении, используйте "
					+ "данные указанные при регистрации на сайте <a href='http://autowatch.example'><b>autowatch.example</b></a></p>"
					+ "C уважением, команда <b>autowatch.example</b>";
			showModalMessage(infoMessage);
			getA().setBoolean(FIRST_START_KEY, false);
		}
		setupAutofocus();
		// Fixes the orientation so the sensor does not rotate the screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	private void setupAutofocus() {
		final View main = findViewById(R.id.main);
		main.setOnTouchListener(new View.OnTouchListener() {
			// Any touch on the main layout moves focus to skip_auto_focus. Returning false leaves
			// the event unconsumed.
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				final View view = findViewById(R.id.skip_auto_focus);
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				view.requestFocus();
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Hands debug output and user commands back to getA() and its offscreen executor before
		// the activity goes away.
		getA().setDebugMessageConsumer(null);
		getA().setUserCommandsExecutor(getA().getOffscreenExecutor());
		getA().releaseWakeLock();
		clearAlertListener();

		// Stops BeepService before the superclass teardown.
		final Intent beep = new Intent();
		beep.setClass(this, BeepService.class);
		stopService(beep);
		super.onDestroy();
	}

	private void textOutput(final String text, final boolean append,
			final boolean bold, final boolean italic, final TextView textView) {
		final String finalText;
		// With append set, the new text is added after what the view already shows.
		if (append) {
			finalText = textView.getText() + text;
		} else {
			finalText = text;
		}
		textView.setText(finalText);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);

		// The style is BOLD_ITALIC when both flags are set, otherwise BOLD or ITALIC, and the span
		// covers the whole builder.
		if (bold || italic) {
			final SpannableStringBuilder textBuilder = new SpannableStringBuilder(
					text);
			// настраиваем стиль.
			final int style;
			if (bold && italic) {
				style = android.graphics.Typeface.BOLD_ITALIC;
			} else if (bold) {
				style = android.graphics.Typeface.BOLD;
			} else {
				style = android.graphics.Typeface.ITALIC;
			}
			final StyleSpan bss = new StyleSpan(style);
			textBuilder.setSpan(bss, 0, textBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			textView.setText(textBuilder);
		}
	}

	private void multiTrySignUp(final String userName, final String password,
			final String mobileAgentName, final long timeoutInMillis)
			throws InterruptedException {
		// Runs only when no attempt is active, so repeated clicks during an attempt do nothing.
		if (signupThread == null && signupTask == null) {
			// Single-element arrays act as mutable holders shared between the background loop and
			// the UI-thread callbacks. refCount numbers the network-error retries shown to the
			// user.
			final boolean[] refIsConnected = new boolean[1];
			final int[] refCount = new int[1];
			final long timer = System.currentTimeMillis();
			networkStatus("Соединение");

			// When offline, only a status is shown and no thread is started.
			if (!Hardwares.isOnline(this)) {
				networkStatus("Нет Internet соединения");
			} else {
				final ProgressBar networkStatusProgressBar = (ProgressBar) findViewById(R.id.network_status_progress_bar);
				networkStatusProgressBar.setVisibility(View.VISIBLE);
				signupThread = new HandlerThread("SignupThread") {
					// Measures from the moment of the click, so timeoutInMillis limits all
					// attempts together. With 20000 ms, retries stop about 20 s after the click.
					protected boolean isTimeout() {
						return System.currentTimeMillis() - timer >= timeoutInMillis;
					}

					@Override
					protected void onLooperPrepared() {
						// Each pass creates a new sign-up task until a callback marks the attempt
						// as finished or the time runs out.
						while (!refIsConnected[0] && !isTimeout()) {
							final UITask[] newTaskRef = new UITask[1];
							// The task is created on the UI thread while this loop waits for it
							// below.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									newTaskRef[0] = UITaskFactory.signUp(getA(), userName,
											password, mobileAgentName, new After(MainActivity.this) {
								@Override
								public void failure(final int returnCode) {
									// A code unknown to NetworkErrors counts as a network error
									// and is retried. Only when time has run out is the attempt
									// wound up.
									final NetworkErrors error = NetworkErrors.find(returnCode);
									if (error == null) {
										networkStatus("Ошибка сети, повтор " + refCount[0]);
										refCount[0]++;
										if (isTimeout()) {
											hideProgressBar(networkStatusProgressBar);
											networkStatus(getResources().getString(R.string.authorization));
											if (signupThread != null) {
												signupThread.quit();
											}
											signupThread = null;
											signupTask = null;
										}
									} else if (error == NetworkErrors.NULL_RESPONSE) {
										hideProgressBar(networkStatusProgressBar);
										refIsConnected[0] = true;
										networkStatus("Ошибка авторизации");
										if (signupThread != null) {
											signupThread.quit();
										}
										signupThread = null;
										signupTask = null;
									} else {
										hideProgressBar(networkStatusProgressBar);
										refIsConnected[0] = true;
										networkStatus("Нет Internet соединения");
										if (signupThread != null) {
											signupThread.quit();
										}
										signupThread = null;
										signupTask = null;
									}
								}

								@Override
								public void success() {
									hideProgressBar(networkStatusProgressBar);
									refIsConnected[0] = true;
									getA().setString(USER_NAME_EDITOR, userName);
									getA().setString(PASSWORD_EDITOR, password);
									getA().setAppState(AppStatesEnum.CASO);
									networkStatus("Соединились");
									showModalIncommingMessage();
									showWatchdogScreen();
									if (signupThread != null) {
										signupThread.quit();
									}
									signupThread = null;
									signupTask = null;
								}
							});
									// Set here, before the task's result can clear it.
									signupTask = newTaskRef[0];
								}
							});
							// Polls every 100 ms until the UI thread has created the task or time
							// runs out. An interrupt cancels everything and ends the thread.
							while (newTaskRef[0] == null && !isTimeout()) {
								try {
									Thread.sleep(100);
								} catch (final InterruptedException e) {
									if (signupThread != null) {
										signupThread.quit();
									}
									if (signupTask != null) {
										signupTask.cancel(true);
									}
									signupThread = null;
									signupTask = null;
									return;
								}
							}
							final UITask task = newTaskRef[0];
							// No task means time ran out before the UI thread created one.
							if (task == null) {
								break;
							}
							try {
								// A TimeoutException leads to the next pass, where isTimeout
								// normally ends the loop. Interruption, failure or cancellation
								// leave the loop at once.
								task.get(timeoutInMillis, TimeUnit.MILLISECONDS);
							} catch (final InterruptedException e) {
								Log.wtf(TAG, e);
								break;
							} catch (final ExecutionException e) {
								Log.wtf(TAG, e);
								break;
							} catch (final CancellationException e) {
								Log.wtf(TAG, e);
								break;
							} catch (final TimeoutException e) {
								// Ignore. Next try.
							}
							// The task's result reaches the UI thread after get() returns: wait
							// until it has run, so that refIsConnected is set before the next try.
							final CountDownLatch delivered = new CountDownLatch(1);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									delivered.countDown();
								}
							});
							try {
								// The wait for delivery is also limited to timeoutInMillis.
								delivered.await(timeoutInMillis, TimeUnit.MILLISECONDS);
							} catch (final InterruptedException e) {
								Log.wtf(TAG, e);
								break;
							}
						}
							// A task that is still set and FINISHED means no callback cleared the
							// state. The prompt is restored and both fields are reset so a new
							// click can start again.
							if (signupTask != null && signupTask.getStatus() == AsyncTask.Status.FINISHED) {
								hideProgressBar(networkStatusProgressBar);
	            				networkStatus(getResources().getString(R.string.authorization));
	            				if (signupThread != null) {
		            				signupThread.quit();
	            				}
	            				signupThread = null;
								signupTask = null;
							}
					}
				};
				signupThread.start();
				// Starting the thread returns at once; the click handler does not wait for the
				// result.
				Thread.yield();
			}
		}
	}

	/**
	 * Posted to the bar's queue, so it can be called from the background loop.
	 */
	protected void hideProgressBar(final ProgressBar networkStatusProgressBar) {
		networkStatusProgressBar.post(new Runnable() {
			@Override
			public void run() {
				networkStatusProgressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * TextWatcher with empty onTextChanged and beforeTextChanged, so the editors' anonymous
	 * watchers only implement afterTextChanged.
	 */
	abstract class OnTextEdit implements TextWatcher {
		@Override
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
		}
	}

}
