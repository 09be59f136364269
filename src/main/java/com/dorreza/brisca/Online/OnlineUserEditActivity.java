/*
 * Profile editor for a signed-in player. onCreate takes a UserInfo parcelable from the launching
 * intent, or an empty one if none came. It fills the username, email, country spinner and avatar
 * from it and wires the buttons. Save validates the fields, then runs a UserEditTask that calls
 * InternetClient.updateProfile with the session id and the entered values. handleResult receives
 * the outcome: on code 0 it returns the updated UserInfo to the caller and may store the nick;
 * otherwise it shows an error toast. Two buttons only finish with a flag extra. The avatar button
 * goes through AvatarsActivity with request code 1.
 */
package com.dorreza.brisca.Online;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.AppGlobal;
import com.dorreza.brisca.R;

import app.ads.AppUtils;
import app.ads.ProgressTask;
import ui.ActivityHelper;
import errors.ErrorMessages;

import java.util.List;
import java.util.regex.Pattern;

public class OnlineUserEditActivity extends AppCompatActivity {
	Context activityContext;

	/**
	 * Copied from the passed UserInfo's sessionId and sent as the first argument of updateProfile.
	 */
	int userId = 0;
	EditText usernameInput = null;
	EditText emailInput = null;
	Spinner countrySpinner = null;
	ImageButton avatarButton = null;
	/**
	 * Starts as the profile's avatar. It is replaced when AvatarsActivity returns a name and is
	 * read when Save builds the task.
	 */
	String avatarPath = "";
	/**
	 * Position i in this list matches spinner position i, because the adapter is filled in list
	 * order. Save relies on that to turn a selection into a code.
	 */
	List<CountryLoader.Country> countries = null;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		activityContext = this;

		InternetClient.UserInfo userInfo = null;
        // Intent from caller
        Bundle extras = getIntent().getExtras();
	    if(extras != null)
	    	userInfo = extras.getParcelable("UserInfo");
	    // Fallback so the field reads below have an object to read from when no UserInfo was
	    // passed.
	    if (userInfo == null)
	    	userInfo = new InternetClient.UserInfo();
	    userId = userInfo.sessionId;

    	// Inflate our UI from its XML layout description.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.online_useredit);	    	
	    	
		ActivityHelper.setup(this);

	    // Assign events handlers to buttons:
	    Button saveButton = (Button)findViewById(R.id.But1Id);
	    saveButton.setOnClickListener(saveListener);

	    Button cancelButton = (Button)findViewById(R.id.But2Id);
	    cancelButton.setOnClickListener(cancelListener);
	    
	    Button changePassButton = (Button)findViewById(R.id.But3Id);
	    changePassButton.setOnClickListener(changePassListener);
	    
	    Button adminButton = (Button)findViewById(R.id.But4Id);
	    adminButton.setOnClickListener(blockListener);

	    // load country data
		CountryLoader countryLoader = new CountryLoader();
		countries = countryLoader.loadCountries(this, R.raw.countries);
		// Stays -1 when no code matches, which leaves the spinner on its default first item.
		int countryIndex = -1;
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		usernameInput = (EditText) findViewById(R.id.username);
		emailInput = (EditText) findViewById(R.id.email);
		countrySpinner = (Spinner) findViewById(R.id.country);
		avatarButton = (ImageButton) findViewById(R.id.ButAvatarId);
		usernameInput.addTextChangedListener(new ErrorClearingWatcher(usernameInput));
		emailInput.addTextChangedListener(new ErrorClearingWatcher(emailInput));

	    countrySpinner.setAdapter(countryAdapter);
	    usernameInput.setText(userInfo.userName);
	    emailInput.setText(userInfo.email);
		// Each label is "name (code)", e.g. "Spain (ES)". The loop does not stop at a match, so if
		// several codes match userCountry ignoring case, the last one is selected.
		for(int i = 0; i < countries.size(); i++){
			countryAdapter.add(countries.get(i).name + " ("+countries.get(i).code+")");
			if (countries.get(i).code.equalsIgnoreCase(userInfo.userCountry))
				countryIndex = i;
		}
		if (countryIndex >= 0)
			countrySpinner.setSelection(countryIndex,true);
		avatarPath = userInfo.avatar;
		// If loadAvatar returns null, the button keeps the image from the layout.
		Bitmap bmap = ((AppGlobal) getApplicationContext()).loadAvatar(activityContext, avatarPath);
		if (bmap != null)
		    avatarButton.setImageBitmap(bmap);
		avatarButton.setOnClickListener(avatarListener);
    }


    // Set event listener for Save button:
    private OnClickListener saveListener = new OnClickListener() {
		public void onClick(View v) {
			// Perform action on clicks
			if (validateFields()) {
				// collect username, email and country
				int countryIndex = countrySpinner.getSelectedItemPosition();
				String username = usernameInput.getText().toString();
				String email = emailInput.getText().toString();
				String countryCode = "";
				if (countryIndex >=0 && countryIndex < countries.size()) {
					countryCode = countries.get(countryIndex).code;
				}
				// Values are read into the task here, so edits made while the progress dialog is
				// showing do not change the request.
				new UserEditTask (userId, username, email, countryCode, avatarPath).showProgress(OnlineUserEditActivity.this, 
					getResources().getString(R.string.dialog_useredit_title), 
					getResources().getString(R.string.dialog_useredit_message), 
					R.drawable.iconinetserver);
			}
		}
    };
    
    // Set event listener for Cancel button:
    private OnClickListener cancelListener = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
    };
    
    // Set event listener for Change Password button:
    private OnClickListener changePassListener = new OnClickListener() {
		public void onClick(View v) {
			Intent resultIntent;
			// Add result attributes to Intent status
			resultIntent = new Intent();
			// The caller gets RESULT_OK with "CHANGEPASS" set. No profile data is sent back in
			// this case.
			resultIntent.putExtra("CHANGEPASS", true);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
    };

    // Set event listener for Block/Delete buttons
    private OnClickListener blockListener = new OnClickListener() {
		public void onClick(View v) {
			Intent resultIntent;
			// Add result attributes to Intent status
			resultIntent = new Intent();
			// Same pattern as Change Password, but the caller gets the "ADMINBLOCKS" flag.
			resultIntent.putExtra("ADMINBLOCKS", true);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
    };

	private OnClickListener avatarListener = new OnClickListener() {
		public void onClick(View v) {
			// Sends the current avatar as "avatar" so the picker can start from it. Request code 1
			// is the one onActivityResult checks.
			Intent intent = new Intent(activityContext, AvatarsActivity.class);
			if (avatarPath != null)
				intent.putExtra( "avatar", avatarPath);
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * Receive the return data from the AvatarsActivity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK is handled. A cancelled picker leaves avatarPath and
		// the image unchanged.
		if (requestCode == 1) { // coming from Avatars
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String name = extras.getString("avatar");
				if (name != null && name != "") {
					avatarPath = name;
					Bitmap bmap = ((AppGlobal) getApplicationContext()).loadAvatar(activityContext, avatarPath);
					if (bmap != null)
						avatarButton.setImageBitmap(bmap);
				}
			}
		}
	}

	/**
     * Handle result from update task
     */
    private void handleResult (int result, InternetClient.UserInfo info) {
   		// The info object is the one the task passed to updateProfile. Whatever that call left in
   		// it is what the caller receives under "UserInfo".
   		if (result == 0) { // 0: success
   			Intent resultIntent = new Intent();
   			resultIntent.putExtra("UserInfo", info);
   			setResult(RESULT_OK, resultIntent);
   			// Store nick if remember me is checked
   			SharedPreferences prefs = activityContext.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
   			// login_remember defaults to true when it has never been stored, so the nick is saved
   			// unless the flag was explicitly set false. commit writes synchronously before finish.
   			if ( prefs != null && prefs.getBoolean("login_remember", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("login_remember", true);
    			editor.putString("login_nick", info.userName);
    			editor.commit();
    		}
   			finish();
   		}
   		else {
   			// ErrorMessages turns the nonzero code into a localized text.
   			AppUtils.showLongToast(this, ErrorMessages.getMessage(activityContext, result));
   		}
   	}
	
	/**
	 * Profile update
	 */
	private class UserEditTask extends ProgressTask
	{
		int userId;
		String username;
		String email;
		String country;
		String avatarPath;
		/**
		 * Handed to updateProfile in doWork and then to handleResult in onResult, so the same
		 * object carries the server's answer back.
		 */
		InternetClient.UserInfo userInfo = new InternetClient.UserInfo();
		
		UserEditTask (int userId, String username, String email, String country, String avatarPath) {
			this.userId = userId;
			this.username = username;
			this.email = email;
			this.country = country;
			this.avatarPath = avatarPath;
		}
		
		@Override
		public int doWork() {
			// The int returned here is a status code; handleResult treats 0 as success.
			return InternetClient.updateProfile(userId, username, email, country, avatarPath, userInfo);
		}
		
		@Override
		public void onResult (int result) {
			handleResult(result, userInfo);
		}
	}
	
	/**
     * Validate fields and show error messages otherwise
     * Field rule 1: Entry required
     */
	private boolean validateFields () {
		 EditText editText;
		 CharSequence chars;
		 // Both fields are always checked, even after one fails, so each invalid field shows its
		 // own error.
		 boolean success = true;
		// username
		 editText = usernameInput;
		 chars = editText.getText();
		 // The pattern alone requires 4 to 24 letters or digits, and the length checks agree with
		 // it. For example, "ab_12" fails on the underscore and "abc" fails on length.
		 if (chars == null || chars.length()<4      // Rule 1: Entry required
	   				|| chars.length()>24 		// max length
	   				|| (!Pattern.matches("^[a-zA-Z0-9]{4,24}$", chars) )) { // Rule 2: Prevent strange name chars
			// Show field error
			editText.setError( getResources().getString(R.string.dialog_err_chkusername));
			success = false;
		 }
		 // email
		editText = emailInput;
		chars = editText.getText();
		if (chars == null || chars.length()<4      // Rule 1: Entry required
	   				|| chars.length()>64 		// max length
	   				|| (!Pattern.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", chars) )) { // Rule 2: Valid email format
			// Show field error
			editText.setError( getResources().getString(R.string.dialog_err_chkemail));
			success = false;
		 }
		return success;
	}

	/**
	 * Clears a field's error as soon as its text changes, so an error set by validateFields stays
	 * only until the user edits that field.
	 */
	private class ErrorClearingWatcher implements TextWatcher {
		private EditText target;
		private ErrorClearingWatcher(EditText editText) { target = editText; }
		@Override public void afterTextChanged(Editable editable) {}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { target.setError(null);}
	}
}
