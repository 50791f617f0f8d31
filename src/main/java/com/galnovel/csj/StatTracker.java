package com.galnovel.csj;

/** Reports an event to the app's server. */
public class StatTracker {
    public static void track(String event) {
        HttpRequester.send(ConfigKeys.EVENT_URL + event);
        // This also sends every other queued post and send, not only this event.
        HttpRequester.start();
    }
}
