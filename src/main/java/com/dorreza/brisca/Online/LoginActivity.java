/*
 * Reads a username and password, logs in on a background ProgressTask, and returns the server's
 * UserInfo as the activity result before finishing. The same screen can request a password
 * reminder by username. Credentials can be remembered in the "gamesets" preferences and prefilled
 * next time. passwordEdited tells whether the password field holds text the user typed, which is
 * sent through AppUtils.buildToken, or the stored value, which is sent unchanged.
 */
package com.dorreza.brisca.Online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.R;

import app.ads.AppUtils;
import app.ads.ProgressTask;
import ui.ActivityHelper;
import errors.ErrorMessages;

import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {

    Context context;

    EditText usernameField = null, passwordField = null;
    CheckBox rememberCheckBox = null;
    /**
     * Set by TextFieldWatcher on any change to the password field and reset after prefilling
     * stored credentials.
     */
    boolean passwordEdited = false;


    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (validateLoginFields()) {

                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                String authToken;
                // A typed password is converted with buildToken; a prefilled one is already the
                // stored value returned by the server and is sent as is.
                if (passwordEdited)
                    authToken = AppUtils.buildToken(password);
                else
                    authToken = password;

                new LoginTask(username, authToken).showProgress(LoginActivity.this, getResources().getString(R.string.dialog_login_title),
                        getResources().getString(R.string.dialog_login_message), R.drawable.iconinetserver);
            }
        }
    };


    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish(); // Cierre
        }
    };


    private View.OnClickListener forgotClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (validateUsername()) {

                String username = usernameField.getText().toString();
                new PasswordReminderTask(username).showProgress(LoginActivity.this, getResources().getString(R.string.dialog_loginpassword_title),
                        getResources().getString(R.string.dialog_loginpassword_message), R.drawable.iconinetserver);
            }
        }
    };

    /**
     * On success the result is set and the credentials are saved or wiped according to the
     * checkbox before finishing. The stored password is userInfo.password from the server, not the
     * field text.
     */
    private void onLoginResult(int errorCode, InternetClient.UserInfo userInfo) {
        if (errorCode == 0) {
            Intent intent = new Intent();
            intent.putExtra("UserInfo", userInfo);
            setResult(Activity.RESULT_OK, intent);

            SharedPreferences.Editor editor = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE).edit();
            if (rememberCheckBox.isChecked()) {
                editor.putBoolean("login_remember", true);
                editor.putString("login_nick", userInfo.userName);
                editor.putString("login_pass", userInfo.password);
            } else {
                editor.putBoolean("login_remember", false);
                editor.putString("login_nick", "");
                editor.putString("login_pass", "");
            }
            editor.commit();

            finish();

        } else {
            // A -2 result is reported as -1 when the device has no network, so the user sees a
            // connectivity message instead.
            if (errorCode == -2 &&
                    !InternetClient.isNetworkAvailable(context)) {
                errorCode = -1;
            }

            AppUtils.showLongToast(this, ErrorMessages.getMessage(context, errorCode));
        }
    }

    private void onPasswordSentResult(int errorCode) {
        if (errorCode == 0) {
            AppUtils.showToastRes(this, R.string.dialog_loginpassword_sent);
            finish();

        } else {
            AppUtils.showLongToast(this, ErrorMessages.getMessage(context, errorCode));
        }
    }

    /**
     * Checks both fields before returning so each invalid one shows its own error. The username
     * needs 4 to 24 letters or digits, so "abc" and "ab_cd" fail. The password is checked only
     * when typed, since a prefilled stored value need not match that pattern.
     */
    private boolean validateLoginFields() {
        boolean todoOk = true;
        CharSequence charSequence;
        EditText editText;

        editText = usernameField;
        charSequence = editText.getText();

        if (charSequence == null ||
                charSequence.length() < 4 ||
                charSequence.length() > 24 ||
                !Pattern.matches("^[a-zA-Z0-9]{4,24}$", charSequence)) {
            editText.setError(getResources().getString(R.string.dialog_err_chkusername));
            todoOk = false;
        }

        if (passwordEdited) {
            editText = passwordField;
            charSequence = editText.getText();

            if (charSequence == null ||
                    charSequence.length() < 4 ||
                    charSequence.length() > 16 ||
                    !Pattern.matches("^[a-zA-Z0-9]{4,16}$", charSequence)) {
                editText.setError(getResources().getString(R.string.dialog_err_chkpassword));
                todoOk = false;
            }
        }

        return todoOk;
    }

    /**
     * Looser than the login check: 4 to 64 characters and also '-', '_', '@' and '.', so "a.b@c"
     * passes here but fails validateLoginFields.
     */
    private boolean validateUsername() {
        boolean todoOk = true;
        CharSequence charSequence;
        EditText editText;

        editText = usernameField;
        charSequence = editText.getText();

        if (charSequence == null ||
                charSequence.length() < 4 ||
                charSequence.length() > 64 ||
                !Pattern.matches("^[-_@A-Za-z0-9\\.]{4,64}$", charSequence)) {
            editText.setError(getResources().getString(R.string.dialog_loginpassword_error));
            todoOk = false;
        }

        return todoOk;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.online_login);
        ActivityHelper.setup(this);

        final Button loginButton = findViewById(R.id.But1Id);
        loginButton.setOnClickListener(loginClickListener);

        ActivityHelper.setup(this);
        final Button cancelButton = findViewById(R.id.But2Id);
        cancelButton.setOnClickListener(cancelClickListener);

        final Button forgotButton = findViewById(R.id.But3Id);
        forgotButton.setOnClickListener(forgotClickListener);

        this.usernameField = findViewById(R.id.username);
        this.passwordField = findViewById(R.id.password);
        this.rememberCheckBox = findViewById(R.id.login_remember);

        usernameField.addTextChangedListener(new TextFieldWatcher(usernameField));
        passwordField.addTextChangedListener(new TextFieldWatcher(passwordField));

        SharedPreferences sp = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
        // Remembering defaults to on when no choice was ever saved.
        if (sp != null)
            if (sp.getBoolean("login_remember", true)) {
                rememberCheckBox.setChecked(true);
                usernameField.setText(sp.getString("login_nick", ""));
                passwordField.setText(sp.getString("login_pass", ""));
                // Must follow the setText calls, because they fire the watcher, which sets
                // passwordEdited to true.
                passwordEdited = false;
            } else {
                rememberCheckBox.setChecked(false);
            }

    }


    /**
     * Clears the field's error once its text changes, and marks the password as typed when the
     * password field changes.
     */
    private class TextFieldWatcher implements TextWatcher {

        private EditText editText;

        private TextFieldWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            editText.setError(null);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Compares view ids so one watcher class can serve both fields.
            if (editText.getId() == passwordField.getId()) {
                passwordEdited = true;
            }
        }
    }


    private class LoginTask extends ProgressTask {

        String username, password;
        InternetClient.UserInfo userInfo = new InternetClient.UserInfo();


        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }


        @Override
        public int doWork() {
            // Sends the fixed "BRISCA" identifier and the app's version code; the server's reply
            // is written into userInfo.
            return InternetClient.login(username, password,
                    "BRISCA", AppUtils.getVersionCode(context), userInfo);
        }


        @Override
        public void onResult(int codigo) {
            onLoginResult(codigo, userInfo);
        }

    }


    /**
     * Asks the server to send a password reminder; success shows a toast and closes the screen.
     */
    private class PasswordReminderTask extends ProgressTask {
        String username;


        PasswordReminderTask(String username) {
            this.username = username;
        }


        @Override
        public int doWork() {
            return InternetClient.sendPasswordReminder(username);
        }


        @Override
        public void onResult(int codigo) {
            onPasswordSentResult(codigo);
        }
    }

}
