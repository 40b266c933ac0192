package com.king.location;

/**
 * Stand-in for the location library's OnExceptionListener, written from this app's calls: told
 * when LocationClient cannot start, with a code and the cause.
 */
public interface OnExceptionListener {

    /**
     * @param code LocationClient.ERROR_NO_PERMISSION or LocationClient.ERROR_NO_PROVIDER
     */
    void onException(int code, Exception e);
}
