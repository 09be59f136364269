/*
 * Links a game session to a server through a background polling thread. Outgoing commands are
 * queued with sendCommand and sent by the thread. Text after MOVES= in server replies is split on
 * "~" into a second queue, which callers read with hasPendingCommand and takeCommandResult. The
 * thread idles while paused or until configure supplies non-zero session and game ids.
 * startPolling must be called exactly once, since a Thread can be started only once. The result
 * code, NOP and TIME from the latest exchange are read through getResult, getNop and getTime.
 */
package app.ads;

import android.text.TextUtils;

import com.DraviZo.InternetClient;

import java.util.ArrayList;

public class GameConnection {

    private PollingThread pollingThread = new PollingThread(this);
    private final Object queueLock = new Object();
    /**
     * Incoming entries, matched by a "name|" prefix. The polling thread fills this list and
     * callers drain it, both under queueLock.
     */
    private ArrayList<String> pendingCommands = new ArrayList<>();

    /**
     * Splits on "~" and keeps the non-empty parts in arrival order. For example, "a|1~~b|2~" adds
     * "a|1" and "b|2".
     */
    public void enqueueMoves(String moveString) {
        if (moveString == null) return;
        synchronized (queueLock) {
            String[] moves = moveString.split("~");
            if (moves == null) return;
            for (int i = 0; i < moves.length; i++) {
                if (moves[i] != null && moves[i].length() > 0) {
                    pendingCommands.add(moves[i]);
                }
            }
        }
    }

    /**
     * True when any queued entry starts with command followed by "|". For example, "MOVE" matches
     * "MOVE|3" but not "MOVES|3".
     */
    public boolean hasPendingCommand(String command) {
        synchronized (queueLock) {
            if (pendingCommands.size() == 0) return false;
            for (int i = 0, len = command.length(); i < pendingCommands.size(); i++) {
                if (pendingCommands.get(i).startsWith(command + "|")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes and returns the payload of the oldest entry that starts with command plus "|", or
     * null if there is none. For example, command "ROLL" with entry "ROLL|4,2" returns "4,2"; the
     * offset len + 1 skips the name and the separator.
     */
    public String takeCommandResult(String command) {
        synchronized (queueLock) {
            if (pendingCommands.size() == 0) return null;
            for (int i = 0, len = command.length(); i < pendingCommands.size(); i++) {
                if (pendingCommands.get(i).startsWith(command + "|")) {
                    String result = new String(pendingCommands.get(i).substring(len + 1));
                    pendingCommands.remove(i);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Appends the "~" terminator and hands the text to the thread's outgoing queue. Empty text is
     * dropped.
     */
    public void sendCommand(String text) {
        if (text.length() > 0) {
            text += "~";
            pollingThread.enqueue(text);
        }
    }

    public int getNop() {
        return pollingThread.getNop();
    }

    public int getResult() {
        return pollingThread.getResult();
    }

    public int getTime() {
        return pollingThread.getTime();
    }

    public void startPolling() {
        pollingThread.start();
    }

    /**
     * Marks the thread paused and interrupts it. An interrupt during its sleep ends the loop
     * through the catch; otherwise the interrupt check at the top of the loop ends it.
     */
    public void stop() {
        pollingThread.pause();
        pollingThread.interrupt();
    }

    public void pause() {
        pollingThread.pause();
    }

    public void setPosition(int points1, int points2) {
        pollingThread.setTarget(points1, points2);
    }

    /**
     * A pollProfile above 0 selects the combined mode, where each command is sent with a message
     * fetch. With 0 or less, queued commands are sent one by one and info is fetched separately.
     */
    public void configure(int sessionId, int gameId, int pollProfile) {
        pollingThread.configure(sessionId, gameId, pollProfile);
    }

    public void resume() {
        pollingThread.resumePolling();
    }

    public boolean hasQueuedMoves() {
        synchronized (queueLock) {
            return pendingCommands.size() > 0;
        }
    }

    class PollingThread extends Thread {

        /**
         * Fields written by caller threads and read by the loop are volatile, so the loop sees
         * changes without locking.
         */
        private volatile boolean paused = false;
        private volatile int sessionId = 0;
        private volatile int gameId = 0;
        private volatile int pollMode = 0;
        /**
         * Time of the last server read. It is used to refresh at least every 850 ms when there is
         * nothing to send.
         */
        private long lastRefreshTime = 0;

        private int gameResult = 0;
        private int currentTime = 0;
        private int nopValue = 0;
        private ArrayList<String> commands = new ArrayList<>();
        private final Object lock = new Object();
        private GameConnection owner = null;

        /**
         * Takes the oldest outgoing command under lock, or returns null when the queue is empty.
         */
        private String getCommand() {
            synchronized (lock) {
                if (commands.size() > 0) {
                    String result = new String(commands.get(0));
                    commands.remove(0);
                    return result;
                }
            }
            return null;
        }

        private volatile boolean newPosition = false;
        private int posPoints1 = 0;
        private int posPoints2 = 0;
        private boolean updateInfo = false;

        /**
         * Only the latest pair is kept, so several calls between two loop passes send a single
         * update.
         */
        public void setTarget(int points1, int points2) {
            synchronized (lock) {
                newPosition = true;
                posPoints1 = points1;
                posPoints2 = points2;
            }
        }

        @Override
        public void run() {
            // Each pass sleeps 75 ms first, so an interrupt during the sleep ends the thread
            // through the catch below.
            while (!isInterrupted()) {
                try {
                    sleep(75);
                    // Stays idle until configured with non-zero ids and not paused.
                    if (paused || sessionId == 0 || gameId == 0) continue;
                    String cmd;

                    if (newPosition) {
                        int points1, points2;
                        // The flag and both values are taken under the same lock as setTarget, so
                        // the pair read belongs to one call.
                        synchronized (lock) {
                            newPosition = false;
                            points1 = posPoints1;
                            points2 = posPoints2;
                        }
                        gameResult = InternetClient.setGamePoints(sessionId, gameId, points1, points2);
                        if (this.isInterrupted()) return;
                    }
                    if (updateInfo) {
                        updateInfo = false;
                        gameResult = InternetClient.quitGame(sessionId, gameId);
                        if (this.isInterrupted()) return;
                    }

                    // Combined mode sends at most one command per pass, together with the fetch. A
                    // fetch also happens after 850 ms without a command; for example, with
                    // lastRefreshTime 1000 the first pass at or after 1850 fetches.
                    if (pollMode > 0) {
                        cmd = getCommand();
                        long time = System.currentTimeMillis();
                        if (cmd != null || time - lastRefreshTime >= 850) {
                            StringBuffer sb = new StringBuffer("");
                            gameResult = InternetClient.getGameMessages(sessionId, gameId, cmd, sb);
                            // nopValue is updated only in this combined branch; the other mode
                            // leaves it unchanged.
                            nopValue = AppUtils.getIntAfter(sb.toString(), "NOP=");
                            currentTime = AppUtils.getIntAfter(sb.toString(), "TIME=");
                            String moves = AppUtils.getRestAfter(sb.toString(), "MOVES=");
                            if (!TextUtils.isEmpty(moves)) {
                                applyMoves(moves);
                            }
                            lastRefreshTime = System.currentTimeMillis();
                        }
                    } else {
                        // Separate mode drains every queued command, waiting 75 ms between sends.
                        // It stops early if interrupted, paused or unconfigured.
                        while ((cmd = getCommand()) != null) {
                            currentTime = 0;
                            gameResult = InternetClient.sendGameMessage(sessionId, gameId, cmd);
                            sleep(75);
                            if (this.isInterrupted() || paused || sessionId == 0 || gameId == 0) {
                                break;
                            }
                        }
                        long time = System.currentTimeMillis();
                        // Info is fetched at most once per 850 ms, after the sends.
                        if (time - lastRefreshTime >= 850) {
                            StringBuffer sb = new StringBuffer("");
                            gameResult = InternetClient.fetchGameInfo(sessionId, gameId, sb);
                            currentTime = AppUtils.getIntAfter(sb.toString(), "TIME=");
                            String moves = AppUtils.getRestAfter(sb.toString(), "MOVES=");
                            if (!TextUtils.isEmpty(moves)) {
                                applyMoves(moves);
                            }
                            lastRefreshTime = System.currentTimeMillis();
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including the interrupt raised during sleep, ends the thread.
                    return;
                }
            }
        }

        /**
         * Recibe una tirada.
         */
        private void applyMoves(String s) {
                // Runs on the polling thread. enqueueMoves takes queueLock, which the reading
                // methods also hold.
                owner.enqueueMoves(s);
        }

        PollingThread(GameConnection owner) {
            this.owner = owner;
        }

        public void pause() {
            paused = true;
        }

        public void configure(int sessionId, int gameId, int pollProfile) {
            this.sessionId = sessionId;
            this.gameId = gameId;
            this.pollMode = pollProfile;
        }

        public void resumePolling() {
            paused = false;
        }

        public void enqueue(String command) {
            synchronized (lock) {
                commands.add(command);
            }
        }


        public int getNop() {
            synchronized (lock) {
                return nopValue;
            }
        }
        public int getResult() {
            synchronized (lock) {
                return gameResult;
            }
        }
        public int getTime() {
            synchronized (lock) {
                return currentTime;
            }
        }
    }
}
