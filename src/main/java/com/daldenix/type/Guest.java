/*
 * Holds one guest's order, ticket, contact and check-in/check-out data as a mutable bean whose
 * getters and setters store and return values unchanged. The one derived value, the display name,
 * is rebuilt from the first and last name fields on each call, so it always reflects their current
 * values.
 */
package com.daldenix.type;

public class Guest {
	private String _orderid;
	private String _ticketid;
	private String _ticketinfo;
	private String _firstname;
	private String _lastname;
	private String _phone;
	private String _email;
	private int _checkinstatus;
	private int _checkoutstatus;
	private String timestamp;

	public String get_orderid() {
		return _orderid;
	}

	public void set_orderid(String _orderid) {
		this._orderid = _orderid;
	}

	public String get_ticketid() {
		return _ticketid;
	}

	public void set_ticketid(String _ticketid) {
		this._ticketid = _ticketid;
	}

	public String get_ticketinfo() {
		return _ticketinfo;
	}

	public void set_ticketinfo(String _ticketinfo) {
		this._ticketinfo = _ticketinfo;
	}

	public String get_firstname() {
		return _firstname;
	}

	public void set_firstname(String _firstname) {
		this._firstname = _firstname;
	}

	public String get_lastname() {
		return _lastname;
	}

	public void set_lastname(String _lastname) {
		this._lastname = _lastname;
	}

	public String get_phone() {
		return _phone;
	}

	public void set_phone(String _phone) {
		this._phone = _phone;
	}

	public String get_email() {
		return _email;
	}

	public void set_email(String _email) {
		this._email = _email;
	}

	public int get_checkinstatus() {
		return _checkinstatus;
	}

	public void set_checkinstatus(int _checkinstatus) {
		this._checkinstatus = _checkinstatus;
	}

	public int get_checkoutstatus() {
		return _checkoutstatus;
	}

	public void set_checkoutstatus(int _checkoutstatus) {
		this._checkoutstatus = _checkoutstatus;
	}
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public String get_full_name(){
		// Concatenating with an empty string turns a null first name into the text null instead of
		// throwing.
		String fullname = "" + this._firstname;
		// One space and the last name are added only when the last name is non-null and non-empty:
		// first X with last Y gives "X Y", while last "" or null gives just "X".
		fullname += (this._lastname != null && !this._lastname.equalsIgnoreCase("")) ? " " + this._lastname : "";
		return fullname;
	}
	
}
