/*
 * Renders a four-seat card table onto an Android Canvas and turns touch points into game actions,
 * reading all game state through the MainUI.instance singleton. layout derives every size and
 * position from the view bounds. refreshView then reloads the bitmap set chosen by
 * gameState.cardViewIndex and backgroundIndex and rescales it to those sizes, so it must follow
 * layout. drawAll repaints the menu panel or the hands, then the overlay for the current state,
 * then the zhuang header, and pulls the current hand into cardsBuffer each frame. handleTouch
 * records the pressed button in selectedIndex for highlighting, while handleTap clears it and
 * performs the action. tipIndices holds the hand indices drawn raised.
 */
package com.lemon.play.supertractor;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SuperTractorRenderer {
    private static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory() + "/download_test/";

    final int padding = 20;
    final byte defaultLightByte = 0;
    final int baseOffset = 104;
    final int baseSize = 145;
    /**
     * Divides cardWidth to get the horizontal step between overlapping cards in diCards and trick
     * rows. The default 2 shows half of each card, so 8 cards at cardWidth 180 span 180 + 7 * 90 =
     * 810 pixels.
     */
    public int spacingDivisor = 2;

    /**
     * Top-left of the play area passed to layout; the table offsets and the menu panel centring
     * are measured from it.
     */
    int anchorX;
    int anchorY;
    /**
     * Card face size in pixels, set by layout to 21% of the play-area height, with the width four
     * fifths of that; every face bitmap is rescaled to exactly this size.
     */
    public int cardHeight;
    public int cardWidth;
    public int screenHeight;
    public int screenWidth;
    /**
     * How far a tipped card is drawn above its row, a fifth of cardHeight.
     */
    int selectLift;
    /**
     * Button shown pressed: 0 to 5 for the light buttons, 6 for the chu position, 7 for the tiZhi
     * position, 8 for kou, and -1 for none; handleTap resets it to -1.
     */
    int selectedIndex = -1;
    /**
     * When false, drawFaceCardUp omits lightIconMark; drawAll clears it only while painting state
     * 19 and sets it back at the end of that case.
     */
    boolean drawLightMarks = true;
    /**
     * The hand is split into an upper row of primaryRowCount cards starting at cardsBuffer[0] and
     * a lower row holding the rest; computeRowSplit sets both counts.
     */
    int primaryRowCount;
    int secondaryRowCount;
    public int rowSpacing;
    /**
     * Left edge, top and card step of each hand row as last drawn by drawHands; primaryRowY is
     * also set by layout and is read by drawScore and drawLightLabel.
     */
    int primaryRowX;
    int primaryRowY;
    int secondaryRowX;
    int secondaryRowY;
    /**
     * Inner edges of the table after margins, computed by layout; right and bottom are absolute
     * coordinates, not widths.
     */
    public int leftTableOffset;
    public int topTableOffset;
    public int rightTableOffset;
    public int bottomTableOffset;
    /**
     * Width of a card back and of the side columns, three quarters of cardWidth.
     */
    public int sideLength;
    int primaryRowSpacing;
    int secondaryRowSpacing;
    /**
     * Menu panel size, kept at the 1920:1080 ratio by layout and used both to draw the panel and
     * to map the start-button hit box.
     */
    int panelWidth;
    int panelHeight;

    public Paint strokePaint;
    /**
     * textPaint is resized and recoloured by each text-drawing method before use, so any method
     * that skips that step inherits the style left by the previous one.
     */
    public Paint textPaint;
    public Paint outlinePaint;

    /**
     * Current hand bytes filled by MainUI.GetCards; tipIndices and panelView.touchedCards hold
     * indices into this array.
     */
    byte[] cardsBuffer;
    /**
     * Counts filled alongside the hand by GetCards; computeRowSplit sums only the first four.
     */
    int[] cardCounts;
    /**
     * diCards receives eight drawn cards through GetDiCards in states 13 and 19. lastTrickCards is
     * reused by drawChuCards and drawBakChuCards, one seat at a time.
     */
    byte[] diCards;
    byte[] lastTrickCards;

    Bitmap background;
    Bitmap panelBitmap;
    public Bitmap titleBitmap;
    public Bitmap logoBitmap;
    /**
     * Source image for the two scaled marks: lightIconSmall is a quarter and lightIconMark a third
     * of cardWidth square. Only the menu branch of loadBackground decodes the source.
     */
    Bitmap lightIconSource;
    Bitmap lightIconSmall;
    Bitmap lightIconMark;
    /**
     * Normal and pressed images for the three action buttons; drawAll picks the pressed one from
     * selectedIndex.
     */
    Bitmap chuButton;
    Bitmap chuButtonDown;
    Bitmap backButton;
    Bitmap backButtonDown;
    Bitmap kouButton;
    Bitmap kouButtonDown;
    /**
     * Drawn at the seat whose turn it is, scaled to sideLength square.
     */
    Bitmap turnMarker;
    Bitmap cardBack;
    /**
     * Card-sized overlay drawn over tipped and touched cards.
     */
    Bitmap selectMask;

    /**
     * Per-seat positions indexed 0 for self, 1 for right, 2 for across and 3 for left, matching
     * the labels in drawLightLabel. lightCardPoints place the shown light cards, and startPoints
     * are the centres of the trick rows.
     */
    public Point[] lightCardPoints;
    public Point[] startPoints;
    /**
     * Top-left corners of the action buttons. All of them share buttonSize, and the hit tests
     * treat each box as open on every edge.
     */
    public Point tiZhiButtonPoint;
    public Point buttonSize;
    public Point chuPoint;
    public Point kouPoint;
    /**
     * Corners of the six light buttons in one row, and the square size they share.
     */
    public Point[] lightButtonPoints;
    public Point lightButtonSize;

    /**
     * huaIcons are scaled to this fraction of lightButtonSize, one third, so 132-pixel buttons
     * give 44-pixel icons.
     */
    final static int HUA_ICON_SCALE_NUM = 1;
    final static int HUA_ICON_SCALE_DEN = 3;

    /**
     * 54 face bitmaps addressed by MainUI.GetImgIndex. Each face loader fills the slots in the
     * same order, so the indices hold for every cardViewIndex.
     */
    Bitmap[] cardFaces;
    Bitmap[] zhuangIcons;
    Bitmap[] huaIcons;
    Bitmap[] lightCardsNormal;
    Bitmap[] lightCardsHover;
    Bitmap[] lightCardsDisabled;

    /**
     * Hand indices drawn raised under the select mask. toggleTip toggles them, collectTips
     * replaces them and updateTipFlags copies them to selPokers.
     */
    ArrayList<Integer> tipIndices;
    /**
     * Card bytes of the tipped indices and their count, filled by updateTipFlags.
     */
    byte[] selPokers;
    int selCount;

    /**
     * Allocates every array and Point once, so layout and the loaders can write into them in
     * place. No bitmaps are loaded here; until refreshView runs, drawBitmapSafe draws nothing for
     * them.
     */
    public SuperTractorRenderer()
    {
        strokePaint = new Paint();
        textPaint = new Paint();
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
        outlinePaint.setTextSize(30);

        // 36 hand slots, 5 suit counts, 10 bottom cards, 25 trick slots, 4 banker icons and 6 suit
        // icons or light cards.
        cardsBuffer = new byte[36];
        cardCounts = new int[5];
        diCards = new byte[10];
        lastTrickCards = new byte[25];
        cardFaces = new Bitmap[54];
        zhuangIcons = new Bitmap[4];
        huaIcons = new Bitmap[6];
        lightCardsNormal = new Bitmap[6];
        lightCardsHover = new Bitmap[6];
        lightCardsDisabled = new Bitmap[6];
        lightCardPoints = new Point[4];
        startPoints = new Point[4];
        for(int i = 0; i < 4; i++)
        {
            lightCardPoints[i] = new Point();
            startPoints[i] = new Point();
        }
        tiZhiButtonPoint = new Point();
        buttonSize = new Point();
        chuPoint = new Point();
        kouPoint = new Point();
        // Six light-card buttons, one per suit icon; the loops in layout, drawLightButtons and the
        // touch handlers all assume exactly six.
        lightButtonPoints = new Point[6];
        lightButtonSize = new Point();
        for(int i = 0; i < 6; i++)
        {
            lightButtonPoints[i] = new Point();
        }
        // Starts at 32 to match the 32-slot array that collectTips fills.
        tipIndices = new ArrayList<>(32);
        // Holds at most 25 card bytes; updateTipFlags skips any tip past that.
        selPokers = new byte[25];
    }

    /**
     * Pulls the current hand into cardsBuffer and cardCounts, then recomputes the row split.
     * drawAll calls this every frame, so the rows follow the hand as it shrinks.
     */
    private void refreshHandCounts()
    {
        MainUI.instance.GetCards(cardsBuffer, cardCounts);
        computeRowSplit();
    }

    // Splits the hand into two rows at the suit boundary closest to half of the cards
    private void computeRowSplit()
    {
        int total = MainUI.instance.GetCardCount(0);
        // A hand under 16 cards goes entirely into the lower row, so primaryRowCount is 0 and
        // drawHands skips the upper row.
        if (total < 16)
        {
            primaryRowCount = 0;
            secondaryRowCount = total - primaryRowCount;
            return;
        }
        // row1 is the best cut so far. Starting at 0 means a suit boundary is taken only if it is
        // strictly closer to half than putting no cards in the upper row.
        int row1 = 0;
        int sum = 0;
        for (int i = 0; i < 4; i++)
        {
            sum += cardCounts[i];
            // Measures the distance from half as |total - 2*sum| to stay in integers. Example:
            // total 25 with counts 7, 6, 5, 4 gives sums 7, 13, 18 and 22 and distances 11, 1, 11
            // and 19, so row1 becomes 13 and the rows hold 13 and 12 cards. On a tie the earlier
            // cut stays.
            if (Math.abs(total - 2 * sum) < Math.abs(total - 2 * row1))
            {
                row1 = sum;
            }
        }
        primaryRowCount = row1;
        secondaryRowCount = total - primaryRowCount;
    }

    /**
     * Draws the lit card at (x, y) only for the seat that GetLightPeopleIndex returns. A doubled
     * light adds a second copy a third of a card to the right, overlapping the first.
     */
    void drawLightPlayer(Canvas canvas, int player_i, int x,int y)
    {
        if(player_i != MainUI.instance.GetLightPeopleIndex())
        {
            return;
        }
        // The image index is looked up once and reused for both copies.
        int imgIndex = MainUI.instance.GetImgIndex(MainUI.instance.GetCurLightZhuCard());
        drawFaceCardUp(canvas,MainUI.instance.GetCurLightZhuCard(),imgIndex,x,y);
        if(MainUI.instance.IsLightDouble())
        {
            drawFaceCardUp(canvas,MainUI.instance.GetCurLightZhuCard(),imgIndex,x + cardWidth / 3,y);
        }
    }

    /**
     * Visits the four seats in order. At most one of them draws, because drawLightPlayer filters
     * on the single lighting seat.
     */
    void drawAllLights(Canvas canvas)
    {
        int i = 0;
        while (true)
        {
            if (i >= 4)
            {
                return;
            }
            Point point = lightCardPoints[i];
            drawLightPlayer(canvas, i, point.x, point.y);
            i++;
        }
    }

    /**
     * Each of the six buttons shows its disabled image when IsPeople0CanLight is false. Otherwise
     * it shows the hover image if it is selectedIndex, and the normal image if not.
     */
    void drawLightButtons(Canvas canvas)
    {
        for (int i = 0; i < 6; i++)
        {
            if(MainUI.instance.IsPeople0CanLight(i))
            {
                if(selectedIndex == i)
                {
                    drawBitmapSafe(canvas, lightCardsHover[i], lightButtonPoints[i].x, lightButtonPoints[i].y, null);
                }
                else
                {
                    drawBitmapSafe(canvas,lightCardsNormal[i],lightButtonPoints[i].x,lightButtonPoints[i].y,null);
                }
            }
            else
            {
                drawBitmapSafe(canvas,lightCardsDisabled[i],lightButtonPoints[i].x,lightButtonPoints[i].y,null);
            }
        }
    }

    /**
     * Draws one card back for each card that seat player_i holds, stepping right by addX;
     * drawHands uses it for the seat across.
     */
    void drawBackCards(Canvas canvas, int player_i, int backX, int backY, int addX)
    {
        int backCount = MainUI.instance.GetCardCount(player_i);
        int i = 0;
        while (i < backCount)
        {
            drawCardBack(canvas, backX, backY);
            backX += addX;
            i++;
        }
    }

    /**
     * Does nothing unless GetZhuangIndex is a seat from 0 to 3. The score text is sized at a
     * quarter card height and placed a side column plus a card height left of the right edge, two
     * thirds of a row above primaryRowY.
     */
    void drawScore(Canvas canvas)
    {
        int index = MainUI.instance.GetZhuangIndex();
        if(index < 0 || index > 3)
        {
            return;
        }
        textPaint.setTextSize(22);
        textPaint.setColor(Color.WHITE);
        int xx = rightTableOffset - sideLength - cardHeight;
        int yy = primaryRowY - rowSpacing * 2 / 3;
        String text = "得分:" + MainUI.instance.GetScore();
        int textSize = cardHeight / 4;
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        canvas.drawText(text,xx,yy,textPaint);
    }

    /**
     * Vertical counterpart of drawBackCards, used for the left and right seats; y grows by addY
     * per card.
     */
    void drawSideBacks(Canvas canvas, int player_i, int x, int y, int addY)
    {
        int backCount = MainUI.instance.GetCardCount(player_i);
        for (int i = 0; i < backCount; i++)
        {
            drawCardBack(canvas, x, y);
            y += addY;
        }
    }

    /**
     * Draws the zhuang icon for the current seat, then the two GetUpNum values as rank text around
     * the icon centre. The GetUpNum1 text appears once left and once right of centre, and the
     * GetUpNum0 text once above and once below.
     */
    void drawZhuangNumbers(Canvas canvas)
    {
        // The text size is a quarter card height. rescaleBitmaps makes the icon cardHeight square,
        // so (xx + cardHeight/2, yy + cardHeight/2) is its centre.
        int size = this.cardHeight / 4;
        int xx = this.rightTableOffset - this.sideLength * 4 / 3 - this.cardHeight;
        int yy = this.topTableOffset * 2;
        int index = MainUI.instance.GetZhuangIndex();
        if(index < 0 || index > 3)
        {
            return;
        }
        // zhuangIcons is indexed directly by the seat, which the check above limits to 0 to 3.
        Bitmap bitmap = this.zhuangIcons[index];

        drawBitmapSafe(canvas, bitmap, xx, yy, null);
        int x_center = xx + this.cardHeight / 2;
        int y_center = yy + this.cardHeight / 2;
        String level0Text = rankToText(MainUI.instance.GetUpNum0());
        String level1Text = rankToText(MainUI.instance.GetUpNum1());

        textPaint.setTextSize(size);
        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(true);
        Rect bounds = new Rect();
        textPaint.getTextBounds(level1Text, 0, level1Text.length(), bounds);
        // getTextBounds gives the inked extent, so the width and height taken from it place the
        // text relative to the centre rather than to its baseline.
        int width = bounds.right - bounds.left + 1;
        int x = x_center - width;
        // gap pushes the side labels out by nine tenths of the text size; for example, size 56
        // gives a gap of 50.
        int gap = size * 9 / 10;
        canvas.drawText(level1Text, x - gap, (bounds.bottom - bounds.top) / 2 + y_center, textPaint);
        canvas.drawText(level1Text, gap + x_center, (bounds.bottom - bounds.top) / 2 + y_center, textPaint);

        bounds = new Rect();
        textPaint.getTextBounds(level0Text, 0, level0Text.length(), bounds);
        width = bounds.right - bounds.left + 1;
        x = x_center - width / 2;
        int y = y_center - (bounds.bottom - bounds.top);
        canvas.drawText(level0Text, x, bounds.bottom - bounds.top + y_center + size * 2 / 3, textPaint);
        canvas.drawText(level0Text, x, y, textPaint);
    }

    /**
     * Writes the lighting seat's label at the left edge above the hand, with the hua icon for
     * GetLightHuaIndex next to it and a second icon for a doubled light. Returns early when no
     * seat from 0 to 3 has lit.
     */
    void drawLightLabel(Canvas canvas)
    {
        int seatIndex = MainUI.instance.GetLightPeopleIndex();
        if (seatIndex < 0 || seatIndex > 3)
        {
            return;
        }
        int yy = primaryRowY - rowSpacing * 2 / 3;
        int xx = leftTableOffset + sideLength + 5;
        String seatLabel;
        switch (seatIndex)
        {
            case 0:
                seatLabel = "自己";
                break;
            case 1:
                seatLabel = "右";
                break;
            case 2:
                seatLabel = "对家";
                break;
            case 3:
                seatLabel = "左";
                break;
            default:
                seatLabel = "";
                break;
        }
        seatLabel = "亮主:" + seatLabel;

        // The text size is not set here. In drawAll this method runs right after drawScore, which
        // leaves textPaint at a quarter card height.
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        canvas.drawText(seatLabel, xx, yy, textPaint);

        // yy moves up by a button height and the icon is then drawn one icon height lower. The
        // doubled icon lands on the same line, centred half a button width to the right of xx.
        yy -= lightButtonSize.y;
        int currentHuaIndex = MainUI.instance.GetLightHuaIndex();
        Bitmap icon = huaIcons[currentHuaIndex];
        drawBitmapSafe(canvas, icon, xx, yy + icon.getHeight(), null);
        boolean isDouble = MainUI.instance.IsLightDouble();
        if (isDouble)
        {
            int x = xx + lightButtonSize.x / 2;
            icon = huaIcons[currentHuaIndex];
            x -= icon.getWidth() / 2;
            yy = yy + huaIcons[currentHuaIndex].getHeight();
            drawBitmapSafe(canvas, icon, x, yy, null);
        }
    }

    /**
     * On the menu screen, checks the start button and starts the game from here. Otherwise it only
     * updates highlight state: in states 11/12, 16 and 17 it sets selectedIndex for the button
     * under the point and asks the panel to redraw. The actions for those buttons happen in
     * handleTap.
     */
    void handleTouch(float x, float y)
    {
        int backgroundIndex = MainUI.instance.gameState.backgroundIndex;
        if (backgroundIndex == -1)
        {
            // Start button area in the coordinates of the 1920x1080 menu image
            Rect startBtn = new Rect(765,875,1150,1010);
            // The hit box must match where drawAll places panelBitmap: centred in the width after
            // anchorX and the height after topTableOffset. Example at 1920x1080 with anchor (0,
            // 0): panel 1824x1026, left 48, top 18 and scale 0.95 both ways, so the button spans x
            // 774 to 1140 and y 849 to 977.
            int scaledWidth = this.panelWidth;
            int scaledHeight = this.panelHeight;
            float left = (screenWidth - anchorX - scaledWidth) / 2;
            float top = (screenHeight - topTableOffset - scaledHeight) / 2;
            float scaleX = (float)scaledWidth / 1920;
            float scaleY = (float)scaledHeight / 1080;
            Rect scaledRect = new Rect(
                    (int)(startBtn.left * scaleX + left),
                    (int)(startBtn.top * scaleY + top),
                    (int)(startBtn.right * scaleX + left),
                    (int)(startBtn.bottom * scaleY + top)
            );

            // A negative inset grows the box by 2 pixels on each side, so the example becomes 772
            // to 1142 by 847 to 979.
            scaledRect.inset(-2, -2);
            System.out.println("点击坐标: (" + x + "," + y + ")");
            System.out.println("按钮区域: " + scaledRect.toShortString());
            if (scaledRect.contains((int) x, (int) y))
            {
                // prepareGame runs before refreshView, so the bitmap reload reads gameState as
                // prepareGame leaves it.
                MainUI.gameStarted = true;
                MainUI.instance.gameState.prepareGame();
                MainUI.instance.panelView.renderer.refreshView();
                MainUI.instance.startButton.setVisibility(View.GONE);
                MainUI.instance.panelView.onGameStart();
                MainUI.instance.gameState.playSound(1);
                MainUI.instance.adShown = false;
                MainUI.instance.menuButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // A touch outside the button only clears gameStarted; nothing else changes.
                MainUI.gameStarted = false;
            }
        }
        else
        {
            int stage = MainUI.instance.GetState();
            switch (stage)
            {
                // In states 11 and 12, the light button whose box holds the point becomes
                // selectedIndex. The boxes are 5 pixels apart, so at most one of them matches.
                case 11:
                case 12:
                    for (int i = 0; i < 6; i++)
                    {
                        if (x > lightButtonPoints[i].x && x < lightButtonPoints[i].x + lightButtonSize.x
                                && y > lightButtonPoints[i].y && y < lightButtonPoints[i].y + lightButtonSize.y)
                        {
                            this.selectedIndex = i;
                            MainUI.instance.panelView.invalidate();
                        }
                    }
                    break;
                // State 16 offers only kou. A touch elsewhere goes to hitTestCard, and the panel
                // redraws when that returns true.
                case 16:
                    if (x > kouPoint.x && x < kouPoint.x + buttonSize.x
                            && y > kouPoint.y && y < kouPoint.y + buttonSize.y)
                    {
                        this.selectedIndex = 8;
                        MainUI.instance.panelView.invalidate();
                    }
                    if (MainUI.instance.panelView.hitTestCard(x, y))
                    {
                        MainUI.instance.panelView.invalidate();
                    }
                    break;
                // In state 17, selectedIndex 6 marks the chu-position button and 7 the
                // tiZhi-position button. Which image each shows depends on handEnabled in
                // drawAll.
                case 17:
                    if (x > chuPoint.x && x < chuPoint.x + buttonSize.x
                            && y > chuPoint.y && y < chuPoint.y + buttonSize.y)
                    {
                        this.selectedIndex = 6;
                        MainUI.instance.panelView.invalidate();
                    }
                    if (x > tiZhiButtonPoint.x && x < tiZhiButtonPoint.x + buttonSize.x
                            && y > tiZhiButtonPoint.y && y < tiZhiButtonPoint.y + buttonSize.y)
                    {
                        this.selectedIndex = 7;
                        MainUI.instance.panelView.invalidate();
                    }
                    if (MainUI.instance.panelView.hitTestCard(x, y))
                    {
                        MainUI.instance.panelView.invalidate();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Commits a gesture. It clears selectedIndex, applies the cards collected in
     * panelView.touchedCards, then runs the action for the button under the point in states 11/12,
     * 16 and 17. Returns true only on the menu screen, where it does nothing else; every other
     * path returns false.
     */
    boolean handleTap(float x, float y)
    {
        if (MainUI.instance.gameState.backgroundIndex == -1)
        {
            return true;
        }
        // Cleared first, so the pressed image set by handleTouch disappears on the next draw
        // whatever was tapped.
        this.selectedIndex = -1;
        // In toggle mode each touched card flips its tip state. Otherwise every touched card is
        // marked selected. The set is then emptied so the next gesture starts fresh.
        if (MainUI.instance.panelView.touchedCards.size() > 0)
        {
            if (MainUI.instance.panelView.isToggleMode())
            {
                for (Integer cardIndex : MainUI.instance.panelView.touchedCards)
                {
                    toggleTip(cardIndex);
                }
            }
            else
            {
                for (Integer cardIndex : MainUI.instance.panelView.touchedCards)
                {
                    MainUI.instance.panelView.markSelected(cardIndex);
                }
            }
            MainUI.instance.panelView.touchedCards.clear();
            MainUI.instance.panelView.invalidate();
        }
        int stage = MainUI.instance.GetState();
        switch (stage)
        {
            // Only the first light button that contains the point is acted on; the sound plays
            // before UserLight is called.
            case 11:
            case 12:
                for (int i = 0; i < 6; i++)
                {
                    if (x > lightButtonPoints[i].x && x < lightButtonPoints[i].x + lightButtonSize.x
                            && y > lightButtonPoints[i].y && y < lightButtonPoints[i].y + lightButtonSize.y)
                    {
                        MainUI.instance.gameState.playSound(3);
                        MainUI.instance.UserLight(i);
                        MainUI.instance.panelView.invalidate();
                        return false;
                    }
                }
                break;
            default:
                break;
            // Tapping kou calls playCards, the same call the submit path uses in state 17.
            case 16:
                if (x > kouPoint.x && x < kouPoint.x + buttonSize.x
                        && y > kouPoint.y && y < kouPoint.y + buttonSize.y)
                {
                    MainUI.instance.panelView.playCards();
                    return false;
                }
                break;
            case 17:
                // Buttons in state 17 respond only while IsWaiting is true; otherwise the tap only
                // applies the touched cards.
                if (!MainUI.instance.IsWaiting())
                {
                    break;
                }
                if (x > chuPoint.x && x < chuPoint.x + buttonSize.x
                        && y > chuPoint.y && y < chuPoint.y + buttonSize.y)
                {
                    // handEnabled swaps the two positions' actions: the chu spot submits and
                    // the tiZhi spot shows the last round, or the other way round. drawAll swaps
                    // the images to match.
                    if (MainUI.instance.gameState.handEnabled)
                    {
                        MainUI.instance.panelView.playCards();
                    }
                    else
                    {
                        // Showing the last round means switching to state 20, redrawing and
                        // calling scheduleTimeout on the panel; drawAll paints drawBakChuCards for
                        // state 20.
                        MainUI.instance.gameState.playSound(3);
                        MainUI.instance.SetState(20);
                        MainUI.instance.panelView.invalidate();
                        MainUI.instance.panelView.scheduleTimeout();
                    }
                    return false;
                }
                // A tap that misses both buttons falls through to return false.
                if (!(x > tiZhiButtonPoint.x && x < tiZhiButtonPoint.x + buttonSize.x
                        && y > tiZhiButtonPoint.y && y < tiZhiButtonPoint.y + buttonSize.y))
                {
                    break;
                }
                if (MainUI.instance.gameState.handEnabled)
                {
                    MainUI.instance.gameState.playSound(3);
                    MainUI.instance.SetState(20);
                    MainUI.instance.panelView.invalidate();
                    MainUI.instance.panelView.scheduleTimeout();
                }
                else
                {
                    MainUI.instance.panelView.playCards();
                }
                return false;
        }
        return false;
    }

    /**
     * Copies the card byte of each tipped hand index into selPokers. Entries beyond the 25-byte
     * array and indices outside cardsBuffer are skipped rather than thrown.
     */
    void updateTipFlags()
    {
        // selCount takes the full list size, so it can exceed 25 while only the first 25 entries
        // are copied.
        selCount = tipIndices.size();
        for (int i = 0; i < selCount; i++)
        {
            if(isValidIndex(i, selPokers) && isValidIndex(tipIndices.get(i), cardsBuffer))
            {
                selPokers[i] = cardsBuffer[tipIndices.get(i)];
            }
        }
    }

    /**
     * Replaces tipIndices with the indices that GetTiShiIndex writes into a 32-slot array, keeping
     * the first size entries in the order given.
     */
    void collectTips()
    {
        int[] preSortCardIndexes = new int[32];
        int size = MainUI.instance.GetTiShiIndex(preSortCardIndexes);
        tipIndices.clear();
        for (int i = 0; i < size; i++)
        {
            tipIndices.add(preSortCardIndexes[i]);
        }
    }

    /**
     * Derives every size and position from the play area (x, y) to (width, height). It only writes
     * fields, so refreshView must follow to rescale the bitmaps. Example at 1920x1080 with anchor
     * (0, 0): margin 12, table offsets 36, 18, 1884 and 1068, cardHeight 226, cardWidth 180,
     * selectLift 45, rowSpacing 169, sideLength 135.
     */
    void layout(int x, int y, int width, int height)
    {
        anchorY = y;
        anchorX = x;
        screenWidth = width;
        screenHeight = height;
        int bgWidth = screenWidth - anchorX;
        // margin is 1/160 of the width after anchorX. The left and right insets use three margins,
        // the top one and a half, and the bottom one.
        int margin = bgWidth / 160;
        int margin3 = margin * 3;
        leftTableOffset = anchorX + margin3;
        topTableOffset = margin3 / 2 + anchorY;
        rightTableOffset = screenWidth - margin3;
        bottomTableOffset = screenHeight - margin;
        int areaHeight = screenHeight - anchorY;
        cardHeight = areaHeight * 21 / 100;
        cardWidth = cardHeight * 4 / 5;
        selectLift = cardHeight / 5;
        rowSpacing = cardHeight * 3 / 4;
        sideLength = cardWidth * 3 / 4;
        // Upper-row baseline 1.7 card heights above the bottom, 683 in the example; the light
        // points, trick start points and buttons below are placed from it. drawHands later
        // overwrites primaryRowY using a factor of 1.6.
        primaryRowY = (int) (bottomTableOffset - cardHeight * 1.7);
        lightCardPoints[0].x = (rightTableOffset - leftTableOffset - sideLength) / 2;
        // Seat 0's light card sits 1.7 card heights above the hand row. Seat 1's sits four side
        // lengths in from the right edge, midway between the top and the row, and seat 3 sits just
        // right of the left column.
        lightCardPoints[0].y = primaryRowY - cardHeight * 17 / 10;
        lightCardPoints[1].x = rightTableOffset - sideLength * 4;
        lightCardPoints[1].y = (primaryRowY - topTableOffset - cardHeight) / 2 + topTableOffset;
        lightCardPoints[2].x = lightCardPoints[0].x;
        lightCardPoints[2].y = topTableOffset + rowSpacing + 5;
        lightCardPoints[3].x = leftTableOffset + sideLength + 5;
        lightCardPoints[3].y = lightCardPoints[1].y;

        startPoints[0].x = (rightTableOffset - leftTableOffset) / 2;
        startPoints[0].y = primaryRowY - cardHeight * 11 / 10;
        startPoints[2].x = startPoints[0].x;
        startPoints[2].y = lightCardPoints[2].y;
        // The trick rows of seats 1 and 3 sit a quarter of the way in from the side columns, a
        // quarter card below their light cards.
        startPoints[1].x = rightTableOffset - sideLength - (rightTableOffset - leftTableOffset - sideLength * 2) / 4;
        startPoints[1].y = lightCardPoints[1].y + cardHeight / 4;
        startPoints[3].x = sideLength + leftTableOffset + (rightTableOffset - leftTableOffset - sideLength * 2) / 4;
        startPoints[3].y = lightCardPoints[3].y + cardHeight / 4;

        // Buttons are an eighth of the width and half as tall, 240x120 in the example. tiZhi and
        // chu sit side by side on either side of the table centre with a 2-pixel gap, and kou is
        // centred alone at the same height.
        buttonSize.x = bgWidth / 8;
        buttonSize.y = buttonSize.x / 2;

        tiZhiButtonPoint.x = (rightTableOffset - leftTableOffset) / 2 - buttonSize.x;
        tiZhiButtonPoint.y = primaryRowY - buttonSize.y - selectLift;
        chuPoint.x = tiZhiButtonPoint.x + buttonSize.x + 2;
        chuPoint.y = tiZhiButtonPoint.y;

        kouPoint.x = (rightTableOffset - leftTableOffset) / 2 - buttonSize.x / 2;
        kouPoint.y = tiZhiButtonPoint.y;
        // Light buttons are square at 1.1 button heights, 132 pixels in the example.
        lightButtonSize.x = buttonSize.y * 11 / 10;
        lightButtonSize.y = lightButtonSize.x;

        // Centres six buttons with 5-pixel gaps: in the example, 924 - 6 * 137 / 2 gives x1 = 513.
        int x1 = (rightTableOffset - leftTableOffset) / 2 - ((lightButtonSize.x + 5) * 6) / 2;

        for (int i = 0; i < 6; i++)
        {
            lightButtonPoints[i].x = x1 + (lightButtonSize.x + 5) * i;
            lightButtonPoints[i].y = primaryRowY - buttonSize.y;
        }
        // Menu panel keeps the 1920x1080 aspect ratio inside the play area
        panelWidth = (int)(bgWidth * 0.95);
        panelHeight = panelWidth * 1080 / 1920;
        // If 95% of the width makes the panel taller than the area, the height is fitted instead.
        // For a 1920x900 area, 1824x1026 is too tall, so the panel becomes 1600x900.
        if (panelHeight > areaHeight)
        {
            panelHeight = areaHeight;
            panelWidth = areaHeight * 1920 / 1080;
        }
    }

    /**
     * Reports whether index lies within buffer bounds.
     */
    public boolean isValidIndex(int index, byte[] buffer)
    {
        return index >= 0 && index < buffer.length;
    }

    /**
     * Ranks below 11 print as numbers and 11 to 14 print as J, Q, K and A; any rank of 15 or more
     * falls through to "2".
     */
    String rankToText(int rank)
    {
        if (rank < 11)
        {
            return Integer.toString(rank);
        }
        String text = "2";
        switch (rank)
        {
            case 11:
                text = "J";
                break;
            case 12:
                text = "Q";
                break;
            case 13:
                text = "K";
                break;
            case 14:
                text = "A";
        }
        return text;
    }

    /**
     * Reads the whole asset into memory and passes the bytes and the count read to
     * MainUI.GetPaiBytes. The bitmap is decoded from the buffer afterwards, as that call leaves
     * it. The length comes from available(), which this code relies on to report the full asset
     * size. Any IOException is printed and yields null, which drawBitmapSafe then skips.
     */
    Bitmap loadAsset(String fileName)
    {
        AssetManager assetManager = MainUI.instance.getAssets();
        try (InputStream inputStream = assetManager.open(fileName))
        {
            int availableLength = inputStream.available();
            byte[] buffer = new byte[availableLength];
            int rc = inputStream.read(buffer, 0, availableLength);
            MainUI.instance.GetPaiBytes(buffer, rc);
            return BitmapFactory.decodeStream(new ByteArrayInputStream(buffer));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skips null bitmaps, so a missing asset leaves a gap instead of failing the frame. The bitmap
     * is drawn with a null Paint whatever paint is passed.
     */
    public void drawBitmapSafe(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint)
    {
        if (bitmap != null)
        {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }

    /**
     * Draws a card face and, for a trump card when preZhuEnabled is set, puts the mark a third of
     * the way across the top edge.
     */
    public void drawFaceCard(Canvas canvas, byte cardValue, int imgIndex, int x, int y)
    {
        if ((imgIndex >= 0 ) && (imgIndex < cardFaces.length))
        {
            drawBitmapSafe(canvas, cardFaces[imgIndex], x, y, null);
            if ((MainUI.instance.IsZhu(cardValue) > 0) && (MainUI.instance.gameState.preZhuEnabled))
            {
                if(lightIconMark != null)
                {
                    // The mark's left edge is a third of the face width in, 60 pixels for a
                    // 180-pixel card.
                    drawBitmapSafe(canvas, lightIconMark, cardFaces[imgIndex].getWidth() / 3 + x, y, null);
                }
            }
        }
    }

    /**
     * Same as drawFaceCard, but puts the mark at the bottom-left corner and omits it while
     * drawLightMarks is false. Used for the lower hand row, the light cards, diCards and the trick
     * rows.
     */
    public void drawFaceCardUp(Canvas canvas, byte cardValue, int imgIndex, int x, int y)
    {
        if ((imgIndex >= 0 ) && (imgIndex < cardFaces.length))
        {
            drawBitmapSafe(canvas, cardFaces[imgIndex], x, y, null);
            if ((MainUI.instance.IsZhu(cardValue) > 0) && (MainUI.instance.gameState.preZhuEnabled))
            {
                if(lightIconMark != null && drawLightMarks)
                {
                    drawBitmapSafe(canvas, lightIconMark, x, y + cardFaces[imgIndex].getHeight() - lightIconMark.getHeight(),
                            null);
                }
            }
        }
    }

    /**
     * Button, icon and back set for cardViewIndex 1. It fills the same fields as loadPlainAssets
     * from the _2 file variants; cardback, ddd and hua files are shared by both sets.
     */
    public void loadAltAssets()
    {
        cardBack = loadAsset("cardback.dmt");
        chuButton = loadAsset("btnchu_2.dmt");
        chuButtonDown = loadAsset("btnchu_d_2.dmt");
        backButton = loadAsset("btnback_2.dmt");
        backButtonDown = loadAsset("btnback_d_2.dmt");
        kouButton = loadAsset("btnkou_2.dmt");
        kouButtonDown = loadAsset("btnkou_d_2.dmt");
        turnMarker = loadAsset("ddd.dmt");
        zhuangIcons[0] = loadAsset("up0_2.dmt");
        zhuangIcons[1] = loadAsset("up1_2.dmt");
        zhuangIcons[2] = loadAsset("up2_2.dmt");
        zhuangIcons[3] = loadAsset("up3_2.dmt");
        huaIcons[0] = loadAsset("hua0.dmt");
        huaIcons[1] = loadAsset("hua1.dmt");
        huaIcons[2] = loadAsset("hua2.dmt");
        huaIcons[3] = loadAsset("hua3.dmt");
        huaIcons[4] = loadAsset("hua4.dmt");
        huaIcons[5] = loadAsset("hua5.dmt");
        lightCardsNormal[0] = loadAsset("anhtxz_2.dmt");
        lightCardsNormal[1] = loadAsset("anrtxz_2.dmt");
        lightCardsNormal[2] = loadAsset("anmhxz_2.dmt");
        lightCardsNormal[3] = loadAsset("anfkxz_2.dmt");
        lightCardsNormal[4] = loadAsset("anxwxz_2.dmt");
        lightCardsNormal[5] = loadAsset("andwxz_2.dmt");
        lightCardsHover[0] = loadAsset("anhtxz1_2.dmt");
        lightCardsHover[1] = loadAsset("anrtxz1_2.dmt");
        lightCardsHover[2] = loadAsset("anmhxz1_2.dmt");
        lightCardsHover[3] = loadAsset("anfkxz1_2.dmt");
        lightCardsHover[4] = loadAsset("anxwxz1_2.dmt");
        lightCardsHover[5] = loadAsset("andwxz1_2.dmt");
        lightCardsDisabled[0] = loadAsset("anht_2.dmt");
        lightCardsDisabled[1] = loadAsset("anrt_2.dmt");
        lightCardsDisabled[2] = loadAsset("anmh_2.dmt");
        lightCardsDisabled[3] = loadAsset("anfk_2.dmt");
        lightCardsDisabled[4] = loadAsset("anxw_2.dmt");
        lightCardsDisabled[5] = loadAsset("andw_2.dmt");
    }

    /**
     * Face set for cardViewIndex 1. Slots go four per rank upward from the 2 files, with the 1
     * files at 48 to 51 and j1 and j2 at 52 and 53. All three face loaders keep this order, so
     * GetImgIndex results stay valid when the set changes.
     */
    public void loadHeartFaces()
    {
        cardFaces[0] = loadAsset("ht2.dmt");
        cardFaces[1] = loadAsset("redt2.dmt");
        cardFaces[2] = loadAsset("mh2.dmt");
        cardFaces[3] = loadAsset("fk2.dmt");
        cardFaces[4] = loadAsset("ht3.dmt");
        cardFaces[5] = loadAsset("redt3.dmt");
        cardFaces[6] = loadAsset("mh3.dmt");
        cardFaces[7] = loadAsset("fk3.dmt");
        cardFaces[8] = loadAsset("ht4.dmt");
        cardFaces[9] = loadAsset("redt4.dmt");
        cardFaces[10] = loadAsset("mh4.dmt");
        cardFaces[11] = loadAsset("fk4.dmt");
        cardFaces[12] = loadAsset("ht5.dmt");
        cardFaces[13] = loadAsset("redt5.dmt");
        cardFaces[14] = loadAsset("mh5.dmt");
        cardFaces[15] = loadAsset("fk5.dmt");
        cardFaces[16] = loadAsset("ht6.dmt");
        cardFaces[17] = loadAsset("redt6.dmt");
        cardFaces[18] = loadAsset("mh6.dmt");
        cardFaces[19] = loadAsset("fk6.dmt");
        cardFaces[20] = loadAsset("ht7.dmt");
        cardFaces[21] = loadAsset("redt7.dmt");
        cardFaces[22] = loadAsset("mh7.dmt");
        cardFaces[23] = loadAsset("fk7.dmt");
        cardFaces[24] = loadAsset("ht8.dmt");
        cardFaces[25] = loadAsset("redt8.dmt");
        cardFaces[26] = loadAsset("mh8.dmt");
        cardFaces[27] = loadAsset("fk8.dmt");
        cardFaces[28] = loadAsset("ht9.dmt");
        cardFaces[29] = loadAsset("redt9.dmt");
        cardFaces[30] = loadAsset("mh9.dmt");
        cardFaces[31] = loadAsset("fk9.dmt");
        cardFaces[32] = loadAsset("ht10.dmt");
        cardFaces[33] = loadAsset("redt10.dmt");
        cardFaces[34] = loadAsset("mh10.dmt");
        cardFaces[35] = loadAsset("fk10.dmt");
        cardFaces[36] = loadAsset("ht11.dmt");
        cardFaces[37] = loadAsset("redt11.dmt");
        cardFaces[38] = loadAsset("mh11.dmt");
        cardFaces[39] = loadAsset("fk11.dmt");
        cardFaces[40] = loadAsset("ht12.dmt");
        cardFaces[41] = loadAsset("redt12.dmt");
        cardFaces[42] = loadAsset("mh12.dmt");
        cardFaces[43] = loadAsset("fk12.dmt");
        cardFaces[44] = loadAsset("ht13.dmt");
        cardFaces[45] = loadAsset("redt13.dmt");
        cardFaces[46] = loadAsset("mh13.dmt");
        cardFaces[47] = loadAsset("fk13.dmt");
        cardFaces[48] = loadAsset("ht1.dmt");
        cardFaces[49] = loadAsset("redt1.dmt");
        cardFaces[50] = loadAsset("mh1.dmt");
        cardFaces[51] = loadAsset("fk1.dmt");
        cardFaces[52] = loadAsset("j1.dmt");
        cardFaces[53] = loadAsset("j2.dmt");
    }

    /**
     * Chooses the background by gameState.backgroundIndex: -1 decodes the menu resources, 1 to 6
     * load b1 to b6, and any other value loads b0. The scaling steps that follow need layout's
     * sizes. The in-game branches reuse panelBitmap and lightIconSource from an earlier
     * menu-screen call.
     */
    public void loadBackground()
    {
        MainUI ui = MainUI.instance;
        switch (ui.gameState.backgroundIndex)
        {
            case -1://主界面
                background = BitmapFactory.decodeResource(ui.getResources(), R.drawable.menu_bg);
                panelBitmap = BitmapFactory.decodeResource(MainUI.instance.getResources(), R.drawable.menu_panel);
                titleBitmap = BitmapFactory.decodeResource(MainUI.instance.getResources(), R.drawable.menu_title);
                logoBitmap = BitmapFactory.decodeResource(MainUI.instance.getResources(), R.drawable.logo);
                lightIconSource = BitmapFactory.decodeResource(MainUI.instance.getResources(), R.drawable.zhu_mark);
                break;
            case 1:
                background = loadAsset("b1.dmt");
                break;
            case 2:
                background = loadAsset("b2.dmt");
                break;
            case 3:
                background = loadAsset("b3.dmt");
                break;
            case 4:
                background = loadAsset("b4.dmt");
                break;
            case 5:
                background = loadAsset("b5.dmt");
                break;
            case 6:
                background = loadAsset("b6.dmt");
                break;
            default:
                background = loadAsset("b0.dmt");
                break;
        }
        // Stretched to the full view, not only the play area.
        background = Bitmap.createScaledBitmap(background, this.screenWidth,
                this.screenHeight, true);
        // width is 8% of the width right of leftTableOffset. In the example, (1920 - 36) * 10 /
        // 125 = 150, which gives a 100x144 title and a 105x114 logo from the fixed 0.69 and 0.92
        // ratios.
        int width = (screenWidth - leftTableOffset) * 10 / 125;
        int height = (screenHeight - topTableOffset) * 10 / 52;
        if (titleBitmap != null)
        {
            int titleWidth = width * 2 / 3;
            titleBitmap = Bitmap.createScaledBitmap(titleBitmap,titleWidth,
                    (int)(titleWidth/0.69), true);
        }
        if (logoBitmap != null)
        {
            float logoWidth = width * 0.7F;
            logoBitmap = Bitmap.createScaledBitmap(logoBitmap, (int) logoWidth,
                    (int) (logoWidth/0.92), true);
        }
        panelBitmap = Bitmap.createScaledBitmap(panelBitmap, panelWidth,
                panelHeight, true);
        // Both marks are square, 45 and 60 pixels for a 180-pixel card.
        lightIconSmall = Bitmap.createScaledBitmap(lightIconSource, this.cardWidth / 4, this.cardWidth / 4, true);
        lightIconMark = Bitmap.createScaledBitmap(lightIconSource, this.cardWidth / 3, this.cardWidth / 3, true);
        selectMask = BitmapFactory.decodeResource(MainUI.instance.getResources(), R.drawable.select_mask);
        selectMask = Bitmap.createScaledBitmap(selectMask, this.cardWidth, this.cardHeight, true);
    }

    /**
     * Scales each of the 54 faces to exactly cardWidth by cardHeight. It must follow a face
     * loader, and drawFaceCard places the mark from this scaled width.
     */
    public void rescaleCardFaces()
    {
        for (int i = 0; i < 54; i++)
        {
            cardFaces[i] = Bitmap.createScaledBitmap(cardFaces[i], this.cardWidth, this.cardHeight, true);
        }
    }

    /**
     * Fits the set loaded by loadPlainAssets or loadAltAssets to layout's sizes: the card back to
     * sideLength by rowSpacing, buttons to buttonSize, the marker to sideLength square, zhuang
     * icons to cardHeight square and light buttons to lightButtonSize.
     */
    public void rescaleBitmaps()
    {
        cardBack = Bitmap.createScaledBitmap(cardBack, this.sideLength,
                this.rowSpacing, true);
        chuButton = Bitmap.createScaledBitmap(chuButton, this.buttonSize.x, this.buttonSize.y, true);
        chuButtonDown = Bitmap.createScaledBitmap(chuButtonDown, this.buttonSize.x, this.buttonSize.y, true);
        backButton = Bitmap.createScaledBitmap(backButton, this.buttonSize.x, this.buttonSize.y, true);
        kouButton = Bitmap.createScaledBitmap(kouButton, this.buttonSize.x, this.buttonSize.y, true);
        backButtonDown = Bitmap.createScaledBitmap(backButtonDown, this.buttonSize.x, this.buttonSize.y, true);
        kouButtonDown = Bitmap.createScaledBitmap(kouButtonDown, this.buttonSize.x, this.buttonSize.y, true);
        turnMarker = Bitmap.createScaledBitmap(turnMarker, this.sideLength,
                this.sideLength, true);
        for (int i = 0; i < 4; i++)
        {
            zhuangIcons[i] = Bitmap.createScaledBitmap(zhuangIcons[i],
                    this.cardHeight, this.cardHeight, true);
        }
        for (int i = 0; i < 6; i++)
        {
            huaIcons[i] = Bitmap.createScaledBitmap(huaIcons[i], this.lightButtonSize.x * HUA_ICON_SCALE_NUM / HUA_ICON_SCALE_DEN,
                    this.lightButtonSize.y * HUA_ICON_SCALE_NUM / HUA_ICON_SCALE_DEN,true);
            lightCardsNormal[i] = Bitmap.createScaledBitmap(lightCardsNormal[i], this.lightButtonSize.x, this.lightButtonSize.y, true);
            lightCardsHover[i] = Bitmap.createScaledBitmap(lightCardsHover[i], this.lightButtonSize.x, this.lightButtonSize.y, true);
            lightCardsDisabled[i] = Bitmap.createScaledBitmap(lightCardsDisabled[i], this.lightButtonSize.x, this.lightButtonSize.y, true);
        }
        background = Bitmap.createScaledBitmap(background, this.screenWidth, this.screenHeight, true);
    }

    /**
     * Drops the references that refreshView is about to reload. The other bitmaps set in
     * loadBackground are left for loadBackground to replace.
     */
    public void recycleBitmaps()
    {
        background = null;
        for (int i = 0; i < 54; i++)
        {
            cardFaces[i] = null;
        }
        cardBack = null;
        chuButton = null;
        chuButtonDown = null;
        backButton = null;
        kouButton = null;
        backButtonDown = null;
        kouButtonDown = null;
        turnMarker = null;
        for (int i = 0; i < 4; i++)
        {
            zhuangIcons[i] = null;
        }
        for (int i = 0; i < 6; i++)
        {
            huaIcons[i] = null;
            lightCardsNormal[i] = null;
            lightCardsHover[i] = null;
            lightCardsDisabled[i] = null;
        }
    }

    /**
     * Empties both the touched set and the tipped set, so the next draw shows the whole hand
     * unraised and unmasked.
     */
    void clearTips()
    {
        MainUI.instance.panelView.touchedCards.clear();
        tipIndices.clear();
    }

    /**
     * Full reload in this order: hand counts, dropped references, background and marks, one face
     * loader, rescaleCardFaces, the matching asset loader, then rescaleBitmaps. Only cardViewIndex
     * 1 uses loadAltAssets; every other value uses loadPlainAssets. Rescaling reads layout's
     * sizes, so layout must have run first.
     */
    public void refreshView()
    {
        refreshHandCounts();

        recycleBitmaps();
        loadBackground();
        switch (MainUI.instance.gameState.cardViewIndex)
        {
            case 0:
                loadSpadeFaces();
                rescaleCardFaces();
                loadPlainAssets();
                rescaleBitmaps();
                break;
            case 1:
                loadHeartFaces();
                rescaleCardFaces();
                loadAltAssets();
                rescaleBitmaps();
                break;
            default:
                loadSolidFaces();
                rescaleCardFaces();
                loadPlainAssets();
                rescaleBitmaps();
        }
    }

    /**
     * Face set for cardViewIndex 0, in the same slot order as loadHeartFaces.
     */
    public void loadSpadeFaces()
    {
        cardFaces[0] = loadAsset("xs2.dmt");
        cardFaces[1] = loadAsset("xh2.dmt");
        cardFaces[2] = loadAsset("xc2.dmt");
        cardFaces[3] = loadAsset("xd2.dmt");
        cardFaces[4] = loadAsset("xs3.dmt");
        cardFaces[5] = loadAsset("xh3.dmt");
        cardFaces[6] = loadAsset("xc3.dmt");
        cardFaces[7] = loadAsset("xd3.dmt");
        cardFaces[8] = loadAsset("xs4.dmt");
        cardFaces[9] = loadAsset("xh4.dmt");
        cardFaces[10] = loadAsset("xc4.dmt");
        cardFaces[11] = loadAsset("xd4.dmt");
        cardFaces[12] = loadAsset("xs5.dmt");
        cardFaces[13] = loadAsset("xh5.dmt");
        cardFaces[14] = loadAsset("xc5.dmt");
        cardFaces[15] = loadAsset("xd5.dmt");
        cardFaces[16] = loadAsset("xs6.dmt");
        cardFaces[17] = loadAsset("xh6.dmt");
        cardFaces[18] = loadAsset("xc6.dmt");
        cardFaces[19] = loadAsset("xd6.dmt");
        cardFaces[20] = loadAsset("xs7.dmt");
        cardFaces[21] = loadAsset("xh7.dmt");
        cardFaces[22] = loadAsset("xc7.dmt");
        cardFaces[23] = loadAsset("xd7.dmt");
        cardFaces[24] = loadAsset("xs8.dmt");
        cardFaces[25] = loadAsset("xh8.dmt");
        cardFaces[26] = loadAsset("xc8.dmt");
        cardFaces[27] = loadAsset("xd8.dmt");
        cardFaces[28] = loadAsset("xs9.dmt");
        cardFaces[29] = loadAsset("xh9.dmt");
        cardFaces[30] = loadAsset("xc9.dmt");
        cardFaces[31] = loadAsset("xd9.dmt");
        cardFaces[32] = loadAsset("xs10.dmt");
        cardFaces[33] = loadAsset("xh10.dmt");
        cardFaces[34] = loadAsset("xc10.dmt");
        cardFaces[35] = loadAsset("xd10.dmt");
        cardFaces[36] = loadAsset("xs11.dmt");
        cardFaces[37] = loadAsset("xh11.dmt");
        cardFaces[38] = loadAsset("xc11.dmt");
        cardFaces[39] = loadAsset("xd11.dmt");
        cardFaces[40] = loadAsset("xs12.dmt");
        cardFaces[41] = loadAsset("xh12.dmt");
        cardFaces[42] = loadAsset("xc12.dmt");
        cardFaces[43] = loadAsset("xd12.dmt");
        cardFaces[44] = loadAsset("xs13.dmt");
        cardFaces[45] = loadAsset("xh13.dmt");
        cardFaces[46] = loadAsset("xc13.dmt");
        cardFaces[47] = loadAsset("xd13.dmt");
        cardFaces[48] = loadAsset("xs1.dmt");
        cardFaces[49] = loadAsset("xh1.dmt");
        cardFaces[50] = loadAsset("xc1.dmt");
        cardFaces[51] = loadAsset("xd1.dmt");
        cardFaces[52] = loadAsset("j1.dmt");
        cardFaces[53] = loadAsset("j2.dmt");
    }

    /**
     * Button, icon and back set shared by cardViewIndex 0 and every value other than 1.
     */
    public void loadPlainAssets()
    {
        cardBack = loadAsset("cardback.dmt");
        chuButton = loadAsset("btnchu.dmt");
        chuButtonDown = loadAsset("btnchu_d.dmt");
        backButton = loadAsset("btnback.dmt");
        backButtonDown = loadAsset("btnback_d.dmt");
        kouButton = loadAsset("btnkou.dmt");
        kouButtonDown = loadAsset("btnkou_d.dmt");
        turnMarker = loadAsset("ddd.dmt");
        zhuangIcons[0] = loadAsset("up0.dmt");
        zhuangIcons[1] = loadAsset("up1.dmt");
        zhuangIcons[2] = loadAsset("up2.dmt");
        zhuangIcons[3] = loadAsset("up3.dmt");
        huaIcons[0] = loadAsset("hua0.dmt");
        huaIcons[1] = loadAsset("hua1.dmt");
        huaIcons[2] = loadAsset("hua2.dmt");
        huaIcons[3] = loadAsset("hua3.dmt");
        huaIcons[4] = loadAsset("hua4.dmt");
        huaIcons[5] = loadAsset("hua5.dmt");
        lightCardsNormal[0] = loadAsset("anhtxz.dmt");
        lightCardsNormal[1] = loadAsset("anrtxz.dmt");
        lightCardsNormal[2] = loadAsset("anmhxz.dmt");
        lightCardsNormal[3] = loadAsset("anfkxz.dmt");
        lightCardsNormal[4] = loadAsset("anxwxz.dmt");
        lightCardsNormal[5] = loadAsset("andwxz.dmt");
        lightCardsHover[0] = loadAsset("anhtxz1.dmt");
        lightCardsHover[1] = loadAsset("anrtxz1.dmt");
        lightCardsHover[2] = loadAsset("anmhxz1.dmt");
        lightCardsHover[3] = loadAsset("anfkxz1.dmt");
        lightCardsHover[4] = loadAsset("anxwxz1.dmt");
        lightCardsHover[5] = loadAsset("andwxz1.dmt");
        lightCardsDisabled[0] = loadAsset("anht.dmt");
        lightCardsDisabled[1] = loadAsset("anrt.dmt");
        lightCardsDisabled[2] = loadAsset("anmh.dmt");
        lightCardsDisabled[3] = loadAsset("anfk.dmt");
        lightCardsDisabled[4] = loadAsset("anxw.dmt");
        lightCardsDisabled[5] = loadAsset("andw.dmt");
    }

    /**
     * Face set for any cardViewIndex other than 0 and 1, in the same slot order.
     */
    public void loadSolidFaces()
    {
        cardFaces[0] = loadAsset("s2s.dmt");
        cardFaces[1] = loadAsset("h2s.dmt");
        cardFaces[2] = loadAsset("c2s.dmt");
        cardFaces[3] = loadAsset("d2s.dmt");
        cardFaces[4] = loadAsset("s3s.dmt");
        cardFaces[5] = loadAsset("h3s.dmt");
        cardFaces[6] = loadAsset("c3s.dmt");
        cardFaces[7] = loadAsset("d3s.dmt");
        cardFaces[8] = loadAsset("s4s.dmt");
        cardFaces[9] = loadAsset("h4s.dmt");
        cardFaces[10] = loadAsset("c4s.dmt");
        cardFaces[11] = loadAsset("d4s.dmt");
        cardFaces[12] = loadAsset("s5s.dmt");
        cardFaces[13] = loadAsset("h5s.dmt");
        cardFaces[14] = loadAsset("c5s.dmt");
        cardFaces[15] = loadAsset("d5s.dmt");
        cardFaces[16] = loadAsset("s6s.dmt");
        cardFaces[17] = loadAsset("h6s.dmt");
        cardFaces[18] = loadAsset("c6s.dmt");
        cardFaces[19] = loadAsset("d6s.dmt");
        cardFaces[20] = loadAsset("s7s.dmt");
        cardFaces[21] = loadAsset("h7s.dmt");
        cardFaces[22] = loadAsset("c7s.dmt");
        cardFaces[23] = loadAsset("d7s.dmt");
        cardFaces[24] = loadAsset("s8s.dmt");
        cardFaces[25] = loadAsset("h8s.dmt");
        cardFaces[26] = loadAsset("c8s.dmt");
        cardFaces[27] = loadAsset("d8s.dmt");
        cardFaces[28] = loadAsset("s9s.dmt");
        cardFaces[29] = loadAsset("h9s.dmt");
        cardFaces[30] = loadAsset("c9s.dmt");
        cardFaces[31] = loadAsset("d9s.dmt");
        cardFaces[32] = loadAsset("s10s.dmt");
        cardFaces[33] = loadAsset("h10s.dmt");
        cardFaces[34] = loadAsset("c10s.dmt");
        cardFaces[35] = loadAsset("d10s.dmt");
        cardFaces[36] = loadAsset("s11s.dmt");
        cardFaces[37] = loadAsset("h11s.dmt");
        cardFaces[38] = loadAsset("c11s.dmt");
        cardFaces[39] = loadAsset("d11s.dmt");
        cardFaces[40] = loadAsset("s12s.dmt");
        cardFaces[41] = loadAsset("h12s.dmt");
        cardFaces[42] = loadAsset("c12s.dmt");
        cardFaces[43] = loadAsset("d12s.dmt");
        cardFaces[44] = loadAsset("s13s.dmt");
        cardFaces[45] = loadAsset("h13s.dmt");
        cardFaces[46] = loadAsset("c13s.dmt");
        cardFaces[47] = loadAsset("d13s.dmt");
        cardFaces[48] = loadAsset("s1s.dmt");
        cardFaces[49] = loadAsset("h1s.dmt");
        cardFaces[50] = loadAsset("c1s.dmt");
        cardFaces[51] = loadAsset("d1s.dmt");
        cardFaces[52] = loadAsset("j1.dmt");
        cardFaces[53] = loadAsset("j2.dmt");
    }

    /**
     * Linear search of tipIndices. The Integer element is unboxed for ==, so this compares values,
     * not objects.
     */
    boolean isTip(int cardIndex)
    {
        boolean isTipValue = false;
        for (int i = 0; i < tipIndices.size(); i++)
        {
            if (tipIndices.get(i) == cardIndex)
            {
                isTipValue = true;
                break;
            }
        }
        return isTipValue;
    }

    /**
     * Paints one frame in a fixed order: the background, then the menu panel with title and logo
     * on the menu screen or the hands otherwise, then the overlay for the current GetState. The
     * zhuang header comes last, when a zhuang seat is set and the menu is not shown. Later draws
     * cover earlier ones, so the overlay sits on top of the hands.
     */
    public void drawAll(Canvas canvas)
    {
        drawBitmapSafe(canvas, background, 0, 0, null);
        if (MainUI.instance.gameState.backgroundIndex == -1)
        {
            // Uses the same centring as the start-button hit box in handleTouch; changing one
            // means changing the other.
            drawBitmapSafe(canvas, panelBitmap, (screenWidth - anchorX - panelWidth) / 2,
                    (screenHeight - topTableOffset - panelHeight) / 2, null);//绘制主菜单

            drawBitmapSafe(canvas, titleBitmap, (float)((MainUI.instance.panelView.renderer.rightTableOffset) * 0.7)
                    ,(float)((MainUI.instance.panelView.renderer.bottomTableOffset) * 0.05), null);
            drawBitmapSafe(canvas, logoBitmap, (float)((MainUI.instance.panelView.renderer.rightTableOffset) * 0.85)
                    ,(float)((MainUI.instance.panelView.renderer.bottomTableOffset) * 0.05), null);
        }
        // Runs every frame, even on the menu screen, so cardsBuffer and the row split match the
        // hand before drawHands reads them.
        refreshHandCounts();
        if (MainUI.instance.gameState.backgroundIndex != -1)
        {
            drawHands(canvas);
        }
        int state = MainUI.instance.GetState();
        switch (state)
        {
            case 11:
            case 12:
                drawAllLights(canvas);
                drawLightButtons(canvas);
                break;
            // State 13 shows the eight diCards centred. With cardWidth 180 and addX 90, beginX =
            // (1848 - 180 - 630) / 2 = 519. beginY centres a band two and a half cards high and
            // drops half a card into it.
            case 13:
            {
                MainUI.instance.GetDiCards(diCards);
                drawAllLights(canvas);
                int addX = cardWidth / spacingDivisor;
                int beginX = (rightTableOffset - leftTableOffset - cardWidth - addX * 7) / 2;
                int beginY = (bottomTableOffset - topTableOffset - cardHeight * 5 / 2) / 2 + cardHeight / 2;
                drawPlainRow(canvas, diCards, 0, 8, beginX, beginY, addX);
                break;
            }
            // kou shows pressed while selectedIndex is 8.
            case 16:
                if(selectedIndex == 8)
                {
                    drawBitmapSafe(canvas, kouButtonDown, kouPoint.x, kouPoint.y, null);
                    break;
                }
                drawBitmapSafe(canvas, kouButton, kouPoint.x, kouPoint.y, null);
                break;
            case 17:
            {
                // halfLength uses the size of the first chu for every seat and centres each row on
                // its start point. For example, 3 cards 180 wide at step 90 span 360, so each row
                // starts 180 left of its point.
                int chuSize = MainUI.instance.GetFirstChuPockerSize();
                if (chuSize > 0)
                {
                    int addX = cardWidth / spacingDivisor;
                    int halfLength = (cardWidth + (chuSize - 1) * addX) / 2;
                    // The order 2, 1, 3, 0 paints seat 0 last, so seat 0's cards overlap the
                    // others.
                    drawChuCards(canvas, 2, startPoints[2].x - halfLength, startPoints[2].y, addX);
                    drawChuCards(canvas, 1, startPoints[1].x - halfLength, startPoints[1].y, addX);
                    drawChuCards(canvas, 3, startPoints[3].x - halfLength, startPoints[3].y, addX);
                    drawChuCards(canvas, 0, startPoints[0].x - halfLength, startPoints[0].y, addX);

                    for (int i = 0; i < 4; i++)
                    {
                        if (MainUI.instance.GetCurBitPeopleIndex() == i)
                        {
                            // turnMarker is drawn at the start point shifted down by cardHeight
                            // minus rowSpacing, 57 pixels in the example.
                            drawBitmapSafe(canvas, turnMarker, startPoints[i].x,
                                    startPoints[i].y + cardHeight - rowSpacing, null);
                        }
                        // The buttons are drawn once, on seat 0's pass, and only while IsWaiting
                        // is true.
                        if (!MainUI.instance.IsWaiting() || i != 0)
                        {
                            continue;
                        }

                        // handEnabled swaps the images. When true, back goes at the tiZhi spot and
                        // chu at the chu spot; when false, the reverse. This matches the actions
                        // handleTap runs.
                        if (MainUI.instance.gameState.handEnabled)
                        {
                            if (this.selectedIndex == 7)
                            {
                                drawBitmapSafe(canvas, backButtonDown, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                            }
                            else
                            {
                                drawBitmapSafe(canvas, backButton, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                            }
                            if (selectedIndex == 6)
                            {
                                drawBitmapSafe(canvas,chuButtonDown,chuPoint.x,chuPoint.y,null);
                            }
                            else
                            {
                                drawBitmapSafe(canvas,chuButton,chuPoint.x,chuPoint.y,null);
                            }
                        }
                        if (!MainUI.instance.gameState.handEnabled)
                        {
                            if (this.selectedIndex == 7)
                            {
                                drawBitmapSafe(canvas, chuButtonDown, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                            }
                            else
                            {
                                drawBitmapSafe(canvas, chuButton, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                            }
                            if (selectedIndex == 6)
                            {
                                drawBitmapSafe(canvas,backButtonDown,chuPoint.x,chuPoint.y,null);
                            }
                            else
                            {
                                drawBitmapSafe(canvas,backButton,chuPoint.x,chuPoint.y,null);
                            }
                        }
                    }
                    break;
                }
                // With no chu yet, the buttons are drawn without checking IsWaiting, using the
                // same image swap.
                if (MainUI.instance.gameState.handEnabled)
                {
                    if (this.selectedIndex == 7)
                    {
                        drawBitmapSafe(canvas, backButtonDown, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                    }
                    else
                    {
                        drawBitmapSafe(canvas, backButton, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                    }
                    if (selectedIndex == 6)
                    {
                        drawBitmapSafe(canvas,chuButtonDown,chuPoint.x,chuPoint.y,null);
                    }
                    else
                    {
                        drawBitmapSafe(canvas,chuButton,chuPoint.x,chuPoint.y,null);
                    }
                }
                if (!MainUI.instance.gameState.handEnabled)
                {
                    if (this.selectedIndex == 7)
                    {
                        drawBitmapSafe(canvas, chuButtonDown, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                    }
                    else
                    {
                        drawBitmapSafe(canvas, chuButton, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                    }
                    if (selectedIndex == 6)
                    {
                        drawBitmapSafe(canvas,backButtonDown,chuPoint.x,chuPoint.y,null);
                        break;
                    }
                    drawBitmapSafe(canvas,backButton,chuPoint.x,chuPoint.y,null);
                }
                break;
            }
            // State 19 draws diCards as in state 13, then the tricks with per-seat nudges: seat 0
            // half a card down, seat 2 half a card up, seat 1 half a card right and seat 3 a full
            // card left. lightIconMark overlays are off for the whole case and restored at its
            // end.
            case 19:
            {
                drawLightMarks = false;
                MainUI.instance.GetDiCards(diCards);
                int addX = cardWidth / spacingDivisor;
                int beginX = (rightTableOffset - leftTableOffset - cardWidth - addX * 7) / 2;
                int beginY = (bottomTableOffset - topTableOffset - cardHeight * 5 / 2) / 2 + cardHeight / 2;
                drawPlainRow(canvas, diCards, 0, 8, beginX, beginY, addX);
                int chuSize = MainUI.instance.GetFirstChuPockerSize();
                if (chuSize > 0)
                {
                    int chuAddX = cardWidth / spacingDivisor;
                    int chuLength = cardWidth + (chuSize - 1) * chuAddX;
                    for (int seatIndex = 0; seatIndex < 4; seatIndex++)
                    {
                        int offsetY = seatIndex == 0 ? cardHeight / 2 : 0;
                        int offsetX = seatIndex == 1 ? cardWidth / 2 : 0;
                        if (seatIndex == 2)
                        {
                            offsetY = -cardHeight / 2;
                        }
                        if (seatIndex == 3)
                        {
                            offsetX = -cardWidth;
                        }

                        drawChuCards(canvas, seatIndex,
                                startPoints[seatIndex].x - chuLength / 2 + offsetX,
                                startPoints[seatIndex].y + offsetY,
                                chuAddX);

                        if (MainUI.instance.GetCurBitPeopleIndex() == seatIndex)
                        {
                            drawBitmapSafe(canvas, turnMarker, startPoints[seatIndex].x + offsetX,
                                    startPoints[seatIndex].y + cardHeight - rowSpacing + offsetY, null);
                        }
                        if (!MainUI.instance.IsWaiting() || seatIndex != 0)
                        {
                            continue;
                        }

                        // Only the chu image is drawn here, at the tiZhi spot.
                        if (this.selectedIndex == 7)
                        {
                            drawBitmapSafe(canvas, chuButtonDown, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                        }
                        else
                        {
                            drawBitmapSafe(canvas, chuButton, tiZhiButtonPoint.x, tiZhiButtonPoint.y, null);
                        }
                    }
                }
                drawLightMarks = true;
                break;
            }
            // State 20 shows the previous round from GetBakChuCards and centres each row on its
            // start point. The row length counts sideLength rather than cardWidth for the first
            // card.
            case 20:
            {
                int addX = cardWidth / spacingDivisor;
                int tiZhiLength = sideLength + (MainUI.instance.GetBakFirstChuPockerSize() - 1) * addX;
                int center = startPoints[2].x - tiZhiLength / 2;
                drawBakChuCards(canvas, 2, center, startPoints[2].y, addX);
                center = startPoints[1].x - tiZhiLength / 2;
                drawBakChuCards(canvas, 1, center, startPoints[1].y, addX);
                center = startPoints[3].x - tiZhiLength / 2;
                drawBakChuCards(canvas, 3, center, startPoints[3].y, addX);
                center = startPoints[0].x - tiZhiLength / 2;
                drawBakChuCards(canvas, 0, center, startPoints[0].y, addX);
                break;
            }
            default:
                break;
        }
        // The header needs a zhuang seat from 0 to 3 and is never drawn on the menu screen.
        // drawScore runs before drawLightLabel, which relies on the text size drawScore leaves.
        int index = MainUI.instance.GetZhuangIndex();
        if(index >= 0 && index <= 3 && MainUI.instance.gameState.backgroundIndex != -1)
        {
            drawZhuangNumbers(canvas);
            drawScore(canvas);
            drawLightLabel(canvas);
        }
    }

    /**
     * Draws count_i hand cards from buffer[start_i], left to right at step addX, and returns the x
     * after the last step. Tipped cards rise by selectLift under selectMask. flags 1 draws faces
     * with drawFaceCard, flags 2 with drawFaceCardUp, and any other value draws no faces. A card
     * whose GetImgIndex is negative leaves an empty step.
     */
    int drawCardRow(Canvas canvas, byte[] buffer, int start_i, int count_i, int beginX,
                     int beginY, int addX, int flags)
    {
        int i = 0;
        while (i < count_i)
        {
            MainUI ui = MainUI.instance;
            int end_i = i + start_i;
            int imgIndex = ui.GetImgIndex(buffer[end_i]);
            if (imgIndex > -1)
            {
                if (flags == 1)
                {
                    if (isTip(end_i))
                    {
                        if (isValidIndex(end_i, buffer))
                        {
                            drawFaceCard(canvas, buffer[end_i], imgIndex, beginX, beginY - selectLift);
                            canvas.drawBitmap(selectMask, beginX, beginY - selectLift, null);
                        }
                    }
                    else if (isValidIndex(end_i, buffer))
                    {
                        drawFaceCard(canvas, buffer[end_i], imgIndex, beginX, beginY);
                    }
                }
                if (flags == 2)
                {
                    if (isTip(end_i))
                    {
                        if (isValidIndex(end_i, buffer))
                        {
                            drawFaceCardUp(canvas, buffer[end_i], imgIndex, beginX, beginY - selectLift);
                            canvas.drawBitmap(selectMask, beginX, beginY - selectLift, null);
                        }
                    }
                    else if (isValidIndex(end_i, buffer))
                    {
                        drawFaceCardUp(canvas, buffer[end_i], imgIndex, beginX, beginY);
                    }
                }
            }
            // x advances before the touched-card check, so inside that check the card just drawn
            // starts at beginX - addX.
            beginX += addX;
            // Highlight cards currently touched by the user
            for (int ti : MainUI.instance.panelView.touchedCards)
            {
                if (end_i != ti)
                {
                    continue;
                }
                this.strokePaint.setStrokeWidth(50);
                int oftTop = 0;
                if ((count_i - 1) - (ti - start_i) == 0)
                {
                    if (isTip(end_i))
                    {
                        oftTop = beginY - selectLift;
                    }
                    else
                    {
                        oftTop = beginY;
                    }
                    RectF rectF = new RectF(beginX - addX, oftTop, beginX - addX + cardWidth, oftTop + cardHeight);
                    this.strokePaint.setStyle(Paint.Style.FILL);
                    this.strokePaint.setARGB(200, 128, 138, 135);
                    canvas.drawBitmap(this.selectMask, rectF.left, rectF.top, null);
                }
                else
                {
                    if (isTip(end_i))
                    {
                        oftTop = beginY - selectLift;
                    }
                    else
                    {
                        oftTop = beginY;
                    }
                    RectF rectF2 = new RectF(beginX - addX, oftTop, beginX - addX + cardWidth, oftTop + cardHeight);
                    this.strokePaint.setStyle(Paint.Style.FILL);
                    this.strokePaint.setARGB(200, 128, 138, 135);
                    canvas.drawBitmap(this.selectMask, rectF2.left, rectF2.top, null);
                }
            }
            i++;
        }
        return beginX;
    }

    // Draws a row of face-up cards, skipping indices outside the buffer
    int drawPlainRow(Canvas canvas, byte[] buffer, int start_i, int count_i, int beginX,
                     int beginY, int addX)
    {
        for (int i = 0; i < count_i; i++)
        {
            int end_i = i + start_i;
            // Out-of-range indices draw nothing and do not advance x; a negative image index still
            // advances x, leaving a gap.
            if (this.isValidIndex(end_i, buffer))
            {
                int imgIndex = MainUI.instance.GetImgIndex(buffer[end_i]);
                if (imgIndex > -1)
                {
                    drawFaceCardUp(canvas, buffer[end_i], imgIndex, beginX, beginY);
                }
                beginX += addX;
            }
        }
        return beginX;
    }

    public void drawCardBack(Canvas canvas, int x, int y)
    {
        drawBitmapSafe(canvas, cardBack, x, y, null);
    }

    /**
     * Fetches one seat's cards from the previous round into lastTrickCards and draws them face up.
     * The returned count sets the row length, and drawPlainRow skips indices past the 25-slot
     * buffer.
     */
    void drawBakChuCards(Canvas canvas, int seat_i, int beginX, int beginY, int addX)
    {
        int count_i = MainUI.instance.GetBakChuCards(seat_i, lastTrickCards);
        drawPlainRow(canvas, lastTrickCards, 0, count_i, beginX, beginY, addX);
    }

    /**
     * Lays out and draws seat 0's hand in two rows, the upper from primaryRowCount and the lower
     * from the rest. Then it draws the backs of seats 2, 3 and 1 and the self score. It also
     * records each row's x, y and spacing in fields.
     */
    void drawHands(Canvas canvas)
    {
        int maxSpacing = cardWidth * 2 / 3;
        // primaryRowY is reset here to 1.6 card heights above the bottom. drawScore and
        // drawLightLabel run after this in drawAll and read this value.
        int beginY = this.primaryRowY = (int) (bottomTableOffset - cardHeight * 1.6);
        int rowCount = this.primaryRowCount;
        if (rowCount > 0)
        {
            if (1 == rowCount)
            {
                primaryRowSpacing = cardWidth;
            }
            else
            {
                // Cards spread across the table but are never further apart than two thirds of a
                // card. For 12 cards, (1848 - 180) / 11 = 151 is capped to 120, and beginX = (1668
                // - 1320) / 2 + 36 = 210.
                primaryRowSpacing = (rightTableOffset - leftTableOffset - cardWidth) / (rowCount - 1);
            }
            if (primaryRowSpacing > maxSpacing)
            {
                primaryRowSpacing = maxSpacing;
            }
            int beginX = primaryRowX = (rightTableOffset - leftTableOffset - cardWidth - (rowCount - 1) * primaryRowSpacing) / 2
                    + leftTableOffset;
            drawCardRow(canvas, cardsBuffer, 0, rowCount, beginX, beginY, primaryRowSpacing, 1);
        }
        else
        {
            // rowCount is also the lower row's start index, so it must be 0 when the upper row is
            // empty.
            rowCount = 0;
        }
        // The lower row sits one card height above the bottom edge.
        int secondY = this.secondaryRowY = bottomTableOffset - cardHeight;
        int secondCount = this.secondaryRowCount;
        if (1 == secondCount)
        {
            secondaryRowSpacing = cardWidth;
        }
        else
        {
            secondaryRowSpacing = (rightTableOffset - leftTableOffset - cardWidth) / (secondCount - 1);
        }
        if (secondaryRowSpacing > maxSpacing)
        {
            secondaryRowSpacing = maxSpacing;
        }
        int secondX = secondaryRowX = (rightTableOffset - leftTableOffset - cardWidth - (secondCount - 1) * secondaryRowSpacing) / 2
                + leftTableOffset;
        drawCardRow(canvas, cardsBuffer, rowCount, secondCount, secondX, secondY, secondaryRowSpacing, 2);
        // Seat 2's backs use a step sized for 25 cards across the table width less two fifths and
        // one card back, and the row is centred. In the example, fifth is 369 and addX is (1848 -
        // 135 - 738) / 24 = 40.
        int fifth = (rightTableOffset - leftTableOffset) / 5;
        int addX = (rightTableOffset - leftTableOffset - sideLength - fifth * 2) / 24;
        drawBackCards(canvas, 2, leftTableOffset + (rightTableOffset - leftTableOffset - sideLength - addX * 24) / 2,
                topTableOffset, addX);
        // The side columns start a row below the top and step so that 25 backs fill two thirds of
        // the height down to primaryRowY, less 2 pixels per step.
        int sideHeight = (primaryRowY - topTableOffset) * 2 / 3;
        int addY = (sideHeight - rowSpacing) / 24 - 2;
        drawSideBacks(canvas, 3, leftTableOffset, topTableOffset + rowSpacing, addY);
        drawSideBacks(canvas, 1, rightTableOffset - sideLength, topTableOffset + rowSpacing, addY);
        outlinePaint.setTextSize(cardHeight / 4);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setFakeBoldText(true);
        // The score label sits just above the upper row, or above the lower row when the upper row
        // is empty.
        if (primaryRowCount > 0)
        {
            canvas.drawText("积分:" + MainUI.instance.selfScore, leftTableOffset,
                    primaryRowY - 2, textPaint);
        }
        else
        {
            canvas.drawText("积分:" + MainUI.instance.selfScore, leftTableOffset,
                    secondaryRowY - 2, textPaint);
        }
    }

    /**
     * Fetches one seat's current chu cards into lastTrickCards and draws them face up. The buffer
     * is shared, so each seat's draw must finish before the next fetch; the sequential calls in
     * drawAll keep that order.
     */
    void drawChuCards(Canvas canvas, int seat_i, int beginX, int beginY, int addX)
    {
        int count_i = MainUI.instance.GetChuCards(seat_i, lastTrickCards);
        drawPlainRow(canvas, lastTrickCards, 0, count_i, beginX, beginY, addX);
    }

    /**
     * Adds absIndex to tipIndices, or removes it if present, and ignores indices outside seat 0's
     * current card count. remove is called with the int position, so the entry at index_i is
     * removed, not an element equal to it.
     */
    void toggleTip(int absIndex)
    {
        boolean foundValueInList = false;
        int curCardCount = MainUI.instance.GetCardCount(0);
        if(absIndex < 0 || absIndex >= curCardCount)
        {
            return;
        }
        for (int index_i = 0; index_i < tipIndices.size(); index_i++)
        {
            if(tipIndices.get(index_i) == absIndex)
            {
                tipIndices.remove(index_i);
                foundValueInList = true;
                break;
            }
        }
        if (!foundValueInList)
        {
            tipIndices.add(absIndex);
        }
    }
}
