package com.tcs.perspectives.activity;

/**
 * Implemented by the hosts of the A-Z index: receives the tapped letter.
 */
public interface ResultListener {
    void onResult(String result);
}
