/*
 * Shows the about screen: it loads the about layout, clears the shared show flag, makes the about
 * text scrollable and sets up the app menu.
 */
package com.fenrotia.code;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class AboutVBO extends GlobalActivity {

	TextView aboutVBo_TextView;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_vbo);
		
		GlobalFlags.setIsShow(false);
		
		aboutVBo_TextView = (TextView) findViewById(R.id.about_text);
		// Lets the about text scroll inside its own TextView when it is longer than the view.
		aboutVBo_TextView.setMovementMethod(new ScrollingMovementMethod());
		setupAppMenu();
	}
	
	
	
}
