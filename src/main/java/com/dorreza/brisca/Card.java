/*
 * A playing card with a suit and a rank from 1 to 12, plus the numbers the game logic compares
 * cards by. A card converts to and from a 1-based index and a "suit:rank" string. points gives the
 * point value of a rank, and the score and priority methods rank candidate cards built on that
 * value.
 */
package com.dorreza.brisca;

public class Card {
	int suit = 0;
	int rank = 0;
		
	Card(int s, int r) {
		suit=s; rank=r;
	}

	/**
	 * A null string or one without exactly two ":" tokens leaves the card at 0:0; non-numeric
	 * tokens make parseInt throw NumberFormatException.
	 */
	Card(String acard) {
		suit=0; rank=0;
		if (acard != null) {
			String[] tokens = acard.split(":");
			if (tokens.length == 2) {
				suit=Integer.parseInt(tokens[0]);
				rank=Integer.parseInt(tokens[1]);
			}
		}
	}
	
	public static int toIndex(Card c) {
		// Each suit takes 12 slots starting at 1: suit 2, rank 3 gives 12*1+3 = 15.
		return 12*(c.suit-1) + c.rank;
	}
	
	public static Card fromIndex(int id) {
		// Inverse of toIndex: 15 gives (14/12)+1 = suit 2 and (14%12)+1 = rank 3.
		return new Card((id - 1) / 12 + 1, (id - 1) % 12 + 1);
	}
		
	public int points() {
	  if (rank == 1) return 11; else
	  if (rank == 3) return 10; else
	  if (rank == 10) return 2; else
	  if (rank == 11) return 3; else
	  if (rank == 12) return 4; else return 0;
	}

	/**
	 * Returns 0 when the suit check fails or the card is worth more than puntos; otherwise a 10-
	 * or 11-point card scores 20 or 21, and any other card scores its rank, for example rank 5
	 * scores 5.
	 */
	public int scoreAgainst(boolean triunfo, int paloj, int puntos) {
		if (triunfo && (suit != paloj))
			return 0;
		if (!triunfo && (suit == paloj))
			return 0;
		int puntosCarta = points();
		if (puntosCarta > puntos)
			return 0;
		return (puntosCarta >= 10) ? (puntosCarta + 10) : rank; 
	}
	
	public int scoreSameSuit(int paloj, int puntos) {
		if (suit != paloj)
			return 0;
		int puntosCarta = points();
		// Unlike scoreAgainst, the card must be worth at least puntos: rank 1 (11 points) against
		// puntos 10 scores 21.
		if (puntosCarta < puntos)
			return 0;
		return (puntosCarta >= 10) ? (puntosCarta + 10) : rank; 
	}
	
	public int trumpPriority(int triunfo) {
		// A trump-suit card gets 4 extra: trump rank 1 gives 15.
		return points() + ((triunfo == suit) ? 4 : 0);
	}
	
	public int discardScore(int triunfo) {
		// A trump-suit card is 3 lower, so trump rank 1 gives 8.
		return points() + ((triunfo == suit) ? -3 : 0);
	}
	
	public int index() { return Card.toIndex(this); }

	@Override
	public String toString() {
		return new String(Integer.toString(suit)+":"+Integer.toString(rank));
	}
}
