/*
 * Shows the about screen. The text view is made scrollable, one button closes the activity, and
 * the other opens the full changelog in a dialog.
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

public class AboutActivity extends AppCompatActivity {

	Context activityContext;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored because inside the anonymous listeners below, this refers to the listener, not to
        // the activity that the dialog needs.
        this.activityContext = this;
        setContentView(R.layout.about);
             
        TextView txt2 = findViewById(R.id.tv1);
        // A plain TextView does not scroll without a movement method, so text longer than its
        // bounds would be cut off.
        txt2.setMovementMethod(new ScrollingMovementMethod());
    	
        Button button = findViewById(R.id.But1Id);
        button.setOnClickListener(closeListener);

        Button cbutton = findViewById(R.id.But2Id);
        cbutton.setOnClickListener(changelogListener);
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
		public void onClick(final View v) {
        	finish();
		}
    };

    private View.OnClickListener changelogListener = new View.OnClickListener() {
        @Override
		public void onClick(final View v) {
            // A new dialog is built on every click, so each tap shows its own dialog.
            final ChangelogDialog cDlg = new ChangelogDialog(activityContext, R.raw.changelog,
                    R.string.changelog_full_title, R.string.changelog_title, R.string.changelog_ok_button, R.string.changelog_show_full);
            cDlg.getDialog().show();
		}
    };
}
