/*
 * Collects the options for a new online game, sends them to the server from a background progress
 * task, and returns the new game's id to the screen that launched it. onCreate reads the session
 * id and country from the launching intent, wires the buttons and radio listeners, fills the time
 * spinner, and restores the last choices from the "gamesets" preferences. onDestroy writes those
 * choices back. Pressing create checks the friend name for private games, then runs a
 * CreateGameTask whose result goes to handleCreateResult.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.R;
import com.dorreza.brisca.GameState;

import app.ads.ProgressTask;
import app.ads.AppUtils;
import errors.ErrorMessages;
import ui.ActivityHelper;

import java.util.regex.Pattern;

public class GameNewActivity extends AppCompatActivity{

    Context context;
    /**
     * Read from the "sessionid" extra in onCreate and passed unchanged to every create request.
     */
    int sessionId = 0;
    /**
     * Used only in the country radio's label; the request itself sends "1" or "" instead.
     */
    String country = "";

    RadioButton publicRadio= null;
    RadioButton publicCountryRadio= null;
    RadioButton privateRadio= null;
    EditText friendsInput= null;
    CheckBox change72Box= null;
    CheckBox win1312Box= null;
    CheckBox useChatBox= null;
    final private int timeOptionCount = 5;
    /**
     * Seconds per option, indexed by spinner position; filled in onCreate before the adapter is
     * built.
     */
    private int timeOptions[] = new int[timeOptionCount];
    Spinner timeSpinner= null;



    /**
     * Called from the task's onResult on success and failure alike. On 0 it ends the screen with
     * RESULT_OK and a "GameId" extra; any other code becomes a localized long toast and the screen
     * stays open.
     */
    private void handleCreateResult (int result, int gameId){
        // 0 means the game was created
        if (result == 0){
            Intent i = new Intent();
            i.putExtra("GameId", gameId);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        else AppUtils.showLongToast(this, ErrorMessages.getMessage(context, result));
    }

    // Create game task
    private class CreateGameTask extends ProgressTask {

        int sessionId;
        /**
         * Holds every game option; its gameId is read after the work finishes and handed back as
         * the created game's id.
         */
        InternetClient.GameDetails request = new InternetClient.GameDetails();

        /**
         * format receives the friends string: "" for public games, "*" or a user name for private
         * ones.
         */
        CreateGameTask(int sessionId, String country, String format, boolean change72, boolean win1312, boolean useChat, int time){
            super();
            this.sessionId = sessionId;
            request.country = country;
            request.format = format;
            request.flag72 = change72;
            request.flagW1312 = win1312;
            request.useChat = useChat;
            request.time = time;
        }

        @Override
        public int doWork() {
            // The initial state string uses the same two rule flags as the request, so both
            // describe the same rules.
            String stateStr = GameState.createGameString(true, request.flag72, request.flagW1312, null);
            return InternetClient.createGame(sessionId,request,stateStr);
        }

        @Override
        public void onResult(int result) {
            handleCreateResult(result, request.gameId);
        };

    }
    // End of Create Game task

    private boolean isFriendsNameValid (){
        boolean isValid= true;
        // Public games skip the check, so isValid stays true unless the private option is checked.
        if (privateRadio.isChecked()) {
            CharSequence name= friendsInput.getText();
            // Blank or *
            if ((name != null) && (name.length() == 0 || name.toString().equals("*"))) return true;
            /*
                ^ start of the string
                [-_@A-Za-z0-9\.] set of A-Z, a-z, digits 0-9, _, ., -, @
                {4,64} 4-64 repetitions. This is a string length check for 4-64 characters
                $ end of the string
            */
            if ((name == null) || (name.length() < 4 || name.length() > 64
                            || ! Pattern.matches("^[-_@A-Za-z0-9\\.]{4,64}$", name))){
                // For example "abc" fails on length 3 and "ab_12" passes. The error stays on the
                // field until ClearErrorWatcher clears it at the next edit.
                friendsInput.setError(getResources().getString(R.string.dialog_err_chkusername));
                isValid= false;
            }
        }
        return isValid;
    }

    /**
     * The three radio buttons are kept exclusive by hand: each click unchecks the other two, and
     * only the private option enables the friends field.
     */
    private View.OnClickListener radioListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == privateRadio.getId()){
                publicRadio.setChecked(false);
                publicCountryRadio.setChecked(false);
                friendsInput.setEnabled(true);
            }
            else if (v.getId() == publicCountryRadio.getId()){
                publicRadio.setChecked(false);
                privateRadio.setChecked(false);
                friendsInput.setEnabled(false);
            }
            else{
                publicCountryRadio.setChecked(false);
                privateRadio.setChecked(false);
                friendsInput.setEnabled(false);
            }
        }
    };

    private View.OnClickListener createListener = new View.OnClickListener() {
        public void onClick(View v) {
            // An invalid name stops here, so no request is sent.
            if(!isFriendsNameValid())return;
            String friends=friendsInput.getText().toString();
            // Both public modes send an empty friends string even when the field holds text; the
            // text is still kept and saved in onDestroy.
            if (publicRadio.isChecked() || publicCountryRadio.isChecked()){
                friends = "";
            }
            else if (privateRadio.isChecked() && (friends==null || friends.length()==0))friends= "*";
            String country= publicCountryRadio.isChecked() ? "1" : "";
            boolean change72= change72Box.isChecked();
            boolean win1312= win1312Box.isChecked();
            boolean useChat= useChatBox.isChecked();
            int i = timeSpinner.getSelectedItemPosition();
            // If the spinner has no valid selection, such as a position of -1, 40 seconds is used.
            int time = (i>= 0 && i < timeOptions.length) ? timeOptions [i]: 40;
            // The task is handed to showProgress with a title, message and icon taken from
            // resources; its result returns through onResult.
            new CreateGameTask(sessionId,country,friends, change72, win1312, useChat, time).showProgress(GameNewActivity.this, getResources().getString(R.string.dialog_creatinggame_title), getResources().getString(R.string.dialog_creatinggame_message), R.drawable.iconinetserver);
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context= this;
        Bundle bundle = getIntent().getExtras();
        // A missing "sessionid" extra yields 0, and a missing "country" string is replaced by ""
        // below.
        sessionId= bundle.getInt("sessionid");
        country = bundle.getString("country");
        if (country== null) country= "";

        // Android requires window features to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.online_gamenew);

        ActivityHelper.setup(GameNewActivity.this);

        Button button = (Button) findViewById(R.id.But1Id);
        button.setOnClickListener(createListener);
        button = (Button) findViewById(R.id.But2Id);
        button.setOnClickListener(cancelListener);
        publicRadio = (RadioButton) findViewById(R.id.radpublic);
        publicCountryRadio = (RadioButton) findViewById(R.id.radpubliccou);
        privateRadio = (RadioButton) findViewById(R.id.radprivate);
        friendsInput = (EditText) findViewById(R.id.friends);
        change72Box = (CheckBox) findViewById(R.id.change72);
        win1312Box = (CheckBox) findViewById(R.id.win1312);
        useChatBox = (CheckBox) findViewById(R.id.usechat);
        timeSpinner = (Spinner) findViewById(R.id.time);

        // Add listener to EditText to clear error if changed
        friendsInput.addTextChangedListener(new ClearErrorWatcher(friendsInput));

        // Add listeners to radio buttons
        publicRadio.setOnClickListener(radioListener);
        publicCountryRadio.setOnClickListener(radioListener);
        privateRadio.setOnClickListener(radioListener);

        // The label's format string receives the country passed in by the launching screen.
        publicCountryRadio.setText(String.format(context.getString(R.string.layout_gamenew_publiccou), country));

        // Load the spinner with time options
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Position 3 maps to 40 seconds, the same value as the default selection and the create
        // fallback.
        timeOptions[0]=10;
        timeOptions[1]=15;
        timeOptions[2]=25;
        timeOptions[3]=40;
        timeOptions[4]=60;
        for (int i=0; i<timeOptions.length;i++){
            spinnerArrayAdapter.add(getResources().getString(R.string.dialog_gamenew_time)+": "+timeOptions[i]+" "+getResources().getString(R.string.dialog_gamenew_seconds));
        }
        timeSpinner.setAdapter(spinnerArrayAdapter);
        // Position 3 (40 seconds) is the default when no stored time matches.
        int selection=3;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
        if (prefs!= null){
            // Defaults are public on, the other two off, and all three rule boxes checked.
            // setChecked does not fire the click listener, which is why the friends field is
            // enabled separately below.
            publicRadio.setChecked(prefs.getBoolean("gamenew_public", true));
            publicCountryRadio.setChecked(prefs.getBoolean("gamenew_publiccou", false));
            privateRadio.setChecked(prefs.getBoolean("gamenew_private", false));
            friendsInput.setText(prefs.getString("gamenew_friends", ""));
            change72Box.setChecked(prefs.getBoolean("gamenew_change72", true));
            win1312Box.setChecked(prefs.getBoolean("gamenew_win1312", true));
            useChatBox.setChecked(prefs.getBoolean("gamenew_usechat", true));

            friendsInput.setEnabled(privateRadio.isChecked());
            // A stored value missing from the list, for example 30, matches no position, so
            // selection stays at 3.
            int time = prefs.getInt("gamenew_time", 40);
            for (int i=0; i<timeOptions.length;i++){
                if (time==timeOptions[i]) selection= i;
            }
        }
        timeSpinner.setSelection(selection, true);
    }


    // Save parameters to shared preferences
    @Override
    public void onDestroy (){
            super.onDestroy();
            SharedPreferences prefs;
            // Uses the same "gamesets" file that onCreate reads, so choices carry over to the next
            // time the screen opens.
            prefs = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
            if (prefs!= null){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("gamenew_public", publicRadio.isChecked());
                editor.putBoolean("gamenew_publiccou", publicCountryRadio.isChecked());
                editor.putBoolean("gamenew_private", privateRadio.isChecked());
                editor.putString("gamenew_friends", friendsInput.getText().toString());
                editor.putBoolean("gamenew_change72", change72Box.isChecked());
                editor.putBoolean("gamenew_win1312", win1312Box.isChecked());
                editor.putBoolean("gamenew_usechat", useChatBox.isChecked());
                int i = timeSpinner.getSelectedItemPosition();
                // A time is written only for a valid position; otherwise the previously stored
                // time is kept.
                if (i>= 0 && i < timeOptions.length) editor.putInt("gamenew_time", timeOptions[i]);
                // commit writes synchronously before onDestroy returns.
                editor.commit();
            }
    }

    // Clear EditText error
    private class ClearErrorWatcher implements TextWatcher {
        /**
         * Lets validation errors on the friends field disappear as soon as the user starts
         * correcting the text.
         */
        private EditText editText;
        private ClearErrorWatcher (EditText editText){
            this.editText=editText;
        }
        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change to the text clears any error set by isFriendsNameValid.
            editText.setError(null);
        }
    }
}
