package com.alnolia.eventsdk;

/**
 * Told the outcome of an EventNetworkRequest on the main thread: the response body on success,
 * the error text otherwise.
 */
interface AlnoliaEventSdkListener {

    void onEventSuccess(String response);

    void onEventError(String errorMessage);
}
