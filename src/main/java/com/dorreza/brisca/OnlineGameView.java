/*
 * Runs and draws a two-player card table on a Canvas, against the computer, over Bluetooth or
 * through an internet server, and keeps both the table animation state and the message exchange
 * with the opponent. On each frame, onDraw calls updateGame and then drawGame. updateGame polls
 * the session for chat, rematch, name, INIT, card, CHANGE and VICTORY messages and advances the
 * ActionTimers that move the CardSlot positions. drawGame paints the slots in slotOrder, along
 * with the scores, buttons, end-of-round table and chat panel. onTouch only records the pressed
 * element in touchAction and touchPoint, or acts on release, and drawGame reads those same fields
 * to show pressed states. slots, slotOrder and animationState are shared under slotLock, the touch
 * fields under touchLock and the chat views under chatLock; startGame must run first, and
 * onSizeChanged must lay out the table and build the paints before anything is drawn.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.DraviZo.InternetClient;

import app.ads.ActionTimers;
import app.ads.AppUtils;
import app.ads.BluetoothConstants;
import app.ads.PrivacyPolicyDialog;
import app.ads.ProgressTask;
import app.ads.StatusBarHelper;

import audio.SoundManager;
import errors.ErrorMessages;

import java.util.ArrayList;
import java.util.Random;

public class OnlineGameView {

    /**
     * Keys for the ActionTimers instance. Each one names an animation or delay that updateGame,
     * animateMove, drawGame or onTouch starts, polls and cancels; the second argument of
     * timers.start is its duration before scaling by the speed factor.
     */
    private static final int SCORE_TIME = 1;
    private static final int ANIM_TIME = 2;
    private static final int PREPARE_DISTRIBUTE_TIME = 3;
    private static final int BT_START = 4;
    private static final int START_DISTRIBUTE_TIME = 5;
    private static final int SEVEN_TIME = 6;
    private static final int FLIP_TIME = 7;
    private static final int MOVE_TIME = 8;
    private static final int MOVE_TIME2 = 9;
    private static final int MOVE_TIME3 = 10;
    private static final int SCORE_TIME3 = 11;
    private static final int CPU_ANIM_TIME = 12;
    private static final int SCORE_TIME2 = 13;
    private static final int MESSAGE_TIME = 14;

    /**
     * All paints are created by initPaints, which reads sizes from layout, so none exist until
     * onSizeChanged has run; buttonPaint, scorePaint and messagePaint are reconfigured during
     * drawing, so code that changes their alignment or size must restore what later callers
     * expect.
     */
    private Paint bitmapPaint;
    private Paint cardPaint;
    private Paint panelPaint;
    private Paint scorePaint;
    private Paint labelPaint;
    private Paint selectPaint;
    private Paint messagePaint;
    private Paint hoverPaint;
    private Paint circlePaint;
    private Paint backgroundPaint;
    private Paint shadowPaint;
    private Paint highlightPaint;
    private Paint strokePaint;
    private Paint buttonPaint;
    private Paint borderPaint;
    /**
     * Message channel to the opponent, used for both Bluetooth and online play. onSessionCreated
     * replaces it with a fresh instance and release shuts it down in multiplayer games.
     */
    private BluetoothConstants.BluetoothManager session;
    public InternetClient.UserInfo userInfo;
    public GameActivity activity;
    public Context context;
    public GameSettings settings;
    public TableLayout layout;
    public GameState game;
    private ActionTimers timers;
    private final String title = "@@@@ BRISCA @@@@";
    public final int maxPlayers = 2;
    /**
     * Deal orders indexed by animationState minus one. leadOrder and followOrder alternate the top
     * hand (slots 0 to 2) and the bottom hand (slots 3 to 5), starting with player 1 or player 2.
     * identityOrder and swappedOrder fill one whole hand before the other. Slots 6 and 7 always
     * come last.
     */
    public final int[] leadOrder = { 0, 3, 1, 4, 2, 5, 6, 7 };
    public final int[] followOrder = { 3, 0, 4, 1, 5, 2, 6, 7 };
    public final int[] identityOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
    public final int[] swappedOrder = { 3, 4, 5, 0, 1, 2, 6, 7 };
    public final int firstSlot = 0;
    public final int secondSlot = 3;
    public final int thirdSlot = 6;
    public final int fourthSlot = 7;
    public final int slotCount = 8;
    /**
     * slotLock guards slots, slotOrder and the animation fields between the frame loop and touch
     * handling; touchLock keeps touchAction and touchPoint consistent with each other.
     */
    private final Object slotLock = new Object();
    private final Object touchLock = new Object();
    /**
     * Slots 0 to 2 show player 1's hand at layout.trickPoints, slots 3 to 5 show player 2's hand
     * at layout.handPoints, slot 6 holds game.trump lying at layout.deckPoint turned 90 degrees,
     * and slot 7 is the face-down pile at layout.trumpPoint.
     */
    public CardSlot[] slots = new CardSlot[slotCount];
    /**
     * Paint order of the slots. drawGame walks this array from first to last, so moveSlotToEnd
     * lifts a slot above every other slot.
     */
    public int[] slotOrder = new int[slotCount];
    public CardImages images = new CardImages(this);
    public Random random = new Random();
    /**
     * Set by setLeader. leadPlayer picks which hand animateMove fills first; leadSelf chooses the
     * full opening deal from off screen instead of a refill from the pile.
     */
    private int leadPlayer = 0;
    private boolean leadSelf = false;
    /**
     * 0 means no deal animation is running; 1 to 8 is the current step of animateMove.
     */
    private int animationState = 0;
    /**
     * Time of the last online result check while waiting for player 1's card, so
     * handleNetworkError runs at most once per 200 ms there.
     */
    private long lastSyncMessage = 0L;
    private boolean opponentLeft = false;
    private boolean alertReported = false;
    private boolean alertBlocked = false;
    /**
     * rematchRequested is set by the local player and rematchReceived by a REMATCH message.
     * updateGame joins rematchGameId only when both are set, the id is positive and the opponent
     * has not left.
     */
    private boolean rematchRequested = false;
    private boolean rematchReceived = false;
    private int rematchGameId = 0;
    /**
     * Set once the end-of-round points have been posted. SyncThread clears it again on a negative
     * server result, so the next end-screen frame posts once more.
     */
    private boolean syncStarted = false;
    /**
     * 1 when status 106 ended the game, 2 for status 107, otherwise 0 (see handleNetworkError).
     */
    private int resignStatus = 0;
    private boolean chatSoundOn = true;
    /**
     * True when the opponent's real name is hidden. setOpponentName then ignores incoming names,
     * and incoming chat lines are labelled with playerOneName.
     */
    private boolean nameStored = false;
    /**
     * firstSync stays true until the first Bluetooth deal is ready. When initFlag is set, this
     * device waits for INIT instead of hosting; pendingInit is a serialized state the host loads
     * on that first sync.
     */
    public boolean firstSync = true;
    public boolean initFlag = false;
    public String pendingInit = "";
    private boolean chatOpen = false;
    /**
     * Pressed element recorded by onTouch and read by drawGame. 1 to 3 is a bottom-hand card (or
     * any touch on the end screen), 9 a setup, swap or close button, 10 report, 11 send, 12 block
     * or the chat sound icon, and 0 nothing.
     */
    private int touchAction = 0;
    PointF touchPoint = new PointF();
    String playerOneName = new String();
    String playerTwoName = new String();
    /**
     * Avatar id of a Bluetooth opponent, taken by setOpponentName from the part of its NAME
     * message after the last ||.
     */
    String opponentName = null;
    Bitmap avatarOne = null;
    Bitmap avatarTwo = null;
    /**
     * Point cards won by each player. They are built on the first end-screen frame and set back to
     * null whenever a new end state or a reset needs them rebuilt.
     */
    public ArrayList<Card>[] trickCards = null;
    /**
     * Offscreen bitmap reused by flipBitmap. It is reallocated only when the requested size
     * changes.
     */
    private Bitmap flipBuffer = null;
    private Point flipBufferSize = new Point(0, 0);
    /**
     * warningPlayed allows one low-time sound until resetChatCooldown clears it; lastWarningTime
     * also keeps those sounds at least 10 s apart.
     */
    private boolean warningPlayed = false;
    private long lastWarningTime = 0L;
    private RectF shadowRect = new RectF();
    /**
     * Time of the last message poll; updateGame reads chat, rematch and nop at most every 50 ms.
     */
    long lastReceiveTime = 0L;
    /**
     * Index of the end-screen card hovered last, so the hover sound plays only when the finger
     * moves to a different card.
     */
    int lastHoverIndex = -1;
    private final Object chatLock = new Object();
    /**
     * The chat views are created lazily by ensureChatView and are only read or changed under
     * chatLock, except where a null check guards them.
     */
    LinearLayout chatLayout = null;
    TextView chatView = null;
    /**
     * blinkCount counts down once every 900 ms, and the chat icon shows its blink image while the
     * count is odd.
     */
    private int blinkCount = 0;
    private long lastBlinkTime = 0L;

    /**
     * First step of the report flow: a yes answer opens a second confirmation, which reportConfirm
     * handles.
     */
    DialogInterface.OnClickListener reportPrompt = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                new AlertDialog.Builder(context).setMessage(R.string.game_user_reportquestion2)
                        .setPositiveButton(R.string.yes, reportConfirm)
                        .setNegativeButton(R.string.no, reportConfirm).show();
            }
        }
    };

    /**
     * A confirmed report sets alertReported, which dims the report link and makes onTouch ignore
     * it. The server is only told in online games; the chat always gets a system line.
     */
    DialogInterface.OnClickListener reportConfirm = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                alertReported = true;
                if (game.online) {
                    new ReportUserTask(userInfo.sessionId, userInfo.myGameId).runSilently();
                }
                showSystemMessage(context.getString(R.string.game_user_chatreported), true);
            }
        }
    };

    /**
     * First step of the block flow: a yes answer opens a second confirmation, which blockConfirm
     * handles.
     */
    DialogInterface.OnClickListener blockPrompt = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                new AlertDialog.Builder(context).setMessage(R.string.game_user_blockquestion2)
                        .setPositiveButton(R.string.yes, blockConfirm)
                        .setNegativeButton(R.string.no, blockConfirm).show();
            }
        }
    };

    /**
     * A confirmed block sets alertBlocked, which dims the block link and makes onTouch skip it.
     * The server call is made only online.
     */
    DialogInterface.OnClickListener blockConfirm = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                alertBlocked = true;
                if (game.online) {
                    new BlockUserTask(userInfo.sessionId, userInfo.myGameId).runSilently();
                }
                showSystemMessage(context.getString(R.string.game_user_blockeduser), true);
            }
        }
    };

    /**
     * Last finger y inside the chat box, used to turn each ACTION_MOVE into a scroll step.
     */
    float lastTouchY = 0.0f;

    /**
     * A confirmed quit tells the server in online games, then closes the activity.
     */
    DialogInterface.OnClickListener quitConfirm = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                if (game.online) {
                    new QuitGameTask(userInfo.sessionId, userInfo.myGameId).runSilently();
                }
                ((Activity) context).finish();
            }
        }
    };

    /**
     * Maps a sound group to a SoundManager id. Group 1 picks a random id from 1 to 4, group 2 from
     * 6 to 9, groups 3 and 4 always give 5 and 10 because nextInt(1) returns 0, group 5 gives 11
     * and group 6 gives 12. Any other group plays nothing. The SoundManager is created and loaded
     * lazily on first use, and only when sounds are enabled.
     */
    private void playSound(int sound) {
        if (settings.sounds) {
            if (!SoundManager.isInitialized()) {
                SoundManager.create();
                SoundManager.setContext(context);
                SoundManager.loadSounds();
            }
            int soundId;
            if (sound == 1) {
                soundId = random.nextInt(4) + 1;
            } else if (sound == 2) {
                soundId = random.nextInt(4) + 6;
            } else if (sound == 3) {
                soundId = random.nextInt(1) + 5;
            } else if (sound == 4) {
                soundId = random.nextInt(1) + 10;
            } else if (sound == 5) {
                soundId = 11;
            } else if (sound == 6) {
                soundId = 12;
            } else {
                soundId = 0;
            }
            if (soundId > 0) {
                SoundManager.play(soundId, 0.8f);
            }
        }
    }

    /**
     * Rotates the canvas around the bitmap centre before drawing, so the shadow offset turns with
     * the card. save and restore keep the rotation from affecting later drawing.
     */
    private void drawRotatedCard(Canvas canvas, Bitmap bitmap, float left,
            float top, int angle, Paint paint) {
        canvas.save();

        canvas.rotate(angle, bitmap.getWidth() / 2 + left,
                bitmap.getHeight() / 2 + top);
        if (settings.shadows) {
            float padding = layout.padding;
            drawShadow(canvas, left + padding, top - padding);
        }
        canvas.drawBitmap(bitmap, left, top, paint);

        canvas.restore();
    }

    /**
     * Always shows a toast. When toChat is set and the chat view exists, it also prepends the text
     * in brackets to the chat log, scrolls to this newest line and blinks the icon once (count 2).
     * Any exception while updating the view is caught and ignored.
     */
    private void showSystemMessage(String message, boolean toChat) {
        ensureChatView();

        synchronized (chatLock) {
            AppUtils.showLongToast(activity, message);
            if (toChat && chatView != null) {
                try {
                    if (chatSoundOn) {
                        playSound(5);
                    }
                    String text = " [ " + message + " ]\n"
                            + chatView.getText().toString();
                    chatView.setText(text);
                    scrollChatToTop();
                    if (chatSoundOn) {
                        startBlink(2);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes the touch code and the point together under touchLock, so drawGame never sees one
     * without the other.
     */
    private void setTouchState(int action, float x, float y) {
        synchronized (touchLock) {
            touchAction = action;
            touchPoint.x = x;
            touchPoint.y = y;
        }
    }

    /**
     * Prepends an incoming chat line, so the newest message is always at the top. The sender label
     * is playerOneName when there is no userInfo or the real name is hidden, and the server's
     * opponent name otherwise. The icon blinks once if the chat is open and four times if it is
     * closed.
     */
    private void appendMessage(String message) {
        ensureChatView();

        synchronized (chatLock) {
            if (chatSoundOn) {
                playSound(5);
            }
            String text = (userInfo == null || nameStored ? playerOneName : userInfo.opponentName)
                    + ": " + message + "\n"
                    + chatView.getText().toString();
            if (chatView != null) {
                chatView.setText(text);
            }
            scrollChatToTop();
            if (chatSoundOn) {
                startBlink(chatOpen ? 2 : 8);
            }
        }
    }

    /**
     * Draws the open chat box with its log and its report, block, sound and send controls. It then
     * always draws the chat icon, which switches to its blink image while blinkCount is odd.
     */
    private void drawChatPanel(Canvas canvas) {
        boolean showNormalIcon = true;
        if (chatOpen) {
            ensureChatView();

            float corner = layout.cornerRadius;

            if (settings.theme == 1) {
                panelPaint.setColor(-1151311776);
            } else {
                panelPaint.setColor(-1151311776);
            }

            canvas.drawRoundRect(layout.chatBox, corner, corner, panelPaint);
            canvas.drawRoundRect(layout.chatBox, corner, corner, borderPaint);

            float left = layout.chatBox.left + layout.cornerRadius;
            float top = layout.chatBox.top + layout.cornerRadius;

            canvas.translate(left, top);
            chatLayout.draw(canvas);
            canvas.translate(-left, -top);

            // Button states follow drawButton: 3 is normal, 4 is pressed while the finger is still
            // inside the button it pressed, and 1 is dimmed once the action has been done.
            int reportState = 3;
            int blockState = 3;
            int sendState = 3;
            synchronized (touchLock) {
                if (getTouchAction() == 10) {
                    PointF touch = getTouchPoint();
                    if (layout.reportRect.contains(touch.x, touch.y)) {
                        reportState = 4;
                    }
                } else if (getTouchAction() == 11) {
                    PointF touch = getTouchPoint();
                    if (layout.sendRect.contains(touch.x, touch.y)) {
                        sendState = 4;
                    }
                } else if (getTouchAction() == 12) {
                    PointF touch = getTouchPoint();
                    if (layout.blockRect.contains(touch.x, touch.y)) {
                        blockState = 4;
                    }
                }
            }

            if (alertReported) {
                reportState = 1;
            }

            if (alertBlocked) {
                blockState = 1;
            }

            // Report and block links are offered only against an internet opponent or when the
            // test server is selected.
            if (game.online || InternetClient.useTestServer) {
                drawButton(canvas, layout.reportRect, 201, reportState);
                drawButton(canvas, layout.blockRect, 202, blockState);
            }

            buttonPaint.setColor(Color.WHITE);
            buttonPaint.setTextAlign(Paint.Align.CENTER);

            // The close glyph sits half a report-button height in from the top right corner of the
            // chat box.
            float border = layout.reportRect.height() / 2f;
            canvas.drawText("x", layout.chatBox.right - border, layout.chatBox.top + border, buttonPaint);

            buttonPaint.setTextAlign(Paint.Align.CENTER);
            Bitmap bitmap = chatSoundOn ? images.soundOnIcon : images.soundOffIcon;

            canvas.drawBitmap(bitmap, layout.chatSoundRect.left, layout.chatSoundRect.top, cardPaint);

            drawButton(canvas, layout.sendRect, 200, sendState);
        }

        // Blinks the chat icon after a new message
        if (blinkCount > 0) {
            long now = System.currentTimeMillis();
            // Example: startBlink(8) makes the counts 7, 5, 3 and 1 odd, so the icon blinks four
            // times over roughly 7 s; startBlink(2) blinks once.
            if ((now - lastBlinkTime) > 900) {
                lastBlinkTime = now;
                blinkCount--;
            }
            if (blinkCount % 2 == 1) {
                showNormalIcon = false;
            }
        }

        Bitmap bitmap = showNormalIcon ? images.chatIcon : images.chatIconBlink;
        canvas.drawBitmap(bitmap, layout.chatIconRect.left, layout.chatIconRect.top, cardPaint);
    }

    /**
     * Fills trickCards with the cards in each player's won pile that score points, so zero-point
     * cards do not appear on the end screen. Both lists must already exist.
     */
    private void collectTrickCards() {
        for (int playerIndex = 0; playerIndex < 2; playerIndex++) {
            for (int pileIndex = 0; pileIndex < game.piles[playerIndex].size(); pileIndex++) {
                Card card = game.piles[playerIndex].get(pileIndex);
                if (card.points() > 0) {
                    trickCards[playerIndex].add(card);
                }
            }
        }
    }

    /**
     * Posts the final points once for online multiplayer games. syncStarted is set before the
     * thread starts, so drawGame does not start a second post on the next frame.
     */
    private void startSyncThread() {
        if (game.multiplayer && game.online) {
            syncStarted = true;
            new SyncThread(userInfo.sessionId, userInfo.myGameId,
                    game.pointsForPlayer(0), game.pointsForPlayer(1)).start();
        }
    }

    /**
     * Handles the server's answer when joining a rematch. A nonzero code only shows its message.
     * On success the session is replaced, the new game id is recorded and setupGame restarts as an
     * online game with the fetched state. Any exception is caught and ignored; this method shares
     * the object lock with setupGame.
     */
    public synchronized void onSessionCreated(int errorCode,
                                              InternetClient.GameState gameState) {
        try {
            if (errorCode != 0) {
                AppUtils.showLongToast(activity, ErrorMessages.getMessage(context, errorCode));
                return;
            }
            // The old session is released and a fresh one resumed before the new game is set up on
            // it.
            session.release();

            session = new BluetoothConstants.BluetoothManager();
            session.resume(activity);

            userInfo.myGameId = gameState.gameId;
            // Phase 0 and hasStarted false send the rebuilt game through the normal pre-start
            // handshake in updateGame.
            game.phase = 0;
            game.hasStarted = false;
            setupGame(gameState.data, false, true, true);
        } catch (Exception e) {
        }
    }

    public void loadAvatars() {
        AppGlobal app = (AppGlobal) activity.getApplicationContext();

        String name;
        String avatarId;

        if (game.online) {
            name = userInfo.opponentAvatar;
            avatarId = userInfo.avatar;
        } else if (game.multiplayer) {
            name = opponentName;
            avatarId = settings.avatarId;
        } else {
            name = "@ia" + game.level;
            avatarId = settings.avatarId;
        }

        if (TextUtils.isEmpty(name)) {
            name = "0";
        }
        if (TextUtils.isEmpty(avatarId)) {
            avatarId = "0";
        }

        // Avatars are only loaded once layout has produced topRect, because their size comes from
        // it.
        if (layout != null && layout.topRect != null) {
            avatarOne = app.loadAvatarSized(activity, name, (int) layout.topRect.height());
            avatarTwo = app.loadAvatarSized(activity, avatarId, (int) layout.topRect.height());
        }
    }

    /**
     * Applies the speed setting to the timers and stores the local player name. During a started
     * Bluetooth game the new name is sent to the opponent straight away.
     */
    public void refreshSessionName() {
        timers.setScale(settings.speedFactor);
        playerTwoName = settings.playerName;
        if (game.multiplayer && !game.online && session != null && session.isStarted()) {
            session.sendMessage("NAME", buildSessionName());
        }
    }

    /**
     * Ends the round early when a player claims it: winner is the 0-based player index passed to
     * game.awardFinalTricks. Clearing every slot position hides all cards until a new deal, and
     * trickCards is cleared so the end screen rebuilds it.
     */
    public void resetSlots(int winner) {
        synchronized (slotLock) {
            trickCards = null;
            game.awardFinalTricks(winner);
            for (int i = 0; i < slotCount; i++) {
                if (slots[i] != null) {
                    slots[i].position = null;
                }
            }
        }
    }

    // Returns 1-3 to swap the trump with a seven, 10-12 to swap it with a two, 0 if no swap is possible
    public int findSevenChange(int humanId) {
        // A swap is possible only with rule variant A, at least one card in the deck, during phase
        // 1 or 2, on humanId's turn and before that player has played a card.
        if (game != null && game.rulesVariantA && game.trump != null && game.deck.size() >= 1) {
            if (((game.phase == 1) || (game.phase == 2))
                    && (game.turn == humanId) && game.playedSlots[humanId - 1] == 0) {
                // A trump of rank 1, 3 or 8 and up is taken with the 7 of the trump suit. Example:
                // with trump rank 11 and the trump 7 at hand index 1, the result is 2.
                if (((game.trump.rank >= 8 || game.trump.rank == 1) || (game.trump.rank == 3))) {
                    for (int i = 0; i < 3; i++) {
                        if (game.hands[humanId - 1][i] != null
                                && (game.hands[humanId - 1][i].suit == game.trump.suit
                                && (game.hands[humanId - 1][i].rank == 7))) {
                            return i + 1;
                        }
                    }
                }
                // A trump of rank 4 to 7 is taken with the 2 of the trump suit. The result is 10
                // plus the hand index, so callers subtract 9 to get 1 to 3. Example: the trump 2
                // at index 0 returns 10, which becomes 1.
                if (((game.trump.rank == 7 || game.trump.rank == 6) || (game.trump.rank == 5) || (game.trump.rank == 4))) {
                    for (int i = 0; i < 3; i++) {
                        if (game.hands[humanId - 1][i] != null
                                && (game.hands[humanId - 1][i].suit == game.trump.suit
                                && (game.hands[humanId - 1][i].rank == 2))) {
                            return 10 + i;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns 1 when rule variant B is on, it is humanId's turn in phase 1 or 2, and all three
     * cards in that hand are of the trump suit with rank 1, 3 or 12; otherwise it returns 0. An
     * empty hand position counts against the three.
     */
    public int canCloseGame(int humanId) {
        if (!game.rulesVariantB) {
            return 0;
        }
        if ((game.phase != 1) && (game.phase != 2)) {
            return 0;
        }
        if (game.turn != humanId) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if ((game.hands[humanId - 1][i] != null)
                    && (game.hands[humanId - 1][i].suit == game.trump.suit)
                    && ((game.hands[humanId - 1][i].rank == 1)
                    || (game.hands[humanId - 1][i].rank == 3)
                    || (game.hands[humanId - 1][i].rank == 12))) {
                count++;
            }
        }
        if (count == 3) {
            return 1;
        }
        return 0;
    }

    /**
     * Moves one slot to the end of slotOrder so it is painted above every other slot, keeping the
     * relative order of the rest. Example: the order 0 to 7 with index 3 becomes 0, 1, 2, 4, 5, 6,
     * 7, 3.
     */
    void moveSlotToEnd(int index) {
        int idx = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slotOrder[i] == index) {
                idx = i;
                break;
            }
        }
        for (int i = idx; i < slotCount - 1; i++) {
            slotOrder[i] = slotOrder[i + 1];
        }
        slotOrder[slotCount - 1] = index;
    }

    /**
     * Renders the bitmap turned by angle degrees, with perspective, around its vertical centre
     * line into the shared flipBuffer and returns that buffer, so a result is only valid until the
     * next call. The buffer is 1.5 times the card in each direction to leave room for the
     * projection: a 100 x 150 card gives 150 x 225 and a pivot offset of 50. Returns null for a
     * null bitmap or when drawing throws an exception.
     */
    public Bitmap flipBitmap(Bitmap bitmap, int width, int height, float angle) {
        if (bitmap == null) {
            return null;
        }
        try {
            int newWidth = width / 2 + width;
            int newHeight = height + height / 2;
            int margin = width / 2;

            if (flipBuffer != null && flipBufferSize.x == newWidth && flipBufferSize.y == newHeight) {
                flipBuffer.eraseColor(Color.TRANSPARENT);
            } else {
                try {
                    flipBuffer = AppGlobal.createBitmapSafely(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    // After an allocation failure the heap is collected once and the allocation is
                    // tried again; a second OutOfMemoryError is not caught here, because the outer
                    // catch handles only Exception.
                    System.gc();
                    flipBuffer = AppGlobal.createBitmapSafely(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                }
                flipBufferSize.x = newWidth;
                flipBufferSize.y = newHeight;
            }
            Bitmap target = flipBuffer;
            Canvas canvas = new Canvas(target);
            Camera camera = new Camera();
            camera.rotateY(angle);
            Matrix matrix = new Matrix();
            camera.getMatrix(matrix);
            // preTranslate and postTranslate move the camera's rotation axis from x 0 to the
            // card's horizontal centre.
            matrix.preTranslate(-margin, 0);
            matrix.postTranslate(margin, 0);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            return target;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts a deal animation at step 1. player picks which hand is filled first, and fromSelf
     * chooses the opening deal from off screen (leadOrder or followOrder) over a refill from the
     * pile (identityOrder or swappedOrder).
     */
    public void setLeader(int player, boolean fromSelf) {
        leadPlayer = player;
        leadSelf = fromSelf;
        animationState = 1;
    }

    /**
     * Runs one frame of the deal. animationState indexes the chosen order; each step either moves
     * the slot there from its start point to its table point, or finishes at once when that slot
     * is empty or already placed. updateGame calls this while animationState is above 0, and after
     * step 8 it stops and calls game.advance.
     */
    public void animateMove() {
        synchronized (slotLock) {
            int[] order;
            // Example: a refill after player 2 won the trick uses swappedOrder, so slots 3, 4 and
            // 5 are handled before 0, 1 and 2.
            if (leadSelf) {
                order = leadPlayer == 1 ? leadOrder : followOrder;
            } else {
                order = leadPlayer == 1 ? identityOrder : swappedOrder;
            }
            int slot = order[animationState - 1];

            boolean completed;
            if (timers.hasTimer(ANIM_TIME)) {
                if (slots[slot].position == null) {
                    return;
                }
                float progress = timers.getProgress(ANIM_TIME);
                float startX;
                float startY;
                float endX;
                float endY;
                // The trump slot travels from the left edge to deckPoint and turns to 90 degrees
                // on the way, shown face up because isMoving is set.
                if (slot == 6) {
                    startX = -layout.cardWidth;
                    startY = layout.height / 2f - layout.cardHeight / 2f;
                    endX = layout.deckPoint.x;
                    endY = layout.deckPoint.y;
                    slots[slot].rotation = (int) (90 * progress);
                    slots[slot].isMoving = true;
                } else if (slot == 7) {
                    startX = -layout.cardWidth;
                    startY = layout.height / 2f - layout.cardHeight / 2f;
                    endX = layout.trumpPoint.x;
                    endY = layout.trumpPoint.y;
                } else {
                    // Hand cards come from off screen on the opening deal and from the pile point
                    // on a refill, and end at their own hand position.
                    boolean isTop = slot == 0 || slot == 1 || slot == 2;
                    int offset = isTop ? slot : slot - 3;
                    if (leadSelf) {
                        startX = -layout.cardWidth;
                        startY = layout.height / 2f - layout.cardHeight / 2f;
                    } else {
                        startX = layout.trumpPoint.x;
                        startY = layout.trumpPoint.y;
                    }
                    endX = (isTop ? layout.trickPoints[offset] : layout.handPoints[offset]).x;
                    endY = (isTop ? layout.trickPoints[offset] : layout.handPoints[offset]).y;
                }

                // Linear interpolation: with start x -80, end x 320 and progress 0.25, x is -80 +
                // 400 * 0.25 = 20.
                slots[slot].position.x = startX + (endX - startX) * progress;
                slots[slot].position.y = startY + (endY - startY) * progress;

                if (timers.isFinished(ANIM_TIME)) {
                    timers.cancel(ANIM_TIME);
                    slots[slot].position.x = endX;
                    slots[slot].position.y = endY;

                    if (slot == 6) {
                        slots[6].rotation = 90;
                    }
                    // Cards for the bottom hand start a flip when they land, so they end face up.
                    if (slot == 3 || slot == 4 || slot == 5) {
                        timers.start(FLIP_TIME, 0.4f);
                        slots[slot].flipping = true;
                    }
                    completed = true;
                } else {
                    completed = false;
                }
            } else {
                // An empty or already placed slot needs no animation; this is how a refill skips
                // the cards still held in hand.
                if (slots[slot] == null || slots[slot].position != null) {
                    completed = true;
                } else {
                    if (slot != 6 && slot != 7 && slots[slot].card != null) {
                        playSound(1);
                    }
                    // Parks the card off screen until the deal animation starts
                    slots[slot].position = new PointF(-5000.0f, -5000.0f);
                    // Real cards move for 0.8 and empty slots for only 0.1, so a position with no
                    // card to deal costs almost no time.
                    timers.start(ANIM_TIME, slots[slot].card != null ? 0.8f : 0.1f);
                    completed = false;
                }
            }
            if (completed) {
                // After the last of the 8 steps the deal ends and the game moves to its next
                // phase. Reaching phase 6 drops trickCards so the end screen rebuilds them.
                if (animationState == 8) {
                    animationState = 0;
                    game.advance();
                    if (game.phase == 6) {
                        trickCards = null;
                    }
                } else {
                    animationState++;
                }
            }
        }
    }

    /**
     * Paints one frame in layers: background, score panels (before the table unless the layout is
     * compact), Bluetooth setup buttons, the frame around a held card, the trick points popup, all
     * slots in slotOrder, the swap or close button, the end screen in phase 6, and finally the
     * chat panel.
     */
    public void drawGame(Canvas canvas) {
        if (settings.solidBack) {
            backgroundPaint.setColor(StatusBarHelper.getPaletteColor(settings.theme, 30));
            canvas.drawRect(0, 0, images.background.getWidth(), images.background.getHeight(),
                    backgroundPaint);
        } else {
            canvas.drawBitmap(images.background, 0, 0, null);
        }

        if (!layout.compact) {
            drawScores(canvas);
        }

        // Setup buttons appear only before a Bluetooth session starts. Button 1 is dimmed once the
        // adapter is ready, and buttons 2 and 3 stay dimmed until it is; when the touch point lies
        // in more than one rectangle, the later one wins.
        if (!game.hasStarted && game.multiplayer && !session.isStarted() && !game.online) {
            int pressed;
            synchronized (touchLock) {
                if (getTouchAction() == 9) {
                    PointF touch = getTouchPoint();
                    pressed = layout.button1Rect.contains(touch.x, touch.y) ? 1 : 0;
                    if (layout.button2Rect.contains(touch.x, touch.y)) {
                        pressed = 2;
                    }
                    if (layout.button3Rect.contains(touch.x, touch.y)) {
                        pressed = 3;
                    }
                    if (layout.button4Rect.contains(touch.x, touch.y)) {
                        pressed = 4;
                    }
                } else {
                    pressed = 0;
                }
            }

            drawButton(canvas, layout.button1Rect, 100, session.isAdapterReady() ? 1 : pressed == 1 ? 4 : 3);
            drawButton(canvas, layout.button2Rect, 101, session.isAdapterReady() ? pressed == 2 ? 4 : 3 : 1);
            drawButton(canvas, layout.button3Rect, 102, session.isAdapterReady() ? pressed == 3 ? 4 : 3 : 1);
            drawButton(canvas, layout.button4Rect, 103, pressed == 4 ? 4 : 3);
        }

        if (game.phase != 6) {
            synchronized (touchLock) {
                int action = getTouchAction();
                // While a bottom-hand card is held, a frame 4 px larger on each side is drawn
                // before the slots, so it shows around the card, and only if the finger is still
                // inside that card.
                if (action >= 1 && action <= 3) {
                    RectF pressBox = new RectF();
                    pressBox.left = layout.handPoints[action - 1].x;
                    pressBox.top = layout.handPoints[action - 1].y;
                    pressBox.right = pressBox.left + layout.cardWidth;
                    pressBox.bottom = pressBox.top + layout.cardHeight;
                    PointF touch = getTouchPoint();
                    if (pressBox.contains(touch.x, touch.y)) {
                        pressBox.left -= 4;
                        pressBox.right += 4;
                        pressBox.top -= 4;
                        pressBox.bottom += 4;
                        canvas.drawRoundRect(pressBox, 3, 3, selectPaint);
                    }
                }
            }
        }
        if (settings.showPoints >= 2) {
            // The trick points popup slides right from the panel centre by progress times (half
            // the width minus 15): for a panel 400 wide at progress 0.5 it sits 92.5 px right of
            // the centre. It shows only beside the trick winner and turns green when the trick was
            // worth points.
            if (timers.isRunning(SCORE_TIME)) {
                float progress = timers.getProgress(SCORE_TIME);
                scorePaint.setTextAlign(Paint.Align.LEFT);
                float x = layout.topRect.centerX() + progress
                        * (layout.topRect.width() / 2f - 15);
                int points1 = game.pendingTrickPoints(0);
                int points2 = game.pendingTrickPoints(1);

                int baseColor;
                if (settings.theme == 2) {
                    baseColor = 0xFF202020;
                } else {
                    baseColor = Color.BLACK;
                }

                scorePaint.setTextSize(layout.textSize * 1.3f);
                if (game.trickWinner == 1) {
                    scorePaint.setColor(points1 == 0 ? baseColor : 0xFF00FF21);
                    String message = "+" + points1;
                    canvas.drawText(message, x, layout.topRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f, scorePaint);
                }

                if (game.trickWinner == 2) {
                    scorePaint.setColor(points2 == 0 ? baseColor : 0xFF00FF21);
                    String message = "+" + points2;
                    canvas.drawText(message, x, layout.bottomRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f, scorePaint);
                }
                scorePaint.setTextSize(layout.textSize * 1.0f);
            }
            if (timers.isFinished(SCORE_TIME)) {
                timers.cancel(SCORE_TIME);
            }
        }

        // Slots are drawn in slotOrder. A slot is skipped when it is missing, has no position, or
        // holds no card and is not the pile.
        synchronized (slotLock) {
            int slot;
            for (int i = 0; i < slotCount; i++) {
                slot = slotOrder[i];
                if (slot >= 0 && slot < slots.length && slots[slot] != null
                        && slots[slot].position != null
                        && (slots[slot].isPile || slots[slot].card != null)) {
                    // During a flip the back is shown for the first half and the face for the
                    // second. Example: progress 0.25 gives angle 45 and the back turned by -45,
                    // while progress 0.75 gives 135 and the face turned by 45, so the card
                    // finishes flat.
                    if (slots[slot].flipping) {
                        float angle = timers.getProgress(FLIP_TIME) * 180.0f;
                        Bitmap bitmap;
                        if (angle < 90) {
                            bitmap = images.cardBack;
                        } else {
                            bitmap = images.getCardBitmap(slots[slot].card.index());
                        }

                        if (bitmap != null) {
                            Bitmap rotatedBitmap = flipBitmap(bitmap,
                                    bitmap.getWidth(), bitmap.getHeight(),
                                    angle < 90 ? -angle : 180 - angle);
                            if (rotatedBitmap != null) {
                                canvas.drawBitmap(rotatedBitmap,
                                        slots[slot].position.x,
                                        slots[slot].position.y, cardPaint);
                            }
                        }
                    } else if (slots[slot].isPile) {
                        if (slots[slot].position != null) {
                            // The pile is drawn as a few stacked backs. With 16 cards left there
                            // are 16 / 8 + 2 = 4 backs, offset by +2, 0, -2 and -4 px, with a
                            // shadow only under the first. With one card left a single back is
                            // drawn.
                            int remaining = game.deck.size();
                            if (remaining >= 2) {
                                remaining = remaining / 8 + 2;
                            }

                            float border = remaining - remaining * 2;

                            for (int i2 = 0; i2 < remaining; i2++) {
                                border += 2;

                                if (i2 == 0 && settings.shadows) {
                                    drawShadow(canvas, slots[slot].position.x - border + layout.padding, slots[slot].position.y - border + layout.padding);
                                }
                                canvas.drawBitmap(images.cardBack, slots[slot].position.x - border, slots[slot].position.y - border, cardPaint);
                            }

                            // The counter shows one more than deck.size(), only when showRemaining
                            // is on. It is drawn twice, 2 px apart, for a shadowed look.
                            int decksize = game.deck.size() + 1;
                            if (decksize > 0 && settings.showRemaining) {
                                messagePaint.setTextSize(layout.textSize * 1.1f);
                                messagePaint.setTextAlign(Paint.Align.CENTER);
                                float px = slots[slot].position.x + layout.cardWidth * 0.75f;
                                float py = slots[slot].position.y + layout.cardHeight / 6f;
                                messagePaint.setColor(-1428102944);
                                canvas.drawText("" + decksize, px, py, messagePaint);

                                messagePaint.setColor(-14671840);
                                canvas.drawText("" + decksize, px + 2f, py + 2f, messagePaint);
                            }
                        }
                    } else if (slots[slot].card != null
                            && slots[slot].position != null) {
                        // The last trump card stays faded on the table once the deck is empty
                        if (settings.enabled && slot == 6
                                && game.deck.size() == 0
                                && slots[slot].rotation == 90.0f
                                && (slots[7] == null || slots[7].position == null)) {
                            // This faded trump is drawn through hoverPaint, whose alpha is 80, and
                            // is not drawn at all on the end screen.
                            if (game.phase != 6) {
                                drawCard(canvas, slots[slot].position.x, slots[slot].position.y, slots[slot].isMoving ? slots[slot].card : null, slots[slot].rotation, hoverPaint);
                            }
                            continue;
                        }
                        // isMoving decides which side is drawn: the card goes to drawCard only
                        // when the flag is set, otherwise drawCard paints the back.
                        drawCard(canvas, slots[slot].position.x,
                                slots[slot].position.y,
                                slots[slot].isMoving ? slots[slot].card : null,
                                slots[slot].rotation, cardPaint);
                    }
                }
            }
        }

        if (game.phase != 6) {
            // Buttons for the bottom player. Swapping the trump takes priority, and claiming the
            // round is offered only when no swap exists; button type 2 shows the swap-with-2 label
            // (result 10 and up), type 1 the swap-with-7 label.
            int seven = findSevenChange(2);
            if (seven > 0 && !timers.hasTimer(SEVEN_TIME)) {
                int buttonState;
                synchronized (touchLock) {
                    if (getTouchAction() == 9) {
                        PointF touch = getTouchPoint();
                        buttonState = layout.statusRect.contains(touch.x, touch.y) ? 4 : 3;
                    } else {
                        buttonState = 3;
                    }
                }
                drawButton(canvas, layout.statusRect, seven >= 10 ? 2 : 1, buttonState);
            }
            if (seven == 0 && canCloseGame(2) > 0) {
                int buttonState;
                synchronized (touchLock) {
                    if (getTouchAction() == 9) {
                        PointF touch = getTouchPoint();
                        buttonState = layout.statusRect.contains(touch.x, touch.y) ? 4 : 3;
                    } else {
                        buttonState = 3;
                    }
                }
                drawButton(canvas, layout.statusRect, 3, buttonState);
            }
        }

        if (game.phase == 6) {

            // The point cards are built once per end screen, and the points are posted to the
            // server once.
            if (trickCards == null) {
                trickCards = new ArrayList[2];
                trickCards[0] = new ArrayList<Card>();
                trickCards[1] = new ArrayList<Card>();
                collectTrickCards();
            }

            if (!syncStarted) {
                startSyncThread();
            }

            for (int player = 0; player < 2; player++) {
                synchronized (touchLock) {
                    PointF touch = null;
                    if (getTouchAction() >= 1 && getTouchAction() <= 3) {
                        touch = getTouchPoint();
                    }
                    if (trickCards[player].size() > 0) {
                        // Point cards are fanned across the trick area. With a width of 500, cards
                        // 80 wide and 8 cards, each card sits (500 - 80) / 7 = 60 px right of the
                        // previous one; a single card needs no spacing.
                        float spacing = trickCards[player].size() > 1
                                ? (layout.trickArea.width() - layout.cardWidth) / (trickCards[player].size() - 1)
                                : 0;
                        float top = (player == 0 ? layout.trickArea
                                : layout.handArea).centerY() - layout.cardHeight / 2f;
                        int hoverIndex = -1;
                        for (int i = 0; i < trickCards[player].size(); i++) {
                            if (touch != null) {
                                RectF tRect = new RectF(layout.trickArea.left
                                        + i * spacing, top, layout.cardWidth + layout.trickArea.left
                                        + i * spacing, layout.cardHeight + top);
                                if (tRect.contains(touch.x, touch.y)) {
                                    hoverIndex = i;
                                }
                            }
                            drawCard(canvas, layout.trickArea.left + i * spacing, top,
                                    trickCards[player].get(i), 0, cardPaint);
                        }

                        // The hovered card is drawn again on top so it is fully visible. The hover
                        // sound plays only when the hovered index changes.
                        if (hoverIndex >= 0) {
                            drawCard(canvas, layout.trickArea.left + spacing * hoverIndex, top,
                                    trickCards[player].get(hoverIndex), 0, cardPaint);

                            if (hoverIndex != lastHoverIndex) {
                                playSound(4);
                            }
                            lastHoverIndex = hoverIndex;
                        }
                    }
                }
            }

            scorePaint.setTextAlign(Paint.Align.RIGHT);
            scorePaint.setColor(0xFFFFF38C);
            canvas.drawText("" + game.pointsForPlayer(0),
                    layout.topRect.right - 4,
                    layout.topRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f,
                    scorePaint);
            canvas.drawText("" + game.pointsForPlayer(1),
                    layout.bottomRect.right - 4,
                    layout.bottomRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f,
                    scorePaint);

            messagePaint.setTextAlign(Paint.Align.CENTER);
            messagePaint.setTextSize(layout.textSize * 1.4f);

            float spacing = (messagePaint.descent() - messagePaint.ascent()) * 0.8f;

            int titleColor = -5591126;
            int titleShadowColor;
            int nameColor;
            int headerColor;
            int valueColor;
            if (settings.theme == 2) {
                headerColor = -1426133249;
                valueColor = -1434418945;
                titleShadowColor = -1608507360;
                nameColor = -1426133249;
            } else {
                titleShadowColor = -1593835521;
                if (settings.theme == 3) {
                    headerColor = -1440735200;
                    titleColor = -1604967425;
                    valueColor = -1440734977;
                    nameColor = -1440735200;
                } else {
                    nameColor = -1118209;
                    if (settings.theme == 5) {
                        headerColor = -69889;
                        valueColor = -5206;
                        titleShadowColor = -14671840;
                    } else if (settings.theme == 6) {
                        titleColor = -11131905;
                        headerColor = -9352911;
                        valueColor = -10734234;
                    } else {
                        headerColor = -6229872;
                        titleColor = -1604967425;
                        valueColor = -6250241;
                        nameColor = -8355670;
                    }
                }
            }

            float centerY = layout.trickArea.bottom + spacing;

            // A checkGameWinner result above 0 ends the match and overrides the single-round
            // comparison: 1 maps to winner 3 (player one), 2 to 1 (player two) and 3 to 2 (a tie).
            int gameWinner = game.checkGameWinner();

            int winner = game.compareTrickPoints();

            if (gameWinner > 0) {
                if (gameWinner == 3) {
                    winner = 2;
                } else if (gameWinner == 1) {
                    winner = 3;
                } else if (gameWinner == 2) {
                    winner = 1;
                }
                String message = context.getResources().getString(
                        R.string.msg_endgame);
                messagePaint.setColor(titleShadowColor);
                float messageY = centerY - 1.5f * spacing;
                canvas.drawText(message, layout.width / 2f, messageY, messagePaint);
                messagePaint.setColor(titleColor);
                canvas.drawText(message, layout.width / 2f - 2, messageY - 2, messagePaint);
            }
            String message;
            if (winner == 2) {
                message = "" + context.getResources().getString(R.string.msg_tie);
            } else {
                String winnerName = winner == 3 ? playerOneName
                        : playerTwoName;
                message = "" + winnerName + " "
                        + context.getResources().getString(R.string.msg_wins);
            }

            if (message != null) {
                messagePaint.setColor(titleShadowColor);
                canvas.drawText(message, layout.width / 2f, centerY, messagePaint);
                messagePaint.setColor(titleColor);
                canvas.drawText(message, layout.width / 2f - 2, centerY - 2, messagePaint);
            }

            centerY += spacing * 0.8f;
            float rowSpacing = (messagePaint.descent() - messagePaint.ascent()) * 0.8f;

            messagePaint.setTextSize(layout.textSize * 0.6f);
            messagePaint.setTextAlign(Paint.Align.RIGHT);

            messagePaint.setColor(headerColor);
            messagePaint.setUnderlineText(true);

            String mark1 = "";
            String mark2 = "";
            if (gameWinner > 0) {
                // A check mark follows each name covered by the match winner code: 1 or 3 for
                // player one, 2 or 3 for player two.
                mark1 = gameWinner == 1 || gameWinner == 3 ? " (\u2714)" : "";
                mark2 = gameWinner == 2 || gameWinner == 3 ? " (\u2714)" : "";
            }
            // Limits are shown in brackets after the column headers only when they are positive.
            String winLimit = game.winLimit > 0 ? " (" + game.winLimit + ")" : "";
            String pointLimit = game.pointLimit > 0 ? " (" + game.pointLimit + ")" : "";
            canvas.drawText(context.getResources().getString(R.string.msg_rounds)
                    + winLimit, layout.width * 0.74f, centerY, messagePaint);
            canvas.drawText(
                    context.getResources().getString(R.string.msg_points)
                            + pointLimit, layout.width * .98f, centerY,
                    messagePaint);
            centerY += rowSpacing;

            messagePaint.setUnderlineText(false);
            messagePaint.setTextSize(layout.textSize * 0.9f);
            messagePaint.setTextAlign(Paint.Align.LEFT);
            messagePaint.setColor(nameColor);
            canvas.drawText(playerOneName + mark1, layout.width * .05f, centerY, messagePaint);
            float secondRowY = rowSpacing + centerY;
            canvas.drawText(playerTwoName + mark2, layout.width * .05f, secondRowY, messagePaint);

            messagePaint.setTextAlign(Paint.Align.RIGHT);
            messagePaint.setColor(valueColor);
            canvas.drawText("" + game.wins[0], layout.width * .71f, centerY, messagePaint);
            canvas.drawText("" + game.totalPoints[0], layout.width * .97f,
                    centerY, messagePaint);
            canvas.drawText("" + game.wins[1], layout.width * .71f,
                    secondRowY, messagePaint);
            canvas.drawText("" + game.totalPoints[1], layout.width * .97f,
                    secondRowY, messagePaint);

            // On the end screen any recorded touch counts toward the pressed state, because
            // onTouch records code 1 for every down or move there.
            int gameButtonState;
            synchronized (touchLock) {
                if (getTouchAction() > 0) {
                    PointF touch = getTouchPoint();
                    gameButtonState = layout.menuRect.contains(touch.x, touch.y) ? 4 : 3;
                } else {
                    gameButtonState = 3;
                }
            }

            // The menu button is dimmed once the match is won, and online once the opponent has
            // left or a rematch has already been requested.
            if (game.checkGameWinner() > 0 || (game.online && (opponentLeft || rematchRequested))) {
                gameButtonState = 1;
            }
            drawButton(canvas, layout.menuRect, 0, gameButtonState);
            if (layout.menuRectRight != null) {
                int exitButtonState;
                synchronized (touchLock) {
                    if (getTouchAction() > 0) {
                        PointF touch = getTouchPoint();
                        exitButtonState = layout.menuRectRight.contains(touch.x, touch.y) ? 4 : 3;
                    } else {
                        exitButtonState = 3;
                    }
                }
                drawButton(canvas, layout.menuRectRight, 5, exitButtonState);
            }
        }

        // In compact layouts the score panels are drawn last, over the table.
        if (layout.compact) {
            drawScores(canvas);
        }

        if (layout.hasExtras) {
            drawChatPanel(canvas);
        }
    }

    /**
     * Advances game and animation state by one frame. It runs message polling first, then the
     * rematch join, and then under slotLock the pre-start handshake, the deal animation, timer
     * completions, the trump swap, the replay of a restored game, each card play and the clearing
     * of the trick, in that order.
     */
    public void updateGame() {
        if (session.isStarted()) {
            long now = System.currentTimeMillis();
            if ((now - lastReceiveTime) > 50) {
                lastReceiveTime = now;
                // Chat text arrives encoded with AppUtils dotted codes, and is ignored when empty
                // or when the layout has no chat area.
                String message = session.receive("CHAT");
                if (message != null && message.length() > 0 && layout.hasExtras) {
                    appendMessage(AppUtils.fromDottedCodes(message));
                }
                String rematch = session.receive("REMATCH");
                if (rematch != null && rematch.length() > 0) {
                    // Only online player 1 reads the new game id from REMATCH. Player 0 already
                    // has that id from creating the game, and the message it receives carries only
                    // *.
                    if (userInfo.player == 1) {
                        try {
                            rematchGameId = Integer.parseInt(rematch);
                        } catch (Exception e) {
                        }
                    }
                    rematchReceived = true;
                    showSystemMessage(context.getString(R.string.game_user_rematchreceived), false);
                }
                // A positive nop count from the session marks the opponent as gone, and the
                // message is shown only once.
                if (session.getNop() > 0 && !opponentLeft) {
                    opponentLeft = true;
                    showSystemMessage(context.getString(R.string.game_user_nop), true);
                }
            }
        }

        // Both players asked for a rematch: join the new game after a short notice
        if (rematchReceived && rematchRequested && rematchGameId > 0 && !opponentLeft) {
            // The first pass shows the new-game notice and starts a 3.0 delay. When the delay
            // ends, the flags are cleared and the join task runs on the UI thread.
            if (!timers.hasTimer(MESSAGE_TIME)) {
                showSystemMessage(context.getString(R.string.game_user_newgame), true);
                timers.startTimer(MESSAGE_TIME, 3.0f);
            } else if (timers.isFinished(MESSAGE_TIME)) {
                rematchReceived = false;
                rematchRequested = false;
                timers.cancel(MESSAGE_TIME);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new JoinGameTask(userInfo.sessionId, rematchGameId).showProgress(activity,
                                context.getResources().getString(R.string.dialog_joingame_title),
                                context.getResources().getString(R.string.dialog_joingame_message),
                                R.drawable.iconinetserver);
                    }
                });
            }
        }

        synchronized (slotLock) {
            // Pre-start handshake for multiplayer. It waits 2.5 while a Bluetooth link is not yet
            // connected and 0.1 otherwise; after that, one side sends the game state and the other
            // waits for it.
            if (!game.hasStarted && game.multiplayer
                    && session.isStarted()) {
                if (!timers.hasTimer(PREPARE_DISTRIBUTE_TIME)) {
                    timers.start(PREPARE_DISTRIBUTE_TIME,
                            !session.isConnected() && !game.online ? 2.5f : 0.1f);
                } else if (timers.isFinished(PREPARE_DISTRIBUTE_TIME)
                        && game.deck.size() == 0) {
                    boolean isHost;
                    // For Bluetooth a connected session hosts, except on the first sync, where
                    // initFlag decides and a true result from send of INIT makes this side wait
                    // instead. Online play never hosts, because setupGame already wrote the server
                    // state into the session as INIT.
                    if (!game.online) {
                        isHost = session.isConnected();
                        if (firstSync) {
                            isHost = !initFlag;
                            if (isHost && session.send("INIT")) {
                                isHost = false;
                            }
                        }
                    } else {
                        isHost = false;
                    }
                    boolean resumed;
                    boolean ready;
                    // The receiving side reads NAME and INIT; online, any such message first
                    // triggers a result check. When INIT arrives, it answers with its own NAME and
                    // loads the state.
                    if (!isHost) {
                        if (session.isConnectedDevice()) {
                            String otherName = session.receive("NAME");
                            if (otherName != null && game.online) {
                                handleNetworkError();
                            }
                            if (otherName != null && !game.online) {
                                setOpponentName(otherName);
                            }

                            String receivedInit = session.receive("INIT");
                            if (receivedInit != null && game.online) {
                                handleNetworkError();
                            }

                            if (receivedInit != null) {
                                session.sendMessage("NAME", buildSessionName());
                                game.deserialize(receivedInit);
                                // The received state is seen from the sender's side, so Bluetooth
                                // always swaps it and online only player 1 does; either way the
                                // local player ends up at the bottom.
                                if (!game.online || game.online && userInfo.player == 1) {
                                    game.swapSides();
                                }
                                // A nonzero phase means a game in progress, which is replayed with
                                // START_DISTRIBUTE_TIME instead of being dealt fresh.
                                resumed = game.phase != 0;
                                ready = true;
                            } else {
                                resumed = false;
                                ready = false;
                            }
                        } else {
                            resumed = false;
                            ready = false;
                        }
                    } else {
                        session.sendMessage("NAME", buildSessionName());
                        // The host resumes pendingInit on the first sync. Otherwise it starts a
                        // new game, using the settings the first time and the previous limits and
                        // rules afterwards, and in every case sends the state as INIT.
                        if (firstSync && !TextUtils.isEmpty(pendingInit)) {
                            game.deserialize(pendingInit);
                            game.multiplayer = true;
                            resumed = true;
                        } else {
                            if (firstSync) {
                                game.startNewGame(-1, false, settings.totalRounds,
                                        settings.totalPoints,
                                        settings.change72, settings.win1312);
                            } else {
                                game.startNewGame(-1, false, game.winLimit, game.pointLimit, game.rulesVariantA, game.rulesVariantB);
                            }
                            resumed = false;
                        }
                        session.sendMessage("INIT", game.serialize());
                        ready = true;
                    }
                    // Clearing firstSync makes later rounds skip pendingInit and initFlag. The new
                    // slots have no position, so they stay hidden until the deal places them.
                    if (ready) {
                        firstSync = false;
                        timers.cancel(PREPARE_DISTRIBUTE_TIME);

                        timers.start(resumed ? START_DISTRIBUTE_TIME : BT_START, 0.1f);
                        slots[0] = new CardSlot(null, game.hands[0][0]);
                        slots[1] = new CardSlot(null, game.hands[0][1]);
                        slots[2] = new CardSlot(null, game.hands[0][2]);

                        slots[3] = new CardSlot(null, game.hands[1][0]);
                        slots[4] = new CardSlot(null, game.hands[1][1]);
                        slots[5] = new CardSlot(null, game.hands[1][2]);

                        slots[6] = new CardSlot(null, game.trump);
                        slots[7] = new CardSlot(null, null, true);
                    }
                }
            }

            if (animationState > 0) {
                animateMove();
            }

            // When a flip ends, every flipping slot is marked face up through isMoving.
            if (timers.isFinished(FLIP_TIME)) {
                timers.cancel(FLIP_TIME);
                for (int i = 0; i < slotCount; i++) {
                    if (slots[i] != null && slots[i].flipping) {
                        slots[i].flipping = false;
                        slots[i].isMoving = true;
                    }
                }
            }

            // The opening deal starts from off screen, with the player who moves first.
            if (!game.hasStarted && timers.isFinished(BT_START)) {
                timers.cancel(BT_START);
                setLeader(game.turn, true);
            }

            // Trump swap animation over SEVEN_TIME. While it runs, the hand card slides to
            // deckPoint turning to 90 degrees and the trump slides the other way turning back to
            // 0. At the end the swap is applied to the game, and both slots snap to their places.
            if (timers.hasTimer(SEVEN_TIME)) {
                if (timers.isFinished(SEVEN_TIME)) {
                    // findSevenChange still finds the card here because game.swapTrumpWith runs
                    // only afterwards; a result of 10 to 12 maps to 1 to 3.
                    int swapChoice = findSevenChange(game.turn);
                    if (swapChoice >= 10) {
                        swapChoice -= 9;
                    }

                    if (swapChoice >= 1 && swapChoice <= 3) {
                        // After these moves the trump slot sits at the front of slotOrder, below
                        // the pile and both hands.
                        moveSlotToEnd(7);
                        moveSlotToEnd(0);
                        moveSlotToEnd(1);
                        moveSlotToEnd(2);
                        moveSlotToEnd(3);
                        moveSlotToEnd(4);
                        moveSlotToEnd(5);

                        int slotBaseHand = game.turn == 1 ? 0 : 3;
                        int cardIndex = swapChoice - 1;

                        game.swapTrumpWith(game.turn - 1, cardIndex);
                        CardSlot handSlot = slots[slotBaseHand + swapChoice - 1];
                        handSlot.card.rank = game.hands[game.turn - 1][cardIndex].rank;
                        handSlot.position.x = (game.turn == 1 ? layout.trickPoints[cardIndex] : layout.handPoints[cardIndex]).x;
                        handSlot.position.y = (game.turn == 1 ? layout.trickPoints[cardIndex] : layout.handPoints[cardIndex]).y;
                        // The swapped-in card is shown face up only for player 2, the bottom hand.
                        handSlot.isMoving = game.turn != 1;
                        handSlot.rotation = 0;

                        slots[6].card.rank = game.trump.rank;
                        slots[6].position.x = layout.deckPoint.x;
                        slots[6].position.y = layout.deckPoint.y;
                        slots[6].isMoving = true;
                        slots[6].rotation = 90;
                    }
                    timers.cancel(SEVEN_TIME);
                } else {
                    int swapVal = findSevenChange(game.turn);
                    if (swapVal >= 10) {
                        swapVal -= 9;
                    }
                    float progress = timers.getProgress(SEVEN_TIME);
                    int slotHand = game.turn == 1 ? 0 : 3;

                    // Example: at progress 0.5 the hand card is halfway to deckPoint at 45 degrees
                    // and the trump is halfway back, also at 45 degrees.
                    if (swapVal >= 1 && swapVal <= 3) {
                        float endX = layout.deckPoint.x;
                        float endY = layout.deckPoint.y;
                        PointF srcPos = game.turn == 1 ? layout.trickPoints[swapVal - 1]
                                : layout.handPoints[swapVal - 1];

                        float currentX = srcPos.x + progress * (endX - srcPos.x);
                        float currentY = srcPos.y + progress * (endY - srcPos.y);

                        int slotIndex = slotHand + swapVal - 1;
                        if (slotIndex >= 0 && slotIndex < slots.length && slots[slotIndex] != null) {
                            slots[slotIndex].position.x = currentX;
                            slots[slotIndex].position.y = currentY;
                            slots[slotIndex].isMoving = true;
                            slots[slotIndex].rotation = (int) (90 * progress);
                        }
                    }
                    if (swapVal >= 1 && swapVal <= 3) {
                        PointF srcPos = game.turn == 1 ? layout.trickPoints[swapVal - 1]
                                : layout.handPoints[swapVal - 1];
                        float endX = layout.deckPoint.x;
                        float endY = layout.deckPoint.y;
                        slots[6].position.x = endX + progress * (srcPos.x - endX);
                        slots[6].position.y = endY + progress * (srcPos.y - endY);
                        slots[6].isMoving = true;
                        slots[6].rotation = (int) ((1 - progress) * 90);
                    }
                }
            }

            // Replays a restored game. All slots are placed first, then the phase decides what
            // runs again: phase 0 deals from the pile, phases 1 and 2 repeat the cards already
            // played, phase 3 finishes the trick clearing at once, and phase 5 advances.
            if (timers.isFinished(START_DISTRIBUTE_TIME)) {
                timers.cancel(START_DISTRIBUTE_TIME);
                resetSlotPositions();
                int gamePhase = game.phase;
                if (gamePhase == 0) {
                    setLeader(game.turn, false);
                } else if (gamePhase == 1 || gamePhase == 2) {
                    int currentTurn = game.turn;
                    if (currentTurn == 1) {
                        if (gamePhase == 2) {
                            int playedSlot = game.playedSlots[1] + 3 - 1;
                            moveSlotToEnd(playedSlot);
                            // A card already on the table is placed at its trick spot, 80 px into
                            // the info area for player 2 and 20 px for player 1.
                            float startX = layout.infoArea.left + 80;
                            float startY = layout.infoArea.top;
                            slots[playedSlot].isMoving = true;
                            slots[playedSlot].position.x = startX;
                            slots[playedSlot].position.y = startY;
                        }
                        // A card that player 1 had chosen is flipped and moved again, as if just
                        // played.
                        int playedSlot = game.playedSlots[0];
                        if (playedSlot != 0) {
                            int slot = playedSlot - 1;
                            moveSlotToEnd(slot);
                            timers.start(FLIP_TIME, 0.4f);
                            timers.start(MOVE_TIME, 0.5f);
                            slots[slot].flipping = true;
                        }
                    } else if (currentTurn == 2) {
                        if (gamePhase == 2) {
                            int playedSlot = game.playedSlots[0] - 1;
                            moveSlotToEnd(playedSlot);
                            float startX = layout.infoArea.left + 20;
                            float startY = layout.infoArea.top;
                            slots[playedSlot].isMoving = true;
                            slots[playedSlot].position.x = startX;
                            slots[playedSlot].position.y = startY;
                        }
                        int[] playedSlots = game.playedSlots;
                        // A card that player 2 had chosen slides again from the hand.
                        if (playedSlots[1] != 0) {
                            moveSlotToEnd(playedSlots[1] + 3 - 1);
                            playSound(2);
                            timers.start(MOVE_TIME3, 0.7f);
                        }
                    }
                } else if (gamePhase == 3) {
                    timers.markFinished(SCORE_TIME3);
                } else if (gamePhase == 5) {
                    game.advance();
                    trickCards = null;
                }
            }

            int gamePhase = game.phase;
            // During play, Bluetooth names can still arrive and replace the opponent name.
            if (gamePhase == 1 || gamePhase == 2) {
                if (game.multiplayer && session.isConnectedDevice()) {
                    String otherName = session.receive("NAME");
                    if (otherName != null) {
                        setOpponentName(otherName);
                    }
                }
                if (game.turn == 1) {
                    if (game.multiplayer) {
                        // Moves from a remote player 1 are read only when no deal is running and
                        // that player has not played yet. CHANGE starts the trump swap, VICTORY
                        // lets player 1 claim the round, and a card arrives as CARD or, from
                        // clients of version 123 and up, as CARDTC.
                        if (animationState == 0 && game.playedSlots[0] == 0
                                && session.isConnectedDevice()) {
                            String change = session.receive("CHANGE");
                            if (change != null && game.online) {
                                handleNetworkError();
                            }
                            if (change != null) {
                                startTrumpSwap();
                            }

                            String victory = session.receive("VICTORY");
                            if (victory != null && game.online) {
                                handleNetworkError();
                            }
                            if (victory != null) {
                                resetSlots(0);
                            }

                            // Card messages wait while a trump swap is running.
                            if (!timers.hasTimer(SEVEN_TIME)) {
                                String onlinePlay = session.receive("CARD");
                                if (onlinePlay == null && userInfo != null && userInfo.gameClientVersion >= 123) {
                                    onlinePlay = session.receive("CARDTC");
                                }
                                if (onlinePlay != null && game.online) {
                                    handleNetworkError();
                                }

                                if (onlinePlay != null) {
                                    int onlineSelection;
                                    try {
                                        onlineSelection = Integer.parseInt(onlinePlay);
                                    } catch (NumberFormatException e) {
                                        onlineSelection = 0;
                                    }
                                    // Only selections 1 to 3 are played; anything else, including
                                    // text that does not parse, is dropped.
                                    if (onlineSelection >= 1 && onlineSelection <= 3) {
                                        game.setPlayedSlot0(onlineSelection);
                                        int slot = onlineSelection - 1;
                                        moveSlotToEnd(slot);
                                        timers.start(FLIP_TIME, 0.4f);
                                        timers.start(MOVE_TIME, 0.5f);
                                        slots[slot].flipping = true;
                                    }
                                }
                            }
                        }
                        // Online, the session result is checked every 200 ms while waiting for
                        // player 1.
                        if (game.online) {
                            long now = System.currentTimeMillis();
                            if ((now - lastSyncMessage) > 200) {
                                lastSyncMessage = now;
                                handleNetworkError();
                            }
                        }
                    } else {
                        // Computer turn: a possible trump swap starts with a 2.5 wait, a round
                        // that can be claimed is claimed at once, and otherwise a 0.4 pause comes
                        // before the chosen card.
                        if (!timers.hasTimer(CPU_ANIM_TIME) && game.playedSlots[0] == 0) {
                            if (findSevenChange(1) > 0) {
                                timers.start(CPU_ANIM_TIME, 2.5f);
                                startTrumpSwap();
                            } else if (canCloseGame(1) > 0) {
                                resetSlots(0);
                            } else {
                                timers.start(CPU_ANIM_TIME, 0.4f);
                            }
                        }
                        // When the pause ends the computer plays. Its card flips over 0.4 and,
                        // after MOVE_TIME, slides to the table.
                        if (timers.isFinished(CPU_ANIM_TIME) && game.playedSlots[0] == 0) {
                            timers.cancel(CPU_ANIM_TIME);
                            int selection = game.chooseCard();
                            game.setPlayedSlot0(selection);
                            int slot = selection - 1;
                            moveSlotToEnd(slot);

                            timers.start(FLIP_TIME, 0.4f);
                            timers.start(MOVE_TIME, 0.5f);
                            slots[slot].flipping = true;
                        }
                    }
                    // Player 1's card then slides over 0.7 from its hand position to a point 20 px
                    // into the info area.
                    if (timers.isFinished(MOVE_TIME)) {
                        timers.cancel(MOVE_TIME);
                        playSound(2);
                        timers.start(MOVE_TIME2, 0.7f);
                    }
                }
                if (timers.hasTimer(MOVE_TIME2)) {
                    int index = game.playedSlots[0] - 1;
                    if (index >= 0) {
                        float startX = layout.trickPoints[index].x;
                        float startY = layout.trickPoints[index].y;
                        float endX = layout.infoArea.left + 20;
                        float endY = layout.infoArea.top;
                        float progress = timers.getProgress(MOVE_TIME2);
                        float x = startX + progress * (endX - startX);
                        float y = startY + progress * (endY - startY);
                        slots[index].isMoving = true;
                        if (slots[index].position != null) {
                            slots[index].position.x = x;
                            slots[index].position.y = y;
                        }
                    }
                }

                // When a played card has landed, the game advances to its next phase.
                if (timers.isFinished(MOVE_TIME2)) {
                    timers.cancel(MOVE_TIME2);
                    game.advance();
                    if (game.phase == 6) {
                        trickCards = null;
                    }
                }

                if (timers.hasTimer(MOVE_TIME3)) {
                    int index = game.playedSlots[1] - 1;
                    if (index >= 0) {
                        float startX = layout.handPoints[index].x;
                        float startY = layout.handPoints[index].y;
                        float endX = layout.infoArea.left + 80;
                        float endY = layout.infoArea.top;
                        float progress = timers.getProgress(MOVE_TIME3);
                        float x = startX + progress * (endX - startX);
                        float y = startY + progress * (endY - startY);
                        int handIndex = index + 3;
                        slots[handIndex].isMoving = true;
                        if (slots[handIndex].position != null) {
                            slots[handIndex].position.x = x;
                            slots[handIndex].position.y = y;
                        }
                    }
                }
                if (timers.isFinished(MOVE_TIME3)) {
                    timers.cancel(MOVE_TIME3);
                    game.advance();
                    if (game.phase == 6) {
                        trickCards = null;
                    }
                }

                // Once a trick winner is known, SCORE_TIME2 is started to delay the clearing of
                // the trick.
                if (game.trickWinner != 0) {
                    timers.start(SCORE_TIME2, 0.8f);
                }
            }
            // Phase 3 clears the trick. After SCORE_TIME2, both cards move over SCORE_TIME3 to the
            // horizontal centre and off the top edge if player 1 won, or the bottom edge if player
            // 2 won, while the points popup runs alongside.
            if (game.phase == 3) {
                if (timers.isFinished(SCORE_TIME2)) {
                    timers.cancel(SCORE_TIME2);
                    timers.start(SCORE_TIME3, 1.0f);
                    if (settings.showPoints >= 2) {
                        timers.start(SCORE_TIME, 1.3f);
                    }
                }
                if (timers.hasTimer(SCORE_TIME3)) {
                    float endX = layout.width / 2f - layout.cardWidth / 2f;
                    float endY = game.trickWinner == 1 ? 0 - layout.cardHeight
                            : layout.height + layout.cardHeight;
                    for (int i = 0; i < 2; i++) {
                        int index = game.playedSlots[i] - 1;
                        float startX = layout.infoArea.left
                                + (i > 0 ? 0 : 80);
                        float startY = layout.infoArea.top;
                        float progress = timers.getProgress(SCORE_TIME3);
                        float y = startY + progress * (endY - startY);
                        // Player i's played card lives in slots 0 to 2 or 3 to 5, and playedSlots
                        // is 1-based.
                        slots[(i == 0 ? 0 : 3) + index].position.x = startX
                                + progress * (endX - startX);
                        slots[(i == 0 ? 0 : 3) + index].position.y = y;
                    }
                }

                if (timers.isFinished(SCORE_TIME3)) {
                    timers.cancel(SCORE_TIME3);
                    // Both played slots are hidden, then the game advances. Entering phase 6
                    // online also hands the final points to the session.
                    slots[game.playedSlots[0] - 1].position = null;
                    slots[game.playedSlots[0] - 1].isMoving = false;
                    slots[game.playedSlots[1] + 3 - 1].position = null;
                    slots[game.playedSlots[1] + 3 - 1].isMoving = false;
                    int trickWinner = game.trickWinner;

                    game.advance();
                    if (game.phase == 6) {
                        trickCards = null;
                        if (game.multiplayer && game.online) {
                            session.configure(game.pointsForPlayer(0), game.pointsForPlayer(1));
                        }
                    }
                    // With an empty deck the pile slot is removed, and the trump slot as well
                    // unless the setting keeps it faded on the table.
                    if (game.deck.size() == 0) {
                        slots[7] = null;
                        if (!settings.enabled) {
                            slots[6] = null;
                        }
                    }

                    // The hand slots take the refreshed hands before the refill. Only the two
                    // slots cleared above lack a position, so the animation moves only the newly
                    // drawn cards, starting with the trick winner's.
                    slots[0].card = game.hands[0][0];
                    slots[1].card = game.hands[0][1];
                    slots[2].card = game.hands[0][2];

                    slots[3].card = game.hands[1][0];
                    slots[4].card = game.hands[1][1];
                    slots[5].card = game.hands[1][2];

                    setLeader(trickWinner, false);
                }
            }
        }
    }

    /**
     * Draws a rounded button with a drop shadow or, for types 201 and 202, an underlined text
     * link. State 1 is dimmed, with no shadow and no text shadow; 4 is pressed and shifted 2 px
     * into the shadow; any other state is normal. type selects the label string, and unknown types
     * draw no text.
     */
    public void drawButton(Canvas canvas, RectF screenRect, int type,
            int state) {
        RectF boxRect = new RectF(screenRect);
        int textColor = -260013952;
        int borderColor = -15724528;
        if (settings.theme == 1) {
            if (state != 1) {
                borderColor = -12070884;
                textColor = -251658241;
            }
        } else if (state != 1) {
            textColor = -251658241;
            borderColor = -8355712;
        }
        if (settings.theme == 1) {
            highlightPaint.setColor(state == 1 ? 1620086928 : -1438679225);
        } else {
            highlightPaint.setColor(state == 1 ? 1625329808 : -1438629808);
        }

        strokePaint.setColor(borderColor);

        // Report and block buttons are drawn as underlined links without a box
        boolean drawBox = type != 201 && type != 202;

        if (drawBox) {
            float cornerRadius = layout.cornerRadius * 0.75f;
            RectF shadowBox = new RectF(boxRect);
            shadowBox.offset(2, 2);
            if (state != 4 && state != 1) {
                canvas.drawRoundRect(shadowBox, cornerRadius, cornerRadius, borderPaint);
            }
            if (state == 4) {
                boxRect.offset(2, 2);
            }
            canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, highlightPaint);
            canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, strokePaint);
        } else if (state == 4) {
            boxRect.offset(2, 2);
        }

        int stringId;
        switch (type) {
            case 0:
                // The end-screen button reads finished after the match, rematch online and
                // continue otherwise.
                if (game.checkGameWinner() > 0) {
                    stringId = R.string.game_finished;
                } else if (game.online) {
                    stringId = R.string.game_rematch;
                } else {
                    stringId = R.string.game_continue;
                }
                break;
            case 1:
                stringId = R.string.game_change7;
                break;
            case 2:
                stringId = R.string.game_change2;
                break;
            case 3:
                stringId = R.string.game_win1312;
                break;
            case 5:
                stringId = R.string.game_exit;
                break;
            case 100:
                stringId = R.string.game_bt_butenable;
                break;
            case 101:
                stringId = R.string.game_bt_butcreate;
                break;
            case 102:
                stringId = R.string.game_bt_butsearch;
                break;
            case 103:
                stringId = R.string.game_bt_buthelp;
                break;
            case 200:
                stringId = R.string.game_chatsend;
                break;
            case 201:
                stringId = R.string.game_chatreport;
                break;
            case 202:
                stringId = R.string.game_chatblockuser;
                break;
            default:
                stringId = 0;
                break;
        }
        String buttonText;
        if (stringId > 0) {
            buttonText = context.getResources().getString(stringId);
        } else {
            buttonText = "";
        }

        float textX = boxRect.centerX();
        // Centres the text vertically by offsetting half the sum of descent and ascent from the
        // box centre.
        float textY = boxRect.centerY() - (buttonPaint.descent() + buttonPaint.ascent())
                / 2f;

        // Links are left-aligned 10 % in, near the bottom, at 0.85 of the text size. The paint is
        // restored afterwards because buttonPaint is shared.
        if (type == 201 || type == 202) {
            textX = boxRect.width() * 0.10f + boxRect.left;
            textY = boxRect.bottom - boxRect.height() * 0.10f;
            buttonPaint.setTextAlign(Paint.Align.LEFT);
            buttonPaint.setUnderlineText(true);
            buttonPaint.setTextSize(layout.textSize * 0.85f);
            textColor = state == 1 ? -520115557 : -3355444;
        }
        if (state != 1) {
            buttonPaint.setColor(-534765536);
            canvas.drawText(buttonText, textX, textY, buttonPaint);
        }

        buttonPaint.setColor(textColor);
        canvas.drawText(buttonText, textX - 1, textY - 1, buttonPaint);

        if (type == 201 || type == 202) {
            buttonPaint.setTextAlign(Paint.Align.CENTER);
            buttonPaint.setUnderlineText(false);
            buttonPaint.setTextSize(layout.textSize * 1.0f);
        }
    }

    /**
     * Draws the card face, or the back when card is null. A positive rotation goes through
     * drawRotatedCard; otherwise the shadow is drawn unrotated, offset by layout.padding.
     */
    public void drawCard(Canvas canvas, float x, float y, Card card,
            int rotation, Paint paint) {
        Bitmap bitmap = card == null ? images.cardBack : images.getCardBitmap(card.index());
        if (rotation > 0) {
            drawRotatedCard(canvas, bitmap, x, y, rotation, paint);
        } else {
            if (settings.shadows) {
                drawShadow(canvas, x + layout.padding, layout.padding + y);
            }
            canvas.drawBitmap(bitmap, x, y, paint);
        }
    }

    /**
     * The shadow rectangle starts another padding further in and ends at the card size: with
     * padding 3 and a 60 x 90 card called at (3, 3), it covers (6, 6) to (63, 93). The corner
     * radius is a thirteenth of the card width.
     */
    public void drawShadow(Canvas canvas, float x, float y) {
        shadowRect.set(x + layout.padding, layout.padding + y, x + layout.cardWidth, y + layout.cardHeight);
        float radius = layout.cardWidth / 13f;
        canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
    }

    /**
     * Draws the two player panels: a turn marker (a time circle online), avatars and names, the
     * running scores when showPoints is 3, and the chat toggle.
     */
    public void drawScores(Canvas canvas) {
        float cornerRadius = layout.cornerRadius;
        if (settings.theme == 1) {
            panelPaint.setColor(-1438679225);
        } else {
            panelPaint.setColor(-1438629808);
        }

        canvas.drawRoundRect(layout.topRect, cornerRadius, cornerRadius,
                panelPaint);
        canvas.drawRoundRect(layout.bottomRect, cornerRadius, cornerRadius,
                panelPaint);

        if (game.hasStarted && game.phase != 6) {
            if (game.online) {
                if (game.turn == 1) {
                    drawTimerCircle(canvas, 1, 4, layout.topRect.top + 2,
                            images.turnMarker.getHeight() - 2);
                }
                if (game.turn == 2) {
                    drawTimerCircle(canvas, 2, 4, layout.bottomRect.top + 2,
                            images.turnMarker.getHeight() - 2);
                }
            } else {
                if (game.turn == 1) {
                    canvas.drawBitmap(images.turnMarker, 5, layout.topRect.top + 1, cardPaint);
                }
                if (game.turn == 2) {
                    canvas.drawBitmap(images.turnMarker, 5, layout.bottomRect.top + 1, cardPaint);
                }
            }
        }

        scorePaint.setTextAlign(Paint.Align.LEFT);
        scorePaint.setColor(Color.WHITE);

        float avatarOffset = 0;
        if (settings.showAvatars) {
            avatarOffset = layout.topRect.height() + 4;
        }

        // Names start after the turn marker area and, when avatars are shown, after the avatar;
        // each area is one panel height wide plus 4 px.
        canvas.drawText(playerOneName, layout.topRect.left + avatarOffset + layout.topRect.height() + 4,
                layout.topRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f,
                scorePaint);
        canvas.drawText(playerTwoName, layout.bottomRect.left + avatarOffset + layout.topRect.height() + 4,
                layout.bottomRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f,
                scorePaint);

        if (settings.showAvatars) {
            if (avatarOne != null) {
                canvas.drawBitmap(avatarOne, layout.topRect.left + avatarOffset, layout.topRect.top, cardPaint);
            }
            if (avatarTwo != null) {
                canvas.drawBitmap(avatarTwo, layout.topRect.left + avatarOffset, layout.bottomRect.top, cardPaint);
            }
        }

        if (game.hasStarted && settings.showPoints == 3 && game.phase != 6) {
            scorePaint.setTextAlign(Paint.Align.RIGHT);
            scorePaint.setColor(0xFFFFF38C);
            int points1 = 0, points2 = 0;
            // Until the trick points popup finishes, its pending points are subtracted, so the
            // total changes only after the popup ends.
            if (!timers.isFinished(SCORE_TIME)) {
                points1 = game.pendingTrickPoints(0);
                points2 = game.pendingTrickPoints(1);
            }
            canvas.drawText("" + (game.pointsForPlayer(0) - points1),
                    layout.topRect.right - 4,
                    layout.topRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f,
                    scorePaint);
            canvas.drawText("" + (game.pointsForPlayer(1) - points2),
                    layout.bottomRect.right - 4,
                    layout.bottomRect.centerY() - (scorePaint.descent() + scorePaint.ascent()) / 2f,
                    scorePaint);
        }
        if (layout.layoutDone && !chatOpen) {
            canvas.drawBitmap(images.chatToggle, layout.toggleRect.left, layout.toggleRect.top, cardPaint);
        }
    }

    /**
     * Draws a pie showing the move time used so far. progress is the session time divided by
     * userInfo.timeLimit, capped at 1: 20 of 30 gives 0.67, which picks the middle colour and
     * sweeps 240 degrees from the top. Above 0.70 the warning sound is requested.
     */
    public void drawTimerCircle(Canvas canvas, int playerIndex, float left, float top, float size) {
        float progress;

        if (playerIndex == 1 || playerIndex == 2) {
            int usedTime = session.getTime();
            int totalTime = userInfo.timeLimit;
            if (usedTime > 0 && totalTime > 0) {
                progress = (float) usedTime / totalTime;
                if (progress >= 1.0f) {
                    progress = 1.0f;
                }
            } else {
                progress = 0.0f;
            }
        } else {
            progress = 0.0f;
        }
        if (progress <= 0.45f) {
            circlePaint.setColor(-1442775263);
        } else if (progress <= 0.70f) {
            circlePaint.setColor(-1426073600);
        } else {
            circlePaint.setColor(-1429405696);
        }
        if (progress > 0.70f) {
            playWarningSound();
        }

        circlePaint.setStrokeWidth(3);
        circlePaint.setStyle(Paint.Style.STROKE);

        RectF oval = new RectF(left, top, left + size, size + top);
        canvas.drawCircle(oval.centerX(), oval.centerY(), oval.width() / 2f, circlePaint);

        circlePaint.setStrokeWidth(1);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawArc(oval, -90, progress * 360, true, circlePaint);

        circlePaint.setColor(-1442577404);
        circlePaint.setStrokeWidth(1);
        circlePaint.setStyle(Paint.Style.STROKE);

        canvas.drawArc(oval, -90, progress * 360, true, circlePaint);
        canvas.drawCircle(oval.centerX(), oval.centerY(), oval.width() / 2f, circlePaint);
    }

    /**
     * Creates every paint. Text sizes and stroke width come from layout, so onSizeChanged calls
     * this after layout.layout.
     */
    public void initPaints() {
        AppGlobal app = (AppGlobal) activity.getApplicationContext();

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        backgroundPaint = new Paint(Paint.DITHER_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cardPaint.setDither(true);

        shadowPaint = new Paint(Paint.DITHER_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(-1826940133);

        hoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hoverPaint.setDither(true);
        hoverPaint.setAlpha(80);

        panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        panelPaint.setDither(true);
        panelPaint.setColor(-1438679225);

        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setDither(true);
        selectPaint.setColor(-12070884);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setDither(true);
        highlightPaint.setColor(-1438679225);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setDither(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(-1440735200);
        borderPaint.setStrokeWidth(layout.strokeWidth);

        Typeface theType = app.getFont(context, 4);

        buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonPaint.setDither(true);
        buttonPaint.setColor(Color.WHITE);
        buttonPaint.setTextSize(layout.textSize * 1.0f);
        buttonPaint.setTextAlign(Paint.Align.CENTER);
        buttonPaint.setTypeface(theType);

        scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scorePaint.setDither(true);
        scorePaint.setColor(Color.WHITE);
        scorePaint.setTextSize(layout.textSize * 1.0f);
        scorePaint.setTextAlign(Paint.Align.LEFT);
        scorePaint.setTypeface(theType);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setDither(true);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(layout.textSize * 0.8f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(theType);

        messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        messagePaint.setDither(true);
        messagePaint.setColor(Color.BLACK);
        messagePaint.setTextSize(layout.textSize * 0.8f);
        messagePaint.setTextAlign(Paint.Align.CENTER);
        messagePaint.setTypeface(theType);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setDither(true);
    }

    public void askBlockUser() {
        new AlertDialog.Builder(context).
                setMessage(R.string.game_user_blockquestion).
                setPositiveButton(R.string.yes, blockPrompt).
                setNegativeButton(R.string.no, blockPrompt).
                show();
    }

    /**
     * Entry point. It stores the activity, loads the settings, and creates the layout, game state
     * and session in that order, then sets up the game. A null state means a new game, and the
     * game is online only when multiplayer user info has positive session and game ids.
     */
    public void startGame(GameActivity activity, Thread thread, String state, boolean multiplayer, InternetClient.UserInfo info) {
        this.activity = activity;
        context = activity;
        userInfo = info;

        settings = new GameSettings();
        settings.loadAll(context);

        layout = new TableLayout(this);

        game = new GameState(this);

        session = new BluetoothConstants.BluetoothManager();
        session.resume(activity);

        // Sound group 0 plays nothing, so this call only creates and loads the SoundManager before
        // play begins.
        if (settings.sounds) {
            playSound(0);
        }

        setupGame(state, state == null, multiplayer,
                multiplayer && info != null && info.sessionId > 0 && info.myGameId > 0);
    }

    /**
     * Starts the SEVEN_TIME animation once; a second call while it runs does nothing. The hand
     * card, then the pile, then the trump are moved to the end of slotOrder, so the trump is
     * painted above everything during the swap.
     */
    public void startTrumpSwap() {
        synchronized (slotLock) {
            if (timers.hasTimer(SEVEN_TIME)) {
                return;
            }
            playSound(3);
            timers.start(SEVEN_TIME, 1.9f);
            int changeValue = findSevenChange(game.turn);
            int cardIndex = changeValue >= 10 ? changeValue - 9 : changeValue;

            moveSlotToEnd((game.turn == 1 ? 0 : 3) + cardIndex - 1);

            moveSlotToEnd(7);

            moveSlotToEnd(6);
        }
    }

    /**
     * A count of 0 stops any blinking; odd counts show the blink image (see drawChatPanel).
     */
    void startBlink(int nrTimes) {
        blinkCount = nrTimes;
        lastBlinkTime = System.currentTimeMillis();
    }

    /**
     * Creates the chat views on first use. They are not attached to any window, so they are
     * measured and laid out by hand to the chat box size minus the corner radius on each side: a
     * 300 x 200 box with radius 10 gives 280 x 180. drawChatPanel then draws them onto the canvas.
     */
    void ensureChatView() {
        if (!layout.hasExtras) {
            return;
        }
        synchronized (chatLock) {
            if (chatLayout == null) {
                int width = (int) layout.chatBox.width() - (int) (layout.cornerRadius * 2);
                int height = (int) layout.chatBox.height() - (int) (layout.cornerRadius * 2);

                chatLayout = new LinearLayout(context);

                chatView = new TextView(context);
                chatView.setVisibility(View.VISIBLE);
                chatView.setText("");
                chatView.setTextColor(Color.WHITE);

                chatView.layout((int) layout.chatBox.left, (int) layout.chatBox.top, (int) layout.chatBox.right, (int) layout.chatBox.bottom);

                chatView.setHeight(height);
                chatView.setWidth(width);

                chatLayout.addView(chatView);

                chatLayout.measure(width, height);
                chatLayout.layout(0, 0, width, height);
            }
        }
    }

    /**
     * Each frame first advances the state, then paints it.
     */
    public void onDraw(Canvas canvas) {
        updateGame();
        drawGame(canvas);
    }

    public void askReportUser() {
        new AlertDialog.Builder(context).
                setMessage(R.string.game_user_reportquestion).
                setPositiveButton(R.string.yes, reportPrompt).
                setNegativeButton(R.string.no, reportPrompt).
                show();
    }

    /**
     * Puts every slot at its table position, so all eight slots must exist. The trump slot lies
     * turned 90 degrees and face up, the bottom-hand cards are face up, and with an empty deck the
     * pile and (unless the setting keeps it) the trump are hidden again.
     */
    public void resetSlotPositions() {
        synchronized (slotLock) {
            for (int i = 0; i < slotCount; i++) {
                float x, y;
                if (i == 6) {
                    x = layout.deckPoint.x;
                    y = layout.deckPoint.y;
                    slots[i].isMoving = true;
                    slots[i].rotation = 90;
                } else if (i == 7) {
                    x = layout.trumpPoint.x;
                    y = layout.trumpPoint.y;
                    slots[i].isMoving = false;
                } else {
                    boolean isTop = (i == 0 || i == 1 || i == 2);
                    int cardIndex = isTop ? i : i - 3;

                    x = isTop ? layout.trickPoints[cardIndex].x : layout.handPoints[cardIndex].x;
                    y = isTop ? layout.trickPoints[cardIndex].y : layout.handPoints[cardIndex].y;
                    if (!isTop) {
                        slots[i].isMoving = true;
                    }
                }
                slots[i].position = new PointF(x, y);

                boolean shouldHide = (i == 6 && !settings.enabled) || (i == 7);
                if (shouldHide && game.deck.size() == 0) {
                    slots[i].position = null;
                }
            }
        }
    }

    /**
     * Asks for up to 80 characters. A non-empty line is prepended to the log under the player's
     * own label, and in multiplayer games the text is sent encoded with dotted codes; the
     * receiving side ignores empty text.
     */
    public void showChatInput() {
        ensureChatView();
        final EditText chatEdit = new EditText(activity);
        chatEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setView(chatEdit);
        alert.setPositiveButton(R.string.game_chatsendsend, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = chatEdit.getText().toString().trim();
                if (value != null && value.length() > 0) {
                    if (chatView != null) {
                        synchronized (chatLock) {
                            String text = context.getResources().getString(R.string.game_chatsend_me) + ": " + value + "\n" + chatView.getText().toString();
                            chatView.setText(text);
                            scrollChatToTop();
                        }
                    }
                }
                if (game.multiplayer) {
                    session.sendMessage("CHAT", AppUtils.toDottedCodes(value));
                }
            }
        });
        alert.setNegativeButton(R.string.game_chatsendcancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        Dialog keyboardDialog = alert.create();
        if (needsKeyboardFocus()) {
            keyboardDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(chatEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
        keyboardDialog.show();
    }

    /**
     * Plays the low-time warning once per move and at most once every 10 s.
     */
    void playWarningSound() {
        if (!warningPlayed) {
            long now = System.currentTimeMillis();
            if (now - lastWarningTime > 10000) {
                lastWarningTime = now;
                playSound(6);
                warningPlayed = true;
            }
        }
    }

    /**
     * Answer to CreateGameTask. On success, player 0 keeps the new game id and sends it to the
     * opponent in REMATCH; an error code is shown as a toast. Any exception is caught and ignored.
     */
    public void onRematchResponse(int errorCode, int gameId) {
        try {
            if (errorCode == 0) {
                showSystemMessage(context.getString(R.string.game_user_rematchsent), false);
                session.sendMessage("REMATCH", "" + gameId);
                rematchGameId = gameId;
            } else {
                AppUtils.showLongToast(activity, ErrorMessages.getMessage(context, errorCode));
            }
        } catch (Exception e) {
        }
    }

    // Bluetooth games append the avatar id to the player name
    String buildSessionName() {
        // Example: the name Player with avatar 7 becomes Player||7, which setOpponentName splits
        // apart again; an empty avatar setting is sent as 0.
        String value = playerTwoName;

        if (game.multiplayer && !game.online) {
            return value + "||" + (TextUtils.isEmpty(settings.avatarId) ? "0" : settings.avatarId);
        }
        return value;
    }

    /**
     * Returns false when a confirmation dialog was shown instead, which quitConfirm completes
     * later. That happens in a multiplayer game without a match winner, unless it is an online
     * game on the end screen. Otherwise an online game reports the quit and true is returned.
     */
    public boolean onBackPressed() {
        if (game.multiplayer && game.checkGameWinner() <= 0) {
            if (game.phase != 6 || !game.online) {
                new AlertDialog.Builder(context)
                        .setMessage(game.online ? R.string.quitquestiononl : R.string.quitquestion)
                        .setPositiveButton(R.string.yes, quitConfirm)
                        .setNegativeButton(R.string.no, quitConfirm)
                        .show();
                return false;
            }
        }
        if (game.online) {
            new QuitGameTask(userInfo.sessionId, userInfo.myGameId).runSilently();
        }
        return true;
    }

    public void release() {
        if (game.multiplayer) {
            session.release();
        }
        if (SoundManager.isInitialized()) {
            SoundManager.release();
        }
    }

    /**
     * Reloads the changed preference, then reapplies the name, speed and avatars. Card images are
     * rebuilt only for reverse and theme, and theme and deck changes are counted in Analytics.
     */
    public void onPreferenceChanged(SharedPreferences preferences, String key) {
        settings.reloadPreference(context, preferences, key);

        refreshSessionName();

        loadAvatars();

        if (key.equals("reverse") || key.equals("theme")) {
            images.reloadImages();
        }
        if (key.equals("theme")) {
            Analytics.incrementStat(context, "cnftheme");
        }

        if (key.equals("deck")) {
            Analytics.incrementStat(context, "cnfcards");
        }
    }

    /**
     * Layout work runs in dependency order: global sizes when the size really changed, then the
     * table layout, images, avatars sized to the panels, and finally the paints that read layout
     * sizes.
     */
    public void onSizeChanged(int width, int height) {
        AppGlobal app = (AppGlobal) activity.getApplicationContext();

        if (width > 0 && height > 0 && (app.screenWidth != width || app.screenHeight != height)) {
            app.updateLayoutSizes(activity, width, height);
        }

        layout.layout(width, height);

        images.reloadImages();

        loadAvatars();

        initPaints();
    }

    /**
     * Handles touches in priority order: chat icon, open chat box, toggle button, end screen,
     * Bluetooth setup, swap or claim button, then playing a bottom-hand card. Buttons act on
     * release only when the down press recorded the same touch code, and true means the event was
     * consumed.
     */
    public boolean onTouch(MotionEvent event) {
        if (layout.hasExtras && event.getAction() == MotionEvent.ACTION_DOWN
                && layout.chatIconArea.contains(event.getX(), event.getY())) {
            return true;
        }

        if (layout.hasExtras && event.getAction() == MotionEvent.ACTION_UP && layout.chatIconArea.contains(event.getX(), event.getY())) {
            chatOpen = !chatOpen;

            // Opening the chat shows the newest line and stops any blinking.
            if (chatOpen) {
                scrollChatToTop();
                startBlink(0);
            }
            return true;
        }

        // While the chat is open, every touch inside its box is consumed, so none reaches the
        // table.
        if (layout.hasExtras && chatOpen && layout.chatBox.contains(event.getX(), event.getY())) {
            if (layout.sendRect.contains(event.getX(), event.getY())) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setTouchState(11, event.getX(), event.getY());
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && getTouchAction() == 11) {
                    clearTouchAction();
                    showChatInput();
                    return true;
                }
            } else if (layout.reportRect.contains(event.getX(), event.getY()) && !alertReported) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setTouchState(10, event.getX(), event.getY());
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        && getTouchAction() == 10) {
                    clearTouchAction();
                    askReportUser();
                    return true;
                }
            } else if (layout.blockRect.contains(event.getX(), event.getY()) && !alertBlocked) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setTouchState(12, event.getX(), event.getY());
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && getTouchAction() == 12) {
                    clearTouchAction();
                    askBlockUser();
                    return true;
                }
            } else if (layout.chatSoundRect.contains(event.getX(), event.getY())) {
                // Chat sound on / off
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setTouchState(12, event.getX(), event.getY());
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && getTouchAction() == 12) {
                    clearTouchAction();

                    chatSoundOn = !chatSoundOn;

                    AppUtils.showToastRes(activity, chatSoundOn ? R.string.online_option_chatsound_on : R.string.online_option_chatsound_off);
                    return true;
                }
            } else {
                // Touches elsewhere in the box scroll the log by 0.7 times the finger movement.
                clearTouchAction();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (chatView != null) {
                        chatView.scrollBy(0, (int) ((lastTouchY - event.getY()) * 0.7f));
                    }
                    lastTouchY = event.getY();
                }
            }

            return true;
        }

        // The toggle button is hit-tested only after layout and while the chat is closed, matching
        // when drawScores draws it; the activity acts on release.
        if (layout.layoutDone && layout.toggleRect != null && !chatOpen) {
            float x = event.getX(), y = event.getY();
            if (layout.toggleRect.contains(x, y)) {
                if (event.getAction() == MotionEvent.ACTION_UP) activity.onToggleButton();
                return true;
            }
        }

        // On the end screen, every down or move records code 1, which drives both card hover and
        // pressed buttons in drawGame.
        if (game.phase == 6) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                setTouchState(1, event.getX(), event.getY());
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                clearTouchAction();
                if (layout.menuRect == null || !layout.menuRect.contains(event.getX(), event.getY())) {
                    if (layout.menuRectRight != null && layout.menuRectRight.contains(event.getX(), event.getY())) {
                        activity.onGameEndButton(false);
                    }
                } else {
                    activity.onGameEndButton(false);
                }
                // Continuing without a match winner: online, a single rematch request; over
                // Bluetooth, clearing hasStarted lets updateGame run the pre-start handshake
                // again; in single player, a new game that keeps the previous rule variants.
                if (layout.menuRect.contains(event.getX(), event.getY()) && game.checkGameWinner() <= 0) {
                    if (game.multiplayer) {
                        if (game.online) {
                            if (!opponentLeft && !rematchRequested) {
                                rematchRequested = true;
                                requestRematch();
                            }
                        } else {
                            game.hasStarted = false;
                        }
                    } else {
                        setupGame(null, false, game.multiplayer, game.online);
                    }
                } else if (layout.menuRectRight != null && layout.menuRectRight.contains(event.getX(), event.getY())) {
                    activity.finish();
                }
                return true;
            }
        }

        if (!game.hasStarted && game.multiplayer && !session.isStarted()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                float x = event.getX(), y = event.getY();

                if (layout.button1Rect.contains(x, y)
                        || layout.button2Rect.contains(x, y)
                        || layout.button3Rect.contains(x, y)
                        || layout.button4Rect.contains(x, y)) {
                    setTouchState(9, event.getX(), event.getY());
                    return true;
                }
                clearTouchAction();
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                float x = event.getX(), y = event.getY();

                // Overlapping rectangles resolve to the later button, as in drawGame; each index
                // then calls its session action, and 4 shows the help text from a raw resource.
                int index = layout.button1Rect.contains(x, y) ? 1 : 0;
                if (layout.button2Rect.contains(x, y)) {
                    index = 2;
                }
                if (layout.button3Rect.contains(x, y)) {
                    index = 3;
                }
                if (layout.button4Rect.contains(x, y)) {
                    index = 4;
                }

                clearTouchAction();

                if (index == 1) {
                    session.startBluetooth(activity);
                }
                if (index == 2) {
                    session.connect(activity);
                }
                if (index == 3) {
                    session.startServer(activity, DeviceListActivity.class);
                }
                if (index == 4) {
                    new PrivacyPolicyDialog(context, R.raw.helpbt, R.string.about_title, R.string.changelog_ok_button).getDialog().show();
                }
                return true;
            }
        }

        // The swap or claim button acts on release inside statusRect, and the opponent receives
        // CHANGE or VICTORY with a * payload.
        if (findSevenChange(2) > 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && layout.statusRect.contains(event.getX(), event.getY())) {
                setTouchState(9, event.getX(), event.getY());
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && layout.statusRect.contains(event.getX(), event.getY())
                    && !timers.hasTimer(SEVEN_TIME)) {
                startTrumpSwap();
                if (game.multiplayer) {
                    session.sendMessage("CHANGE", "*");
                }
                return true;
            }
        } else if (canCloseGame(2) > 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && layout.statusRect.contains(event.getX(), event.getY())) {
                setTouchState(9, event.getX(), event.getY());
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP
                    && layout.statusRect.contains(event.getX(), event.getY())) {
                // resetSlots(1) lets the bottom player, index 1, claim the round.
                resetSlots(1);
                if (game.multiplayer) {
                    session.sendMessage("VICTORY", "*");
                }
                return true;
            }
        }

        // Card play for the bottom player during phase 1 or 2, before that player has played. Down
        // selects a card, move tracks the finger, and up plays the card only if it is released
        // over the same card.
        if ((game.phase == 1 || game.phase == 2) && game.turn == 2
                && game.playedSlots[1] == 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX(), y = event.getY();

                RectF pressBox = new RectF();
                for (int i = 0; i < 3; i++) {
                    if (game.hands[1][i] != null) {
                        pressBox.left = layout.handPoints[i].x;
                        pressBox.top = layout.handPoints[i].y;
                        pressBox.right = pressBox.left + layout.cardWidth;
                        pressBox.bottom = pressBox.top + layout.cardHeight;
                        if (pressBox.contains(x, y)) {
                            setTouchState(1 + i, x, y);
                            return true;
                        }
                    }
                }
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                synchronized (touchLock) {
                    if (getTouchAction() >= 1 && getTouchAction() <= 3) {
                        PointF touch = getTouchPoint();
                        touch.x = event.getX();
                        touch.y = event.getY();
                        return true;
                    }
                }
            }
            // No card is played while a trump swap is running.
            if (event.getAction() == MotionEvent.ACTION_UP && !timers.hasTimer(SEVEN_TIME)) {
                synchronized (touchLock) {
                    int selection = getTouchAction();

                    if (selection >= 1 && selection <= 3) {
                        float eventX = event.getX();
                        float eventY = event.getY();

                        RectF eventBox = new RectF();
                        eventBox.left = layout.handPoints[selection - 1].x;
                        eventBox.top = layout.handPoints[selection - 1].y;
                        eventBox.right = eventBox.left + layout.cardWidth;
                        eventBox.bottom = eventBox.top + layout.cardHeight;

                        if (!eventBox.contains(eventX, eventY)) {
                            selection = 0;
                        }
                        if (selection != 0) {
                            // The card is recorded, raised to the top of slotOrder and slides to
                            // the table over 0.7.
                            game.setPlayedSlot1(selection);
                            synchronized (slotLock) {
                                moveSlotToEnd(selection + 3 - 1);
                            }

                            playSound(2);
                            timers.start(MOVE_TIME3, 0.7f);

                            if (game.multiplayer) {
                                // Newer clients get told whether this card takes the trick
                                boolean targeted = false;
                                // For clients of version 123 and up the message is CARDTC when
                                // this card leads (phase 1) or beats player 1's card in phase 2,
                                // and CARD otherwise.
                                if (userInfo != null && userInfo.gameClientVersion >= 123) {
                                    if (game.phase == 1) {
                                        targeted = true;
                                    } else if (game.phase == 2) {
                                        targeted = game.beats(game.hands[0][game.playedSlots[0] - 1], game.hands[1][game.playedSlots[1] - 1], game.leader);
                                    }
                                }
                                session.sendMessage(targeted ? "CARDTC" : "CARD", "" + selection);
                                // Playing a card also rearms the low-time warning.
                                resetChatCooldown();
                            }
                        }
                    }

                    clearTouchAction();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds the table for a new or restored game and resets the timers. Multiplayer clears all
     * slots and waits for the handshake in updateGame; online it also resets the per-game flags,
     * writes the name and server state into the session as NAME and INIT, and may hide the
     * opponent's name. Single player loads the state or starts a new game, names the computer by
     * level and creates all slots for the deal.
     */
    public synchronized void setupGame(String state, boolean newGame, boolean multiplayer, boolean onlineGame) {
        game.multiplayer = multiplayer;
        game.online = onlineGame;

        timers = new ActionTimers();

        if (multiplayer) {
            playerOneName = " ... " + context.getResources().getString(R.string.player_waiting)
                    + " ... ";
            playerTwoName = context.getResources().getString(R.string.player);

            synchronized (slotLock) {
                for (int i = 0; i < slotCount; i++) {
                    slots[i] = null;
                    slotOrder[i] = i;
                }
            }
            animationState = 0;
            refreshSessionName();

            if (onlineGame) {
                lastSyncMessage = 0;
                opponentLeft = false;
                alertReported = false;
                rematchRequested = false;
                rematchReceived = false;
                rematchGameId = 0;
                syncStarted = false;
                resignStatus = 0;

                playerOneName = userInfo.opponentName;
                playerTwoName = userInfo.userName;
                session.startOnline();
                session.write("NAME", userInfo.userName);
                session.write("INIT", state);
                session.configureAll(userInfo.sessionId, userInfo.myGameId,
                        userInfo.gameClientVersion);

                SharedPreferences preferences = context.getSharedPreferences("gamesets",
                        Context.MODE_PRIVATE);
                // Without games_shownames, the opponent is shown as a player label followed by the
                // checksum of the name plus 1001, and nameStored stops later names from replacing
                // it.
                boolean showName = preferences.getBoolean("games_shownames", false);
                if (!showName) {
                    playerOneName = context.getResources().getString(R.string.player)
                            + (AppUtils.checksum(userInfo.opponentName) + 1001);
                    nameStored = true;
                }
            } else if (!session.isStarted() && session.isBluetoothEnabled()) {
                session.startBluetooth(activity);
            }
        } else {
            int loadResult;
            boolean resumed;

            if (state != null) {
                loadResult = game.deserialize(state);
                // deserialize returning 0 means the state loaded. States with a format version
                // below 2 take their rule variants from the current settings.
                resumed = loadResult == 0;
                if (!multiplayer && resumed
                        && game.getFormatVersion() < 2) {
                    game.rulesVariantA = settings.change72;
                    game.rulesVariantB = settings.win1312;
                }
            } else {
                loadResult = 1;
                resumed = false;
            }
            // A missing or failed state starts a new game. A brand-new game takes its rule
            // variants from the settings; a replay keeps those of the previous game.
            if (loadResult != 0) {
                game.startNewGame(settings.aiLevel, newGame, settings.totalRounds,
                        settings.totalPoints,
                        newGame ? settings.change72 : game.rulesVariantA,
                        newGame ? settings.win1312 : game.rulesVariantB);
            }
            synchronized (slotLock) {
                for (int i = 0; i < slotCount; i++) {
                    slots[i] = null;
                    slotOrder[i] = i;
                }
            }
            if (game.level == 4) {
                playerOneName = context.getResources().getString(R.string.androidExtreme);
            } else if (game.level == 3) {
                playerOneName = context.getResources().getString(R.string.androidHard);
            } else if (game.level == 2) {
                playerOneName = context.getResources().getString(R.string.androidMedium);
            } else {
                playerOneName = context.getResources().getString(R.string.androidEasy);
            }

            playerTwoName = context.getResources().getString(R.string.player);
            refreshSessionName();

            animationState = 0;
            // A restored game replays its phase through START_DISTRIBUTE_TIME, and a new one deals
            // through BT_START.
            if (resumed) {
                timers.start(START_DISTRIBUTE_TIME, 0.1f);
            } else {
                timers.start(BT_START, 0.1f);
            }

            synchronized (slotLock) {
                slots[0] = new CardSlot(null, game.hands[0][0]);
                slots[1] = new CardSlot(null, game.hands[0][1]);
                slots[2] = new CardSlot(null, game.hands[0][2]);

                slots[3] = new CardSlot(null, game.hands[1][0]);
                slots[4] = new CardSlot(null, game.hands[1][1]);
                slots[5] = new CardSlot(null, game.hands[1][2]);

                slots[6] = new CardSlot(null, game.trump);
                slots[7] = new CardSlot(null, null, true);
            }
        }
    }

    /**
     * Checks the session result and shows any nonzero code as a toast. Codes 106 and 107 end the
     * game: all cards are hidden, resignStatus becomes 1 or 2, the game restarts through
     * restartWithTrump, and player one (106) or player two (107) is marked as disconnected.
     */
    public void handleNetworkError() {
        int status = session.getResult();
        if (status != 0) {
            trickCards = null;
            AppUtils.showShortToast(activity, ErrorMessages.getMessage(context, status));
            if (status == 106 || status == 107) {
                synchronized (slotLock) {
                    for (int i = 0; i < slotCount; i++) {
                        if (slots[i] != null) {
                            slots[i].position = null;
                        }
                    }
                }
                resignStatus = status == 107 ? 2 : 1;
                game.restartWithTrump(resignStatus == 1);

                if (resignStatus == 1) {
                    playerOneName = playerOneName + " *** " + context.getString(R.string.disconnected);
                } else {
                    playerTwoName = playerTwoName + " *** " + context.getString(R.string.disconnected);
                }
            }
        }
    }

    /**
     * Ignores empty names, and every name once nameStored is set. A Bluetooth name of the form
     * name||avatar is split at the last ||, and that avatar is loaded for the top panel; a name
     * without the separator, or starting with it, is used whole.
     */
    void setOpponentName(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (nameStored) {
            return;
        }
        if (game.multiplayer && !game.online) {
            int pos = name.lastIndexOf("||");
            if (pos > 0 && pos < name.length() - 1) {
                playerOneName = name.substring(0, pos);
                opponentName = name.substring(pos + 2);

                AppGlobal app = (AppGlobal) activity.getApplicationContext();

                avatarOne = app.loadAvatarSized(activity, opponentName, (int) layout.topRect.height());
            } else {
                playerOneName = name;
            }
        } else {
            playerOneName = name;
        }
    }

    /**
     * Only started offline games are saved: an unfinished match stores its serialized state so it
     * can be continued, and a finished one clears the saved state.
     */
    public void saveContinueState() {
        if (game.hasStarted && !game.online) {
            int winner = game.checkGameWinner();

            GameStats stats = new GameStats();

            if (winner <= 0) {
                stats.saveContinue(context, game.serialize(), game.multiplayer);
            } else {
                stats.clearContinue(context, game.multiplayer);
            }
        }
    }

    /**
     * Online player 0 creates the rematch game on the server and sends its id once it exists;
     * player 1 only sends REMATCH with * and waits for that id.
     */
    public void requestRematch() {
        if (userInfo.player == 0) {
            String gameState = GameState.createGameString(true, game.rulesVariantA, game.rulesVariantB, game);
            new CreateGameTask(userInfo.sessionId, userInfo.myGameId, gameState).showProgress(activity, context.getResources().getString(R.string.dialog_creatinggame_title),
                    context.getResources().getString(R.string.dialog_creatinggame_message), R.drawable.iconinetserver);
        } else {
            showSystemMessage(context.getString(R.string.game_user_rematchsent), false);
            session.sendMessage("REMATCH", "*");
        }
    }

    private int getTouchAction() {
        return touchAction;
    }

    private void clearTouchAction() {
        touchAction = 0;
    }

    private PointF getTouchPoint() {
        return touchPoint;
    }

    void scrollChatToTop() {
        if (chatView != null) {
            chatView.scrollTo(0, 0);
        }
    }

    public boolean needsKeyboardFocus() {
        return true;
    }

    void resetChatCooldown() {
        warningPlayed = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (game.multiplayer) {
            session.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPause() {
        if (game.multiplayer && game.online) {
            session.pause();
        }
    }

    public void onResume() {
        if (game.multiplayer && game.online) {
            session.resumeOnline();
        }
    }

    /**
     * Fetches the game to join into resultSet, then hands its code and the state to
     * onSessionCreated, which treats any nonzero code as an error.
     */
    private class JoinGameTask extends ProgressTask {
        InternetClient.GameState resultSet = new InternetClient.GameState();
        int sessionId;
        int gameId;

        JoinGameTask(int sessionId, int gameId) {
            this.sessionId = sessionId;
            this.gameId = gameId;
        }

        @Override
        public int doWork() {
            return InternetClient.getGameState(sessionId, gameId, resultSet);
        }

        @Override
        public void onResult(int errorState) {
            onSessionCreated(errorState, resultSet);
        }
    }

    /**
     * Creates the rematch game on the server from the current game string and the old game id,
     * then reports the new id to onRematchResponse.
     */
    private class CreateGameTask extends ProgressTask {
        InternetClient.GameDetails resultDetails;
        int sessionId;
        String gameData;

        CreateGameTask(int sessionId, int oldGameId, String data) {
            resultDetails = new InternetClient.GameDetails();
            this.sessionId = sessionId;
            resultDetails.oldGameId = oldGameId;
            gameData = data;
        }

        @Override
        public int doWork() {
            return InternetClient.createGame(sessionId, resultDetails, gameData);
        }

        @Override
        public void onResult(int errorValue) {
            onRematchResponse(errorValue, resultDetails.gameId);
        }
    }

    /**
     * Tells the server to block the opponent of the given game; the result is not used.
     */
    private class BlockUserTask extends ProgressTask {
        int sessionId;
        int gameId;

        BlockUserTask(int sessionId, int gameId) {
            this.sessionId = sessionId;
            this.gameId = gameId;
        }

        @Override
        public int doWork() {
            return InternetClient.blockUser(sessionId, gameId);
        }

        @Override
        public void onResult(int errorState) {
        }
    }

    /**
     * Tells the server to report the opponent of the given game; the result is not used.
     */
    private class ReportUserTask extends ProgressTask {
        int sessionId;
        int gameId;

        ReportUserTask(int sessionId, int gameId) {
            this.sessionId = sessionId;
            this.gameId = gameId;
        }

        @Override
        public int doWork() {
            return InternetClient.reportUser(sessionId, gameId);
        }

        @Override
        public void onResult(int errorState) {
        }
    }

    /**
     * Tells the server that this player left the given game; the result is not used.
     */
    private class QuitGameTask extends ProgressTask {
        int sessionId;
        int gameId;

        QuitGameTask(int sessionId, int gameId) {
            this.sessionId = sessionId;
            this.gameId = gameId;
        }

        @Override
        public int doWork() {
            return InternetClient.quitGame(sessionId, gameId);
        }

        @Override
        public void onResult(int errorValue) {
        }
    }

    /**
     * Posts both final point totals for the game. A negative result clears syncStarted, so
     * drawGame starts another post on a later end-screen frame; exceptions are caught and ignored.
     */
    class SyncThread extends Thread {
        int sessionId;
        int gameId;
        int points1;
        int points2;

        public SyncThread(int sessionId, int gameId, int points1, int points2) {
            this.sessionId = sessionId;
            this.gameId = gameId;
            this.points1 = points1;
            this.points2 = points2;
        }

        @Override
        public void run() {
            try {
                if (InternetClient.setGamePoints(sessionId, gameId, points1, points2) < 0) syncStarted = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * One drawable card place on the table. A null position hides it; rotation is in degrees;
     * flipping selects the flip animation; isMoving set shows the card's face and clear shows its
     * back; isPile draws the stacked pile instead of a card.
     */
    public class CardSlot {
        public boolean isPile;
        public int rotation;
        public boolean flipping;
        public boolean isMoving;
        public PointF position;
        public Card card;

        CardSlot(PointF position, Card card) {
            isPile = false;
            rotation = 0;
            flipping = false;
            isMoving = false;
            this.position = position;
            this.card = card;
        }

        CardSlot(PointF position, Card card, boolean isPile) {
            rotation = 0;
            flipping = false;
            isMoving = false;
            this.position = position;
            this.card = card;
            this.isPile = isPile;
        }
    }
}
