/*
 * Shows the two-player help screen from the help2pl layout, with no other behaviour.
 */
package com.dorreza.brisca;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Help2PlActivity extends AppCompatActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help2pl);
    }
}
