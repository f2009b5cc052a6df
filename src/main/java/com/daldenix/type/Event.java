/*
 * Holds one event's data as a mutable bean. Ids, title, description, image, two links, date text
 * and a registration-button flag are strings, the pin and delete flags are ints, and a selection
 * flag is a boolean. Every getter returns its field exactly as the matching setter stored it, with
 * no checks or conversion, so whatever text a setter receives is what callers read back.
 */
package com.daldenix.type;

public class Event {

	private String eventid;
	private String eventdateid;
	private String _title;
	private String _description;
	private String _img;
	private String _eventlink;
	private String _reglink;
	private String _eventdate;
	/**
	 * Kept as text rather than a boolean, so callers compare string values, and an instance whose
	 * setter was never called returns null.
	 */
	private String _showregbutton;
	/**
	 * Both int flags start at 0 on a new instance until a setter writes them.
	 */
	private int _is_pinned;
	private int _is_deleted;
	/**
	 * Defaults to false, and its accessors use the boolean isX/setX naming instead of the
	 * underscore style.
	 */
	private boolean isSelected;

    public String getEventid() {
        return eventid;
    }

    public void setEventid(String eventid) {
        this.eventid = eventid;
    }

    public String getEventdateid() {
        return eventdateid;
    }

    public void setEventdateid(String eventdateid) {
        this.eventdateid = eventdateid;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_description() {
        return _description;
    }

    public void set_description(String _description) {
        this._description = _description;
    }

    public String get_img() {
        return _img;
    }

    public void set_img(String _img) {
        this._img = _img;
    }

    public String get_eventlink() {
        return _eventlink;
    }

    public void set_eventlink(String _eventlink) {
        this._eventlink = _eventlink;
    }

    public String get_reglink() {
        return _reglink;
    }

    public void set_reglink(String _reglink) {
        this._reglink = _reglink;
    }

    public String get_eventdate() {
        return _eventdate;
    }

    public void set_eventdate(String _eventdate) {
        this._eventdate = _eventdate;
    }

    public String get_showregbutton() {
        return _showregbutton;
    }

    public void set_showregbutton(String _showregbutton) {
        this._showregbutton = _showregbutton;
    }

    public int get_is_pinned() {
        return _is_pinned;
    }

    public void set_is_pinned(int _is_pinned) {
        this._is_pinned = _is_pinned;
    }

    public int get_is_deleted() {
        return _is_deleted;
    }

    public void set_is_deleted(int _is_deleted) {
        this._is_deleted = _is_deleted;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
