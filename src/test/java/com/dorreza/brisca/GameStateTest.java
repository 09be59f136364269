package com.dorreza.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the game rests on, on a GameState with the program's own headless host. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
	static final String SAVED = SinglePlayerGameTest.LAST.replace("%d", "2");

	static GameState state(String saved) {
		GameState g = new GameState(new OnlineGameView());
		assertEquals(0, g.deserialize(saved));
		return g;
	}

	/** CPU (player 0) to play at the given level; lead = the human's card already on the table, or null when the CPU leads. */
	static int cpuChoice(int level, String hand, String lead, String pile) {
		return state((lead == null ? "1|1|1" : "2|1|2") + "|0|" + level + "|1:6|0|4:5;|" + hand + "|" + (lead == null ? "" : lead + ";")
				+ "|" + pile + "||0;" + (lead == null ? 0 : 1) + ";|0|0;0;|0;0;|1|0|0|0|0|2|").chooseCard();
	}

	@Test
	public void trickWinner() {
		GameState g = state(SAVED);	// trumps: suit 1
		assertFalse(g.beats(new Card(2, 3), new Card(2, 1), 1));	// same suit: the ace is higher than the 3
		assertTrue(g.beats(new Card(2, 7), new Card(2, 6), 2));	// same suit without points: the higher rank, whoever led
		assertFalse(g.beats(new Card(2, 1), new Card(1, 2), 1));	// a trump beats any other suit
		assertTrue(g.beats(new Card(1, 2), new Card(2, 1), 2));
		assertFalse(g.beats(new Card(1, 12), new Card(1, 3), 1));	// trump against trump: points first
		assertTrue(g.beats(new Card(2, 4), new Card(3, 1), 1));	// a card of another suit loses to the leader
		assertFalse(g.beats(new Card(2, 4), new Card(3, 1), 2));
	}

	@Test
	public void theWinnerDrawsFirstAndTheLastDrawTakesTheFaceUpTrump() {
		// The CPU led its 2:5 (slot 1), the human answered 2:7 (slot 2)
		GameState g = state("1|2|2|0|1|1:6|0|3:1;3:2;3:4;|2:5;3:3;4:4;|1:2;2:7;4:5;|||1;2;|0|0;0;|0;0;|1|0|0|0|0|2|");
		g.advance();
		assertEquals("3 2 [2:5, 2:7]", g.phase + " " + g.trickWinner + " " + g.piles[1]);
		g.advance();
		assertEquals("0 2 2 [3:2, 3:3, 4:4] [1:2, 3:1, 4:5]", g.phase + " " + g.leader + " " + g.turn + " " + Arrays.toString(g.hands[0])
				+ " " + Arrays.toString(g.hands[1]));
		// The human's trump 1:2 takes the CPU's 3:2; one card is left: it goes to the winner, the face-up trump to the loser
		g.playedSlots[0] = 1;
		g.playedSlots[1] = 1;
		g.phase = 2;
		g.advance();
		g.advance();
		assertEquals("[] [1:6, 3:3, 4:4] [3:4, 3:1, 4:5]", g.deck + " " + Arrays.toString(g.hands[0]) + " " + Arrays.toString(g.hands[1]));
	}

	@Test
	public void savedGameRoundTripAndErrors() {
		GameState g = state(SAVED);
		assertEquals(SAVED, g.serialize());
		assertEquals(2, g.getFormatVersion());
		assertTrue(g.hasStarted);
		GameState full = state(SinglePlayerGameTest.SWAP);	// loaded over full hands, the emptied slots are empty
		assertEquals(0, full.deserialize(SAVED));
		assertEquals(SAVED, full.serialize());
		assertEquals(-1, g.deserialize(null));
		assertEquals(-2, g.deserialize("1|2|1|0|1|1:5|0"));
		assertEquals(-3, g.deserialize("x" + SAVED.substring(1)));
		assertEquals(-3, g.deserialize("2|2|1|0|1|1:5|0||;;2:4;|1:1;;;|2:1;|1:3;"));	// 12 fields: the played slots are missing
	}

	@Test
	public void roundPointsAndMatchWinner() {
		GameState g = state(SAVED);
		assertEquals("57 52", g.pointsForPlayer(0) + " " + g.pointsForPlayer(1));
		g.piles[0].clear();
		g.piles[1].clear();
		g.piles[1].addAll(Arrays.asList(new Card(1, 12), new Card(1, 3), new Card(1, 1)));
		assertEquals(25, g.pointsForPlayer(1));
		g.phase = 6;	// the round won with 1-3-12 counts 120
		assertEquals("0 120 1", g.pointsForPlayer(0) + " " + g.pointsForPlayer(1) + " " + g.compareTrickPoints());

		g.winLimit = 2;	// rounds to win
		g.wins[0] = 1;
		g.wins[1] = 2;
		assertEquals(2, g.checkGameWinner());
		g.wins[0] = 2;
		assertEquals(3, g.checkGameWinner());
		g.hasStarted = false;
		assertEquals(0, g.checkGameWinner());
		g.hasStarted = true;
		g.winLimit = 0;
		g.pointLimit = 300;	// points to win: reached and ahead
		g.totalPoints[0] = 310;
		g.totalPoints[1] = 200;
		assertEquals(1, g.checkGameWinner());
		g.totalPoints[1] = 310;
		assertEquals(0, g.checkGameWinner());
		g.pointLimit = 0;
		g.totalPoints[0] = 999;
		assertEquals(0, g.checkGameWinner());
	}

	@Test
	public void cpuChoiceAtEachLevel() {
		// Leading with the trump 4, the 10 (2 points) and the 11 (3 points): levels 1-2 lead the trump, 3-4 the 10
		for (int level = 1; level <= 4; level++) assertEquals("level " + level, level <= 2 ? 1 : 2, cpuChoice(level, "1:4;2:10;3:11;", null, ""));
		// Answering a 10 with a 12 of its suit or the trump 11: level 1 takes the most points, level 2 prefers the trump
		assertEquals(1, cpuChoice(1, "2:12;1:11;3:4;", "2:10", ""));
		assertEquals(2, cpuChoice(2, "2:12;1:11;3:4;", "2:10", ""));
		// Answering a card without points: level 3 throws its highest low card; level 4 too, unless the trump 3 takes it past 60
		assertEquals(3, cpuChoice(3, "3:5;1:3;3:6;", "2:4", ""));
		assertEquals(3, cpuChoice(4, "3:5;1:3;3:6;", "2:4", ""));
		assertEquals(2, cpuChoice(4, "3:5;1:3;3:6;", "2:4", "2:1;3:1;4:1;2:3;3:3;4:12;"));
	}
}
