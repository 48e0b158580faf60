/*
 * Runs a user command of a given type with optional arguments, returning a response.
 */
package ru.meldaria.android.util;

import ru.meldaria.i.support.UserCommandTypesEnum;
import ru.meldaria.j.StandardResponse;

/**
 * Exec user command with args.
 */
public interface UCExecutor {

	public StandardResponse exec(UserCommandTypesEnum commandTypeMnemo, Object... args);
}
