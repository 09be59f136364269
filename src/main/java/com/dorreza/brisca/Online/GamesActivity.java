/*
 * Shows the open online games for a logged-in session and lets the user create a game, cancel
 * their own game, or join someone else's. When a game becomes ready, its details go back to the
 * caller as the activity result and the activity finishes. Join, cancel and list requests run as
 * ProgressTask subclasses whose onResult calls the synchronized on* callbacks. A single PollThread
 * watches the user's own game and reloads the list, posting results to uiHandler. That thread
 * shares pollPaused, the two poll timestamps, currentGame and pendingGames with the UI thread;
 * create, join and cancel pause polling, and loadGames resumes it.
 */
package com.dorreza.brisca.Online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.AppGlobal;
import com.dorreza.brisca.R;

import app.ads.AppUtils;
import app.ads.ProgressTask;
import ui.ActivityHelper;
import errors.ErrorMessages;

import java.util.ArrayList;

public class GamesActivity extends AppCompatActivity {


    /**
     * Set to this in onCreate and used for dialogs, preferences, error messages and the adapter.
     */
    Context context;


    /**
     * Backing list handed to the adapter; onGamesLoaded replaces its contents in place so the
     * adapter keeps the same reference.
     */
    ArrayList<InternetClient.GameDetails> games;
    /**
     * Filled by the poll thread with a fresh list on each timed refresh and delivered to
     * onGamesLoaded through uiHandler message 1.
     */
    ArrayList<InternetClient.GameDetails> pendingGames;


    TextView motdView;
    GamesAdapter adapter;
    ListView gamesList;
    /**
     * Comes from the UserInfo extra, or is a blank instance when none is passed; sessionId is
     * copied from it.
     */
    InternetClient.UserInfo userInfo = null;
    int sessionId = 0;
    /**
     * When true, rows show game.opponents instead of game.name; persisted under games_shownames.
     */
    boolean showNames = false;


    private final int pollDelay = 10;
    private final String tag = "@@@@ Brisca";


    Button createButton = null;
    Typeface typeface = null;

    /**
     * Written by the poll thread through getGameState and read on the UI thread when message 2
     * arrives.
     */
    InternetClient.GameState currentGame = new InternetClient.GameState();
    /**
     * Id of the game this user created, 0 when there is none; drives the create/cancel label, back
     * handling, row highlight and whether the poller checks for an opponent.
     */
    public int currentGameId = 0;


    long startTime = 0;


    /**
     * Created as a field on the main thread, so its callback runs on the UI thread. Message 1
     * carries the listGames result code in arg1; message 2 means the user's own game reached ready
     * == 2.
     */
    final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    onGamesLoaded(msg.arg1, pendingGames);
                    break;

                case 2:
                    // Rechecks the shared state at delivery time before launching the game.
                    if (currentGame.ready == 2)
                        onGameJoined(0, currentGame);
                    break;
            }

            return false;
        }
    });

    /**
     * While true, the poll loop only sleeps 10 ms and skips all network work.
     */
    boolean pollPaused = false;


    /**
     * The poller checks the game when 400 ms have passed since lastGameCheck, and reloads the list
     * after 30000 ms since lastListRefresh; resetting them delays the next check by a full
     * interval.
     */
    long lastGameCheck = 0;
    long lastListRefresh = 0;


    /**
     * Asked only while the user owns a game; finishing then leads to onDestroy, which cancels that
     * game.
     */
    private void confirmExit() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.online_question_exit_and_cancel)
                .setPositiveButton(R.string.yes, exitListener)
                .setNegativeButton(R.string.no, exitListener)
                .show();
    }


    DialogInterface.OnClickListener exitListener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only "yes" finishes; "no" just closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finish();
                            break;
                    }
                }
            };

    /**
     * Clears currentGameId even when the server returned an error, then refreshView relabels the
     * button and reloads the list, which also resumes polling.
     */
    private synchronized void onGameCancelled(int errorCode) {
        this.currentGameId = 0;

        if (errorCode != 0) {
            AppUtils.showLongToast(this, ErrorMessages.getMessage(context, errorCode));
        }

        refreshView();
    }

    /**
     * Shared end point for joining another game and for an opponent joining our own. On success
     * the GameState is packed into result extras and the activity finishes. Otherwise any error is
     * shown and the polling paused by joinGame restarts; a zero code with ready != 2 resumes
     * silently.
     */
    private synchronized void onGameJoined(int errorCode, InternetClient.GameState game) {
        if (errorCode == 0 && game.ready == 2) {
            currentGameId = 0;

            Intent intent = new Intent();
            intent.putExtra("gameid", game.gameId);
            intent.putExtra("gamecliver", game.clientVersion);
            intent.putExtra("player", game.player);
            intent.putExtra("gamedata", game.data);
            intent.putExtra("nameopp", game.opponentName);
            intent.putExtra("avataropp", game.opponentAvatar);
            intent.putExtra("timelimit", game.time);
            intent.putExtra("usechat", game.useChat);
            intent.putExtra("ready", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            if (errorCode != 0) {
                AppUtils.showLongToast(this, ErrorMessages.getMessage(context, errorCode));
            }
            resumePolling();
        }

    }


    /**
     * On an error the previous list stays on screen and only a toast is shown.
     */
    private synchronized void onGamesLoaded(int errorCode, ArrayList<InternetClient.GameDetails> games) {
        if (errorCode == 0) {
            this.games.clear();
            this.games.addAll(games);
            this.adapter.notifyDataSetChanged();

        } else {
            AppUtils.showLongToast(this, ErrorMessages.getMessage(context, errorCode));
        }
    }


    /**
     * Resets both timestamps so neither check fires right after an unpause.
     */
    private synchronized void resumePolling() {
        lastGameCheck = lastListRefresh = System.currentTimeMillis();
        pollPaused = false;
    }


    private synchronized void pausePolling() {
        pollPaused = true;
    }


    /**
     * Called once from onCreate; a Thread can be started only once.
     */
    private synchronized void startPolling() {
        lastGameCheck = lastListRefresh = System.currentTimeMillis();
        pollThread.start();
    }

    /**
     * Pauses polling so the poller does not query the game being cancelled. With refresh false
     * (from onDestroy) no result callback runs; with true, onGameCancelled leads through
     * refreshView to loadGames, which resumes polling.
     */
    public synchronized void cancelGame(boolean refresh) {
        pausePolling();

        new CancelGameTask(sessionId, currentGameId, refresh).runSilently();
    }


    /**
     * Request code 1 is matched in onActivityResult, which reads the new game's id from the
     * result.
     */
    public synchronized void createGame() {
        pausePolling();

        Intent intent = new Intent(context, GameNewActivity.class);
        intent.putExtra("sessionid", sessionId);
        intent.putExtra("country", userInfo.userCountry);

        startActivityForResult(intent, 1);
    }


    /**
     * Tapping the user's own game is rejected with a toast and polling is left running.
     */
    public synchronized void joinGame(int gameId) {
        if (gameId == currentGameId) {
            AppUtils.showToastRes(this, R.string.online_nojoin_own);
        } else {
            pausePolling();
            new JoinGameTask(sessionId, gameId).showProgress(this, getResources().getString(R.string.dialog_joingame_title),
                    getResources().getString(R.string.dialog_joingame_message), R.drawable.iconinetserver);
        }
    }


    /**
     * Resumes polling as soon as the task is started, not when it finishes, so the 30 s automatic
     * reload counts from this manual one.
     */
    public synchronized void loadGames() {
        new LoadGamesTask(sessionId).showProgress(this, getResources().getString(R.string.dialog_games_loadtitle),
                getResources().getString(R.string.dialog_games_loadmessage), R.drawable.iconinetserver);

        resumePolling();
    }


    private class JoinGameTask extends ProgressTask {

        int sessionId, gameId;

        InternetClient.GameState gameInfo = new InternetClient.GameState();


        JoinGameTask(int sessionId, int gameId) {
            this.sessionId = sessionId;
            this.gameId = gameId;
        }


        @Override
        public int doWork() {
            // Accepting must succeed before any waiting starts; a non-zero code goes straight to
            // onGameJoined.
            int codigo = InternetClient.acceptGame(sessionId, gameId);
            if (codigo != 0) return codigo;

            // Wait until the game is ready to start
            while (true) {
                try {
                    // A 10 ms pause before each state read and 400 ms after it, so the server is
                    // asked roughly every 410 ms plus request time.
                    Thread.sleep(10);

                    codigo = InternetClient.getGameState(sessionId, gameId, gameInfo);
                    if (codigo != 0) return codigo;
                    if (gameInfo.ready == 2) return codigo;

                    Thread.sleep(400);

                } catch (Exception e) {
                    // Any exception, including interruption of sleep, is reported as error code -6
                    // for ErrorMessages.
                    return -6;
                }
            }
        }

        @Override
        public void onUserCancel() {
            // Off the UI thread; the server then refuses this join and the wait in doWork ends.
            new Thread(new Runnable() {
                public void run() {
                    InternetClient.quitGame(sessionId, gameId);
                }
            }).start();
        }


        @Override
        public void onResult(int codigo) {
            onGameJoined(codigo, gameInfo);
        }
    }


    private class CancelGameTask extends ProgressTask {

        int sessionId, gameId;
        boolean showResult;


        CancelGameTask(int sessionId, int gameId, boolean showResult) {

            this.sessionId = sessionId;
            this.gameId = gameId;
            this.showResult = showResult;
        }


        @Override
        public int doWork() {
            return InternetClient.quitGame(sessionId, gameId);
        }


        @Override
        public void onResult(int codigo) {
            // Cancels started from onDestroy pass false, so no UI is touched after destruction.
            if (showResult) onGameCancelled(codigo);
        }
    }


    private class LoadGamesTask extends ProgressTask {

        int sessionId;

        ArrayList<InternetClient.GameDetails> games = new ArrayList<>();
        InternetClient.UserInfo userInfo = new InternetClient.UserInfo();


        LoadGamesTask(int sessionId) {
            this.sessionId = sessionId;
        }


        @Override
        public int doWork() {
            // Fills the task's own list; onGamesLoaded copies it into the adapter's list on the UI
            // thread.
            return InternetClient.listGames(sessionId, games);
        }


        @Override
        public void onResult(int codigo) {
            onGamesLoaded(codigo, games);
        }
    }


    /**
     * One button toggles: it cancels the current game if there is one, otherwise it opens game
     * creation.
     */
    private View.OnClickListener createClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (currentGameId != 0) {
                cancelGame(true);
            } else {
                createGame();
            }
        }
    };


    private View.OnClickListener refreshClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    loadGames();
                }
            };


    /**
     * Same rule as onBackPressed: leave at once without an own game, otherwise ask first.
     */
    private View.OnClickListener backClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentGameId == 0)
                        finish();
                    else
                        confirmExit();
                }
            };


    private AdapterView.OnItemClickListener joinItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {

            // The adapter items are GameDetails, so the cast gives the tapped game's id.
            InternetClient.GameDetails data = (InternetClient.GameDetails) gamesList.getItemAtPosition(position);
            joinGame(data.gameId);
        }
    };


    /**
     * Needs createButton and the adapter to exist, which is why onCreate calls it only after
     * wiring the views; it also resumes polling through loadGames.
     */
    public void refreshView() {
        createButton.setText(currentGameId == 0 ?
                R.string.dialog_games_creategame :
                R.string.dialog_games_cancelgame);
        loadGames();
    }


    /**
     * refreshView runs for every result, including a cancelled creation, so polling paused by
     * createGame always restarts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                currentGameId = bundle.getInt("GameId");
            }
        }

        refreshView();
    }


    @Override
    public void onBackPressed() {
        if (currentGameId == 0)
            super.onBackPressed();
        else
            confirmExit();
    }


    /**
     * Order matters: the list, adapter and buttons must exist before refreshView, and the poll
     * thread starts last so it sees sessionId and the shared lists set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            userInfo = extras.getParcelable("UserInfo");
        if (userInfo == null)
            userInfo = new InternetClient.UserInfo();

        sessionId = userInfo.sessionId;


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.online_games);
        ActivityHelper.setup(this);

        typeface = ((AppGlobal) context.getApplicationContext()).getFont(context, 2);

        games = new ArrayList<>();

        motdView = findViewById(R.id.GamesMotdId);

        SharedPreferences sp = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE);

        CheckBox chkShowNames = findViewById(R.id.GamesShowNamesId);
        // The saved value is applied before the listener is attached, so restoring it does not
        // save again or reload.
        if (sp != null)
            chkShowNames.setChecked(showNames = sp.getBoolean("games_shownames", false));

        chkShowNames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                showNames = isChecked;

                SharedPreferences sp = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    if (editor != null) {
                        editor.putBoolean("games_shownames", showNames);
                        editor.commit();
                    }
                }

                // Reloading redraws every row with the other label.
                loadGames();
            }
        });

        CheckBox chkPlayChat = findViewById(R.id.GamesPlayChatId);
        if (sp != null)
            chkPlayChat.setChecked(sp.getBoolean("games_playchat", true));

        chkPlayChat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences sp = context.getSharedPreferences("gamesets", Context.MODE_PRIVATE);
                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    if (editor != null) {
                        editor.putBoolean("games_playchat", isChecked);
                        editor.commit();
                    }
                }
            }
        });


        if (!TextUtils.isEmpty(userInfo.motd)) {
            // Shown only when the server sent a non-empty message of the day.
            motdView.setTextColor(Color.rgb(64, 160, 32));
            motdView.setText(userInfo.motd);
        }


        adapter = new GamesAdapter(this, android.R.layout.simple_list_item_1, games);

        gamesList = findViewById(R.id.ListViewId);
        gamesList.setAdapter(adapter);
        gamesList.setOnItemClickListener(joinItemListener);

        createButton = findViewById(R.id.But1Id);
        createButton.setOnClickListener(createClickListener);

        final Button findButton = findViewById(R.id.But2Id);
        findButton.setOnClickListener(refreshClickListener);

        final Button exitButton = findViewById(R.id.But3Id);
        exitButton.setOnClickListener(backClickListener);

        refreshView();

        startTime = System.currentTimeMillis();

        startPolling();

    }


    @Override
    public void onDestroy() {
        // Stops the poller first so it does not query a game that is about to be cancelled.
        pollThread.interrupt();

        // Passes false so the cancel result is not shown on a destroyed activity.
        if (currentGameId != 0) cancelGame(false);

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        pausePolling();
        super.onPause();
    }


    @Override
    protected void onResume() {
        resumePolling();
        super.onResume();
    }


    // Checks whether an opponent joined the own game and refreshes the list every 30 s
    class PollThread extends Thread {


        /**
         * Runs every 10 ms until interrupted; the timestamps decide when real work is done, so
         * network calls happen only at the 400 ms and 30 s intervals.
         */
        public void run() {

            while (!isInterrupted()) {
                try {
                    Thread.sleep(10);

                    if (pollPaused) continue;

                    long millis = System.currentTimeMillis();

                    if (currentGameId > 0 &&
                            millis - lastGameCheck >= 400) {

                        // Short-circuits: acceptGame is called only when the first state read
                        // succeeds with ready >= 1, and the game counts as ready only if a second
                        // read then gives ready == 2. Any failed step just moves lastGameCheck
                        // forward, so the next try comes 400 ms later.
                        if (InternetClient.getGameState(sessionId, currentGameId, currentGame) == 0 &&
                                currentGame.ready >= 1 && InternetClient.acceptGame(sessionId, currentGameId) == 0 &&
                                InternetClient.getGameState(sessionId, currentGameId, currentGame) == 0 &&
                                currentGame.ready == 2) {

                            // After signalling the UI the thread ends for good; polling cannot
                            // restart because the thread returned.
                            uiHandler.sendEmptyMessage(2);
                            pollPaused = true;
                            interrupt();
                            return;
                        } else {
                            lastGameCheck = System.currentTimeMillis();
                        }
                    }

                    if (millis - lastListRefresh >= 30000) {
                        pendingGames = new ArrayList<>();
                        // The listGames result code travels in arg1 and the list in pendingGames.
                        uiHandler.obtainMessage(1, InternetClient.listGames(sessionId, pendingGames), 0).sendToTarget();

                        lastListRefresh = System.currentTimeMillis();
                    }

                } catch (InterruptedException ie) {
                    // An interrupt during sleep throws and clears the interrupt flag, so the loop
                    // must be left explicitly.
                    break;
                }
            }
        }
    }


    /**
     * Created with the activity and started once from startPolling.
     */
    PollThread pollThread = new PollThread();


    public class GamesAdapter extends ArrayAdapter<InternetClient.GameDetails> {

        private Context context;
        private ArrayList<InternetClient.GameDetails> games;


        public GamesAdapter(Context context, int textViewResourceId, ArrayList<InternetClient.GameDetails> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.games = objects;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Reuses a recycled row view when one is offered and inflates the item layout only
            // otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.online_gamesitem, null);
            }

            InternetClient.GameDetails game = games.get(position);

            if (game != null) {
                TextView titulo1 = v.findViewById(R.id.titulo1);
                TextView titulo2 = v.findViewById(R.id.titulo2);
                TextView texto = v.findViewById(R.id.texto);
                ImageView imagen = v.findViewById(R.id.imagen);

                if (typeface != null) {
                    titulo1.setTypeface(typeface);
                    titulo2.setTypeface(typeface);
                    texto.setTypeface(typeface);
                }


                String line1 = "";

                // Turns rating markers into symbols: '*' becomes a star, '@' a heart and '!' a
                // warning sign; for "**!" the line starts with three symbols followed by a space.
                line1 += game.rating.replaceAll("\\*", "\u2605").replaceAll("\\@", "\u2665").replaceAll("\\!", "\u26a0");
                if (line1.length() >= 1) line1 += " ";
                if (game.flag72)
                    line1 += "[" + getResources().getString(R.string.online_option_change72) + "] ";
                if (game.flagW1312)
                    line1 += "[" + getResources().getString(R.string.online_option_win1312) + "] ";

                line1 += "[" + getResources().getString(R.string.online_option_time) + ":" + game.time + "] ";
                // The chat/no-chat tag is shown only for clients at version 123 or higher; older
                // games show no chat tag.
                if (game.clientVersion >= 123) {
                    if (game.useChat)
                        line1 += "[" + getResources().getString(R.string.online_option_chat) + "] ";
                    else
                        line1 += "[" + getResources().getString(R.string.online_option_nochat) + "] ";
                }

                titulo1.setText(showNames ? game.opponents : game.name);
                titulo2.setText(game.gameType == 1 ? getResources().getString(R.string.online_option_private) : "");
                texto.setText(line1);

                // Own game takes priority for a translucent red background; private games
                // (gameType 1) get translucent green, all others black.
                if (game.gameId == currentGameId) {
                    v.setBackgroundColor(0x55ff8080);
                } else if (game.gameType == 1) {
                    v.setBackgroundColor(0x5580ff80);
                } else {
                    v.setBackgroundColor(Color.BLACK);
                }

                AppGlobal appState = (AppGlobal) context.getApplicationContext();

                // Falls back to avatar id "0" when the game has no avatar.
                String avatarId = "0";
                if (!TextUtils.isEmpty(game.avatar))
                    avatarId = game.avatar;

                Bitmap picture = appState.loadAvatar(context, avatarId);

                if (picture != null) imagen.setImageBitmap(picture);
            }

            return v;
        }
    }
}
