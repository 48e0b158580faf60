package ru.meldaria.android.app;

/**
 * Failures of a server call that are not worth a retry, by return code.
 */
public enum NetworkErrors {

    /** No answer, or the server refused the request. */
    NULL_RESPONSE(1),

    /** The server's host is not found: no Internet. */
    NO_INTERNET(2);

    /**
     * Codes start at 1 so they never clash with the -1 passed for a thrown task.
     */
    public final int code;

    private NetworkErrors(int code) {
        this.code = code;
    }

    /**
     * @return the error of this code, or null for an unknown code such as -1
     */
    public static NetworkErrors find(int code) {
        // Codes must stay distinct, because the first match is returned.
        for (NetworkErrors e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}
