/*
 * Callback that passes one loaded page of an event's tickets to the UI.
 */
package com.fenrotia.code.interfaces;

import com.daldenix.type.Tickets;

import java.util.ArrayList;

public interface UpdateListener {
    void updateUi(int currentPage, String eventId, boolean isToLoadMore, ArrayList<Tickets> mTickets);
}
