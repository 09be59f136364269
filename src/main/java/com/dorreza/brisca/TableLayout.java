/*
 * Computes the screen geometry of the online card table from the view size. layout() fills in the
 * name bars, the trick, deck, hand and info areas, the card size, the card anchor points, the menu
 * and button rectangles, the chat controls and a toggle square; drawing and touch code then read
 * these public fields. The results depend on the owner view's context, activity, settings, game
 * and user info at the time of the call. layoutDone becomes true only after a full pass.
 */
package com.dorreza.brisca;

import android.graphics.PointF;
import android.graphics.RectF;

import com.DraviZo.InternetClient;

import app.ads.AdManager;
import app.ads.AppUtils;

public class TableLayout 
{
	/**
	 * Card sizes are in pixels and derived in layout; cardHeight is 1.5 times cardWidth unless the
	 * area height limits it.
	 */
	public float width, height, cardWidth, cardHeight, cornerRadius, strokeWidth;
	public float padding = 0;
	public boolean compact = false;
	
	public RectF 
		topRect, 
		bottomRect,	
		trickArea,
		deckArea,	
		handArea,
		infoArea;
	public PointF[] 
		trickPoints = new PointF[3],
		handPoints = new PointF[3];
	public PointF
		deckPoint = null,
		trumpPoint = null;
	public RectF
		menuRect = null,
		menuRectRight=null,
		statusRect = null,
		button1Rect = null,
		button2Rect = null,
		button3Rect = null,
		button4Rect = null;
	
	public boolean hasExtras = false;
	public RectF
		chatIconRect = null,
		chatIconArea = null,  
		chatBox = null,
		sendRect = null,
		reportRect = null,
		blockRect = null,
		chatSoundRect = null; 
		
	
	public float textSize = 0;
	public boolean layoutDone = false;
	public RectF toggleRect = null;
	
	/**
	 * Source of the context, activity, settings and online user info that layout reads.
	 */
	private OnlineGameView owner;
	

	TableLayout(OnlineGameView board) {
		owner = board;		
	}

	
	/* NOTA:
	 * Si width/x > height/y la carta va a estar limitada por height/y
	 * y cardWidth = height/y*0,67f
	 * (porque el ancho de la carta es 2/3 del alto)
	 * Si no, cardHeight = 1.5 * cardWidth
	 * */
	public void layout( int viewWidth, int viewHeight ) {
		
		this.width = viewWidth; 
		// The field keeps the full view height, while the local height declared below excludes the
		// banner; the later check for heights of 320 or less uses the field.
		this.height = viewHeight;


		try {
			// Falls back to 32 px if the dimension can't be read, then grows by 1.35 on large
			// screens.
			textSize = owner.context.getResources().getDimensionPixelSize(R.dimen.font_size);
		}
		catch( Exception e ) { textSize = 32; }
		if(AppUtils.isLargeScreen(owner.activity)){
			textSize = 1.35f * textSize;
		}
		owner.context.getResources().getDisplayMetrics();
		float bannerHeight = AdManager.getBannerHeight( owner.activity );
		// Height left once the banner is taken away
		float height = viewHeight - bannerHeight;
		// A view at least as wide as its usable height counts as compact; that lays out areas from
		// 1.2 times the height and shifts the trick row up by 20% of the height.
		compact = (width >= height );
		cornerRadius = 12;
		float nameBarHeight = 0.05f * height;
		strokeWidth = 4;
		padding = 4;
		float spacing, margin;
		// Three size classes by raw view height: under 500, over 1200 and the rest, each with its
		// own radius, stroke, padding, spacing and margin.
		if(viewHeight < 500) {
			cornerRadius = 8;
			strokeWidth = 2.5f;
			padding = 2;
			nameBarHeight = 22;
			spacing = 4;
			margin = 1;
		}
		else if(viewHeight > 1200) {
			cornerRadius = 16;
			strokeWidth = 6;
			padding = 6;
			spacing = 16;
			margin = 6;
		}
		else {
			spacing = 10;
			margin = 4;
		}

		topRect = new RectF( margin, margin, width - margin, margin + nameBarHeight );
		bottomRect = new RectF( margin, height - margin - nameBarHeight, width - margin, height - margin );
		
		float availW = width - 2*spacing;		
		// Example: a 720×1280 view with a 100 px banner leaves a height of 1180, with spacing 16,
		// margin 6 and name bars of 59. That gives availW 688, availH 1180−142−48 = 990 and an
		// areaH of 330 for each of the three rows.
		float availH = height  - (topRect.bottom + margin)*2 - 3*spacing;		
		if(compact) availH = height * 1.2f - (topRect.bottom + margin)*2 - 3*spacing;
		float areaH = availH *1/3;
		
        trickArea = new RectF( spacing, topRect.bottom + spacing, 0, 0);
        trickArea.right = trickArea.left + availW;
        trickArea.bottom = trickArea.top + areaH;
		if(compact){
			trickArea.offset(0,-height*0.2f);
		}

		deckArea = new RectF( spacing, trickArea.bottom + spacing, 0, 0);
		deckArea.right = deckArea.left + cardHeight + 2*spacing;
		deckArea.bottom = deckArea.top + areaH;

		handArea = new RectF( spacing, deckArea.bottom + spacing, 0, 0);
		handArea.right = handArea.left + availW;
		handArea.bottom = handArea.top + areaH;
		
		float aspectRatio = .66666667f;        
    	cardWidth = availW/3;
    	cardHeight = cardWidth*1.5f;
    	// In the example, 688/3 = 229.3 wide against an area of 330 is 0.695, which is not below
    	// 2/3, so the height wins: cardHeight becomes 330 and cardWidth 220.
    	if(cardWidth / areaH < aspectRatio){

    	}
    	else {
    		cardHeight = areaH;
    		cardWidth = cardHeight * aspectRatio;		// El width es 2/3 del alto
    	}
		// Sized from the final card height; the info area starts at this right edge.
		deckArea.right = deckArea.left + cardHeight - spacing;        // está a la izquierda

    	infoArea = new RectF( deckArea.right, trickArea.bottom + spacing, 0, 0);
    	infoArea.right = width - spacing;
    	infoArea.bottom = deckArea.bottom;

    	float len = cardWidth * 3;
		// Centers three touching cards: 660 px of cards in a 688 px area starts at 16 + 14 = 30,
		// so the hand and trick rows share x positions 30, 250 and 470.
		float start = trickArea.left + (trickArea.width() - len)/2;
		trickPoints[0] = new PointF( start, trickArea.top );
		trickPoints[1] = new PointF( cardWidth + start, trickArea.top );
		trickPoints[2] = new PointF( start + cardWidth + cardWidth, trickArea.top );
		handPoints[0] = new PointF( start, handArea.top );
		handPoints[1] = new PointF( cardWidth + start, handArea.top );
		handPoints[2] = new PointF( start + cardWidth + cardWidth, handArea.top );

		deckPoint = new PointF( trickArea.left + 2*spacing, deckArea.top );	
		// The trump card sits two-thirds of a card width to the left of the deck.
		trumpPoint = new PointF( deckPoint.x - cardWidth/3*2, deckArea.top );
		
		if(this.height <= 320 ){
			menuRect = new RectF( width /8, handArea.top + 2*spacing, width - width /8, handArea.top + 3*spacing + topRect.height() );  
		}
		else {
			// With the real name shown and not hidden, the menu row splits into a left bar of
			// about three quarters of the width and a small right bar; otherwise a single bar is
			// centered on three quarters of the width.
			if(!owner.settings.isNameOverridden() && !owner.settings.hidden) {
				menuRect = new RectF( width /32, handArea.top - 2*spacing - topRect.height(), width - width /4, handArea.top - spacing );
				menuRectRight = new RectF( width - width /4 + width /32, handArea.top - 2*spacing - topRect.height(), width - width /32, handArea.top - spacing );
			}
			else {
				menuRect = new RectF( width /8, handArea.top - 2*spacing - topRect.height(), width - width /8, handArea.top - spacing );
			}
		}
		statusRect = new RectF( spacing, handArea.top - 5*spacing - topRect.height(), width * 0.55f, handArea.top - 2*spacing );
		
		// Each button is one-eighth of the space between the name bars, stacked downward from 3
		// button heights plus 2 spacings above mid-height. The gaps are 2 spacings between the
		// first three and 4 before the shorter fourth button.
		float sizeY = ( bottomRect.top - topRect.bottom ) / 8;
		float buttonY = height/2 - 2*sizeY - 2*spacing-sizeY;
		button1Rect = new RectF( width /8, buttonY, width - width /8, buttonY + sizeY );
		buttonY += sizeY + 2*spacing;
		button2Rect = new RectF( width /8, buttonY, width - width /8, buttonY + sizeY );
		buttonY += sizeY + 2*spacing;
		button3Rect = new RectF( width /8, buttonY, width - width /8, buttonY + sizeY );
		buttonY += sizeY + 4*spacing;
		button4Rect = new RectF( width /8, buttonY, width - width /8, buttonY + sizeY * 0.8f);


		hasExtras = false;
		// Chat controls appear for online games whose user info reports client version 123 or
		// later with chat on, or whenever the test server is in use.
		if(( owner.game.online && owner.userInfo != null && owner.userInfo.gameClientVersion >= 123 && owner.userInfo.useChat) || InternetClient.useTestServer) {
			// Takes 15% of the width from the top bar; the chat icon fills that strip, with a
			// height of 0.75 of its width.
			topRect.right -= 0.15f * width;
			hasExtras = true;
        	
        	chatIconRect = new RectF( topRect.right + 1, 0, width, 0.75f * (width-topRect.right) );
        	chatIconArea = new RectF( chatIconRect );
        	// Extends left by half its width and down by half its height beyond the icon.
        	chatIconArea.left -= chatIconArea.width() * 0.5f;
        	chatIconArea.bottom += chatIconArea.height() * 0.5f;
        	chatBox = new RectF( margin, topRect.bottom + 2, width - margin, statusRect.top - margin );
        	sendRect = new RectF( width * 0.5f,
						chatBox.bottom - statusRect.height() - 3f*margin,
						chatBox.right - 3*margin,
						chatBox.bottom - 3*margin );
        	reportRect = new RectF( 3*margin,
						chatBox.bottom - statusRect.height() * 0.75f - 3f*margin,
						sendRect.left - 3*margin,
						chatBox.bottom - 3*margin );
        	// The report button keeps half of its computed width, and the block button sits
        	// directly above it with the same size.
        	reportRect.right = reportRect.left + reportRect.width() * 0.5f;
        	blockRect = new RectF( reportRect );
        	blockRect.offset( 0, -reportRect.height() );

        	float badgeRad = chatIconArea.width() * 0.3f;
        	float badgeLeft =  chatBox.right - badgeRad - 3*margin;
	        float badgeTop = chatBox.top + chatBox.height()*0.2f;
        	chatSoundRect = new RectF( badgeLeft, badgeTop, badgeLeft + badgeRad, badgeTop + badgeRad );

        }
		// Uses the full view height, so the toggle square is 8% of the smaller view dimension; it
		// moves down when the chat icon occupies the top-right corner.
		float stdSize = Math.min(width, this.height);
		float size1 = stdSize * 0.08f;
		toggleRect = new RectF( width - size1, topRect.bottom, width, topRect.bottom + size1 );
		if(hasExtras){
			toggleRect.offset(0,size1*0.75f);
		}
		layoutDone = true;
	}
}
