package com.fenrotia.code;

import android.view.View;

interface Observer
{
	/**
	 * Receives an update tagged by source name, with a message, a view and its position.
	 */
	public void update(String source, String message, View view, int position);
}
