/*
 * Talks to a game server over plain HTTP GET and maps its replies onto small holders for users,
 * friends, blocks, games and rankings. Each public call checks its arguments (returning 11 when a
 * required id or string is missing), builds an action code plus a "userId/KEY=value;..." argument
 * string, and hands both to requestWithRetry, which calls doRequest. doRequest returns a negative
 * code for transport or format problems, the server's number for an "ERR" reply, or 0 with the
 * text after "OK." copied out. Only negative codes are retried. List replies are split on "|" and
 * each record's fields are looked up by tag through AppUtils helpers.
 */
package com.DraviZo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import app.ads.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class InternetClient {
	
	
	/**
	 * Session and profile of the signed-in user, filled by login, registerUser and updateProfile,
	 * and passed between Android components as a Parcelable that flattens every field into one
	 * string array.
	 */
	public static class UserInfo implements Parcelable
	{
		/**
		 * Holds the SESSIONID from a login or registration reply; zero, the default after reset,
		 * means no session, and isLoggedIn tests only this.
		 */
		public int sessionId;
		public int userId;
		public String userName;
		public String password;
		public String email;
		public String userCountry;
		public String avatar;
		public String motd;
		public int players;
		public int friends;
		public int games;
		public int myGameId;
		public int gameClientVersion;
		public int player;
		public String opponentName;
		public String opponentAvatar;
		public int timeLimit;
		public boolean useChat;
		
		/**
		 * Shared by the constructor and reset so both leave the holder in the same state.
		 */
		private void initDefaults()
		{
			sessionId = 0;
			userId = 0;
			userName = "";
			password = "";
			email = "";
			userCountry = "";
			motd = "";
			players = 0;
			friends = 0;
			games = 0;
			myGameId = 0;
			gameClientVersion = 0;
			player = 0;
			opponentName = "";
			opponentAvatar = "";
			timeLimit = 0;
			useChat = false;
		}
		
		public UserInfo() {
			initDefaults();
		}
		
		public void reset() {
			initDefaults();
		}
		
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			String[] tab = {
				String.valueOf(sessionId),
				String.valueOf(userId),
				userName,
				password,
				email,
				userCountry,
				avatar,
				motd,
				String.valueOf(players),
				String.valueOf(friends),
				String.valueOf(games),
				String.valueOf(myGameId),
				String.valueOf(gameClientVersion),
				String.valueOf(player),
				opponentName,
				opponentAvatar,
				String.valueOf(timeLimit),
				useChat ? "1" : "0"
			};
			out.writeStringArray(tab);
		}
		
		public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
			public UserInfo createFromParcel(Parcel source) {
				return new UserInfo(source);
			}
			public UserInfo[] newArray(int size) {
				return new UserInfo[size];
			}
		};
		
		public UserInfo(Parcel in)
		{
			// The length must equal the number of strings written, because Parcel.readStringArray
			// rejects an array of a different size.
			String[] tab = new String[18];
			in.readStringArray(tab);
			sessionId = Integer.parseInt(tab[0]);
			userId = Integer.parseInt(tab[1]);
			userName = tab[2];
			password = tab[3];
			email = tab[4];
			userCountry = tab[5];
			avatar = tab[6];
			motd = tab[7];
			players = Integer.parseInt(tab[8]);
			friends = Integer.parseInt(tab[9]);
			games = Integer.parseInt(tab[10]);
			myGameId = Integer.parseInt(tab[11]);
			gameClientVersion = Integer.parseInt(tab[12]);
			player = Integer.parseInt(tab[13]);
			opponentName = tab[14];
			opponentAvatar = tab[15];
			timeLimit = Integer.parseInt(tab[16]);
			// Any stored value other than "1" reads back as false.
			useChat = Integer.parseInt(tab[17]) == 1;
		}
		
		public boolean isLoggedIn()
		{
			return sessionId != 0;
		}
	}
	
	public static class BlockInfo {
		public int blockId;
		public String blockName;
		public BlockInfo() {
			blockId = 0;
			blockName = "";
		}
	}
	public static class FriendInfo {
		public int friendId;
		public String friendName;
		public int friendStatus;
		public FriendInfo() {
			friendId = 0;
			friendName = "";
			friendStatus = 0;
		}
	}
	
	/**
	 * Filter sent with a ranking request. The meaning of date depends on periodType: 1 holds a
	 * year, 2 holds year*100+month, 3 holds year*100+week, and 4 holds a day in the
	 * year*10000+month*100+day form that AppUtils.parseDate reads. offset is the row where the
	 * requested page starts.
	 */
	public static class RankingFilter {
		public int ranking;
		public int periodType;
		public String country;
		public int date;
		public int offset;
		/**
		 * Moves date by n periods of the current type; a periodType outside 1..4 leaves date
		 * unchanged.
		 */
		public void shift(int n) {
			switch (periodType) {
			case 1:
				date += n;
				break;
			case 2:
				{
					int y = date / 100;
					// Example for type 2: date y*100+12 with n=1 gives m=13, which becomes month 1
					// of year y+1. Any result outside 1..12 snaps to month 1 or month 12, so a
					// larger n does not carry its remainder.
					int m = (date % 100) + n;
					if (m < 1) { m = 12; y--; };
					if (m > 12) { m = 1; y++; };
					date = y * 100 + m;
				}
				break;
			case 3:
				{
					int y = date / 100;
					int m = (date % 100) + n;
					// weeks wrap at the year's last week (52 or 53): the week of 28 December
					Time last = new Time();
					// Time months are zero-based, so 11 is December; when stepping back past week
					// 1, the previous year's last week is used.
					last.set(28, 11, m < 1 ? y - 1 : y);
					// Fills in the derived fields that getWeekNumber reads, ignoring daylight
					// saving.
					last.normalize(true);
					if (m < 1) { m = last.getWeekNumber(); y--; };
					if (m > last.getWeekNumber()) { m = 1; y++; };
					date = y * 100 + m;
				}
				break;
			case 4:
				{
					int t = AppUtils.offsetDate(date, n, 0, 0);
					// A zero from the helper leaves date as it was.
					if (t != 0) date = t;
				}
				break;
			}
		}
		/**
		 * Converts date from the current periodType to t by first turning it into a full day and
		 * then re-encoding that day in the new type. The first switch reads the old periodType, so
		 * the assignment periodType = t has to stay after it.
		 */
		public void setPeriodType(int t) {
			Time time;
			try {
				time = new Time(Time.getCurrentTimezone());
				time.setToNow();
				int d = 0;
				switch (periodType) {
				case 4:
					d = date;
					break;
				case 3:
					// A week is mapped to a rough month by dividing by 4.3333 weeks per month. For
					// example, week 10 gives 2.3, which truncates to 2, plus 1 gives month 3.
					// Today's day of month fills the day part.
					d = ((date / 100) * 10000) + ((((int)((date % 100) / 4.3333)) + 1) * 100) + time.monthDay;
					break;
				case 2:
					d = (date * 100) + time.monthDay;
					break;
				case 1:
					// Time months are zero-based, hence the +1; a bare year borrows today's month
					// and day.
					d = (date * 10000) + ((time.month + 1) * 100) + time.monthDay;
					break;
				}
				// A type outside 1..4 leaves d at 0 and keeps the current time. A parse that
				// throws or yields null falls back to now below.
				if (d != 0) time = AppUtils.parseDate(d);
			} catch (Exception e) {
				time = null;
			}
			if (time == null) {
				time = new Time(Time.getCurrentTimezone());
				time.setToNow();
			}
			periodType = t;
			switch (t) {
			case 4:
				date = AppUtils.toDateInt(time);
				break;
			case 3:
				// The week number comes from Time for the chosen day, so switching 4 to 3 and back
				// lands on a day in that week rather than the original day.
				date = (time.year * 100) + time.getWeekNumber();
				break;
			case 2:
				date = (time.year * 100) + (time.month + 1);
				break;
			case 1:
				date = time.year;
				break;
			}
		}
		public RankingFilter() {
			// date stays 0 here, whereas reset sets today's date.
			ranking = 1;
			periodType = 4;
			country = "";
			date = 0;
			offset = 0;
		}
		public void reset() {
			ranking = 1;
			periodType = 4;
			country = "";
			date = AppUtils.getTodayDate();
			offset = 0;
		}
		/**
		 * Builds a readable label. When no format applies or parsing yields null, it falls back to
		 * "periodType:date", for example "4:0" if a fresh filter's date of 0 does not parse.
		 */
		public String describePeriod() {
			Time time;
			String s = null;
			switch (periodType) {
			case 1:
				s = String.valueOf(date);
				break;
			case 3:
				s = (date / 100) + " . " + (date % 100);
				break;
			case 2:
				// Type 2 holds only year and month, so day 1 is appended to get a parseable day.
				time = AppUtils.parseDate(date * 100 + 1);
				if (time != null) s = time.format("%b %Y");
				break;
			case 4:
				time = AppUtils.parseDate(date);
				if (time != null) s = time.format("%d %b %Y");
				break;
			}
			if (s == null) s = periodType + ":" + date;
			return s;
		}
		public void copyFrom(RankingFilter src) {
			ranking = src.ranking;
			periodType = src.periodType;
			country = src.country;
			date = src.date;
			offset = src.offset;
		}
		/**
		 * Paging moves by one page of the size the server reported in MAX=.
		 */
		public void advance(RankingPage page) {
			offset += page.max;
		}
		public void retreat(RankingPage page) {
			offset -= page.max;
		}
		/**
		 * Example: with offset 0, max 50 and total 120, 50 < 120 means more pages exist; at offset
		 * 100, 150 < 120 fails.
		 */
		public boolean hasMore(RankingPage page) {
			return offset + page.max < page.total;
		}
		public boolean hasOffset() {
			return offset > 0;
		}
		/**
		 * Integer division rounds the reported position down to the start of its page: position
		 * 137 with max 50 gives 100. The guard avoids a zero divisor and skips pages with no
		 * position.
		 */
		public void alignOffset(RankingPage page) {
			if (page.max <= 0 || page.position <= 0) return;
			offset = page.position / page.max * page.max;
		}
	}
	
	/**
	 * One ranking row parsed in getRanking, where an index of 0 ends parsing.
	 */
	public static class RankingEntry {
		public int position;
		public int index;
		public String name;
		public String country;
		public int scoreGames;
		public int scorePoints;
		public int scoreValue;
		public int scoreValuePoints;
		public int scoreTied;
		public int scoreLost;
		public int rank0;
		public int rank1;
		public int rank2;
		public int rank3;
		public RankingEntry() {
			position = 0;
			index = 0;
			name = "";
			country = "";
			scoreGames = 0;
			scorePoints = 0;
			scoreValue = 0;
			scoreValuePoints = 0;
			scoreTied = 0;
			scoreLost = 0;
			rank0 = 0;
			rank1 = 0;
			rank2 = 0;
			rank3 = 0;
		}
	}
	
	/**
	 * One getRanking reply: the filter it was requested with, the header counts from the first
	 * record, and the parsed rows.
	 */
	public static class RankingPage {
		public RankingFilter filter;
		public int total;
		public int count;
		public int position;
		public int max;
		public int limit;
		
		public ArrayList<RankingEntry> entries;
		
		public RankingPage() {
			filter = new RankingFilter();
			entries = new ArrayList<RankingEntry>();
		}
		/**
		 * The filter is not touched; getRanking copies the request filter right after calling
		 * this.
		 */
		public void clear() {
			entries.clear();
			total = 0;
			count = 0;
			position = 0;
			max = 0;
			limit = 0;
		}
		public void copyFrom(RankingPage src) {
			clear();
			filter.copyFrom(src.filter);
			total = src.total;
			count = src.count;
			position = src.position;
			max = src.max;
			limit = src.limit;
			// The same RankingEntry objects are added, so changing an entry through one page
			// changes it in both.
			entries.addAll(src.entries);
		}
	}
	
	/**
	 * Game settings used both to create a game and to describe entries from listGames; an
	 * oldGameId above 0 makes createGame send only that id and the data.
	 */
	public static class GameDetails {
		public int gameId;
		public int gameType;
		public String name;
		public String country;
		public String format;
		public boolean flag72;
		public boolean flagW1312;
		public boolean useChat;
		public int time;
		public int clientVersion;
		public int oldGameId;
		public String opponents;
		public String avatar;
		public String rating;
		public GameDetails() {
			gameId = 0;
			gameType = 0;
			name = "";
			country = "";
			format = "";
			flag72 = false;
			flagW1312 = false;
			useChat = false;
			time = 0;
			clientVersion = 0;
			oldGameId = 0;
			opponents = "";
			avatar = "";
			rating = "";
		}
	}
	
	/**
	 * Result of getGameState. Fields after ready are filled only when the server reports ready as
	 * 2.
	 */
	public static class GameState {
		public int gameId;
		public int ready;
		public int player;
		public String opponentName;
		public String opponentAvatar;
		public int time;
		public boolean useChat;
		public String data;
		public int clientVersion;
		public GameState() {
			gameId = 0;
			ready = 0;
			player = 0;
			opponentName = "";
			opponentAvatar = "";
			time = 0;
			useChat = false;
			data = "";
		}
		void reset() {
			gameId = 0;
			ready = 0;
			player = 0;
			opponentName = "";
			opponentAvatar = "";
			time = 0;
			useChat = false;
			data = "";
		}
	}

	/**
	 * Switches doRequest to the alternate port for every later request and lets getRanking run
	 * with a zero user id.
	 */
	public static boolean useTestServer = false;
	
	public static int sendPasswordReminder(String userName) {
		if (TextUtils.isEmpty(userName)) return 11;
		// The reply body is discarded; only the code matters.
		int err = requestWithRetry("u07", ""+userName, new StringBuffer(""));
		if (err != 0) return err;
		return 0;
	}
	
	/**
	 * Reads the whole stream into memory and decodes it with the platform default charset. It
	 * returns null if copying fails or closing throws.
	 */
	private static String readStream(InputStream in)
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
 		if (!copyStream(in, bo)) return null;
 		String s = bo.toString();
 		try {
 			bo.close();
 			return s;
 		} catch (IOException e) {
 			e.printStackTrace();
 			return null;
 		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception yields false, and bytes
	 * already written stay in out.
	 */
	private static boolean copyStream(InputStream in, OutputStream out)
	{
		try
 		{
 			byte[] data = new byte[1024];
 			int count = 0;
 			while ((count = in.read(data, 0, 1024)) != -1)
 				out.write(data, 0, count);
 			return true;
 		} catch (Exception e) {
 			return false;
 		}
	}
	
	public static int blockUser(int userId, long gameId) {
		if (userId == 0 || gameId == 0) return 11;

		// Both ids must be nonzero; the game id is sent under G=.
		int err = requestWithRetry("b02", "" + userId + "/G=" + gameId, new StringBuffer(""));
		if (err != 0) return err;
		
		return 0;
	}

	
	public static int removeBlock(int userId, int blockId) {
		if (userId == 0) return 11;
		if (blockId == 0) return 11;

		int err = requestWithRetry("b03", "" + userId + "/ID=" + blockId, new StringBuffer(""));
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int getBlocks(int userId, ArrayList<BlockInfo> list) {
		if (userId == 0) return 11;
		
		// Cleared before the request, so the list is empty after any error.
		list.clear();
		
		int err;
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("b01", "" + userId, res);
		if (err != 0) return err;
		
		String s = res.toString();
		if (!TextUtils.isEmpty(s)) {
			// The "|" is escaped because split takes a regex; trailing empty records are dropped
			// by split.
			String[] p = s.split("\\|");
			for (int i = 0; i < p.length; i++) {
				s = p[i];
				BlockInfo u = new BlockInfo();
				u.blockId = AppUtils.getIntAfter(s, "ID=");
				u.blockName = AppUtils.getStringAfter(s, "N=");
				// Parsing stops at the first record whose ID= gives 0, keeping earlier records and
				// still reporting success.
				if (u.blockId == 0) return 0;
				list.add(u);
			}
		}
		return 0;
	}
	
	public static int addFriend(int userId, String friendName) {
		if (userId == 0) return 11;
		if (TextUtils.isEmpty(friendName)) return 11;
		
		int err;
		StringBuffer res = new StringBuffer("");
		// The friend is named here, while removeFriend sends a numeric id under the same F= key.
		err = requestWithRetry("f02", "" + userId + "/F=" + friendName, res);
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int removeFriend(int userId, int friendId) {
		if (userId == 0) return 11;
		if (friendId == 0) return 11;
		
		int err;
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("f03", "" + userId + "/F=" + friendId, res);
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int getFriendList(int userId, ArrayList<FriendInfo> list) {
		if (userId == 0) return 11;
		
		list.clear();
		
		int err;
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("f01", "" + userId, res);
		if (err != 0) return err;
		
		String s = res.toString();
		if (!TextUtils.isEmpty(s)) {
			String[] p = s.split("\\|");
			for (int i = 0; i < p.length; i++) {
				s = p[i];
				FriendInfo u = new FriendInfo();
				u.friendId = AppUtils.getIntAfter(s, "ID=");
				u.friendName = AppUtils.getStringAfter(s, "N=");
				// ST= carries the friend's status as an int.
				u.friendStatus = AppUtils.getIntAfter(s, "ST=");
				if (u.friendId == 0) return 0;
				list.add(u);
			}
		}
		return 0;
	}
	
	public static int quitGame(int userId, int gameId) {
		if (userId == 0) return 11;
		
		int err;
		StringBuffer res = new StringBuffer("");
		// Only the user id is checked; a zero game id is passed through to the server.
		err = requestWithRetry("g05", "" + userId + "/G=" + gameId, res);
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int reportUser(int userId, int gameId) {
		if (userId == 0) return 11;
		
		int err;
		// sendRequest still retries but discards the reply text.
		err = sendRequest("g15", "" + userId + "/G=" + gameId);
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int setGamePoints(int userId, int gameId, int p1, int p2) {
		if (userId == 0) return 11;
		
		int err;
		// Both point values travel in the same request as P1= and P2=.
		err = sendRequest("g20", "" + userId + "/G=" + gameId + ";P1=" + p1 + ";P2=" + p2);
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int fetchGameInfo(int userId, int gameId, StringBuffer res) {
		if (userId == 0) return 11;
		
		// Appends to the caller's buffer without clearing it; only an "OK." reply copies text.
		int err = requestWithRetry("g11", "" + userId + "/G=" + gameId, res);
		if (err != 0) return err;
	
		return 0;
	}
	
	public static int acceptGame(int userId, int gameId) {
		if (userId == 0) return 11;
		
		int err;
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("g03", "" + userId + "/G=" + gameId, res);
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int createGame(int userId, GameDetails g, String data) {
		if (userId == 0) return 11;
		
		int err;
		// Zeroed first so it stays 0 whenever the call fails.
		g.gameId = 0;

		String s = "" + userId + "/";
		// With an old game id, only OLDGID and DATA are sent. Otherwise the full settings go out,
		// with booleans as "1" or "0".
		if (g.oldGameId > 0)
			s += "OLDGID=" + g.oldGameId;
		else
			s += "F=" + g.format + ";C72=" + (g.flag72 ? "1" : "0") + ";COU=" + g.country + ";W1312=" + (g.flagW1312 ? "1" : "0") + ";UCHA=" + (g.useChat ? "1" : "0") + ";T=" + g.time;
		// DATA is always the last argument, whichever branch ran.
		s += ";DATA=" + data;
		
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("g02", s, res);
		if (err != 0) return err;
		
		s = res.toString();
		// The new id is read from GAMEID= in the reply.
		g.gameId = AppUtils.getIntAfter(s, "GAMEID=");

		return 0;
	}
	
	public static int sendGameMessage(int userId, int gameId, String data) {
		if (userId == 0) return 11;
		
		int err;
		// The message text is concatenated into the request path as M=.
		err = sendRequest("g10", "" + userId + "/G=" + gameId + ";M=" + data);
		if (err != 0) return err;
		
		return 0;
	}
	
	public static int getGameMessages(int userId, int gameId, String lastMessageId, StringBuffer res) {
		if (userId == 0) return 11;
		
		String s = "" + userId + "/G=" + gameId;
		// M= is omitted when no last message id is given.
		if (! TextUtils.isEmpty(lastMessageId))
			s += ";M=" + lastMessageId;
		// For action g12, doRequest also appends an ERR reply's text from its first "." onward, so
		// res can hold details together with a nonzero code.
		int err = requestWithRetry("g12", s, res);
		if (err != 0) return err;
	
		return 0;
	}
	
	public static int getGameState(int userId, int gameId, GameState gs) {
		// Reset comes before the id check, so gs is cleared even on the early return.
		gs.reset();
		if (userId == 0) return 11;
		
		StringBuffer res = new StringBuffer("");
		int err = requestWithRetry("g04", "" + userId + "/G=" + gameId, res);
		if (err != 0) return err;
		
		gs.gameId = gameId;
		gs.ready = AppUtils.getIntAfter(res.toString(), "READY=");
		// Only ready == 2 fills the opponent, timing and data fields; any other value leaves them
		// at their reset values.
		if (gs.ready == 2) {
			String s = res.toString();
			gs.player = AppUtils.getIntAfter(s, "PLAYER=");
			gs.opponentName = AppUtils.getStringAfter(s, "NAMEOPP=");
			gs.opponentAvatar = AppUtils.getStringAfter(s, "AVATAROPP=");
			gs.time = AppUtils.getIntAfter(s, "TIME=");
			gs.useChat = AppUtils.getIntAfter(s, "UCHA=") == 1;
			gs.clientVersion = AppUtils.getIntAfter(s, "CLIVER=");
			// DATA= is read with getRestAfter, unlike the other tags.
			gs.data = AppUtils.getRestAfter(s, "DATA=");
		}
		
		return 0;
	}
	
	public static int listGames(int userId, ArrayList<GameDetails> list) {
		if (userId == 0) return 11;
		
		list.clear();
		
		int err;
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("g01", "" + userId, res);
		if (err != 0) return err;
		
		String s = res.toString();
		if (!TextUtils.isEmpty(s)) {
			String[] p = s.split("\\|");
			for (int i = 0; i < p.length; i++) {
				s = p[i];
				GameDetails g = new GameDetails();
				g.gameId = AppUtils.getIntAfter(s, "ID=");
				g.gameType = AppUtils.getIntAfter(s, "TYPE=");
				g.name = AppUtils.getStringAfter(s, "NAME=");
				g.flag72 = AppUtils.getIntAfter(s, "C72=") == 1;
				g.flagW1312 = AppUtils.getIntAfter(s, "W1312=") == 1;
				g.useChat = AppUtils.getIntAfter(s, "UCHA=") == 1;
				g.time = AppUtils.getIntAfter(s, "TIME=");
				g.clientVersion = AppUtils.getIntAfter(s, "CLIVER=");
				g.opponents = AppUtils.getStringAfter(s, "NUS=");
				g.avatar = AppUtils.getStringAfter(s, "AVA=");
				g.rating = AppUtils.getStringAfter(s, "RAT=");
				// Parsing stops at the first record whose ID= gives 0, keeping earlier games.
				if (g.gameId == 0) return 0;
				list.add(g);
			}
		}
		return 0;
	}
	
	public static boolean isNetworkAvailable(Context context)
	{
	    // Needs the ACCESS_NETWORK_STATE permission. getActiveNetworkInfo returns null when there
	    // is no default network, which counts as unavailable, while a connecting network counts as
	    // available.
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
	
	
	private static int requestWithRetry(String action, String args, StringBuffer res) {
		int err = 0;
		// Negative results are transport errors and are retried with a growing delay
		for (int i = 0; i < 8; i++) {
			err = doRequest(action, args, res);
			if (err >= 0) break;
			try {
				Thread.sleep((i + 1) * 250);
			} catch (InterruptedException e) {
				break;
			}
		}
		
		return err;
	}
	
	/**
	 * Performs one GET and returns 0, a server code, or a negative local code: -7 bad URL, -2 I/O,
	 * -3 any other exception, -10 no stream, -11/-12 failed second read, -4 empty reply, -5
	 * unrecognised reply.
	 */
	private static int doRequest(String action, String args, StringBuffer res) {
		HttpURLConnection urlConnection = null;
		
		try {
			
			// This system property is JVM-wide, so it turns off connection reuse for every
			// HttpURLConnection in the process.
			System.setProperty("http.keepAlive", "false");
			
			String urlString = "http://games.example/brisca/" + action;
			if (useTestServer)
				urlString = "http://games.example:8080/brisca/" + action;
			// Non-empty args are preceded by a path segment holding AppUtils.checksum(args); empty
			// args send the action alone.
			if (!TextUtils.isEmpty(args))
				urlString += "/" + AppUtils.checksum(args) + "/" + args;

	        URL url = new URL(urlString);
	        
	        urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			
			// A timeout raises an IOException and ends as -2, which requestWithRetry then retries.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(5000);
			
			urlConnection.setUseCaches(false);
			
			urlConnection.connect();
			
			InputStream inputStream = urlConnection.getInputStream();
						
	        if (inputStream == null) {
	            return -10;
	        }
			
	        // A null or empty first read triggers one more read of the same stream; -11 and -12
	        // tell the two failures apart.
	        String buffer = readStream(inputStream);
	        if (buffer == null)
	        {
	        	buffer = readStream(inputStream);
		        if (buffer == null) {
		            return -11;
		        }
	        }
	        else if (buffer.length() == 0)
	        {
	        	buffer = readStream(inputStream);
		        if (buffer == null) {
		            return -12;
		        }
	        }

	        // Reply is "OK.<data>" or "ERR<code>[.<details>]"
	        int err = 0;
            // A reply shorter than three characters makes substring throw, and that ends as -3. A
            // bare "ERR" falls through to -5.
            if (TextUtils.isEmpty(buffer))
            	err = -4;
            else if (buffer.substring(0, 3).equals("OK."))
            {
            	if (res != null)
            		res.append(buffer.substring(3));
            }
            else if (buffer.substring(0, 3).equals("ERR") && buffer.length() >= 4)
            {
            	int j = buffer.indexOf(".", 3);
            	// Example: "ERR7.bad" has its dot at 4, giving code 7. A non-numeric code throws
            	// and ends as -3.
            	err = Integer.parseInt(j >= 0 ? buffer.substring(3, j) : buffer.substring(3));
            	if (action.equals("g12") && j >= 0 && res != null)
            		res.append(buffer.substring(j));
            }
            else 
            	err = -5;
            
            inputStream.close();
            
            return err;
	        
		} catch (MalformedURLException e) {
			return -7;
		} catch (IOException e) {
			// This also covers HTTP error statuses, for which getInputStream throws.
			return -2;
		} catch (Exception e) {
			return -3;
		} finally {
			// Runs on every path, the early returns included.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	
	private static int sendRequest(String action, String args) {

		// The null buffer tells doRequest not to copy reply text.
		return requestWithRetry(action, args, null);
	}
	
	public static int getRanking(int userId, RankingFilter filter, RankingPage page) {
		// A zero user id is accepted only against the test server.
		if (userId == 0 && !InternetClient.useTestServer) return 11;
		
		// The page is reset and the filter copied before the request, so page.filter shows what
		// was asked even when the call fails.
		page.clear();
		page.filter.copyFrom(filter);
		
		int err;
		String s;
		StringBuffer res = new StringBuffer("");
		
		s = "" + userId;
		s += "/W=" + filter.ranking;
		s += ";P=" + filter.periodType;
		s += ";C=" + filter.country;
		s += ";D=" + filter.date;
		s += ";POS=" + filter.offset;
		
		err = requestWithRetry("s01", s, res);
		if (err != 0) return err;
		
		s = res.toString();
		if (!TextUtils.isEmpty(s)) {
			String[] p = s.split("\\|");
			if (p != null && p.length > 0) {
				// The first record is the header, with total, row count, position, page size and
				// limit.
				s = p[0];
				page.total = AppUtils.getIntAfter(s, "TOT=");
				page.count = AppUtils.getIntAfter(s, "NUM=");
				page.position = AppUtils.getIntAfter(s, "POS=");
				page.max = AppUtils.getIntAfter(s, "MAX=");
				page.limit = AppUtils.getIntAfter(s, "LIM=");
				// Rows start at record 1, and an I= of 0 stops parsing with the rows kept so far.
				for (int i = 1; i < p.length; i++) {
					s = p[i];
					RankingEntry e = new RankingEntry();
					e.position = AppUtils.getIntAfter(s, "P=");
					e.index = AppUtils.getIntAfter(s, "I=");
					e.name = AppUtils.getStringAfter(s, "N=");
					e.country = AppUtils.getStringAfter(s, "C=");
					e.scoreGames = AppUtils.getIntAfter(s, "SG=");
					e.scorePoints = AppUtils.getIntAfter(s, "SP=");
					e.scoreValue = AppUtils.getIntAfter(s, "SV=");
					e.scoreValuePoints = AppUtils.getIntAfter(s, "SVP=");
					e.scoreTied = AppUtils.getIntAfter(s, "ST=");
					e.scoreLost = AppUtils.getIntAfter(s, "SL=");
					e.rank0 = AppUtils.getIntAfter(s, "RK0=");
					e.rank1 = AppUtils.getIntAfter(s, "RK1=");
					e.rank2 = AppUtils.getIntAfter(s, "RK2=");
					e.rank3 = AppUtils.getIntAfter(s, "RK3=");
					if (e.index == 0) return 0;
					page.entries.add(e);
				}
			}
		}
		return 0;
	}

	public static int updateProfile(int userId, String userName, String email, String userCountry, String avatar, UserInfo us) {
		if (userId == 0) return 11;
		// Name, email and country are required, and the avatar may be empty.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(email) || TextUtils.isEmpty(userCountry)) return 11;
		
		if (avatar == null) avatar = "";
		
		int err;
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("u05", "" + userId + "/N=" + userName + ";E=" + email + ";C=" + userCountry + ";A=" + avatar, res);
		if (err != 0) return err;

		// The local profile changes only after the server accepted the update.
		us.userName = userName;
		us.email = email;
		us.userCountry = userCountry;
		// An empty avatar keeps the one already stored.
		if (!TextUtils.isEmpty(avatar))
			us.avatar = avatar;

		return 0;
	}
	
	public static int login(String userName, String password, String program, int build, UserInfo us) {
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) return 11;
		
		int err;
		StringBuffer res = new StringBuffer("");
		// The build number travels as VER= next to the program name.
		err = requestWithRetry("u01", "N=" + userName + ";P=" + password + ";PRG=" + program + ";VER=" + build, res);
		if (err != 0) return err;
		
		us.userName = userName;
		us.password = password;
		// A nonzero session id from the reply is what makes isLoggedIn true.
		us.sessionId = AppUtils.getIntAfter(res.toString(), "SESSIONID=");
		us.userId = AppUtils.getIntAfter(res.toString(), "USERID=");
		us.email = AppUtils.getStringAfter(res.toString(), "EMAIL=");
		us.userCountry = AppUtils.getStringAfter(res.toString(), "COUNTRY=");
		us.avatar = AppUtils.getStringAfter(res.toString(), "AVATAR=");
		us.myGameId = AppUtils.getIntAfter(res.toString(), "MYGAMEID=");
		us.players = AppUtils.getIntAfter(res.toString(), "PLAYERS=");
		us.friends = AppUtils.getIntAfter(res.toString(), "FRIENDS=");
		us.games = AppUtils.getIntAfter(res.toString(), "GAMES=");
		us.motd = AppUtils.getStringAfter(res.toString(), "MOTD=");
	
		return 0;
	}
	
	public static int logout(int userId) {
		if (userId == 0) return 11;
		
		// The reply text is discarded; the caller decides what to clear locally.
		int err = sendRequest("u02", "" + userId);
		if (err != 0) return err;
		
		return 0;
	}

	public static int registerUser(String userName, String password, String email, String userCountry, String avatar, String program, int build, UserInfo us) {
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email) || TextUtils.isEmpty(userCountry)) return 11;
		
		if (avatar == null) avatar = "";
		
		int err;
		StringBuffer res = new StringBuffer("");
		// The avatar was defaulted to an empty string so the A= tag is always sent.
		err = requestWithRetry("u03", "N=" + userName + ";P=" + password + ";E=" + email + ";C=" + userCountry + ";A=" + avatar + ";PRG=" + program + ";VER=" + build, res);
		if (err != 0) return err;
		
		us.userName = userName;
		us.password = password;
		us.email = email;
		us.userCountry = userCountry;
		// The session and counters come from the reply, as in login.
		us.sessionId = AppUtils.getIntAfter(res.toString(), "SESSIONID=");
		us.userId = AppUtils.getIntAfter(res.toString(), "USERID=");
		us.userCountry = AppUtils.getStringAfter(res.toString(), "COUNTRY=");
		us.avatar = AppUtils.getStringAfter(res.toString(), "AVATAR=");
		us.players = AppUtils.getIntAfter(res.toString(), "PLAYERS=");
		us.friends = AppUtils.getIntAfter(res.toString(), "FRIENDS=");
		us.games = AppUtils.getIntAfter(res.toString(), "GAMES=");
		us.motd = AppUtils.getStringAfter(res.toString(), "MOTD=");
	
		return 0;
	}
	
	public static int changePassword(int userId, String oldPass, String newPass, UserInfo us) {
		if (userId == 0) return 11;
		if (TextUtils.isEmpty(oldPass) || TextUtils.isEmpty(newPass)) return 11;
		
		int err;
		StringBuffer res = new StringBuffer("");
		err = requestWithRetry("u06", "" + userId + "/PO=" + oldPass + ";PN=" + newPass, res);
		if (err != 0) return err;
		
		// The stored password changes only after the server accepted the change.
		us.password = newPass;

		return 0;
	}
}
