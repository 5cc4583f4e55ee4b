/*
 * Holds a support ticket as strings plus two nullable Boolean flags, read through getters named
 * after the raw field names, and offers a factory for a new contact-us ticket.
 */
package com.lanravo.model;

public class SupportTicket {

    // Getters
    public String getId() { return id; }
    public String getMatch_id() { return match_id; }
    public String getSubject() { return subject; }
    public String getMessage() { return message; }
    public String getCreated_at() { return created_at; }
    public String getLast_updated() {
        return last_updated;
    }
    public Boolean getHas_unread_comments() {
        return has_unread_comments;
    }
    public Boolean getHas_user_comments() {
        return has_user_comments;
    }

    /**
     * Sets only subject and message; id, match_id, both timestamps and both flags stay null.
     */
    public static SupportTicket createContactUsSupportTicket(String subject, String message) {
        final SupportTicket ticket = new SupportTicket();
        ticket.subject = subject;
        ticket.message = message;
        return ticket;
    }

    private String id;
    private String match_id;
    private String subject;
    private String message;
    private String created_at;
    private String last_updated;
    private Boolean has_unread_comments;
    private Boolean has_user_comments;
}
