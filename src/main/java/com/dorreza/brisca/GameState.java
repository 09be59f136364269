/*
 * Holds the full state of a two-player trick-taking round and drives it. startNewGame shuffles and
 * deals; advance steps the phase counter through play, trick resolution, drawing and round
 * scoring; and the choose methods pick a slot for the computer-controlled hand at index 0. Players
 * are numbered 1 and 2 in leader, turn, firstPlayer and trickWinner, but indexed 0 and 1 in hands,
 * piles, playedSlots, wins and totalPoints, so player number n owns index n-1. serialize and
 * deserialize turn the whole state into a '|'-separated string and back, and createGameString uses
 * that to produce a freshly dealt multiplayer game as text. Most public methods that change state
 * are synchronized on the instance.
 */
package com.dorreza.brisca;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GameState {
	// Constants
	public final int   playerCount = 2;
	/**
	 * When true, startNewGame skips reportNewGame and the round end in advance skips reportScore;
	 * it also gates the multiplayer accomplishment counters there.
	 */
	public boolean     multiplayer = false;
	public boolean     online      = false;						// If multiplayer = true
	
	/**
	 * Also set by advance, and by deserialize when the loaded phase is above 0; checkGameWinner
	 * reports no winner while it is false.
	 */
	public boolean hasStarted = false;								// set once a play has been made
	
	// Game State
	public int     firstPlayer  = 0;								// 1 or 2; who leads the first trick
	public int     leader 		= 0;				//  0 - 1 - 2		// who leads the current trick
	public int     turn   		= 0;				//  0 - 1 - 2		// whose turn it is
	/**
	 * After advance returns, the phase is never 4: it moves on within the same call, to 0 through
	 * dealNextCards, or to 5 when the deck and both hands are empty.
	 */
	public int     phase  		= 0;				//  0 - 6
	/**
	 * startNewGame resets this to 0 before shuffling, so a new game leaves out cards of rank 8 and
	 * 9; only deserialize can load another value.
	 */
	public int     deckMode		= 0;							// 0 = 40 cards, 1 = 48 cards
	// Phase description codes:
	//    0   start of trick
	//    1   one player plays a card
	//    2   other player responds
	//    3   trick winner determined
	//    4   cards drawn into the hands
	//    5   no cards left to draw or play
	//    6   end of round; totals updated

	public int     level       	= 0;							// AI difficulty, 1 to 4
	
	/**
	 * Index 0 is the top card, and drawCard removes from there.
	 */
	public ArrayList<Card>     deck = new ArrayList<Card>();
	/**
	 * It stays set after dealNextCards hands this card to a player, so trump.suit remains readable
	 * for the rest of the round.
	 */
	public Card                trump;						// face-up card that sets the trump suit
	/**
	 * Three slots per player index, with null marking an empty slot; slot numbers elsewhere run 1
	 * to 3 and map to array index slot-1.
	 */
	public Card                hands[][]       = new Card   [playerCount][ 3];
	/**
	 * Generic arrays cannot be created directly, hence the raw ArrayList array; the constructor
	 * fills both entries before any method clears them.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Card>     piles[]    	 = new ArrayList[playerCount];	// piles of cards collected

	// Run-time
	public int     trickWinner 	= 0;							// 0 - 1 - 2; 0 means nobody won (yet, or at all)
		
	/**
	 * Supplies the random generator, context, activity, user info and second player name used
	 * below.
	 */
	private OnlineGameView host;
	/**
	 * Set by deserialize from field 21; stays 0 when the string has fewer than 22 fields or that
	 * field does not parse.
	 */
	private int formatVersion = 0;

	/**
	 * 0 means no card played yet this trick; resolveTrick and the AI read
	 * hands[i][playedSlots[i]-1], so they need a value from 1 to 3.
	 */
	public int playedSlots[] = new int[playerCount];		// Which card slot last played (1-3). 
															
	// Game stats
	int           roundNumber       = 0;
	/**
	 * Both arrays are indexed by player index and updated at round end in advance; swapSides
	 * exchanges their entries.
	 */
	public int    wins           [] = new int[playerCount];
	public int    totalPoints    [] = new int[playerCount];
	
	int winLimit = 0; 		// 0 means no limit
	int pointLimit = 0;		// 0 means no limit
	
	public boolean rulesVariantA = false;	// optional rule chosen at game start
	public boolean rulesVariantB = false;	// optional rule chosen at game start
	

	/**
	 * Allocates both piles here so shuffleDeck and the award methods can clear them without null
	 * checks.
	 */
	GameState(OnlineGameView view){
		host = view;
				
		// Initialize hand and piles
		for (int i=0; i<playerCount; i++){
			hands[i][0] = null;
			hands[i][1] = null;
			hands[i][2] = null;
			piles[i]    = new ArrayList<Card>();
		}
	}
	
	
	
	
	// Players ***********************************************************
	
	
	//
	// Forces a game start - actively shuffles the deck and deals the hands
	public synchronized void startNewGame(
					int level, boolean invertFirstPlayer, int winLimit, int pointLimit, 
					boolean rules1, boolean rules2){
		
		rulesVariantA = rules1;
		rulesVariantB = rules2;
		
		// Cleared so that checkGameWinner reports nothing until the first advance.
		hasStarted = false;
		
		for (int i=0; i<playerCount; i++){
			hands[i][0] = null;
			hands[i][1] = null;
			hands[i][2] = null;
			piles[i]    = new ArrayList<Card>();
		}
		
		this.trickWinner   = 0;
		this.deckMode      = 0;
		
		// A negative argument keeps the current setting; createGameString passes -1 for both
		// limits.
		if (level >= 0) this.level      = level;
		if (winLimit >= 0) this.winLimit = winLimit;
		if (pointLimit >= 0) this.pointLimit = pointLimit;
		
		for (int i=0; i<playerCount; i++){
			this.playedSlots[i] = 0;
		}
		
		// shuffleDeck clears hands, piles and trump again, and builds the deck from deckMode,
		// which was just set to 0.
		shuffleDeck();
		// Without inversion the first player alternates from the previous game, or is drawn at
		// random when none was set yet (0); with inversion it is always random, and the round and
		// score history is reset below.
		if (!invertFirstPlayer){
			if (this.firstPlayer == 0){
				this.firstPlayer = host.random.nextInt(playerCount)+1; // 1-2
			} else {
				if (this.firstPlayer == 1) this.firstPlayer = 2;
				else this.firstPlayer = 1;
			}
		} else this.firstPlayer = host.random.nextInt(playerCount)+1; // 1-2
		
		this.leader = firstPlayer;
		this.turn   = this.leader;
		
		this.phase = 0; // start at zero
				
		// Deal hand
		trump = drawCard(); // deal face-up
		// After the face-up card, each player index takes the next three cards from the top, index
		// 0 first.
		for (int i=0; i<playerCount; i++){
			hands[i][0] = drawCard();
			hands[i][1] = drawCard();
			hands[i][2] = drawCard();
		}
		
		// Only an inverted start counts as a fresh match, so roundNumber, wins and totalPoints
		// survive a normal restart.
		if (invertFirstPlayer) {
			this.roundNumber = 0;
			for (int i=0; i<playerCount; i++){
				this.wins[i] = 0;
				this.totalPoints[i] = 0;
			}
		}
		
		if (!multiplayer) reportNewGame();
	}
	
	
	// Returns the game state STRING 
	public static String createGameString(boolean inverse, boolean rules1, boolean rules2, GameState predecessor){
		// A throwaway view and state exist only to deal; multiplayer is set before startNewGame so
		// no stats are recorded.
		OnlineGameView host = new OnlineGameView();
		GameState newGame = new GameState(host);
		newGame.multiplayer = true;
		newGame.startNewGame(0, inverse, -1, -1, rules1, rules2);
		
		// With a predecessor, the first player alternates from it and the round count and
		// per-index scores carry over, overriding what startNewGame chose or reset.
		if (predecessor != null){
			if (predecessor.firstPlayer == 1){
				newGame.firstPlayer = 2;
			} else {
				newGame.firstPlayer = 1;
			}
			newGame.turn = newGame.firstPlayer;
			newGame.leader = newGame.turn;
			
			newGame.roundNumber = predecessor.roundNumber;
			for (int i=0; i<2; i++){
				newGame.totalPoints[i] = predecessor.totalPoints[i];
				newGame.wins[i] = predecessor.wins[i];
			}
		}
		
		return newGame.serialize();
	}
	
	
	public synchronized void reportNewGame(){
		GameStats stats = new GameStats();
		stats.recordStart(host.context);
	}
	
	/**
	 * Records the points of player index 1, the result code from compareTrickPoints (3, 1 or 2)
	 * and the AI level as the seat.
	 */
	public synchronized void reportScore(){
		GameStats stats = new GameStats();
		GameStats.GameRecord game = new GameStats.GameRecord();
		
		game.points = this.pointsForPlayer(1);
		game.name   = host.playerTwoName;
		game.result = this.compareTrickPoints();
		game.seat   = this.level;
		
		stats.recordGame(host.context, game);
	}
	
	
	
	// Other ******************************************************************
		
	
	// Exchanges the two players' seats
	public synchronized int swapSides(){
		// Player numbers 1 and 2 trade places, while 0 (unset) is left as it is; every per-index
		// array below is swapped to match.
		if (this.firstPlayer == 1) this.firstPlayer = 2;
		else
		if (this.firstPlayer == 2) this.firstPlayer = 1;
		
		if (this.leader == 1) this.leader = 2;
		else
		if (this.leader == 2) this.leader = 1;
		
		if (this.turn == 1) this.turn = 2;
		else
		if (this.turn == 2) this.turn = 1;
		
		// Play history
		int a = playedSlots[0];
		playedSlots[0] = playedSlots[1];
		playedSlots[1] = a;
		
		// Hands
		Card h0 = hands[0][0];
		Card h1 = hands[0][1];
		Card h2 = hands[0][2];
		
		hands[0][0] = hands[1][0];
		hands[0][1] = hands[1][1];
		hands[0][2] = hands[1][2];
		
		hands[1][0] = h0;
		hands[1][1] = h1;
		hands[1][2] = h2;
		
		// Win/points record
		int wins0 = wins[0];
		int totes0 = totalPoints[0];
		wins[0] = wins[1];
		wins[1] = wins0;
		totalPoints[0] = totalPoints[1];
		totalPoints[1] = totes0;
		
		// trickWinner 0 means no winner and stays 0.
		if (trickWinner > 0){
			if (trickWinner == 1){
				trickWinner = 2;
			} else trickWinner = 1;
		}
		
		// Piles
		ArrayList<Card> temp = new ArrayList<Card>();
		// piles[0] is copied out first because it is cleared before receiving the cards of
		// piles[1].
		for (int i=0; i<piles[0].size(); i++){
			temp.add(piles[0].get(i));
		}
		
		piles[0].clear();
		for (int i=0; i<piles[1].size(); i++){
			piles[0].add(piles[1].get(i));
		}

		piles[1].clear();
		for (int i=0; i<temp.size(); i++){
			piles[1].add(temp.get(i));
		}
		
		// Always returns 0.
		return 0;
	}
	
	
	// Restores the state from a string made by serialize()
	// Returns 0 on success, -1 for no string, -2 for too few fields, -3 on a parse error
	public synchronized int deserialize(String data){
		// These two are reset before any parsing, so even a -1 or -2 result leaves them cleared;
		// on -3, fields parsed before the failing one keep their new values.
		this.hasStarted = false;
		formatVersion = 0;
		if (data == null) return -1;
		
		try {
			// split drops trailing empty strings, so the 22 fields from serialize, which ends with
			// '|', come back as 22 parts, while empty middle fields such as an empty deck stay as
			// empty strings.
			String[] parts = data.split("\\|");
			if (parts.length < 12) return -2;
			
			try {
				// The version field is optional; a missing or unreadable one leaves formatVersion
				// at 0.
				if (parts.length >= 22) formatVersion = Integer.parseInt(parts[21]);
			} catch (Exception e) {
				// version stays 0
			}
			
			leader = Integer.parseInt(parts[0]);
			turn   = Integer.parseInt(parts[1]);
			// Assigns phase and marks the game started when the phase is above 0.
			if ((phase = Integer.parseInt(parts[2])) > 0) this.hasStarted = true;
			deckMode = Integer.parseInt(parts[3]);
			level    = Integer.parseInt(parts[4]);
			
			trump = null;
			// An empty trump field restores a null trump.
			if (parts[5] != null && parts[5].length() > 0) trump = new Card(parts[5]);
			
			trickWinner = Integer.parseInt(parts[6]);
			
			// Deck
			String[] deckCards = parts[7].split(";");
			// Cleared first; empty entries are skipped, so an empty deck field, which splits to
			// one empty string, loads as an empty deck.
			deck.clear();
			if (deckCards != null){
				for (int i=0; i<deckCards.length; i++){
					if (deckCards[i] != null && deckCards[i].length() > 0) deck.add(new Card(deckCards[i]));
				}
			}
			
			// Hands
			String[] hand0 = parts[8].split(";");
			if (hand0 != null){
				for (int i=0; i<3; i++){
					// A null slot was written as an empty entry: 'A;;B;' splits to A, empty, B and
					// restores slot 2 as null, while 'A;B;;' splits to only two entries, so the i
					// < length check makes slot 3 null.
					hands[0][i] = (i < hand0.length && hand0[i] != null && hand0[i].length() != 0) ? new Card(hand0[i]) : null;
				}
			}
			String[] hand1 = parts[9].split(";");
			if (hand1 != null){
				for (int i=0; i<3; i++){
					hands[1][i] = (i < hand1.length && hand1[i] != null && hand1[i].length() != 0) ? new Card(hand1[i]) : null;
				}
			}
			
			// Piles
			String[] pile0 = parts[10].split(";");
			// Each pile is emptied before refilling so loaded cards replace, rather than add to,
			// the current ones.
			piles[0].clear();
			if (pile0 != null){
				for (int i=0; i<pile0.length; i++){
					if (pile0[i] != null && pile0[i].length() > 0) piles[0].add(new Card(pile0[i]));
				}
			}
			String[] pile1 = parts[11].split(";");
			piles[1].clear();
			if (pile1 != null){
				for (int i=0; i<pile1.length; i++){
					if (pile1[i] != null && pile1[i].length() > 0) piles[1].add(new Card(pile1[i]));
				}
			}
			
			// Fields 12 to 15 hold played slots, round number, wins and total points; missing list
			// entries read as 0.
			String[] slots = parts[12].split(";");
			for (int i=0; i<2; i++){
				playedSlots[i] = (slots != null && i < slots.length) ? Integer.parseInt(slots[i]) : 0;
			}
			
			roundNumber = Integer.parseInt(parts[13]);
			
			String[] winCounts = parts[14].split(";");
			for (int i=0; i<2; i++){
				wins[i] = (winCounts != null && i < winCounts.length) ? Integer.parseInt(winCounts[i]) : 0;
			}
			String[] pointCounts = parts[15].split(";");
			for (int i=0; i<2; i++){
				totalPoints[i] = (pointCounts != null && i < pointCounts.length) ? Integer.parseInt(pointCounts[i]) : 0;
			}
			
			// Fields 16 to 20 may be absent in shorter strings, and each missing one keeps the
			// value already in this object.
			if (parts.length > 16) firstPlayer = Integer.parseInt(parts[16]);
			if (parts.length > 17) winLimit = Integer.parseInt(parts[17]);
			if (parts.length > 18) pointLimit = Integer.parseInt(parts[18]);
			// Rule flags are stored as 1 or 0; any other number reads as false.
			if (parts.length > 19) rulesVariantA = Integer.parseInt(parts[19]) == 1;
			if (parts.length > 20) rulesVariantB = Integer.parseInt(parts[20]) == 1;
			
			return 0;
		} catch (Throwable e) {
			// Any failure, including bad numbers or bad card text, is logged and reported as -3.
			Log.d("@@@@ BRISCA", "Load err :" + e.toString() + " | " + e.getLocalizedMessage());
			return -3;
		}
	}
	
	
	public int getFormatVersion(){
		return formatVersion;
	}
	
	
	// Writes the state as '|'-separated fields; lists are ';'-separated
	public synchronized String serialize(){
		// Field order must match deserialize: leader, turn, phase, deckMode, level, trump,
		// trickWinner, deck, both hands, both piles, played slots, round, wins, points, first
		// player, both limits, both rule flags, then the format version.
		String data = new String();
		data = leader + "|" + turn + "|" + phase + "|" + deckMode + "|" + level + "|";
		data = data + (trump == null ? "" : trump.toString()) + "|" + trickWinner + "|";
		
		for (int i=0; i<deck.size(); i++){
			data = data + deck.get(i).toString() + ";";
		}
		data = data + "|";
		
		// Each hand always writes three entries, with an empty string for a null slot, so slot
		// positions survive the round trip.
		for (int i=0; i<3; i++){
			data = data + (hands[0][i] == null ? "" : hands[0][i].toString()) + ";";
		}
		data = data + "|";
		for (int i=0; i<3; i++){
			data = data + (hands[1][i] == null ? "" : hands[1][i].toString()) + ";";
		}
		data = data + "|";
		
		for (int i=0; i<piles[0].size(); i++){
			data = data + piles[0].get(i).toString() + ";";
		}
		data = data + "|";
		for (int i=0; i<piles[1].size(); i++){
			data = data + piles[1].get(i).toString() + ";";
		}
		data = data + "|";
		
		for (int i=0; i<2; i++){
			data = data + playedSlots[i] + ";";
		}
		data = data + "|";
		
		data = data + roundNumber + "|";
		
		for (int i=0; i<2; i++){
			data = data + wins[i] + ";";
		}
		data = data + "|";
		for (int i=0; i<2; i++){
			data = data + totalPoints[i] + ";";
		}
		data = data + "|";
		
		data = data + firstPlayer + "|" + winLimit + "|" + pointLimit + "|";
		data = data + (rulesVariantA ? "1" : "0") + "|" + (rulesVariantB ? "1" : "0") + "|";
		
		// format version
		return data + "2|";
	}
	
	
	
	
	// Ends the round, giving the trump 12, 3 and 1 to one player
	public synchronized void restartWithTrump(boolean swapSides){
		// Empties deck, hands and piles so that the chosen pile ends up with exactly three cards,
		// the shape pointsForPlayer scores as 120 at phase 6.
		deck.clear();
		for (int i=0; i<playerCount; i++){
			hands[i][0] = null;
			hands[i][1] = null;
			hands[i][2] = null;
			piles[i].clear();
		}
		
		int newGameWinner = 0;
		// Suit 1 is used when no trump is set.
		int suit = 1; if (this.trump != null) suit = this.trump.suit;
		// false gives the cards to player index 0, and true gives them to index 1.
		if (swapSides) newGameWinner = 1;
		piles[newGameWinner].add(new Card(suit, 12));
		piles[newGameWinner].add(new Card(suit, 3));
		piles[newGameWinner].add(new Card(suit, 1));
		// Setting phase 5 and then advancing goes straight to phase 6, which runs the round-end
		// scoring.
		this.phase = 5;
		advance();
	}
	
	
	// Ends the round, giving the trump 12, 3 and 1 to the given player
	public synchronized void awardFinalTricks(int newGameWinner){
		this.deck.clear();
		for (int i=0; i<playerCount; i++){
			hands[i][0] = null;
			hands[i][1] = null;
			hands[i][2] = null;
			piles[i].clear();
		}

		// newGameWinner is a player index, 0 or 1, not a player number; trump must be set here.
		piles[newGameWinner].add(new Card(this.trump.suit, 12));
		piles[newGameWinner].add(new Card(this.trump.suit, 3));
		piles[newGameWinner].add(new Card(this.trump.suit, 1));
		this.phase = 5;
		advance();
	}

	
	/**
	 * Takes the top card at index 0 and returns null on an empty deck; dealNextCards checks the
	 * size before drawing.
	 */
	public synchronized Card drawCard(){
		if (deck.isEmpty()) return null;
		Card c = deck.get(0);
		deck.remove(0);
		return c;
	}
	
	// Returns 1 if player 0 met a limit, 2 if player 1 did, 3 if both did, 0 otherwise
	public synchronized int checkGameWinner(){
		if (!this.hasStarted) return 0;
		
		int winLimit = this.winLimit;
		// Online games against client version 131 or lower always use a win limit of 1; this local
		// copy shadows the field, so the stored setting is unchanged.
		if (this.online && host.userInfo.gameClientVersion <= 131) winLimit = 1;
		
		// With neither limit set, the game never ends by this check.
		if (winLimit == 0 && pointLimit == 0) return 0;
		
		// Game status
		boolean captainMeetsWins = false;
		boolean mateMeetsWins    = false;
		boolean captainMeetsPts  = false;
		boolean mateMeetsPts     = false;
		
		if (winLimit > 0){
			if (wins[0] >= winLimit) captainMeetsWins = true;
			if (wins[1] >= winLimit) mateMeetsWins    = true;
		}
		
		if (pointLimit > 0){
			// The point limit counts only with a strict lead, so equal totals at or above the
			// limit meet neither; with limit 200, totals of 210 and 205 qualify only index 0.
			if ((totalPoints[0] >= pointLimit) && (totalPoints[0] > totalPoints[1])) captainMeetsPts = true;
			if ((totalPoints[1] >= pointLimit) && (totalPoints[1] > totalPoints[0])) mateMeetsPts    = true;
		}
		
		boolean captainMeets = captainMeetsWins || captainMeetsPts;
		boolean mateMeets    = mateMeetsWins || mateMeetsPts;
		
		// Both sides can qualify at once through wins, or one by wins and the other by points, and
		// then 3 is returned.
		if (captainMeets) return mateMeets ? 3 : 1;
		if (mateMeets) return 2;
		
		return 0; // Win condition not met
	}
	
	
	/**
	 * Sums the point values of the cards in the given player index's pile. The exception is phase
	 * 6 with one pile holding exactly three cards and the other none, the result left by
	 * restartWithTrump and awardFinalTricks: that pile's owner gets 120 and the other gets 0.
	 */
	public synchronized int pointsForPlayer(int player){
		// Look for victory by trump
		if (this.phase == 6){
			if ((piles[0].size() == 0) && (piles[1].size() == 3) ||
				(piles[0].size() == 3) && (piles[1].size() == 0))
			{				
				if (piles[0].size() == 3){
					if (player == 0) return 120; 
					else return 0;
				} else{
					if (player == 1) return 120; 
					else return 0;
				}
			}
		}
		
		int points = 0;
		
		for (int i=0; i<piles[player].size(); i++){
			points += piles[player].get(i).points();
		}
		return points;
	}
	
	
	
	/**
	 * Takes a player index, while trickWinner is a player number, so index i matches winner i+1.
	 * resolveTrick appends the trick's two cards last, so those two are summed: index 0 after
	 * trickWinner 1 gets the points of its two newest pile cards. Returns 0 with no winner, for
	 * the other index, or with fewer than two pile cards.
	 */
	public synchronized int pendingTrickPoints(int player){
		if (trickWinner == 0) return 0;
		if (piles[player].size() < 2) return 0;
		if (player+1 == trickWinner){
			return piles[player].get(piles[player].size()-1).points() + piles[player].get(piles[player].size()-2).points();
		}
		return 0;
	}
	
	
	// Compare hand values
	// Returns: 3 if captain was more, 1 if mate was more, 2 on tie
	public synchronized int compareTrickPoints(){
		// Standard condition - total points won in tricks
		int pointsCaptain = pointsForPlayer(0);
		int pointsMate    = pointsForPlayer(1);
		
		if (pointsMate > pointsCaptain) return 1;
		if (pointsCaptain == pointsMate) return 2; 
		if (pointsCaptain > pointsMate) return 3;
		
		return 0; // shouldnt happen
	}
	
	
	
	
	// Resolve trick conflict
	public synchronized void resolveTrick(){			
		// Both played slots must be 1 to 3; if either played card is missing, the trick stays
		// unresolved and trickWinner keeps its value.
		Card player0acard = hands[0][playedSlots[0]-1];
		Card player1acard = hands[1][playedSlots[1]-1];
		if (player0acard == null || player1acard == null) return;
		
		int points0 = player0acard.points();
		int points1 = player1acard.points();
		
		// The card of index 0 is always passed first. beats compares trumps and same-suit cards
		// the same way whoever led, and uses leader only when the suits differ and neither is
		// trump, where the leading player takes the trick.
		if (beats(player0acard, player1acard, leader)){ // player0 wins (captain)
			trickWinner = 1;
		} else {
			trickWinner = 2;
		}
		
		// Both cards become the last two entries of the winner's pile, which pendingTrickPoints
		// reads.
		piles[trickWinner-1].add(player0acard); // vacuum the cards to the arraylist
		piles[trickWinner-1].add(player1acard);
		
		// The slots are emptied but playedSlots is kept, so dealNextCards refills the same
		// positions.
		hands[0][playedSlots[0]-1] = null;
		hands[1][playedSlots[1]-1] = null;
	}
	
	
	// transition
	// The trick winner draws first; the last draw from the deck takes the trump
	public synchronized void dealNextCards(){
		// Needs trickWinner to be 1 or 2, since the turn and the drawing order come from it.
		this.turn = this.trickWinner;
		
		Card c0;
		Card c1;
		if (deck.size() > 0){
			// With one card left, the winner takes it and the loser takes the face-up trump,
			// emptying the deck.
			if (deck.size() == 1){
				if (this.turn == 1){
					c0 = drawCard();
					c1 = trump;
				} else{
					c1 = drawCard();
					c0 = trump;
				}
			} else {
				// Otherwise the winner draws first: with winner 2, index 1 takes the top card and
				// index 0 the next.
				if (this.turn == 1){
					c0 = drawCard();
					c1 = drawCard();
				} else{
					c1 = drawCard();
					c0 = drawCard();
				}
			}
	
			hands[0][playedSlots[0]-1] = c0; 
			hands[1][playedSlots[1]-1] = c1;
		}
		
		// Reset for the next trick; with an empty deck nothing was dealt, so the emptied slots
		// stay null and the hands shrink.
		playedSlots[0] = 0;
		playedSlots[1] = 0;
		this.phase = 0; // restart
		
		// The trick winner leads next, and trickWinner is then cleared to 0.
		this.leader = this.trickWinner;
		
		this.trickWinner = 0; // cleanup
	}
	
	
	public synchronized void setPlayedSlot0(int value){
		playedSlots[0] = value;
	}
	
	
	public synchronized void setPlayedSlot1(int value){
		playedSlots[1] = value;
	}
	
	

	// creates a temp set of 40 (or 48) cards, then randomly pops them off into the deck
	private synchronized void shuffleDeck(){
		deck.clear();
		trump = null;
		
		for (int i=0; i<playerCount; i++){
			hands[i][0] = null;
			hands[i][1] = null;
			hands[i][2] = null;
			piles[i].clear();
		}
		
		// add them randomly by picking a random index from this temporary deck
		
		ArrayList<Card> tempdeck = new ArrayList<Card>();
		// Card.fromIndex is called for indexes 1 to 48, and with deckMode 0, cards of rank 8 or 9
		// are left out.
		for (int i=1; i<=48; i++){
			Card c = Card.fromIndex(i);
			boolean acceptedInDeck = true;
			if (deckMode == 0){
				if (c.rank == 8) acceptedInDeck = false;
				if (c.rank == 9) acceptedInDeck = false;
			}
			if (acceptedInDeck) tempdeck.add(c);
		}
		
		// Moving a uniformly chosen remaining card on each step gives every order of the cards the
		// same chance.
		while (!tempdeck.isEmpty()){
			int i = host.random.nextInt(tempdeck.size());
			deck.add(tempdeck.get(i));
			tempdeck.remove(i);
		}
	}
	
	
	// Moves to the next
	public synchronized void advance(){
		this.hasStarted = true;
		
		// Leaving phase 1 passes the turn to the other player for the response. A trick runs 0 to
		// 1 to 2, then 3 resolves it, then 4 draws and lands back on 0.
		if (phase == 1){
			if (turn == 1) turn = 2;
			else turn = 1;
		} // pick up after play
		
		
		
		// RESPONSE
		phase ++;
		
		
		// TRICK RESOLUTION
		if (phase == 3){
			resolveTrick();
		}
		
		// PLAYERS DRAW
		if (phase == 4){
			// When the deck and both hands are empty, the round moves to phase 5; the next advance
			// then reaches 6 and scores it.
			if (deck.isEmpty()){
				if (hands[0][0] == null && hands[0][1] == null && hands[0][2] == null && 
					hands[1][0] == null && hands[1][1] == null && hands[1][2] == null)
				{
					phase = 5;
				} else {
					dealNextCards();
				}
			} else {
				dealNextCards();
			}
		}
		
		// ROUND END
		if (phase == 6){
			// compareTrickPoints gives 3 when index 0 is ahead, 1 when index 1 is ahead, and 2 for
			// a tie, which adds no win; each index's pile points, or a trump award's 120, join its
			// running total.
			int winner = compareTrickPoints();
			roundNumber++;
			if (winner == 3) wins[0]++;
			if (winner == 1) wins[1]++;
			totalPoints[0] += pointsForPlayer(0);
			totalPoints[1] += pointsForPlayer(1);
			
			
			// Report results (SP only)
			if (!multiplayer) reportScore();
			
			// Accomplishment: 1312 score
			if (winner == 1){
				// Counted only when index 1 wins the round with 120 points.
				if (pointsForPlayer(1) == 120){
					Analytics.incrementStat(host.context, "win1312");
				}
				
				// Accomplishment: Multi-player win
				if (multiplayer){
					if (!online)      Analytics.incrementStat(host.context, "bluetooth");
					if (multiplayer &&  online) Analytics.incrementStat(host.context, "online");
				}
			}
			
			// The activity's application context is cast to AppGlobal; a tie shows nothing.
			AppGlobal application = (AppGlobal)host.activity.getApplicationContext(); 
			if (winner == 1){
				application.adManager.showAd();
			} else if (winner == 3){
				application.adManager.showInterstitial();
			}
		}
	}
	
	
	
	// Slot of a winning response that takes player 0 past 60 points, or 0
	public int chooseRoundWinningPlay(){
		
		int currentPoints = pointsForPlayer(0);
		// Below 39 current points, no winning play is sought.
		if (currentPoints < 39) return 0;
		
		// Needs the opponent's card at playedSlots[1]. With 55 current points, a choosePointsPlay
		// response worth 4 and a lead worth 3 give 62, which is above 60, so that slot is
		// returned.
		int impendingPoints = hands[1][playedSlots[1]-1].points();
		int play = choosePointsPlay();
		if (play > 0){
			impendingPoints = currentPoints + hands[0][play-1].points() + impendingPoints;
			if (impendingPoints > 60){
				return play;
			}
		}
		
		return 0;
	}
	
	
	
	public String getLevelText(Context context){
		// Levels outside 1 to 4 show as '?' followed by the number.
		if (this.level == 1) return context.getResources().getString(R.string.menu_level1);
		if (this.level == 2) return context.getResources().getString(R.string.menu_level2);
		if (this.level == 3) return context.getResources().getString(R.string.menu_level3);
		if (this.level == 4) return context.getResources().getString(R.string.menu_level4);
		return "?" + this.level;
	}
	
	public String getPointLimitText(Context context){
		// A limit of 0 means no limit and shows the no_limit string.
		if (pointLimit == 0) return context.getResources().getString(R.string.no_limit);
		return "" + pointLimit;
	}
	
	public String getWinLimitText(Context context){
		if (winLimit == 0) return context.getResources().getString(R.string.no_limit);
		return "" + winLimit;
	}
	
	public String getRulesVariantAText(Context context){
		return context.getResources().getString(rulesVariantA ? R.string.yes : R.string.no);
	}
	
	public String getRulesVariantBText(Context context){
		return context.getResources().getString(rulesVariantB ? R.string.yes : R.string.no);
	}
	
		
	
	// Card comparison ***********************************************************
	
	public boolean beats(Card leadCard, Card chaseCard, int leadPlayer){
		// Returns false when either card or the trump is null, so an empty slot never wins.
		if (leadCard == null) return false;
		if (chaseCard == null) return false;
		if (trump == null) return false;
		
		// Points decide within a suit, and rank breaks ties between equal-point cards; two
		// zero-point cards of one suit go to the higher rank.
		int  leadHalveRank    = leadCard.rank;   int  leadPoints    = leadCard.points();   int  leadSuit    = leadCard.suit;                               
		int  chaseHalveRank   = chaseCard.rank;  int  chasePoints   = chaseCard.points();  int  chaseSuit   = chaseCard.suit;

		if  (leadSuit == trump.suit && 
			 chaseSuit == trump.suit)   // trumps are played!; which is higher? 
		{
			 if (leadPoints == chasePoints) return leadHalveRank > chaseHalveRank;
			 else return (leadPoints > chasePoints);
		} 
		else
		if (leadSuit == trump.suit)
		{	return true;
		}
		else	// trump not challenged yet
		if (chaseSuit == trump.suit){
		 	return false;
		}
		else	if (leadSuit == chaseSuit)
		{
			if (leadPoints == chasePoints) return leadHalveRank > chaseHalveRank;
			else return leadPoints > chasePoints;
		} 
		else		// no trumps, and suit not followed; the card of the leading player wins
		{
			// leadPlayer 1 means the first card's owner led; the AI passes 2, so an off-suit
			// non-trump response never wins.
			if (leadPlayer == 1) return true;
			return false;
		}
	}
	
	
    // AI ******************************************************************
	
	// Exchanges the rank of the trump card with a card in a player's hand
	public synchronized void swapTrumpWith(int player, int slotNumber){
		// Exchanges only the rank values of the two Card objects in place, so the hand card keeps
		// its suit; slotNumber here is a 0-based array index, unlike the 1-based slots elsewhere.
		int    trumpHalveRank = trump.rank;
		Card   exc            = hands[player][slotNumber];
		int    slotHalveRank  = exc.rank;
		
		trump.rank  = slotHalveRank;
		exc.rank    = trumpHalveRank;
	}
	
		
	// Returns the slot of the only card left in hand, or 0
	private int soleCardIndex(){
		// Looks only at hand index 0; with no cards, or two or more, it returns 0.
		int countCards = 0; 
		int soleCard   = 0;
		if (hands[0][0] != null){
			countCards ++;
			soleCard = 1;
		}
		if (hands[0][1] != null){
			countCards ++;
			soleCard = 2;
		}
		if (hands[0][2] != null){
			countCards ++;
			soleCard = 3;
		}
		if (countCards == 1){
			return soleCard;
		}
		return 0;
	}
		
	
	// Use the most appropriate algorithm to decide best,
	//    based on the approximate difficulty desired
	public int chooseCard(){
		// A single remaining card is played without consulting any level.
		int play = soleCardIndex();
		if (play > 0) return play;
		
		levels: {
			// leader 1 means the AI hand leads the trick; leader 2 means it responds to the card
			// at playedSlots[1].
			if (this.level == 1){
				if (leader == 1){
					play = choosePlayMinPoints();
				} else
				if (leader == 2){
					play = choosePointsPlay();
				}
				break levels;
			} else
			if (this.level == 2){
				if (leader == 1){
					play = choosePlayMinDistance();
				} else
				if (leader == 2){
					play = chooseTrumpPointsPlay();
				}
				break levels;
			} else
			if (this.level == 3){
				if (leader == 1){
					play = chooseLowPlay(); 
					if (play == 0) play = choosePlayMinDistance();
				} else
				if (leader == 2){
					play = chooseSecondPlay(); 
					if (play == 0) play = chooseTrumpPointsPlay();
				}
				break levels;
			} else {
				if (leader == 1){
					play = chooseLowPlay();
					if (play == 0) play = choosePlayMinDistance();
				} else
				if (leader == 2){
					play = chooseRoundWinningPlay();
					if (play == 0) play = chooseSecondPlay();
					if (play == 0) play = chooseTrumpPointsPlay();
				}
				break levels;
			}
		} // levels
		
		// Fallback when the chosen strategy found nothing, or when leader is neither 1 nor 2.
		if (play == 0){
			play = choosePlayMinPoints();
		}
		
		return play;
	}
	
	
	// Slot (1-3) of the card worth the fewest points
	private int choosePlayMinPoints(){
		// Empty slots score 999, so they lose to any real card.
		int weakness0 = 999;
		if (hands[0][0] != null) weakness0 = hands[0][0].points();
		int weakness1 = 999;
		if (hands[0][1] != null) weakness1 = hands[0][1].points();
		int weakness2 = 999;
		if (hands[0][2] != null) weakness2 = hands[0][2].points();
		
		return pickBestIndexFast(true, weakness0, weakness1, weakness2);
	}
	
	
	/**
	 * Plays the card with the lowest discardScore against the trump suit, empty slots scoring 999;
	 * needs trump to be set.
	 */
	private int choosePlayMinDistance(){
		int distance0 = 999;
		if (hands[0][0] != null) distance0 = hands[0][0].discardScore(trump.suit);
		int distance1 = 999;
		if (hands[0][1] != null) distance1 = hands[0][1].discardScore(trump.suit);
		int distance2 = 999;
		if (hands[0][2] != null) distance2 = hands[0][2].discardScore(trump.suit);
		
		return pickBestIndexFast(true, distance0, distance1, distance2);
	}
	
	
	// Slot of the winning response that collects the most points, or 0
	private int choosePointsPlay(){
		// Each winning response is valued as the points it would capture, the lead card's plus its
		// own, while losing slots get -1; a lead worth 10 beaten by a 0-point card in slot 1 and a
		// 3-point card in slot 3 gives 10 and 13, so slot 3.
		Card   leadCard = hands[1][playedSlots[1]-1];
		int   leadPoints = leadCard.points();
		
		boolean response0 = beats(hands[0][0], leadCard, 2);
		boolean response1 = beats(hands[0][1], leadCard, 2);
		boolean response2 = beats(hands[0][2], leadCard, 2);
		
		int vp0cost = -1;
		if (response0) vp0cost = leadPoints + hands[0][0].points();
		int vp1cost = -1;
		if (response1) vp1cost = leadPoints + hands[0][1].points();
		int vp2cost = -1;
		if (response2) vp2cost = leadPoints + hands[0][2].points();
		
		// No winning response, or only ones capturing 0 points, returns 0 so callers can fall
		// back.
		if (vp0cost <= 0 && vp1cost <= 0 && vp2cost <= 0) return 0;
		
		return pickBestIndexFast(false, vp0cost, vp1cost, vp2cost);
	}
	
	/**
	 * Works like choosePointsPlay, but each winning card adds its trumpPriority for the trump suit
	 * instead of its points.
	 */
	private int chooseTrumpPointsPlay(){
		Card   leadCard = hands[1][playedSlots[1]-1];
		int   leadPoints = leadCard.points();
		
		boolean response0 = beats(hands[0][0], leadCard, 2);
		boolean response1 = beats(hands[0][1], leadCard, 2);
		boolean response2 = beats(hands[0][2], leadCard, 2);
		
		int vp0cost = -1;
		if (response0) vp0cost = leadPoints + hands[0][0].trumpPriority(trump.suit);
		int vp1cost = -1;
		if (response1) vp1cost = leadPoints + hands[0][1].trumpPriority(trump.suit);
		int vp2cost = -1;
		if (response2) vp2cost = leadPoints + hands[0][2].trumpPriority(trump.suit);
		
		if (vp0cost <= 0 && vp1cost <= 0 && vp2cost <= 0) return 0;
		
		return pickBestIndexFast(false, vp0cost, vp1cost, vp2cost);
	}
	
	
	
	/**
	 * Returns the slot holding the largest value, or the smallest when minimizing, and
	 * sumHandRanks % 3 sets where the scan starts: 0 scans slots 1, 2, 3; 1 scans 2, 3 then 1; 2
	 * scans 3, 1, 2. Minimizing 0, 0, 5 with ranks summing to 7 starts at 1 and gives slot 2. The
	 * last case for start 1 needs no test, since best must then be n0.
	 */
	private int pickBestIndexFast(boolean minimize, int n0, int n1, int n2){
		int best = Math.max(Math.max(n0, n1), n2);
		if (minimize) best = Math.min(Math.min(n0, n1), n2);
		
		// select randomly for ties
		int index = sumHandRanks() % 3;
		int choice = 1;
		if (index == 0 && n0 == best) choice = 1;
		else if (index == 0 && n1 == best) choice = 2;
		else if (index == 0 && n2 == best) choice = 3;
		else if (index == 1 && n1 == best) choice = 2;
		else if (index == 1 && n2 == best) choice = 3;
		else if (index == 1)               choice = 1;
		else if (index == 2 && n2 == best) choice = 3;
		else if (index == 2 && n0 == best) choice = 1;
		else if (index == 2 && n1 == best) choice = 2;
		return choice;
	}
	
	
	// Favors a card index with highest value (or lowest non-zero value when minimizing); 0 if all are zero
	private int pickBestIndex(boolean minimize, int n0, int n1, int n2){
		// Zero marks a slot that is not a candidate.
		if (n0 == 0 && n1 == 0 && n2 == 0) return 0;
		
		if (minimize){
			// Zeros become 99 so they lose when minimizing: 0, 5, 3 becomes 99, 5, 3 and slot 3 is
			// chosen.
			if (n0 == 0) n0 = 99;  // ugly inverter for minimum value
			if (n1 == 0) n1 = 99;
			if (n2 == 0) n2 = 99;
		} 

		int best = Math.max(Math.max(n0, n1), n2);
		if (minimize) best = Math.min(Math.min(n0, n1), n2);
		
		// select randomly for ties
		int index = sumHandRanks() % 3;
		int choice = 1;
		if (index == 0 && n0 == best) choice = 1;
		else if (index == 0 && n1 == best) choice = 2;
		else if (index == 0 && n2 == best) choice = 3;
		else if (index == 1 && n1 == best) choice = 2;
		else if (index == 1 && n2 == best) choice = 3;
		else if (index == 1)               choice = 1;
		else if (index == 2 && n2 == best) choice = 3;
		else if (index == 2 && n0 == best) choice = 1;
		else if (index == 2 && n1 == best) choice = 2;
		return choice;
	}
	
	// Tie-breaker seed: sum of the ranks in hand
	private int sumHandRanks(){
		// The same hand always gives the same seed, so ties break the same way for an unchanged
		// hand.
		int rank = 0;
		if (hands[0][0] != null) rank += hands[0][0].rank;
		if (hands[0][1] != null) rank += hands[0][1].rank;
		if (hands[0][2] != null) rank += hands[0][2].rank;
		return rank;
	}
	
	/**
	 * Returns the first slot, 1 to 3, of hand index 0 holding that suit and rank, or 0.
	 */
	private int findCardIndex(int suit, int rank){
		if (hands[0][0] != null && hands[0][0].suit == suit && hands[0][0].rank == rank) return 1;
		if (hands[0][1] != null && hands[0][1].suit == suit && hands[0][1].rank == rank) return 2;
		if (hands[0][2] != null && hands[0][2].suit == suit && hands[0][2].rank == rank) return 3;
		return 0;
	}
	
	
	// Picks among the cards that do not beat the lead card
	private int choosePlayAt(boolean minimize, int cardRank){
		int trumpSuit = trump.suit; 
		
		Card leadCard = hands[1][playedSlots[1]-1];
		int leadValue = leadCard.points();
		
		// minimize is passed only to scoreAgainst; the final pick always takes the highest score.
		int value0 = 0; if (hands[0][0] != null) value0 = hands[0][0].scoreAgainst(minimize, trumpSuit, cardRank);
		int value1 = 0; if (hands[0][1] != null) value1 = hands[0][1].scoreAgainst(minimize, trumpSuit, cardRank);
		int value2 = 0; if (hands[0][2] != null) value2 = hands[0][2].scoreAgainst(minimize, trumpSuit, cardRank);
		
		// A card that would win the trick drops to 0 and is never picked here; 0 means no such
		// card.
		if (value0 > 0 && beats(hands[0][0], leadCard, 2)) value0 = 0;
		if (value1 > 0 && beats(hands[0][1], leadCard, 2)) value1 = 0;
		if (value2 > 0 && beats(hands[0][2], leadCard, 2)) value2 = 0;
		
		return pickBestIndex(false, value0, value1, value2);
	}
		
	
	
	// Aim at 12; then 11; then 10
	private int chooseWinningPlay(){
		int trumpSuit = trump.suit;
		
		Card opponentCard = hands[1][playedSlots[1]-1];
		int opponentPoints = opponentCard.points();
		int opponentSuit   = opponentCard.suit;
		
		int play = 0;
		// Against a non-trump lead, a same-suit card is tried first, with the lead's points as the
		// rank argument, and it is kept only if it wins.
		if (opponentSuit != trumpSuit){ // enemy played a cross suit
			play = choosePlayBeatingPointsOnCross(opponentSuit, opponentPoints);
		}
		if (play > 0){
			if (beats(hands[0][play-1], opponentCard, 2)) {
				// win on cross
				
			} else {
				play = 0; // choose another based on pointValue
			}
		}

		if (play == 0) play = findCardIndex(trumpSuit, 12);
		if (play > 0) 
			if (beats(hands[0][play-1], opponentCard, 2)) {
				// wins
			} else {
				play = 0;
			}
		if (play == 0) play = findCardIndex(trumpSuit, 11);
		if (play > 0) 
			if (beats(hands[0][play-1], opponentCard, 2)) {
				// wins
			} else {
				play = 0;
			}
		if (play == 0) play = findCardIndex(trumpSuit, 10);
		if (play > 0) 
			if (beats(hands[0][play-1], opponentCard, 2)) {
				// wins
			} else {
				play = 0;
			}
		// Then comes the chooseByRank pick for rank 11, then trump 3 and trump 1; every candidate
		// is dropped unless beats confirms it wins.
		if (play == 0) play = chooseByRank(true, 11);
		if (play > 0) 
			if (beats(hands[0][play-1], opponentCard, 2)) {
				// wins
			} else {
				play = 0;
			}
		if (play == 0) play = findCardIndex(trumpSuit, 3);
		if (play > 0) 
			if (beats(hands[0][play-1], opponentCard, 2)) {
				// wins
			} else {
				play = 0;
			}
		if (play == 0) play = findCardIndex(trumpSuit, 1);
		if (play > 0) 
			if (beats(hands[0][play-1], opponentCard, 2)) {
				// wins
			} else {
				play = 0;
			}
		
		return play; // may be zero
	}
	
	
	
	// Recognition of favorable trick patterns
	
	private int chooseSecondPlay(){
		int trumpSuit = trump.suit;
		
		Card opponentCard = hands[1][playedSlots[1]-1];
		int   opponentRank = opponentCard.rank;
		int   opponentPoints = opponentCard.points();
		int   opponentSuit    = opponentCard.suit;
		
		int play = 0;
		// Against a trump lead, a 3 is answered with the trump 1 if held, and a 1 with
		// chooseLowPlay.
		if (opponentSuit == trumpSuit){
			if (opponentRank == 3) play = findCardIndex(trumpSuit, 1);
			if (play == 0){
				if (opponentRank == 1){
					play = chooseLowPlay();
				}
			}
		} else {
			// Against a non-trump lead worth 0 points, a same-suit card is sought with 4 as the
			// rank argument; leads worth 10 or more go to chooseWinningPlay first.
			if (opponentPoints == 0) play = choosePlayBeatingPointsOnCross(opponentSuit, 4);
			else {
				if (opponentPoints >= 10) play = chooseWinningPlay();
				if (play == 0){
					play = choosePlayBeatingPointsOnCross(opponentCard.suit, 3);
					if (play > 0){
						if (hands[0][play-1].points() <= opponentPoints) play = 0; // Invalidate unless it takes more points
					}
				}
			}
		}
		
		// choosePlayAggressive is the fallback for every branch.
		if (play == 0) play = choosePlayAggressive();
		
		return play;
	}
	
	


	/**
	 * Tries non-winning cards through choosePlayAt with ranks 0, 2, 3 and 4, first with minimize
	 * false and then true, and only then a winning card; needs the opponent's card at
	 * playedSlots[1].
	 */
	private int choosePlayAggressive(){
		int trumpSuit = trump.suit;
		
		Card opponentCard = hands[1][playedSlots[1]-1];
		int   opponentPoints = opponentCard.points();
		
		int play = 0;
		if (play == 0) play = choosePlayAt(false, 0);
		if (play == 0) play = choosePlayAt(false, 2);
		if (play == 0) play = choosePlayAt(false, 3);
		if (play == 0) play = choosePlayAt(false, 4);
		
		if (play == 0) play = choosePlayAt(true, 0);
		if (play == 0) play = choosePlayAt(true, 2);
		if (play == 0) play = choosePlayAt(true, 3);
		if (play == 0) play = choosePlayAt(true, 4);
		
		if (play == 0) play = chooseWinningPlay();
		
		return play;
	}
	
	/**
	 * Scores each card with scoreAgainst and returns the slot with the lowest non-zero score, or 0
	 * when all scores are 0.
	 */
	private int chooseByRank(boolean highest, int cardRank){
		int trumpSuit = trump.suit; 
		
		int value0 = 0; if (hands[0][0] != null) value0 = hands[0][0].scoreAgainst(highest, trumpSuit, cardRank);
		int value1 = 0; if (hands[0][1] != null) value1 = hands[0][1].scoreAgainst(highest, trumpSuit, cardRank);
		int value2 = 0; if (hands[0][2] != null) value2 = hands[0][2].scoreAgainst(highest, trumpSuit, cardRank);
		
		return pickBestIndex(true, value0, value1, value2); // favor, quite lowest
	}
	
	/**
	 * Returns the slot with the highest non-zero scoreSameSuit value for the given suit and rank,
	 * or 0; unlike its neighbours, it does not read trump.
	 */
	private int choosePlayBeatingPointsOnCross(int crossSuit, int crossRank){
		int value0 = 0; if (hands[0][0] != null) value0 = hands[0][0].scoreSameSuit(crossSuit, crossRank);
		int value1 = 0; if (hands[0][1] != null) value1 = hands[0][1].scoreSameSuit(crossSuit, crossRank);
		int value2 = 0; if (hands[0][2] != null) value2 = hands[0][2].scoreSameSuit(crossSuit, crossRank);
		
		return pickBestIndex(false, value0, value1, value2);
	}

	
	// Try to lose points
	private int chooseLowPlay(){
		// Ranks 2, 4 and 11 are tried in turn, each first with highest false and then true; the
		// result is 0 when none matches.
		int play = chooseByRank(false, 2);
		if (play == 0) play = chooseByRank(true, 2);
		if (play == 0) play = chooseByRank(false, 4);
		if (play == 0) play = chooseByRank(true, 4);
		if (play == 0) play = chooseByRank(false, 11);
		if (play == 0) play = chooseByRank(true, 11);
		return play;
	}
}
