/*
 * Password change for a signed-in player. onCreate takes the session id from a passed UserInfo, or
 * an empty one, and binds the three password fields. Save validates all three, checks that the new
 * and confirmation entries are equal, then runs a PasswordChangeTask with AppUtils.buildToken
 * applied to the current and new passwords. handleResult receives the outcome: on code 0 it
 * returns the UserInfo to the caller and may store a rebuilt token for the new password; otherwise
 * it shows an error toast.
 */
package com.dorreza.brisca.Online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.R;

import app.ads.AppUtils;
import app.ads.ProgressTask;
import ui.ActivityHelper;
import errors.ErrorMessages;

import java.util.regex.Pattern;

public class UserPassEditActivity extends AppCompatActivity {
	Context activityContext;
	/**
	 * Same object as activityContext, kept as an Activity for AppUtils.showToastRes.
	 */
	Activity activity;

	/**
	 * Copied from the passed UserInfo's sessionId and sent with the change request.
	 */
	int userId = 0;
	EditText currentPassword = null;
	EditText newPassword = null;
	EditText confirmPassword = null;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		activityContext = this;
		activity = this;

		InternetClient.UserInfo userInfo = null;
        // Intent from caller
        Bundle extras = getIntent().getExtras();
	    if(extras != null)
	    	userInfo = extras.getParcelable("UserInfo");
	    if (userInfo == null)
	    	userInfo = new InternetClient.UserInfo();
	    userId = userInfo.sessionId;

    	// Inflate our UI from its XML layout description.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.online_userpassedit);	    	
	    	
		ActivityHelper.setup(this);

	    // Assign events handlers to buttons:
	    Button saveButton = (Button)findViewById(R.id.But1Id);
	    saveButton.setOnClickListener(saveListener);

	    Button cancelButton = (Button)findViewById(R.id.But2Id);
	    cancelButton.setOnClickListener(cancelListener);
	    
		currentPassword = (EditText) findViewById(R.id.password1);
		newPassword = (EditText) findViewById(R.id.password2);
		confirmPassword = (EditText) findViewById(R.id.password3);
    }

    // Set event listener for Save button:
    private OnClickListener saveListener = new OnClickListener() {
		public void onClick(View v) {
			// Perform action on clicks
			if (validateFields()) {
				String password = currentPassword.getText().toString();
				String newPass = newPassword.getText().toString();
				String confirmPass = confirmPassword.getText().toString();
				// The comparison is exact and case-sensitive. On a mismatch only a toast is shown
				// and no request is sent.
				if (!newPass.equals(confirmPass)) {
					AppUtils.showToastRes(activity, R.string.dialog_userpassedit_notmatch);
				}
				else {
					// Both passwords go through AppUtils.buildToken, so only the outputs of that
					// call reach the task.
					new UserPassEditActivity.PasswordChangeTask(userId, AppUtils.buildToken(password), AppUtils.buildToken(newPass)).showProgress(UserPassEditActivity.this,
							getResources().getString(R.string.dialog_userpassedit_title),
							getResources().getString(R.string.dialog_userpassedit_message),
							R.drawable.iconinetserver);
				}
			}
		}
    };
    
    // Set event listener for Cancel button:
    private OnClickListener cancelListener = new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
    };

    // Set event listener for Close button:
    private OnClickListener closeListener = new OnClickListener() {
		public void onClick(View v) {
			Intent resultIntent;
			// Add result attributes to Intent status
			resultIntent = new Intent();
			resultIntent.putExtra("CHANGEPASS", true);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
    };
    
	/**
     * Handle result from change password task
     */
	private void handleResult (int result, InternetClient.UserInfo info) {
   		if (result == 0) { // 0: success
   			Intent resultIntent = new Intent();
   			resultIntent.putExtra("UserInfo", info);
   			setResult(RESULT_OK, resultIntent);
   			// change local stored password if remember me is checked
   			SharedPreferences prefs = activityContext.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
   			// login_remember defaults to true here too. Unlike the other screens, this block does
   			// not write the flag or the nick; it only replaces login_pass.
   			if ( prefs != null && prefs.getBoolean("login_remember", true)) {
    			// Rebuilds the token from the field text with the same buildToken call used when
    			// the request was sent.
    			String pass = newPassword.getText().toString();
				SharedPreferences.Editor editor = prefs.edit();
    			editor.putString("login_pass", AppUtils.buildToken(pass));
    			editor.commit();
    		}
   			finish();
   		}
   		else {
   			AppUtils.showLongToast(this, ErrorMessages.getMessage(activityContext, result));
   		}
   	}
	
	/**
	 * Password update
	 */
	private class PasswordChangeTask extends ProgressTask
	{
		int userId;
		String password, newPassword;
		/**
		 * Passed to changePassword and then to handleResult, which returns it to the caller under
		 * "UserInfo".
		 */
		InternetClient.UserInfo userInfo = new InternetClient.UserInfo();
		
		PasswordChangeTask (int userId, String password, String newPassword) {
			this.userId = userId;
			this.password = password;
			this.newPassword = newPassword;
		}
		
		@Override
		public int doWork() {
			// The int returned is the status code; 0 means success in handleResult.
			return InternetClient.changePassword(userId, password, newPassword, userInfo);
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
		 EditText editText = null;
		 CharSequence chars;
		 boolean success = true;
		 // Runs three passes, one per field, all with the same rule: 4 to 16 letters or digits.
		 // Every field is checked, so each invalid one shows its own error. For example, "abc"
		 // fails on length and "ab-cd" on the dash.
		 for (int i=0; i<3; i++) {
			 if (i==0) {
				 editText = currentPassword;
				 chars = editText.getText();
				 if (chars == null || chars.length()<4      // Rule 1: Entry required
					   				|| chars.length()>16 		// max length
					   				|| (!Pattern.matches("^[a-zA-Z0-9]{4,16}$", chars) )) { // Rule 2: Prevent strange chars
					// Show field error
					editText.setError( getResources().getString(R.string.dialog_err_chkpassword));
					success = false;
				 }
			 }
			 else if (i==1) {
				 editText = newPassword;
				 chars = editText.getText();
				 if (chars == null || chars.length()<4      // Rule 1: Entry required
			   				|| chars.length()>16 		// max length
			   				|| (!Pattern.matches("^[a-zA-Z0-9]{4,16}$", chars) )) { // Rule 2: Prevent strange chars
					// Show field error
					editText.setError( getResources().getString(R.string.dialog_err_chkpassword));
					success = false;
				 }
			 }
			 else {
				 editText = confirmPassword;
				 chars = editText.getText();
				 if (chars == null || chars.length()<4      // Rule 1: Entry required
			   				|| chars.length()>16 		// max length
			   				|| (!Pattern.matches("^[a-zA-Z0-9]{4,16}$", chars) )) { // Rule 2: Prevent strange chars
					// Show field error
					editText.setError( getResources().getString(R.string.dialog_err_chkpassword));
					success = false;
				 }
			 }
		 }

		return success;
	}
}
