/*
 * Describes one ticket item as a serializable bean. Section, name, fees, total and the
 * primary/secondary markers are held as strings, and the two quantities are ints.
 * AllTicketListDBAdapter copies every field except selectedQty into a ticket_list row and later
 * rewrites only name and qty by item id, so selectedQty exists only on the object.
 */
package com.daldenix.type;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances go through Java object serialization, and every field
 * is a String or an int, both of which serialize directly.
 */
public class Tickets implements Serializable {
	private String itemid;
	private String itemsection;
	private String itemname;
	/**
	 * qty is the count the adapter persists, while selectedQty starts at 0 and is neither read nor
	 * written by the adapter.
	 */
	private int qty;
	private int selectedQty;
	/**
	 * Money values are text, so any arithmetic needs parsing first, and a null price reaches the
	 * database as SQL NULL.
	 */
	private String price;
	private String servicefee;
	private String servicefeepromoter;
	private String facilityfee;
	private String total;
	private String timedentry;
	private String isprimary;
	private String issecondary;
	private String primaryno;
	private String secondaryno;

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getItemsection() {
		return itemsection;
	}

	public void setItemsection(String itemsection) {
		this.itemsection = itemsection;
	}

	public String getItemname() {
		return itemname;
	}

	public void setItemname(String itemname) {
		this.itemname = itemname;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public int getSelectedQty() {
		return selectedQty;
	}

	public void setSelectedQty(int selectedQty) {
		this.selectedQty = selectedQty;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getServicefee() {
		return servicefee;
	}

	public void setServicefee(String servicefee) {
		this.servicefee = servicefee;
	}

	public String getServicefeepromoter() {
		return servicefeepromoter;
	}

	public void setServicefeepromoter(String servicefeepromoter) {
		this.servicefeepromoter = servicefeepromoter;
	}

	public String getFacilityfee() {
		return facilityfee;
	}

	public void setFacilityfee(String facilityfee) {
		this.facilityfee = facilityfee;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getTimedentry() {
		return timedentry;
	}

	public void setTimedentry(String timedentry) {
		this.timedentry = timedentry;
	}

	public String getIsprimary() {
		return isprimary;
	}

	public void setIsprimary(String isprimary) {
		this.isprimary = isprimary;
	}

	public String getIssecondary() {
		return issecondary;
	}

	public void setIssecondary(String issecondary) {
		this.issecondary = issecondary;
	}

	public String getPrimaryno() {
		return primaryno;
	}

	public void setPrimaryno(String primaryno) {
		this.primaryno = primaryno;
	}

	public String getSecondaryno() {
		return secondaryno;
	}

	public void setSecondaryno(String secondaryno) {
		this.secondaryno = secondaryno;
	}
}
