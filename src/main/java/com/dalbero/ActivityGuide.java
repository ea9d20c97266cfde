package com.dalbero;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown when the app is started from the launcher: tells how to put a widget on the home screen.
 */
public class ActivityGuide extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
	}
}
