/*
 * Read-only holder for a help categories URL and an array of ticket subjects.
 */
package com.lanravo.model;

public class SupportInfo {

    private String help_categories_url;
    private String[] ticket_subjects;

    public String getHelpCategoriesUrl() {
        return help_categories_url;
    }

    public String[] getTicketSubjects() {
        return ticket_subjects;
    }
}
