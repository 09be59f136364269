/*
 * New-account screen. onCreate fills the country spinner from the countries resource and
 * preselects the entry matching the device locale's region. Save validates username, password and
 * email, passes the password through AppUtils.buildToken, and runs a RegisterTask that calls
 * InternetClient.registerUser with a fixed game id and the app version code. handleResult receives
 * the outcome: on code 0 it returns the new UserInfo to the caller and may store the nick and
 * password from it; otherwise it shows an error toast. The avatar is chosen through
 * AvatarsActivity with request code 1.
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

public class UserNewActivity extends AppCompatActivity {
	Context activityContext;

	EditText usernameInput = null;
	EditText passwordInput = null;
	EditText emailInput = null;
	Spinner countrySpinner = null;

	ImageButton avatarButton = null;
	/**
	 * Stays empty until AvatarsActivity returns a name. Save sends whatever value it holds at that
	 * time.
	 */
	String avatarPath = "";
	/**
	 * Spinner position i corresponds to list index i, because the adapter is filled in list order.
	 */
	List<CountryLoader.Country> countries = null;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		activityContext = this;

    	// Inflate our UI from its XML layout description.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.online_usernew);	    	
	    	
		ActivityHelper.setup(this);

	    // Assign events handlers to buttons:
	    Button saveButton = (Button)findViewById(R.id.But1Id);
	    saveButton.setOnClickListener(saveListener);

	    Button cancelButton = (Button)findViewById(R.id.But2Id);
	    cancelButton.setOnClickListener(cancelListener);

	    // load country data
		CountryLoader countryLoader = new CountryLoader();
		countries = countryLoader.loadCountries(this, R.raw.countries);
		int countryIndex = -1;
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // The region of the configuration locale, e.g. "ES" for a Spanish locale, is compared
	    // ignoring case with each code. Since the loop does not break, the last match is
	    // preselected.
	    String isoCountryCode = getResources().getConfiguration().locale.getCountry();
		for(int i = 0; i < countries.size(); i++){
			countryAdapter.add(countries.get(i).name + " ("+countries.get(i).code+")");
			if (isoCountryCode != null && countries.get(i).code.equalsIgnoreCase(isoCountryCode)) {
	            countryIndex = i;
	        }
		}
		
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		emailInput = (EditText) findViewById(R.id.email);
		countrySpinner = (Spinner) findViewById(R.id.country);
		avatarButton = (ImageButton) findViewById(R.id.ButAvatarId);
		usernameInput.addTextChangedListener(new ErrorClearingWatcher(usernameInput));
		passwordInput.addTextChangedListener(new ErrorClearingWatcher(passwordInput));
		emailInput.addTextChangedListener(new ErrorClearingWatcher(emailInput));

	    countrySpinner.setAdapter(countryAdapter);
		// With no match, the spinner keeps its default first item.
		if (countryIndex >=0)
			countrySpinner.setSelection(countryIndex,true);

		avatarButton.setOnClickListener(avatarListener);
    }

    // Set event listener for Save button:
    private OnClickListener saveListener = new OnClickListener() {
		public void onClick(View v) {
			// Perform action on clicks
			if (validateFields()) {
				// build username+password
				int countryIndex = countrySpinner.getSelectedItemPosition();
				String username = usernameInput.getText().toString();
				// Only the output of AppUtils.buildToken for the typed password is passed to the
				// task, never the field text itself.
				String password = AppUtils.buildToken(passwordInput.getText().toString());
				String email = emailInput.getText().toString();
				String countryCode = "";
				if (countryIndex >=0 && countryIndex < countries.size()) {
					countryCode = countries.get(countryIndex).code;
				}
				new RegisterTask (username, password, email, countryCode, avatarPath).showProgress(UserNewActivity.this, 
					getResources().getString(R.string.dialog_usernew_title), 
					getResources().getString(R.string.dialog_usernew_message), 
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

	private OnClickListener avatarListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(activityContext, AvatarsActivity.class);
			// Passes the current choice so the picker can start from it. Request code 1 ties the
			// reply to onActivityResult.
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
		// Only a RESULT_OK reply to request code 1 updates the avatar. Other replies are ignored.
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
     * Handle result from register task
     */
    private void handleResult (int result, InternetClient.UserInfo info) {
    	// info is the object the task gave to registerUser, so the stored nick and password are
    	// whatever that call placed in it.
    	if (result == 0) { // 0: success
   			Intent resultIntent = new Intent();
   			resultIntent.putExtra("UserInfo", info);
   			setResult(RESULT_OK, resultIntent);
   			// Store login data if remember me is checked
   			SharedPreferences prefs = activityContext.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
   			// login_remember reads as true when never stored, so credentials are saved unless the
   			// flag was explicitly set false. commit finishes writing before finish runs.
   			if ( prefs != null && prefs.getBoolean("login_remember", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("login_remember", true);
    			editor.putString("login_nick", info.userName);
    			editor.putString("login_pass", info.password);
    			editor.commit();
    		}
   			finish();
   		}
    	else { // Error: get desc and try to present graceful error
    		AppUtils.showLongToast(this, ErrorMessages.getMessage(activityContext, result));
    	}
   	}

	/**
	 * Register user
	 */
	private class RegisterTask extends ProgressTask
	{
		String username, password, email, country, avatarPath;
		/**
		 * Passed to registerUser and later to handleResult, so it carries the server's reply to
		 * the caller.
		 */
		InternetClient.UserInfo userInfo = new InternetClient.UserInfo();
		
		RegisterTask (String username, String password, String email, String country, String avatarPath) {
			this.username = username;
			this.password = password;
			this.email = email;
			this.country = country;
			this.avatarPath = avatarPath;
		}
		
		@Override
		public int doWork() {
			// The registration also sends the literal "BRISCA" and the version code from
			// AppUtils.getVersionCode. The returned int is the status code checked in
			// handleResult.
			return InternetClient.registerUser(username, password, email, country, avatarPath,
					"BRISCA", AppUtils.getVersionCode(activityContext), userInfo);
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
		 // Every field is checked even after a failure, so all invalid fields show errors at once.
		 boolean success = true;
		// username
		 editText = usernameInput;
		 chars = editText.getText();
		 // Letters and digits only, 4 to 24 characters. For example, "Ana_1" fails on the
		 // underscore.
		 if (chars == null || chars.length()<4      // Rule 1: Entry required
	   				|| chars.length()>24 		// max length
	   				|| (!Pattern.matches("^[a-zA-Z0-9]{4,24}$", chars) )) { // Rule 2: Prevent strange name chars
			// Show field error
			editText.setError( getResources().getString(R.string.dialog_err_chkusername));
			success = false;
		 }
		 // password
		editText = passwordInput;
		chars = editText.getText();
		// Letters and digits only, 4 to 16 characters. For example, "pass word" fails on the space
		// and "abc" on length.
		if (chars == null || chars.length()<4      // Rule 1: Entry required
			   				|| chars.length()>16 		// max length
			   				|| (!Pattern.matches("^[a-zA-Z0-9]{4,16}$", chars) )) { // Rule 2: Prevent strange chars
						// Show field error
			editText.setError( getResources().getString(R.string.dialog_err_chkpassword));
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
	 * Removes a field's error as soon as its text changes.
	 */
	private class ErrorClearingWatcher implements TextWatcher {
		private EditText target;
		private ErrorClearingWatcher(EditText editText) { target = editText; }
		@Override public void afterTextChanged(Editable editable) {}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { target.setError(null);}
	}
}
