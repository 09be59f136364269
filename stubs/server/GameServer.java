/*
 * Stand-in for the online game server that com.DraviZo.InternetClient talks to at http://games.example/brisca/
 * (a server that cannot be had). Written from the client's calls only; JDK only, state in memory.
 *
 * Requests: GET [http://host]/brisca/<action>/<checksum>/<args>, args not URL-encoded (the raw path is
 * percent-decoded here). Session calls send "<sid>" or "<sid>/K=V;K=V...", where DATA= and M= come last and take
 * the rest. u01/u03 send "K=V;..." and u07 the bare name or e-mail. The checksum is not checked.
 * Replies are always HTTP 200: "OK.<payload>" (records split by '|', fields "K=V" split by ';') or "ERR<code>".
 * Codes: 100 unknown session, 101 wrong name or password, 102 name taken, 103 unknown user, 104 unknown game,
 * 105 game taken / not open / not running, 108 not allowed, 109 bad parameter; g12 answers
 * "ERR106.<fields>" to the waiting player and "ERR107.<fields>" to the late one once the player to move has let
 * the game's time limit pass (who is to move: first mover from DATA, then CARDTC = the other, CARD = the sender).
 *
 * A plain socket server, not com.sun.net.httpserver: the latter refuses targets holding '|' (game moves, DATA).
 * Run: java -cp target/classes server.GameServer [port [message of the day]]   (port 0 = any free port)
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer {

	/** Ranking page size, "more than" limit, and games needed before a win rate is shown. */
	static final int PAGE = 20, LIMIT = 1000, RATED_GAMES = 5;
	/** A session counts as online (friends list) when seen within this time. */
	static final long ONLINE_MS = 10 * 60 * 1000L;

	static class User {
		int id, reports, ver;
		String name, token, email, country, avatar;
		final Set<Integer> friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
	}

	static class Session {
		int id;
		User user;
		long seen;
	}

	static class Game {
		int id, ready, time, cliver, toMove = -1, cards, late = -1;
		final User[] players = new User[2];
		final boolean[] quit = new boolean[2];
		final StringBuilder[] queue = { new StringBuilder(), new StringBuilder() };
		String friend = "", data = "";
		boolean c72, w1312, chat, sameCountry;
		long lastMove;
	}

	static class Result {
		User user;
		boolean priv;
		LocalDate date;
		int own, opp;
	}

	static class Refusal extends RuntimeException {
		final int code;
		final String details;
		Refusal(int code) { this(code, ""); }
		Refusal(int code, String details) { super("ERR" + code); this.code = code; this.details = details; }
	}

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Session> sessions = new HashMap<>();
	private final Map<Integer, Game> games = new LinkedHashMap<>();
	private final Map<String, Result> results = new LinkedHashMap<>();	// "<game>/<user>": g20 comes twice per hand
	private int nextUser = 1, nextSession = 1000, nextGame = 1;
	private final String motd;
	private ServerSocket socket;

	public GameServer(String motd) {
		this.motd = motd.replaceAll("[;|]", ",");
	}

	public static void main(String[] args) throws Exception {
		GameServer s = new GameServer(args.length > 1 ? args[1] : "Welcome to Brisca online");
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Brisca game server on 127.0.0.1:" + s.port() + " (http.proxyHost=127.0.0.1 http.proxyPort=" + s.port() + ")");
		Thread.currentThread().join();	// serve until stopped (Ctrl-C)
	}

	/** Listens on the loopback address; port 0 takes a free port (see port()). */
	public GameServer start(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket c = socket.accept();
					Thread w = new Thread(() -> serve(c), "brisca-server-conn");
					w.setDaemon(true);
					w.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "brisca-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	private void serve(Socket c) {
		try (Socket conn = c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.ISO_8859_1));
			String line = in.readLine();
			for (String h = line; h != null && !h.isEmpty(); ) h = in.readLine();
			String body = "ERR109";
			if (line != null) {
				int a = line.indexOf(' '), b = line.lastIndexOf(" HTTP/");
				if (a > 0) body = handle(line.substring(a + 1, b > a ? b : line.length()));
			}
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			OutputStream os = conn.getOutputStream();
			os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(out);
			os.flush();
		} catch (IOException e) {
			// client went away
		}
	}

	/** One request target (origin form or the absolute form a proxy gets) to its reply body. */
	public synchronized String handle(String target) {
		String path = percentDecode(target);
		if (path.startsWith("http://") || path.startsWith("https://")) {
			int slash = path.indexOf('/', path.indexOf("//") + 2);
			path = slash < 0 ? "" : path.substring(slash);
		}
		int base = path.indexOf("/brisca/");
		if (base < 0) return "ERR109";
		String[] part = path.substring(base + 8).split("/", 3);
		String action = part[0], args = part.length > 2 ? part[2] : "";
		try {
			switch (action) {
			case "u01": return "OK." + login(params(args));
			case "u03": return "OK." + register(params(args));
			case "u07":
				if (findUser(args) == null) throw new Refusal(103);
				return "OK.";
			case "s01": {
				int slash = args.indexOf('/');
				String sid = slash < 0 ? args : args.substring(0, slash);
				return "OK." + ranking("0".equals(sid) ? null : session(sid), params(slash < 0 ? "" : args.substring(slash + 1)));
			}
			default: {
				int slash = args.indexOf('/');
				Session s = session(slash < 0 ? args : args.substring(0, slash));
				return "OK." + sessionCall(action, s, s.user, params(slash < 0 ? "" : args.substring(slash + 1)));
			}
			}
		} catch (Refusal r) {
			return "ERR" + r.code + r.details;
		}
	}

	private String sessionCall(String action, Session s, User me, Map<String, String> p) {
		switch (action) {
		case "u02":
			sessions.remove(s.id);
			if (!online(me)) for (Game g : games.values()) if (g.ready == 2 && seatOf(g, me) >= 0) g.quit[seatOf(g, me)] = true;
			return "";
		case "u05": {
			String name = need(p, "N");
			checkName(name);
			User other = byName(name);
			if (other != null && other != me) throw new Refusal(102);
			me.name = name;
			me.email = need(p, "E");
			me.country = need(p, "C");
			if (!p.getOrDefault("A", "").isEmpty()) me.avatar = p.get("A");
			return "";
		}
		case "u06":
			if (!me.token.equals(p.get("PO"))) throw new Refusal(101);
			me.token = need(p, "PN");
			return "";
		case "f01": {
			List<String> out = new ArrayList<>();
			for (int id : me.friends) {
				User f = users.get(id);
				out.add("ID=" + f.id + ";N=" + f.name + ";ST=" + (online(f) ? 1 : 0));
			}
			return String.join("|", out);
		}
		case "f02": {
			User f = findUser(need(p, "F"));
			if (f == null) throw new Refusal(103);
			if (f == me) throw new Refusal(108);
			me.friends.add(f.id);
			return "";
		}
		case "f03":
			if (!me.friends.remove(num(p, "F"))) throw new Refusal(103);
			return "";
		case "b01": {
			List<String> out = new ArrayList<>();
			for (int id : me.blocks) out.add("ID=" + id + ";N=" + users.get(id).name);
			return String.join("|", out);
		}
		case "b02": {
			Game g = game(p);
			User other = g.players[1 - seat(g, me)];
			if (other == null) throw new Refusal(108);
			me.blocks.add(other.id);
			return "";
		}
		case "b03":
			if (!me.blocks.remove(num(p, "ID"))) throw new Refusal(103);
			return "";
		case "g01": {
			List<String> out = new ArrayList<>();
			for (Game g : games.values())
				if (g.ready == 0 && visible(g, me)) out.add(listing(g, me));
			return String.join("|", out);
		}
		case "g02":
			return "GAMEID=" + create(me, p).id;
		case "g03": {
			Game g = game(p);
			if (g.players[0] == me) {
				if (g.ready == 0) throw new Refusal(105);
				start(g, 2);
			} else if (g.players[1] != me) {
				if (g.ready != 0) throw new Refusal(105);
				if (!visible(g, me)) throw new Refusal(108);
				g.players[1] = me;
				g.ready = 1;
			}
			return "";
		}
		case "g04": {
			Game g = game(p);
			int seat = seatOf(g, me);
			if (seat < 0) throw new Refusal(105);
			if (g.ready < 2) return "READY=" + g.ready;
			User other = g.players[1 - seat];
			return "READY=2;PLAYER=" + seat + ";NAMEOPP=" + other.name + ";AVATAROPP=" + other.avatar + ";TIME=" + g.time
					+ ";UCHA=" + bit(g.chat) + ";CLIVER=" + g.cliver + ";DATA=" + g.data;
		}
		case "g05": {
			Game g = game(p);
			int seat = seat(g, me);
			if (g.ready == 2) g.quit[seat] = true;
			else if (seat == 0) games.remove(g.id);
			else { g.players[1] = null; g.ready = 0; }
			return "";
		}
		case "g10": case "g11": case "g12": {
			Game g = game(p);
			int seat = seat(g, me);
			if (g.ready != 2) throw new Refusal(105);
			String m = p.getOrDefault("M", "");
			if (!m.isEmpty()) {
				g.queue[1 - seat].append(m);
				if (!m.startsWith("CHAT|")) g.lastMove = System.currentTimeMillis();
				if (m.startsWith("CARD")) g.toMove = m.startsWith("CARDTC|") ? 1 - seat : seat;
				if (m.startsWith("VICTORY|") || m.startsWith("CARD") && ++g.cards == 40) g.toMove = -1;	// the hand is over
			}
			if (action.equals("g10")) return "";
			String moves = g.queue[seat].toString();
			g.queue[seat].setLength(0);
			String time = "TIME=" + (System.currentTimeMillis() - g.lastMove) / 1000 + ";MOVES=" + moves;
			if (action.equals("g11")) return time;
			if (g.late < 0 && g.toMove >= 0 && g.time > 0 && !g.quit[0] && !g.quit[1]
					&& System.currentTimeMillis() - g.lastMove > g.time * 1000L) g.late = g.toMove;
			String reply = "NOP=" + bit(g.quit[1 - seat]) + ";" + time;
			if (g.late >= 0) throw new Refusal(seat == g.late ? 107 : 106, "." + reply);
			return reply;
		}
		case "g15": {
			Game g = game(p);
			User other = g.players[1 - seat(g, me)];
			if (other == null) throw new Refusal(108);
			other.reports++;
			return "";
		}
		case "g20": {
			Game g = game(p);
			seat(g, me);
			Result r = new Result();
			r.user = me;
			r.priv = !g.friend.isEmpty();
			r.date = LocalDate.now();
			r.opp = num(p, "P1");
			r.own = num(p, "P2");
			results.put(g.id + "/" + me.id, r);
			return "";
		}
		}
		throw new Refusal(109);
	}

	// ---- users and sessions ----

	private String login(Map<String, String> p) {
		User u = byName(p.get("N"));
		if (u == null || !u.token.equals(p.get("P"))) throw new Refusal(101);
		u.ver = num(p, "VER");
		return welcome(u);
	}

	private String register(Map<String, String> p) {
		String name = need(p, "N");
		checkName(name);
		if (byName(name) != null) throw new Refusal(102);
		User u = new User();
		u.id = nextUser++;
		u.name = name;
		u.token = need(p, "P");
		u.email = need(p, "E");
		u.country = need(p, "C");
		u.avatar = p.getOrDefault("A", "");
		u.ver = num(p, "VER");
		users.put(u.id, u);
		return welcome(u);
	}

	private String welcome(User u) {
		Session s = new Session();
		s.id = nextSession++;
		s.user = u;
		s.seen = System.currentTimeMillis();
		sessions.put(s.id, s);
		int mine = 0, open = 0, online = 0;
		for (Game g : games.values())
			if (g.ready == 0) {
				open++;
				if (g.players[0] == u) mine = g.id;
			}
		for (User o : users.values()) if (online(o)) online++;
		return "SESSIONID=" + s.id + ";USERID=" + u.id + ";EMAIL=" + u.email + ";COUNTRY=" + u.country + ";AVATAR=" + u.avatar
				+ ";MYGAMEID=" + mine + ";PLAYERS=" + online + ";FRIENDS=" + u.friends.size() + ";GAMES=" + open + ";MOTD=" + motd;
	}

	private Session session(String sid) {
		Session s;
		try {
			s = sessions.get(Integer.parseInt(sid));
		} catch (NumberFormatException e) {
			s = null;
		}
		if (s == null) throw new Refusal(100);
		s.seen = System.currentTimeMillis();
		return s;
	}

	private boolean online(User u) {
		for (Session s : sessions.values())
			if (s.user == u && System.currentTimeMillis() - s.seen < ONLINE_MS) return true;
		return false;
	}

	private User byName(String name) {
		for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
		return null;
	}

	/** By name or e-mail (f02, u07). */
	private User findUser(String key) {
		User u = byName(key);
		if (u == null) for (User o : users.values()) if (o.email.equalsIgnoreCase(key)) return o;
		return u;
	}

	private static void checkName(String name) {
		if (!name.matches("[a-zA-Z0-9]{4,24}")) throw new Refusal(109);
	}

	// ---- games ----

	private Game create(User me, Map<String, String> p) {
		Game g = new Game();
		if (p.containsKey("OLDGID")) {	// rematch: same two players in the same seats, ready at once
			Game old = games.get(num(p, "OLDGID"));
			if (old == null) throw new Refusal(104);
			seat(old, me);
			if (old.players[1] == null) throw new Refusal(105);
			g.players[0] = old.players[0];
			g.players[1] = old.players[1];
			g.friend = old.friend;
			g.c72 = old.c72;
			g.w1312 = old.w1312;
			g.chat = old.chat;
			g.sameCountry = old.sameCountry;
			g.time = old.time;
			g.cliver = old.cliver;
		} else {
			String f = p.getOrDefault("F", "");
			if (!f.isEmpty() && !f.equals("*") && findUser(f) == null) throw new Refusal(103);
			g.players[0] = me;
			g.friend = f.equals("*") ? "" : f;
			g.c72 = num(p, "C72") == 1;
			g.w1312 = num(p, "W1312") == 1;
			g.chat = num(p, "UCHA") == 1;
			g.sameCountry = "1".equals(p.get("COU"));
			g.time = num(p, "T");
			g.cliver = me.ver;	// the creator's client version (VER at login) decides chat, CARDTC and the win limit
		}
		g.id = nextGame++;
		g.data = need(p, "DATA");
		g.toMove = g.data.startsWith("2|", g.data.indexOf('|') + 1) ? 0 : 1;	// DATA's turn, the creator's view: 2 = creator
		games.put(g.id, g);
		if (g.players[1] != null) start(g, 2);
		return g;
	}

	private void start(Game g, int ready) {
		g.ready = ready;
		g.lastMove = System.currentTimeMillis();
	}

	private boolean visible(Game g, User me) {
		User owner = g.players[0];
		if (owner == me) return true;
		if (owner.blocks.contains(me.id) || me.blocks.contains(owner.id)) return false;
		User friend = g.friend.isEmpty() ? null : findUser(g.friend);
		if (friend != null && friend != me) return false;
		return !g.sameCountry || owner.country.equalsIgnoreCase(me.country);
	}

	/** A g01 record. RAT: '*' per 20 % of hands won (once rated), '@' the owner is my friend, '!' reported. */
	private String listing(Game g, User me) {
		User owner = g.players[0];
		Stat st = stats(false, 0, 0, "").get(owner);
		StringBuilder rat = new StringBuilder();
		int pct = st == null ? -1 : st.pct();
		for (int i = 20000; pct >= i; i += 20000) rat.append('*');
		if (me.friends.contains(owner.id)) rat.append('@');
		if (owner.reports > 0) rat.append('!');
		return "ID=" + g.id + ";TYPE=" + bit(!g.friend.isEmpty()) + ";NAME=player" + (1000 + owner.id) + ";C72=" + bit(g.c72)
				+ ";W1312=" + bit(g.w1312) + ";UCHA=" + bit(g.chat) + ";TIME=" + g.time + ";CLIVER=" + g.cliver
				+ ";NUS=" + owner.name + ";AVA=" + owner.avatar + ";RAT=" + rat;
	}

	private Game game(Map<String, String> p) {
		Game g = games.get(num(p, "G"));
		if (g == null) throw new Refusal(104);
		return g;
	}

	private static int seatOf(Game g, User u) {
		return g.players[0] == u ? 0 : g.players[1] == u ? 1 : -1;
	}

	private static int seat(Game g, User u) {
		int s = seatOf(g, u);
		if (s < 0) throw new Refusal(108);
		return s;
	}

	// ---- ranking (s01) from the hand results (g20) ----

	static class Stat {
		User user;
		int games, won, tied, lost, points;
		int pct() { return games >= RATED_GAMES ? (int) (won * 100000L / games) : -1; }
	}

	/** Per user totals of public or private hands in the period (type 0 = all dates) and country ("" = all). */
	private Map<User, Stat> stats(boolean priv, int periodType, int date, String country) {
		Map<User, Stat> m = new LinkedHashMap<>();
		for (Result r : results.values()) {
			if (r.priv != priv || (periodType > 0 && periodKey(r.date, periodType) != date)) continue;
			if (!country.isEmpty() && !r.user.country.equalsIgnoreCase(country)) continue;
			Stat s = m.computeIfAbsent(r.user, u -> new Stat());
			s.user = r.user;
			s.games++;
			s.points += r.own;
			if (r.own > r.opp) s.won++;
			else if (r.own == r.opp) s.tied++;
			else s.lost++;
		}
		return m;
	}

	/** As the client keeps dates: yyyy, yyyymm, yyyy*100+ISO week (Time.getWeekNumber), yyyymmdd. */
	static int periodKey(LocalDate d, int type) {
		switch (type) {
		case 1: return d.getYear();
		case 2: return d.getYear() * 100 + d.getMonthValue();
		case 3: return d.getYear() * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
		default: return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
		}
	}

	/** W: 1 most games, 2 most wins, 3 best win rate, 11/12 wins/rate of private games, 20 own statistics. */
	private List<Stat> ranked(int what, int periodType, int date, String country) {
		List<Stat> list = new ArrayList<>(stats(what >= 11, periodType, date, country).values());
		Comparator<Stat> order = what == 1 ? Comparator.comparingInt((Stat s) -> s.games)
				: what == 3 || what == 12 ? Comparator.comparingInt(Stat::pct).thenComparingInt(s -> s.games)
				: Comparator.comparingInt((Stat s) -> s.won);
		list.sort(order.reversed().thenComparing(s -> s.user.name.toLowerCase()));
		return list;
	}

	private String ranking(Session s, Map<String, String> p) {
		int what = num(p, "W"), periodType = num(p, "P"), date = num(p, "D"), offset = num(p, "POS");
		String country = p.getOrDefault("C", "");
		if (what == 20) {	// two records, public then private: RK0 own position by wins, RK1 players ranked
			if (s == null) throw new Refusal(100);
			StringBuilder out = new StringBuilder("TOT=2;NUM=2;POS=0;MAX=2;LIM=" + LIMIT);
			for (int w : new int[] { 2, 11 }) {
				List<Stat> list = ranked(w, periodType, date, country);
				int pos = position(list, s.user);
				Stat mine = pos > 0 ? list.get(pos - 1) : new Stat();
				mine.user = s.user;
				out.append('|').append(record(pos, mine)).append(";RK0=").append(pos).append(";RK1=").append(list.size());
			}
			return out.toString();
		}
		if (what != 1 && what != 2 && what != 3 && what != 11 && what != 12) throw new Refusal(109);
		List<Stat> list = ranked(what, periodType, date, country);
		int from = Math.max(0, Math.min(offset, list.size())), to = Math.min(list.size(), from + PAGE);
		StringBuilder out = new StringBuilder("TOT=" + list.size() + ";NUM=" + (to - from) + ";POS="
				+ (s == null ? 0 : position(list, s.user)) + ";MAX=" + PAGE + ";LIM=" + LIMIT);
		for (int i = from; i < to; i++) out.append('|').append(record(i + 1, list.get(i)));
		return out.toString();
	}

	private static int position(List<Stat> list, User u) {
		for (int i = 0; i < list.size(); i++) if (list.get(i).user == u) return i + 1;
		return 0;
	}

	private static String record(int rank, Stat s) {
		return "P=" + rank + ";I=" + s.user.id + ";N=" + s.user.name + ";C=" + s.user.country + ";SG=" + s.games
				+ ";SP=" + s.points + ";SV=" + s.won + ";SVP=" + s.pct() + ";ST=" + s.tied + ";SL=" + s.lost;
	}

	// ---- parsing ----

	/** "K=V;K=V...": DATA= and M= are always last and keep everything after them. */
	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		while (!s.isEmpty()) {
			int eq = s.indexOf('=');
			if (eq < 0) break;
			String key = s.substring(0, eq);
			if (key.equals("DATA") || key.equals("M")) {
				m.put(key, s.substring(eq + 1));
				break;
			}
			int end = s.indexOf(';', eq);
			if (end < 0) end = s.length();
			m.put(key, s.substring(eq + 1, end));
			s = end < s.length() ? s.substring(end + 1) : "";
		}
		return m;
	}

	private static String need(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null || v.isEmpty()) throw new Refusal(109);
		return v;
	}

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.getOrDefault(key, "0"));
		} catch (NumberFormatException e) {
			throw new Refusal(109);
		}
	}

	private static String bit(boolean b) {
		return b ? "1" : "0";
	}

	/** %XX sequences to bytes (UTF-8); anything else is kept as sent. */
	static String percentDecode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
				out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
				i += 2;
			} else out.write(in[i]);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
