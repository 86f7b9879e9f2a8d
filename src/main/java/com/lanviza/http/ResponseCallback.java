package com.lanviza.http;

/**
 * Hears how a request ends: onSuccess with the body of a 2xx answer, onFailure otherwise.
 */
public class ResponseCallback {

    public void onStart() {
    }

    public void onSuccess(String response) {
    }

    public void onFailure(Throwable exception, String errorMessage) {
    }
}
