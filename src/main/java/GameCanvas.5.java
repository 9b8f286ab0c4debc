import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, and drawing goes through graphics, which must be set before any draw method
 * runs. Layout constants assume a 240-pixel-wide screen.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static String[] typeNames = null;
    static int[] cardTypes;
    static int[] primaryStats;
    static int[] secondaryStats;
    static String[] cardNames = null;
    static String[] cardDescriptions = null;
    static int[] cardRatings;
    public static int gameMode = 0;
    static int lineHeight = 22;
    static int cellSize = 2;
    private static int[] disabledItems;
    private static int drawPhase;
    static String[][] textCache;
    static int[][] cardValues;
    static int cursorIndex;
    static String[] texts;
    static String[] hintTexts;
    static String[] secondaryTexts = null;

    static int cursorIndex3;
    static int instructionScrollIndex;
    static String[] instructionLines;

    public static int sceneCounter;
    private static int nextState;

    private static int bonus;
    private static int soundVolume;

    static int keyState2;
    static int heldKeys;
    static int screenCurrent;
    public static int selectedIndex;
    public static int focusIndex;

    private static Thread gameThread;
    private static Player[] players;
    static Graphics graphics;

    public static ItemList menuFont;
    public static ItemList smallFont;
    public static ItemList bigFont;
    public static ItemList logoSprite;
    private static ItemList effectPlayer;
    private static ItemList loadLayer;
    public static ItemList bannerLayer;
    public static ItemList iconAtlas;
    public static ItemList spriteSource;
    public static String listTitle;

    private static void updateHelpScroll() {
        // This key leaves the help screen and clears the split lines, so they are rebuilt on the
        // next visit.
        if ((keyState2 & 32768) != 0) {
            enterPlayState(false);
            cursorIndex3 = 0;
            instructionLines = null;
            resetClip();
            return;
        }

        // Keys in mask 2304 raise the scroll step up to 8 pixels per frame. Keys in 1028 lower it
        // down to 1.
        if ((keyState2 & 2304) != 0) {
            cellSize++;
            if (cellSize > 8) {
                cellSize = 8;
            }
        } else if ((keyState2 & 1028) != 0) {
            cellSize--;
            if (cellSize < 1) {
                cellSize = 1;
            }
        }

        // cursorIndex3 at 0 means the scroll must be set up. Any higher value means scrolling is
        // under way, and it then counts frames.
        if (cursorIndex3 == 0) {

            if (instructionLines == null) {
                String remaining = textCache[1][192];
                int maxIndex = (remaining = remaining.toUpperCase()).length();
                int lineCount = 0;
                for (int i3 = 0; i3 < maxIndex; i3++) {
                    if (remaining.charAt(i3) == '\n') {
                        lineCount++;
                    }
                }

                instructionLines = new String[lineCount + 1];
                // The last pass finds no newline, so indexOf gives -1 and substring throws. The
                // catch stores the leftover tail as the final line. For "A\nB", lineCount is 1,
                // the array holds 2 entries, and they become "A" and then "B".
                for (int i3 = 0; i3 < instructionLines.length; i3++) {
                    try {
                        int i4 = remaining.indexOf("\n");
                        instructionLines[i3] = remaining.substring(0, i4);
                        remaining = remaining.substring(i4 + 1);
                    } catch (Exception e) {
                        instructionLines[lineCount] = remaining;
                    }
                }
            }

            cursorIndex = -200;
            cursorIndex3 = 1;
            instructionScrollIndex = 0;

            // Line spacing is kept at no less than the font height plus 5.
            if (lineHeight < menuFont.getHeight() + 5) {
                lineHeight = menuFont.getHeight() + 5;
            }
        } else {

            // A full redraw paints the dialog first and then clips. Otherwise only the text area
            // is repainted.
            if (needsRedraw) {
                resetClip();
                drawBackground();
                drawDialog(textCache[1][13], 2, -1, null);
                graphics.setClip(0, 90, 240, 200);
                needsRedraw = false;
            } else {
                graphics.setClip(0, 90, 240, 200);
                drawBackground();
            }

            // Five lines are drawn from the window start, so the help text needs at least five
            // lines.
            for (int i4 = instructionScrollIndex; i4 < instructionScrollIndex + 5; i4++) {
                smallFont.drawString(graphics, instructionLines[i4], 120, 90 + (lineHeight * i4) - cursorIndex, 17);
            }

            cursorIndex += cellSize;
            if (200 + cursorIndex > lineHeight * 5) {
                // With lineHeight 22 and cursorIndex 10 this gives 210 / 22 - 5 = 4. The window is
                // clamped so that five lines always remain to draw.
                instructionScrollIndex = (200 + cursorIndex) / lineHeight - 5;
                if (instructionScrollIndex >= instructionLines.length - 5) {
                    instructionScrollIndex = instructionLines.length - 5;
                }

                // Once the last line has moved a full line above the top, the state drops to 0 and
                // returns without the increment. The next call then restarts from -200 and reuses
                // the lines already split.
                if (cursorIndex >= lineHeight * instructionLines.length) {
                    cursorIndex3 = 0;
                    instructionScrollIndex = 0;
                    return;
                }
            }
        }
        cursorIndex3++;
    }

    private static void drawBackground() {
        for (int i = 0; i < 320; i++) {
            // Only the blue channel varies, from 100 at the top to 249 at row 319; row 160 gets
            // 175.
            graphics.setColor(100 + ((i * 150) / 320));
            graphics.fillRect(0, i, 240, 1);
        }
    }

    private static ItemCursor cardImage;
    private static ItemCursor panelB;
    private static ItemCursor panelA;
    private static ItemCursor cursorSpriteB;

    private static void drawPortraitFrame(ItemCursor cursor, int x, int y) {
        fillColorRect(16777215, x, y, 35, 50);
        fillColorRect(7631988, x + 1, y + 1, 33, 48);

        // The clip keeps the sprite inside the inner rectangle. The resetClip afterwards is
        // needed, or later draws would be cut.
        graphics.setClip(x + 1, y + 1, 33, 48);
        cursor.advance(x + 16, y + 44);
        resetClip();
    }

    private static void drawPlayerCard(ItemCursor cursor, int i, String parent, int color, int i6, int i7, boolean compact, boolean optional, boolean anim) {
        int x = i6;
        int y = i7;

        // Both layouts take the portrait position before i6 and i7 advance. The compact layout
        // pins it to x 2, or to x 203 for the right column.
        if (!compact) {
            if (anim) {

                drawButton(10003877, color, cardNames[i], i6, i7, 100, 112, 12, smallFont, 1, 6, false);
                i7 += 14;
                i6 += 2;

                drawTextBox(parent, i6, i7 + 1, 50, 10, 6052956, smallFont, 1, 6);
                i7 += 14;
                i6 += 37;

                drawTextBox(typeNames[cardTypes[i]], i6 + 1, i7 + 3, 58, 11, 6052956, menuFont, 0, 6);
                bigFont.drawFrame(graphics, 11 + cardTypes[i], 0, i6 + 38, i7 + 5);
                i7 += 12;

                drawTextBox(primaryStats[i] + getText(0, 28), i6 + 1, i7 + 3, 58, 11, 6052956, menuFont, 0, 6);
                i7 += 12;

                drawTextBox(secondaryStats[i] + getText(0, 29), i6 + 1, i7 + 3, 58, 11, 6052956, menuFont, 0, 6);
                i7 += 24;

                i6 -= 36;
                drawTextBox(cardDescriptions[i], i6, i7 + 3, 95, 22, 6052956, logoSprite, 0, 6);
                i7 += 24;

                fillColorRect(6052956, i6, i7, 95, iconAtlas.getFrameWidth(iconAtlas.getFrameId(7, 0)) + 2);
            }

            x += 2;
            y += 29 - 1;
        } else {

            if (optional) {
                x = 2 + 201;
                y = i7 + 2;
            } else {
                x = 2;
                y = i7 + 2;
            }

            if (anim) {
                drawButton(10003877, color, cardNames[i], i6 - 1, i7 + 2, 78, 76, 14, smallFont, 1, 6, false);
                i7 += 21;
                i6++;

                drawTextBox(parent, i6 - 1, i7, 76, 11, 6052956, smallFont, 0, 6);
                bigFont.drawFrame(graphics, 11 + cardTypes[i], 0, i6 + 39 + 12, i7 + 2);
                i7 += 15;

                drawTextBox(primaryStats[i] + getText(0, 28), i6 - 1, i7, 76, 11, 6052956, smallFont, 0, 6);
                i7 += 15;

                drawTextBox(secondaryStats[i] + getText(0, 29), i6 - 1, i7, 76, 11, 6052956, smallFont, 0, 6);
                i7 += 16;
            }
        }

        if (anim) {
            // One icon is drawn per rating point, each spaced one pixel wider than the icon.
            for (int i8 = 0; i8 < cardRatings[i]; i8++) {
                iconAtlas.drawFrame(graphics, 7, 0, i6 + 5 + i8 * (iconAtlas.getFrameWidth(iconAtlas.getFrameId(7, 0)) + 1), i7 + 6);
            }
        }

        // The portrait and sprite update run on every call, even when anim is false, so the sprite
        // keeps moving while the text is left as drawn.
        drawPortraitFrame(cursor, x, y);
        updateSprite(cursor);
    }

    private static void playEffect(int i, int i2) {
        // Both layers are kept on the same sequence and variant.
        effectPlayer.setSequence(spriteSource.getSequence(i), i2, null);
        loadLayer.setSequence(spriteSource.getSequence(i), i2, null);
    }

    private static void setSoundVolume(int level) {
        effectPlayer.setPalette(level);
        loadLayer.setPalette(level);
    }

    private static void updateSprite(ItemCursor cursor) {
        // With no source, or after the sequence wrapped, the cursor returns to idle item 0 and
        // waits a random 12 to 36 ticks.
        if (cursor.source == null || cursor.wrapped) {
            cursor.reset(effectPlayer, 0, 0);
            cursor.count = randomRange(12, 36);
            return;
        }
        // When the countdown ends, idle moves to item 1 or 2. Items 1 and 2 each pick one of two
        // loadLayer sequences, with the count set to 0.
        if (cursor.limit >= 0 && --cursor.count <= 0) {
            int i;
            if ((i = cursor.itemIndex) == 0) {
                cursor.reset(effectPlayer, randomRange(0, 1) == 0 ? 1 : 2, 0);
                cursor.count = randomRange(12, 24);
                return;
            }

            if (cursor.itemIndex == 1) {
                i = randomRange(0, 1) == 0 ? 5 : 11;
            } else {
                i = randomRange(0, 1) == 0 ? 4 : 10;
            }

            cursor.reset(loadLayer, i, -1);
            cursor.count = 0;
        }
    }

    private static void drawSpinner(int i, int i2, int i3, int i4) {
        fillColorRect(6052956, 25, i, 190, 47);

        menuFont.setPalette(1);
        // The side bands lighten toward the screen edges. At i5 0 (x 25 and 215) the grey is 92,
        // and at i5 25 (x 0 and 240) it is 167.
        for (int i5 = 25; i5 >= 0; i5--) {
            int i6 = i5 * 3;
            int i7;
            if ((i7 = 92 + i6) > 255) {
                i7 = 255;
            }
            int i8;
            if ((i8 = 92 + i6) > 255) {
                i8 = 255;
            }
            int i9;
            if ((i9 = 92 + i6) > 255) {
                i9 = 255;
            }
            graphics.setColor(i7, i8, i9);
            graphics.drawLine(215 + i5, i, 215 + i5, i + 46);
            graphics.drawLine(25 - i5, i, 25 - i5, i + 46);
        }

        bigFont.drawFrame(graphics, 32, 0, 6, i + 25);
        bigFont.drawFrame(graphics, 33, 0, 234, i + 25);
        int i10 = i + 25 + 1;
        for (int i11 = 0; i11 < 5; i11++) {
            // Adding 10 keeps the modulo non-negative when i2 is below 2. With i2 at 0 the five
            // slots show frames 8, 9, 0, 1, 2, and the middle slot always shows i2.
            int i12 = (0 + (i11 + i2 - 2 + 10)) % 10;
            int i13;
            bigFont.drawFrame(graphics, i12, 0, i13 = 37 + i11 * 40, i10);
            // The marker on frame i3 is drawn only on screen 13.
            if (screenCurrent == 13 && i3 != -1 && i12 == i3) {
                iconAtlas.drawFrame(graphics, 4, 0, i13, i10);
            }
        }

        graphics.setColor(i4);
        graphics.drawRect(99, i - 1, 41, 50);
        graphics.drawRect(100, i, 39, 48);
        graphics.drawRect(101, i + 1, 37, 46);
        menuFont.setPalette(0);
    }

    private static void drawTitleBar(String i) {
        graphics.setColor(16086787);
        graphics.fillRect(0, 31, 240, 22);

        int b = smallFont.getPalette();
        // The palette alternates every five scenes: 0 for counters 0 to 4, then 1 for 5 to 9. The
        // previous palette is restored afterwards.
        smallFont.setPalette((sceneCounter % 10) / 5);
        smallFont.drawString(graphics, i, 120, 37, 17);
        smallFont.setPalette(b);
    }

    private static int drawPhase2;
    private static int drawPhase3;
    public static int drawFlag;
    public static int firstRoll;
    public static int cursorX;

    public static int frameCounter;
    public static int livesLeft;
    public static int activeSlot;
    public static int[] board;
    public static byte[] courtLayout;
    public static byte[][] cellLinks;
    public static int matchWins;
    public static int elapsed;
    public static int bufferLength;
    static int pendingState;
    public static int[] itemCursor;
    public static boolean needsRedraw;

    private static void updateMenu() {
        int i = handleListInput(false, -1, -1);

        // -2 from the list leaves this screen for the stats screen.
        if (i == -2) {
            clearList();
            prepareStatsScreen();
            setSoundVolume(0);
            return;
        }

        if (i >= 0 && focusIndex >= 0) {
            if (isLargeBoard() && selectedIndex != 6) {
                if (drawPhase == -1) {
                    drawPhase = i;
                }

                int i2;
                // On the large board picks fill itemCursor in order. The pick that would fill its
                // last slot goes to livesLeft instead and starts the game.
                if ((i2 = indexOfFreeSlot(itemCursor)) == itemCursor.length - 1) {

                    firstRoll = itemCursor[0];
                    frameCounter = itemCursor[1];
                    cursorX = itemCursor[2];
                    livesLeft = i;
                    clearList();
                    startNewGame();
                    return;
                }

                itemCursor[i2] = i;
                // -3 marks that the shown choice changed, so the full scene below is redrawn.
                i = -3;

                // the list setup may move the focus, so it is kept across the call
                int qty = focusIndex;
                setList(2, getTextRange(1, 53, 62), getText(1, 30), itemCursor);
                focusIndex = qty;
                advanceSelection();
            } else {
                // A second pick is needed for mode 4 on any board and for mode 6 on the large
                // board. The first pick is kept in drawPhase and disabled, so the second cannot
                // repeat it.
                if (drawPhase != -1 || ((!isLargeBoard() || selectedIndex != 6) && selectedIndex != 4)) {
                    if (selectedIndex == 6) {
                        // On the small board mode 6 takes a single pick, which moves into
                        // drawPhase and leaves no second card.
                        if (!isLargeBoard()) {
                            drawPhase = focusIndex;
                            focusIndex = -1;
                        }
                        assignSlots(cellMask(remainingRows()), drawPhase, focusIndex);
                        clearList();
                        enterResultState(true);
                        return;
                    }

                    firstRoll = drawPhase;
                    cursorX = focusIndex;
                    clearList();
                    startNewGame();
                    return;
                } else {
                    drawPhase = i;
                    i = -3;
                    disabledItems = new int[]{drawPhase};
                    advanceSelection();
                }
            }
        }

        if (i == -3) {
            if (!isLargeBoard() || selectedIndex != 4) {
                if (drawPhase == -1) {
                    playEffect(focusIndex, 0);
                } else {
                    playEffect(focusIndex, 1);
                }
            } else {
                int i3;
                if ((i3 = indexOfFreeSlot(itemCursor)) != -1) {
                    playEffect(focusIndex, i3);
                }
            }
        }

        int i6 = 31;

        if (needsRedraw || i == -3) {
            drawDialogScene(listTitle, 2, 3);
        }

        if (isLargeBoard() && selectedIndex == 4) {
            for (int i12 = 0; i12 < 4; i12++) {
                int i13 = focusIndex;
                boolean i14 = i12 > 1;
                String pileText = i12 > 0 ? getText(0, 11) : getText(0, 12);
                ItemCursor character = cardImage;
                switch (i12) {
                    case 1:
                        character = panelB;
                        break;
                    case 2:
                        character = panelA;
                        break;
                    case 3:
                        character = cursorSpriteB;
                        break;
                    default:
                        break;
                }

                boolean right;
                if (i12 == 0) {
                    if (itemCursor[0] != -1) {
                        i13 = itemCursor[0];
                    }
                } else {
                    // A card appears only once the slot before it is filled, so the grid grows by
                    // one card per pick.
                    if (itemCursor[i12 - 1] == -1) {
                        break;
                    }
                    if (itemCursor[i12] != -1) {
                        i13 = itemCursor[i12];
                    }
                    if (i12 > 1 && (needsRedraw || i == -3)) {
                        fillColorRect(16086787, 0, 192, 240, 11);
                        fillColorRect(6052956, 0, 193, 240, 9);

                        smallFont.setPalette(1);
                        smallFont.drawString(graphics, getText(0, 13), 120, 194, 17);
                    }
                }

                // The palette is set per card before drawing, so each of the four cards gets its
                // own colours.
                setSoundVolume(i12);
                if (i12 == 1) {
                    i6 = 32;
                } else if (i12 >= 2) {
                    i6 = 33;
                }

                boolean b = i12 % 2 == 1;
                int i15 = 16086787;
                right = i12 == 2 || i12 == 3;
                if (right) {
                    i15 = 12058624;
                }

                // Odd slots go to the right column at x 122. Slots 2 and 3 go to the lower row at
                // y 211 and use the second side's colour.
                drawPlayerCard(character, i13, pileText, i15, b ? 122 : 40, 110 + (i14 ? 101 : 0), true, b, needsRedraw || i == -3);
            }
        } else {

            if (needsRedraw || i == -3) {
                int i16 = focusIndex;
                int i17;
                // Once a first pick exists, it fills the first stats column and the current focus
                // fills the second.
                if ((i17 = -1) != -1 || drawPhase != -1) {
                    i16 = drawPhase;
                    i17 = focusIndex;
                }

                drawStatsPanel(61, 221, cardValues[i16], i17 == -1 ? null : cardValues[i17]);
            }

            for (int i18 = 0; i18 < 2; i18++) {
                int i19 = focusIndex;

                int b3 = 8;
                String pileText = getText(0, 12);
                ItemCursor character = cardImage;
                if (i18 == 0) {
                    if (drawPhase != -1) {
                        i19 = drawPhase;
                    }

                    setSoundVolume(0);
                } else {
                    if (drawPhase == -1) {
                        break;
                    }

                    b3 = 132;
                    character = panelB;
                    pileText = getText(0, 11);
                    setSoundVolume(1);

                    smallFont.setPalette(1);
                    if ((needsRedraw || i == -3) && selectedIndex != 6) {
                        fillColorRect(6052956, 108, 151, 45, 24);
                        smallFont.drawString(graphics, getText(0, 13), 120, 158, 17);
                    }
                }

                if (i18 == 1) {
                    if (selectedIndex != 6) {
                        i6 = 33;
                    } else {
                        i6 = 32;
                    }
                }

                int i23 = 16086787;
                boolean b5 = i18 == 1 && selectedIndex != 6;
                if (b5) {
                    i23 = 12058624;
                }

                if (!isLargeBoard() && selectedIndex == 6) {
                    b3 = 70;
                }
                drawPlayerCard(character, i19, pileText, i23, b3, 107, false, false, needsRedraw || i == -3);
            }
        }

        if (needsRedraw || i == -3) {
            // The frame colour follows the title: the second side's colour is used when the title
            // index is 33.
            drawSpinner(55, focusIndex, drawPhase, i6 != 33 ? 16086787 : 12058624);
        }

        drawTitleBar(getText(1, i6));
        needsRedraw = false;
    }

    private static int indexOfFreeSlot(int[] array) {
        for (int i = 0; i < array.length; i++) {
            // -1 marks a free slot. A full array gives -1.
            if (array[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    //<editor-fold defaultstate="collapsed" desc="MENU MANAGER">
    static String getOptionLabel(int i, int i2, int i3) {
        // A link of -1 means the row shows a card name. Otherwise it shows the text pair.
        return i2 == -1 ? cardNames[i] : texts[i2] + hintTexts[i3];
    }

    private static void drawOptionList(int i, int i2, int i3, int i4, int i5) {
        fillColorRect(10003877, i, i2, 114, 5 + i5 * 20);

        int i6 = 0;
        for (int i7 = 0; i7 < i5; i7++) {

            int i8;
            if (isLargeBoard()) {
                // On the large board the rows alternate one pixel down and one pixel up.
                i8 = i2 + (i7 * 20) + (i7 % 2 == 0 ? 1 : -1);
            } else {
                i8 = i2 + (i7 * 20);
            }

            String i9 = null;
            // The row being chosen shows card i4 in a yellow frame. Filled rows show their label,
            // and empty rows get only a plain bar.
            if (i7 == i3) {
                i9 = cardNames[i4];

                graphics.setColor(255, 255, 0);
                graphics.drawRect((i + 3) - 1, (i8 + 5) - 1, 109, 16);
                graphics.setColor(16086787);
            } else if (board[i7] != -1) {
                i9 = getOptionLabel(board[i7], cellLinks[i7][0], cellLinks[i7][1]);
                graphics.setColor(16086787);
            } else {
                graphics.setColor(6052956);
            }

            graphics.fillRect(i + 3, i8 + 5, 108, 15);
            // The activeSlot row also gets a right-aligned label at the box edge.
            if (i7 == activeSlot) {
                menuFont.setPalette(1);
                menuFont.drawString(graphics, getText(0, 12), (i + 114) - 3, i8 + 5 + 5, 8);
                menuFont.setPalette(0);
            }

            if (i9 != null) {
                smallFont.setPalette(0);
                smallFont.drawString(graphics, i9, i + 3 + 2, i8 + 5 + 4, 0);
            }
        }
    }

    private static int[] removeEmptySlots(int[] from) {
        int count = 0;
        for (int i = 0; i < from.length; i++) {
            if (from[i] != -1) {
                count++;
            }
        }

        // This returns null, not an empty array, when every slot is -1.
        if (count == 0) {
            return null;
        }

        int[] result = new int[count];

        int j = 0;
        for (int i = 0; i < from.length; i++) {
            if (from[i] != -1) {
                result[j++] = from[i];
            }
        }

        return result;
    }

    private static int findFreeSlot() {
        int freeCount = 0;
        for (int i = 0; i < 10; i++) {
            if (courtLayout[i] == 0) {
                freeCount++;
            }
        }
        if (freeCount == 0) {
            return -1;
        }

        // The pick is uniform among free cards. With cards 2, 5 and 7 free and pick 1, the result
        // is 5.
        int pick = randomRange(0, freeCount - 1);

        int seen = 0;
        for (int i = 0; i < 10; i++) {
            if (courtLayout[i] == 0) {
                if (seen == pick) {
                    return i;
                }
                seen++;
            }
        }
        return -1;
    }

    private static void assignSlots(int count, int first, int second) {

        // This runs only while activeSlot is unset. The player's own card goes into a random row
        // and is marked used. On the large board the paired row gets a second card that is not yet
        // used.
        if (activeSlot == -1) {
            activeSlot = randomRange(0, count - 1);
            if (first == -1) {
                first = randomRange(0, 9);
            }

            board[activeSlot] = first;
            courtLayout[first] = 1;
            if (isLargeBoard()) {
                if (second == -1) {
                    do {
                        second = randomRange(0, 9);
                    } while (courtLayout[second] != 0);
                }

                board[pairedIndex(activeSlot)] = second;
                courtLayout[second] = 1;
            }
        }

        int rows = elapsed / bufferLength;
        for (int row = 0; row < count; row++) {
            if (board[row] == -1) {

                int free;
                int sa;
                // A roll from 1 to rows above matchWins + 1 gives the row a text pair instead of a
                // card. With rows 4 and matchWins 1, rolls of 3 or 4 do so. The same happens when
                // no free card is left, and then any card index is used. Such rows never mark
                // courtLayout.
                if ((free = findFreeSlot()) == -1 || randomRange(1, rows) > matchWins + 1) {
                    if (free == -1) {
                        free = randomRange(0, 9);
                    }

                    int sb;
                    do {
                        // pick a text pair that no slot uses yet
                        do {
                            sa = randomRange(0, texts.length - 1);
                            sb = randomRange(0, hintTexts.length - 1);

                            int i;
                            for (i = 0; i < cellLinks.length; i++) {
                                if (cellLinks[i][0] == sa && cellLinks[i][1] == sb) {
                                    break;
                                }
                            }

                            if (i == cellLinks.length) {
                                break;
                            }
                        } while (true);

                        // The indices are stored as bytes, so texts and hintTexts must stay under
                        // 128 entries.
                        cellLinks[row][0] = (byte) sa;
                        cellLinks[row][1] = (byte) sb;
                        break;
                    } while (true);
                } else {
                    courtLayout[free] = 1;
                }
                board[row] = free;
            }
        }
    }

    private static void advanceSelection() {

        if (disabledItems == null) {
            return;
        }

        while (true) {
            int i;
            // Focus steps forward, wrapping from 9 to 0, until it is not among disabledItems. This
            // assumes a list of ten entries.
            for (i = 0; i < disabledItems.length && focusIndex != disabledItems[i]; i++) {
            }

            if (i == disabledItems.length) {
                return;
            }

            if (++focusIndex == 10) {
                focusIndex = 0;
            }
        }
    }
    //</editor-fold>

    private static void drawScrollingText(String i) {
        fillColorRect(10003877, 0, 28, 240, 20);

        // The marquee offset advances every second scene and wraps to 0 at the end of the text. At
        // most 35 characters are shown.
        if (sceneCounter % 2 == 0 && ++nextState == i.length()) {
            nextState = 0;
        }

        int i2 = Math.min(nextState + 35, i.length() - 1);
        String i3 = i.substring(nextState, i2);

        menuFont.drawString(graphics, i3, 22, 33, 0);
        iconAtlas.drawFrame(graphics, 0, 0, 0, 0);

        // This centres the title across the 240-pixel width.
        int i4 = (240 - bannerLayer.stringWidth(listTitle)) / 2;
        bannerLayer.drawString(graphics, listTitle, i4, 1, 0);
    }
}
