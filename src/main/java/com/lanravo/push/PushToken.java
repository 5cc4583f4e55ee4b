package com.lanravo.push;

import com.google.gson.annotations.Expose;

/**
 * A device push token and the id the server gave it when it was registered (null until then). It
 * is stored before registering, so a failed registration is retried on the next run.
 */
public class PushToken {

    @Expose
    public String token;

    @Expose
    public String id;

    /**
     * The id stays null until the server answers the registration.
     */
    public PushToken(String token) {
        this.token = token;
    }
}
