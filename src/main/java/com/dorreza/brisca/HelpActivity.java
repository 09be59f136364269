/*
 * Shows the help screen: a scrollable text, one button that closes the activity and one that opens
 * a change log dialog built from the raw changelog resource and its string resources.
 */
package com.dorreza.brisca;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ads.ChangelogDialog;

public class HelpActivity extends AppCompatActivity {

	/**
	 * Set in onCreate so the anonymous listener classes can hand the activity to ChangelogDialog.
	 */
	Context context;

	private View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener changelogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {				
			new ChangelogDialog(context,R.raw.changelog,R.string.changelog_full_title,
					R.string.changelog_title, R.string.changelog_ok_button,
					R.string.changelog_show_full)
					.getDialog().show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context=this;

		setContentView(R.layout.help);  

		//Per visualizzare le barre di scorrimento
		TextView tv = findViewById(R.id.tv1);
		// Without a movement method the TextView would not scroll its long text.
		tv.setMovementMethod(new ScrollingMovementMethod());		

		Button button = findViewById(R.id.But1Id);
		button.setOnClickListener(finishListener);

		button = findViewById(R.id.But2Id);
		button.setOnClickListener(changelogListener);

	}
}
