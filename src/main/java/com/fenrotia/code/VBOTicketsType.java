package com.fenrotia.code;

/**
 * A ticket type of the selected event, stored as JSON with Gson; isChecked marks the types that
 * the scanner accepts.
 */
public class VBOTicketsType {

    private String ticketId;
    private String ticketName;
    private boolean isChecked;

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketName() {
        return ticketName;
    }

    public void setTicketName(String ticketName) {
        this.ticketName = ticketName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
