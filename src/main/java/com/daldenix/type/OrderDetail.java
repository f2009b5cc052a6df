/*
 * Plain Serializable bean: every field is a String with a getter and setter, so any field stays
 * null until set. Being Serializable lets the whole order travel as one Intent extra.
 */
package com.daldenix.type;

import java.io.Serializable;

/**
 * The order of an offline sale, handed to SellFinalActivity and stored with each sold ticket.
 */
public class OrderDetail implements Serializable {

    /**
     * The receipt removes every '#' from this id before showing it as the order number.
     */
    private String orderId;
    private String orderDate;
    private String orgId;
    /**
     * Kept as text; the receipt reads it only when the amount and BillPrice extras are both empty,
     * parses it leniently, and turns "12,50" into 12.5 and unparsable text into 0.
     */
    private String orderTotal;
    /**
     * SellFinalActivity overwrites the four buyer fields from the Bill* extras before storing the
     * sale, so earlier values are replaced.
     */
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String phone;
    /**
     * When non-empty, it is appended after a space to the event date on each receipt item row.
     */
    private String timedEntry;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(String orderTotal) {
        this.orderTotal = orderTotal;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTimedEntry() {
        return timedEntry;
    }

    public void setTimedEntry(String timedEntry) {
        this.timedEntry = timedEntry;
    }
}
