/*
 * Screen for editing a player name and avatar, started with the current values in its extras and
 * returning them to the caller. Save validates the name, puts "name" and "avatar" into the result
 * and finishes with RESULT_OK, while Cancel finishes without setting a result. The avatar button
 * starts the avatar picker with request code 1; a non-empty result replaces the held avatar and
 * redraws the button from the bitmap AppGlobal loads. A validation error shown on the name field
 * is cleared by the next edit.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dorreza.brisca.Online.AvatarsActivity;

import ui.ActivityHelper;

public class UserEditActivity extends AppCompatActivity {
	EditText nameField = null;
	ImageButton avatarButton = null ;
	/**
	 * The avatar id that Save returns; it is set from the launch extras and replaced by each
	 * non-empty picker result.
	 */
	String avatar = "";
	Context context;
	
	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An invalid name leaves the screen open with an error on the field and returns
			// nothing.
			if (validateName()) {
				Intent mIntent = new Intent();  
				mIntent.putExtra("name", nameField.getText().toString());
				mIntent.putExtra("avatar", avatar);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No setResult call here, so the caller gets Android's default RESULT_CANCELED and no
			// extras.
			finish();
		}
	};
	
	private boolean validateName() {
		boolean valid=false;
		CharSequence chars = nameField.getText();

		// The accepted length is 2 to 0x1e (30) characters inclusive: "Al" passes, while "A" and a
		// 31-character name both fail and set the error.
		if ((chars != null) && (chars.length() >= 2) && (chars.length() <= 0x1e)) {  
			valid=true;
		} else {
			nameField.setError(getResources().getString(R.string.dialog_pl_err_chkusername));
		}
		return valid;
	}
	
	private View.OnClickListener avatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, AvatarsActivity.class);
			// The current avatar is passed so the picker can start from it.
			if (avatar != null) {
				i.putExtra("avatar", avatar);
			}
			startActivityForResult(i, 1);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	      case (1) :
	        if (resultCode == Activity.RESULT_OK) {
	          Bundle extras = data.getExtras();
	          String chosenAvatar = extras.getString("avatar");
	          // A null or empty choice keeps the previous avatar and image.
	          if (chosenAvatar != null && !chosenAvatar.isEmpty()) {
	        	avatar = chosenAvatar;
	    		AppGlobal ag = (AppGlobal) context.getApplicationContext();
	    		Bitmap bm = ag.loadAvatar(context, avatar);
	    		// The button keeps its previous image when no bitmap can be loaded for the id.
	    		if (bm != null)
	    			avatarButton.setImageBitmap(bm);
	          }
	        }
	        break;
	    }
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		Bundle bundle = getIntent().getExtras();

		String username = "";
		String initialAvatar = "";
		// With no extras both fields start as empty strings.
		if (bundle != null) {
			username = bundle.getString("name");
			initialAvatar = bundle.getString("avatar");
		}
		
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.useredit);
		ActivityHelper.setup(this);
		
		Button okbut = findViewById(R.id.But1Id);
		okbut.setOnClickListener(saveListener);
		Button closebut = findViewById(R.id.But2Id);
		closebut.setOnClickListener(cancelListener);
		
		nameField = findViewById(R.id.username);
		avatarButton = findViewById(R.id.ButAvatarId);
		
		// The watcher is added before setText, so it is already listening when the initial name is
		// filled in.
		nameField.addTextChangedListener(new ErrorClearingWatcher(nameField));
		nameField.setText(username);

		avatar = initialAvatar;
		AppGlobal ag = (AppGlobal) context.getApplicationContext();
		Bitmap bm = ag.loadAvatar(context, avatar);
		if (bm != null)
			avatarButton.setImageBitmap(bm);
		
		avatarButton.setOnClickListener(avatarListener);
	}
	
	private class ErrorClearingWatcher implements TextWatcher
	{
		private EditText editText;
		private ErrorClearingWatcher(EditText editText)
		{
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) 
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Any edit removes the error set by validateName, so it shows only until the user
			// changes the name.
			editText.setError(null);
		}
	}
}
