package com.android.internal.telephony;

/**
 * Compile-only stand-in for the platform's hidden telephony interface, whose SDK 35 version has
 * no endCall(). At run time the platform's own class is loaded in its place.
 */
public interface ITelephony {

    boolean endCall();
}
