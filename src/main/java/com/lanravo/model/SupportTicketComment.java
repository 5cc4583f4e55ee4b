/*
 * Wraps one message string, the only field exposed for Gson serialization.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

public class SupportTicketComment {

    public SupportTicketComment(String message) {
        this.message = message;
    }

    @Expose
    private String message;
}
