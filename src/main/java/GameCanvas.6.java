import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static final String[] mimeTypes = {"", "audio/x-wav", "audio/midi", "audio/amr"};
    static String[] labels = null;
    static String[] cardNames = null;
    static String[] texts;
    static int[] cursorPositions;
    static int[][] cardValues;
    static int[][] cardBonuses;
    static int[][] cardLimits;
    static int[] offsets;
    static String[] messages = null;
    static int mode;
    static int[] itemIndexes;
    public static int selectedIndex = 0;
    static int[] buffer;
    static int lineHeight = 22;
    static int cellSize = 2;
    static int cursorX2;
    static int cursorY;
    static int cursorIndex3;
    private static int[] anchorPos;
    private static boolean audioReady;
    private static boolean fullyRevealed;
    private static int pendingInput;
    private static ItemCursor activePanel;
    static byte[][] cachedData;
    static InputStream dataStream;
    private static short[][] levelTable;
    static Graphics graphics;
    private static int cursorIndex2;
    private static int bgOffset;
    private static int lastScreen;
    private static int frame;
    private static int anchorX;
    private static int anchorY;
    private static Player[] players;
    public static final int[] volumeTable;
    public static final int[] yOffsets;
    private static Thread gameThread;
    private static int gameState;
    private static int nextState;
    public static ItemList smallFont;
    public static ItemList courtSprite;
    public static ItemList menuFont;
    public static ItemList bigFont;
    static int keyState2;
    static int screenState;
    public static int[] cursorSlots;
    public static int lives;
    private static int[] disabledItems;
    private static String[] listItems;
    public static String playerName;
    private static int dialogState;
    private static int lastKey;
    private static int[] savedIndices;
    private static int[] cardCounts;
    private static ItemCursor cardImage;
    public static int firstRoll;
    public static int cursorX;
    public static int pickedRow;
    public static int extraE;
    public static int frameCounter;
    public static int scoreTotal;
    public static int bestScore;
    public static int livesLeft;
    public static int bonusValue;
    public static int swapColTarget;
    public static int activeSlot;
    static ItemList[] fonts;
    private static int fadeLevel;
    public static int matchWins;
    public static int[] board;
    public static byte[] courtLayout;
    public static byte[][] cellLinks;
    public static byte[][] gradientTable;
    public static int matchLosses;
    public static int elapsed;
    public static int bufferLength;
    static int characterId;
    static int[][] mapCollision;
    public static boolean needsRedraw;
    static boolean hardMode;
    static String nameInput;
    private static int[][] keyboardChars;
    private static int keyRow;
    private static int keyCol;
    static byte handedness;
    static short damage;
    private static int progress;
    static final byte[] statValues;

    /**
     * listItems.length of 10 means the top-level pick list is shown. Any other length means the
     * sub-list for one slot. Keys 2 and 8 fill every slot or clear every slot.
     */
    private static void updateMenu2() {
        boolean showN = false;
        boolean showPlus = false;
        int cursorIndex = handleListInput(false, -1, -1);
        int cursorChar = lives;
        int freeSlot = indexOfFreeSlot(board);
        if (listItems.length == 10) {
            if (((keyState2 & 2) != 0) && freeSlot >= 0) {
                assignSlots(8, -1, -1);
                freeSlot = -1;
                lives = board[activeSlot];
                cursorChar = lives;
                notifyPlayerState(cursorChar, 0);
                needsRedraw = true;

            } else if ((keyState2 & 8) != 0) {
                for (int slot = 0; slot < board.length; slot++) {
                    int itemIdx = board[slot];
                    if (itemIdx != -1) {
                        // courtLayout marks a card as taken with 1. Clearing a slot must also
                        // reset its mark, or that card stays unavailable.
                        courtLayout[itemIdx] = 0;
                        board[slot] = -1;
                    }
                }
                activeSlot = -1;
                disabledItems = null;
                freeSlot = 0;
                needsRedraw = true;
            }
            if (cursorIndex == -2) {
                resetPicks();
                prepareStatsScreen();
                return;
            }
            if (cursorIndex == -3 && freeSlot >= 0) {
                showPlus = true;
                showN = true;
                notifyPlayerState(lives, 0);
            } else if (cursorIndex >= 0 && lives >= 0) {
                // With every slot filled, confirming leaves the screen instead of opening the
                // sub-list.
                if (freeSlot == -1) {
                    enterResultState(true);
                    lastKey = 1;
                    return;
                }
                pushCursor();
                setList(1, new String[8], getText(1, 30), new int[]{activeSlot});
                lives = freeSlot;
            }
        } else {
            cursorChar = savedIndices[lastKey - 1];
            if (cursorIndex == -2) {
                setList(2, getTextRange(1, 53, 62), getText(1, 30), removeEmptySlots(board));
                popCursor();
            } else if (cursorIndex >= 0 && lives >= 0) {
                board[lives] = savedIndices[lastKey - 1];
                // The first card placed becomes activeSlot, the player's own entrant.
                if (activeSlot == -1) {
                    activeSlot = lives;
                }
                courtLayout[board[lives]] = 1;
                setList(2, getTextRange(1, 53, 62), getText(1, 30), removeEmptySlots(board));
                popCursor();
                refreshCards();
                cursorChar = lives;
                if ((freeSlot = indexOfFreeSlot(board)) == -1) {
                    lives = board[activeSlot];
                    cursorChar = lives;
                    needsRedraw = true;
                } else {
                    showN = true;
                    showPlus = true;
                }
                notifyPlayerState(lives, 0);
            }
        }

        boolean _drawCursor = !(activeSlot == -1 || freeSlot == -1);
        if (needsRedraw) {
            drawDialogScene(playerName, 2, freeSlot == -1 ? 74 : 3);
        }

        if (listItems.length == 10) {
            drawOptionList(125, 102, -1, -1, 8);
        } else {
            drawOptionList(125, 102, lives, cursorChar, 8);
        }
        drawScrollingText(getText(1, 35));
        drawPlayerCard(cardImage, cursorChar, getText(0, !_drawCursor ? 12 : 11), 0xF57703, 3, 102, false, false, (showPlus || needsRedraw));
        if (showPlus || needsRedraw) {
            drawStatsPanel(3, 216, cardValues[cursorChar], null);
        }
        if (showN || needsRedraw) {
            drawSpinner(52, cursorChar, -1, !_drawCursor ? 0xF57703 : 0xB80000);
        }

        needsRedraw = false;
    }

    private static boolean hasScores(int cellIndex) {
        for (int i = 0; i < gradientTable[cellIndex].length; i++) {
            if (gradientTable[cellIndex][i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot 10 always scores 100. Otherwise the score is the five values plus the five bonuses.
     * With half set it is cut to 66 percent, so a sum of 200 becomes 132.
     */
    private static int cardScore(int slotIndex, boolean half) {
        int sum = 0;
        if (slotIndex == 10) {
            return 100;
        }
        for (int i = 0; i < 5; i++) {
            sum += cardValues[slotIndex][i];
            sum += cardBonuses[slotIndex][i];
        }
        if (half) {
            sum = sum * 66 / 100;
        }
        return sum;
    }

    /**
     * Fills in the random results of every pairing in this round's row. playMove then overwrites
     * the player's own pairing with the real result.
     */
    private static void resolveRound(int roundIndex) {
        for (int i = 0; i < gradientTable[roundIndex].length; i += 2) {
            int firstIndex = findWinnerIndex(roundIndex, i);
            int secondIndex = findWinnerIndex(roundIndex, i + 1);
            // On the large board each entrant is a team of two adjacent slots. The index is
            // doubled to reach the first slot, and the partner at index + 1 adds its score.
            if (isLargeBoard()) {
                firstIndex <<= 1;
                secondIndex <<= 1;
            }
            int firstScore = cardScore(board[firstIndex], cellLinks[firstIndex][0] != -1);
            int secondScore = cardScore(board[secondIndex], cellLinks[secondIndex][0] != -1);
            if (isLargeBoard()) {
                firstScore += cardScore(board[firstIndex + 1], cellLinks[firstIndex + 1][0] != -1);
                secondScore += cardScore(board[secondIndex + 1], cellLinks[secondIndex + 1][0] != -1);
            }
            // the winner is drawn at random, weighted by the two scores
            if (randomRange(0, firstScore + secondScore) < firstScore) {
                gradientTable[roundIndex][i] = 2;
            } else {
                gradientTable[roundIndex][i + 1] = 2;
            }
        }
    }

    private static int pairedIndex(int cellIndex) {
        if ((cellIndex & 1) == 0) {
            return cellIndex + 1;
        }
        return cellIndex - 1;
    }

    /**
     * Walks back from roundIndex to the active round, following the child with the higher mark
     * each time. On a tie the even (left) child wins, because the compare is strict.
     */
    private static int findWinnerIndex(int roundIndex, int cellIndex) {
        if (roundIndex == activeRound()) {
            return cellIndex;
        }
        int childIndex = cellIndex << 1;
        if (gradientTable[roundIndex - 1][childIndex] < gradientTable[roundIndex - 1][childIndex + 1]) {
            childIndex++;
        }
        return findWinnerIndex(roundIndex - 1, childIndex);
    }

    /**
     * Converts activeSlot into the player's position in a round's row. It halves once per round
     * past the active round, and once more on the large board, where slots come in pairs. Example:
     * small board, activeSlot 5, round 2, activeRound 0: 5 >> 2 = 1.
     */
    private static int cellIndex(int roundIndex) {
        return activeSlot >> ((roundIndex - activeRound()) + (isLargeBoard() ? 1 : 0));
    }

    /**
     * Number of entrants for a round: 2^round, doubled on the large board. Example: small board
     * with 3 rows gives 8.
     */
    private static int cellMask(int roundIndex) {
        return 1 << (roundIndex + (isLargeBoard() ? 1 : 0));
    }

    private static void resetRound() {
        for (int i = 0; i < gradientTable.length; i++) {
            for (int j = 0; j < gradientTable[i].length; j++) {
                gradientTable[i][j] = 0;
            }
        }
        matchLosses = 0;
        audioReady = false;
        fullyRevealed = false;
        fadeLevel = 0;
        damage = 0;
    }

    /**
     * Row of gradientTable for the current match. Example: small board, bufferLength 3,
     * matchLosses 4 and activeRound 0 gives row 1.
     */
    private static int currentCell() {
        return activeRound() + (matchLosses % bufferLength);
    }

    /**
     * The rows of gradientTable run from 8 entrants (row 0) to 2 (row 2). A block of fewer matches
     * starts at a later row so that it still ends on row 2.
     */
    private static int activeRound() {
        return 3 - remainingRows();
    }

    /**
     * Matches in the current block. Every full block has bufferLength matches, and the final block
     * has the remainder. Example: elapsed 7, bufferLength 3 gives 3 for matchLosses 0 to 5 and 1
     * from 6 on. Callers need bufferLength to be nonzero. startGame sets it to 2 or 3.
     */
    private static int remainingRows() {
        if ((matchLosses / bufferLength) < (elapsed / bufferLength)) {
            return bufferLength;
        }
        return elapsed % bufferLength;
    }

    private static void readCell(int[] out, int cellIndex) {
        out[0] = board[cellIndex];
        out[1] = cellLinks[cellIndex][0];
        out[2] = cellLinks[cellIndex][1];
    }

    /**
     * Values are narrowed to byte, so card and link indexes must fit in -128..127.
     */
    private static void writeCell(int[] in, int cellIndex) {
        board[cellIndex] = (byte) in[0];
        cellLinks[cellIndex][0] = (byte) in[1];
        cellLinks[cellIndex][1] = (byte) in[2];
    }

    /**
     * Counts a match the player won. Reaching cell == round again means a new block has begun.
     */
    private static void advanceTurn() {
        matchLosses++;
        int cell = currentCell();
        int round = activeRound();
        if (matchLosses < elapsed && cell == round) {
            // The player's cell is copied aside first, because clearBoard wipes board and
            // cellLinks. It is then restored at a new random slot, and the other slots are dealt
            // again.
            readCell(volumeTable, activeSlot);
            if (isLargeBoard()) {
                readCell(yOffsets, pairedIndex(activeSlot));
            }
            clearBoard();
            activeSlot = randomRange(0, cellMask(remainingRows()) - 1);
            writeCell(volumeTable, activeSlot);
            if (isLargeBoard()) {
                writeCell(yOffsets, pairedIndex(activeSlot));
            }
            matchWins++;
            assignSlots(cellMask(remainingRows()), -1, -1);
            if (hardMode) {
                onRoundAdvanced();
            }
        }
    }

    /**
     * board and cellLinks must have the same length. The three rows hold 8, 4 and 2 entrants,
     * matching the rounds.
     */
    private static void clearBoard() {
        gradientTable = new byte[3][];
        gradientTable[0] = new byte[8];
        gradientTable[1] = new byte[4];
        gradientTable[2] = new byte[2];
        for (int i = 0; i < board.length; i++) {
            board[i] = -1;
            cellLinks[i][0] = -1;
            cellLinks[i][1] = -1;
        }
    }

    /**
     * bufferLength is set here because currentCell and remainingRows divide by it. It is 2 on the
     * large board, whose bracket has one round fewer per block.
     */
    private static void startGame(int totalRounds) {
        elapsed = totalRounds;
        matchLosses = 0;
        matchWins = 0;
        activeSlot = -1;

        bufferLength = isLargeBoard() ? 2 : 3;

        for (int i = 0; i < courtLayout.length; i++) {
            courtLayout[i] = 0;
        }
        clearBoard();
    }

    public static boolean isLargeBoard() {
        if (cursorSlots[0] == 1) return true;
        else return false;
    }

    /**
     * If the row has no results yet, the other pairings are drawn randomly first. Otherwise they
     * would stay zero next to the player's real scores. A tied score counts as a loss, because the
     * test is strict.
     */
    public static void playMove(int playerSlot, int opponentSlot) {
        int cell = currentCell();
        if (!hasScores(cell)) {
            resolveRound(cell);
        }
        int slot = cellIndex(cell);
        gradientTable[cell][slot] = (byte) playerSlot;
        gradientTable[cell][pairedIndex(slot)] = (byte) opponentSlot;
        if (playerSlot > opponentSlot) {
            fadeLevel = 1;
            advanceTurn();
        } else {
            fadeLevel = -1;
        }
        if (hardMode) {
            statValues[2] += playerSlot;
            statValues[3] += opponentSlot;
            statValues[4] += MatchResult.tallies[2][0] + MatchResult.tallies[6][0];
            statValues[5] += MatchResult.tallies[9][0];
            damage += MatchResult.points;
            syncRecord(true, 2);
            syncRecord(true, 3);
            clearRecord(4);
            return;
        }
        syncRecord(true, 5);
        clearRecord(6);
    }

    private static void drawBoard() {
        boolean tournamentOver = false;
        boolean playerWon = false;
        boolean largeBoard = isLargeBoard();
        int round = activeRound();
        int cell = currentCell();
        int leftSoftKey = -1;
        int rightSoftKey = -1;
        int messageId = -1;
        if (!audioReady) {
            if (fadeLevel == 0) {
                rightSoftKey = 10;
            } else if (matchLosses < elapsed) {
                if (fadeLevel > 0) {
                    playerWon = true;
                    if (cell == 3) {
                        messageId = 135;
                    }
                    rightSoftKey = 10;
                } else if (hardMode) {
                    messageId = 134;
                    leftSoftKey = -1;
                    rightSoftKey = 10;
                } else {
                    messageId = 131;
                    leftSoftKey = 6;
                    rightSoftKey = 5;
                }
            } else {
                // The whole tournament is won. matchLosses is stepped back for a moment so that
                // round names the block just finished rather than the one past the end.
                rightSoftKey = 3;
                messageId = 132;
                tournamentOver = true;
                playerWon = true;
                matchLosses--;
                round = activeRound();
                matchLosses++;
            }
        }
        drawDialogScene(getText(1, 34), leftSoftKey, rightSoftKey);
        // One list row per entrant. Example: small board in round 0 gives 8 rows, listHeight 165
        // and listTop 83.
        int rows = 1 << ((3 - round) + (largeBoard ? 1 : 0));
        int listHeight = rows * 20 + 5;
        int listTop = 165 - listHeight / 2;
        drawOptionList(5, listTop, -1, -1, rows);
        anchorPos[1] = anchorPos[0] = 0;

        int margin = 12;
        if (largeBoard) {
            margin = 22;
        }
        // Each column of the bracket gets narrower as more rounds remain. Example: round 0 gives
        // 72 / 4 = 18, and round 2 gives 36.
        drawGradient(122, listTop + margin, 72 / (4 - round), listHeight - (margin << 1), gradientTable, round, 0x5C5C5C, 0xFFFF00);
        // Size of the final block. A remainder of 0 means the last block is a full one.
        int lastRounds = elapsed % bufferLength;
        if (lastRounds == 0) {
            lastRounds = bufferLength;
        }
        // The character sprite appears only during the final block.
        if ((elapsed - matchLosses) <= lastRounds) {
            ItemList sprite = fonts[mapCollision[characterId][5]];
            sprite.paintFrame(graphics, 0, 0, 194 + sprite.frameWidth(0) / 2, 146 + sprite.frameHeight(0));
        }

        if (anchorPos[0] != 0 && playerWon) {
            drawSelector(anchorPos[0], anchorPos[1]);
        }
        int remaining = elapsed - matchLosses;
        if (remaining > 0) {
            String roundLabel;
            if (remaining <= 3) {
                // Texts 129, 128 and 127 name the last, second-last and third-last matches.
                roundLabel = getText(1, 129 - (remaining - 1));
            } else {
                roundLabel = indexLabel(matchLosses + 1) + getText(1, 198);
            }
            smallFont.measure(roundLabel);
            drawPanel(0x5C5C5C, 240 - (ItemList.textWidth + 4), 48, ItemList.textWidth + 4, ItemList.textHeight + 4);
            smallFont.setStyle(0);
            smallFont.drawString(graphics, roundLabel, 237, 56, 24);
        }
        if (!audioReady && fadeLevel != 0 && messageId != -1) {
            String message = getText(1, messageId);
            smallFont.measure(message);
            int boxX = (240 - (ItemList.textWidth + 16)) / 2;
            int boxY = (320 - (ItemList.textHeight + 16)) / 2;
            graphics.setColor(0xF57703);
            graphics.drawRect(boxX, boxY, ItemList.textWidth + 16, ItemList.textHeight + 16);
            drawPanel(0x5C5C5C, boxX + 1, boxY + 1, ItemList.textWidth + 15, ItemList.textHeight + 15);
            smallFont.setStyle(1);
            smallFont.drawText(graphics, message, 120, boxY + 10, 17);
        }

        if (leftSoftKey >= 0 && (keyState2 & 0x8000) != 0 && !audioReady) {
            if (!tournamentOver && !playerWon && !hardMode) {
                resetRound();
                enterPlayState(true);
            }
        } else if ((keyState2 & 0x14020) != 0) {
            if (tournamentOver) {
                if (hardMode) {
                    int statIndex = characterId > 3 ? 0 : 1;
                    statValues[statIndex]++;
                    syncRecord(true, 2);
                    setScreenState(false);
                } else {
                    enterPlayState(true);
                    clearRecord(5);
                }
            } else if (!audioReady) {
                // The player's own pairing is cleared again after it has been viewed. On the next
                // playMove, hasScores then only sees the random results of the other pairings.
                if (hasScores(cell)) {
                    int slot = cellIndex(cell);
                    gradientTable[cell][slot] = 0;
                    gradientTable[cell][pairedIndex(slot)] = 0;
                    if (!playerWon && hardMode) {
                        setScreenState(false);
                    }
                }
                audioReady = true;
                pendingInput = 0;
            }
        }
        if (fullyRevealed) {
            if (!tournamentOver) {
                int opponent;
                // In the first round of a block the opponent is the slot paired with the player.
                // Later it is the winner of the neighbouring branch.
                if (cell == round) {
                    opponent = pairedIndex(activeSlot);
                } else {
                    opponent = findWinnerIndex(cell, pairedIndex(cellIndex(cell)));
                }
                firstRoll = board[activeSlot];
                if (largeBoard) {
                    // The player's team is activeSlot and its partner, and the opponent team is
                    // the other pair in the same group of four. Example: activeSlot 5 gives
                    // opponent 4, which becomes 6, so the teams are {4,5} and {6,7}.
                    if (cell == round) {
                        int group = opponent / 4;
                        if ((opponent % 4) < 2) {
                            opponent = group * 4 + 2;
                        } else {
                            opponent = group * 4;
                        }
                    } else {
                        // findWinnerIndex returned a team index. Doubling it gives that team's
                        // first slot.
                        opponent <<= 1;
                    }
                    int opponentPartner = pairedIndex(opponent);
                    int partner = pairedIndex(activeSlot);
                    frameCounter = board[partner];
                    scoreTotal = cellLinks[partner][0];
                    bestScore = cellLinks[partner][1];
                    livesLeft = board[opponentPartner];
                    bonusValue = cellLinks[opponentPartner][0];
                    swapColTarget = cellLinks[opponentPartner][1];
                }
                cursorX = board[opponent];
                pickedRow = cellLinks[opponent][0];
                extraE = cellLinks[opponent][1];
                startMatch();
            }
            audioReady = false;
            fullyRevealed = false;
        }
    }

    /**
     * Each direction code is the same bit mask that drawNameEntry tests for it, for example 1028
     * is 0x404. Movement wraps around at both edges. Any other code leaves the cursor where it is
     * and returns the key under it.
     */
    private static int navigateKeyboard(int key) {
        switch (key) {
            case 1028:
                if (keyRow <= 0) {
                    keyRow = keyboardChars.length - 1;
                    break;
                }
                keyRow--;
                break;

            case 2304:
                if (keyRow >= keyboardChars.length - 1) {
                    keyRow = 0;
                    break;
                }
                keyRow++;
                break;

            case 4112:
                if (keyCol <= 0) {
                    keyCol = keyboardChars[0].length - 1;
                    break;
                }
                keyCol--;
                break;

            case 8256:
                if (keyCol >= keyboardChars[0].length - 1) {
                    keyCol = 0;
                    break;
                }
                keyCol++;
                break;

            default:
                break;
        }
        return (keyboardChars[keyRow][keyCol]);
    }

    /**
     * Draws the four sides one pixel in from each corner, so the corners stay open.
     */
    private static void drawFrame(int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.drawLine(x, y + 1, x, (y + 1) + (height - 2));
        graphics.drawLine(x + 1, y + height, (x + 1) + (width - 2), y + height);
        graphics.drawLine(x + width, y + 1, x + width, (y + 1) + (height - 2));
        graphics.drawLine(x + 1, y, (x + 1) + (width - 2), y);
    }

    private static void resetKeyboard() {
        keyRow = 0;
        keyCol = 0;
        screenState = 20;
    }

    private static void drawNameEntry() {
        drawDialogScene(getText(1, 177), 2, (nameInput.length() < 3) ? -1 : 1);
        String hint = "按5键输入名字";
        int hintWidth = smallFont.stringWidth(hint) + 4;
        drawLabel(hint, 240 - hintWidth >> 1, 70, hintWidth, 22, 0xF57703, smallFont, 0, 3);
        drawPanel((nameInput.length() >= 6) ? 0xFFF000 : 0xF57703, 80, 116, 80, 14);
        drawLabel(nameInput, 81, 117, 78, 12, 0x5C5C5C, courtSprite, 0, 6);
        int keyWidth = courtSprite.frameWidth(0);
        int keyHeight = courtSprite.frameHeight(0) + 4;
        drawPanel(0xF57703, 54, 162, 136, 76);
        drawPanel(0x5C5C5C, 55, 163, 134, 74);
        for (int row = 0; row < keyboardChars.length; row++) {
            for (int col = 0; col < keyboardChars[row].length; col++) {
                courtSprite.drawString(graphics, String.valueOf((char) keyboardChars[row][col]), 58 + col * keyWidth, 166 + row * keyHeight, 20);
            }
        }
        drawFrame(0xFFF000, 56 + keyCol * keyWidth, 164 + keyRow * keyHeight, keyWidth, keyHeight);
        int direction = -1;
        if ((keyState2 & 0x404) != 0) {
            direction = 1028;
        } else if ((keyState2 & 0x900) != 0) {
            direction = 2304;
        } else if ((keyState2 & 0x1010) != 0) {
            direction = 4112;
        } else if ((keyState2 & 0x2040) != 0) {
            direction = 8256;
        }
        // move the cursor, skipping over blank keys
        for (int selected = ' '; selected == ' '; selected = navigateKeyboard(direction))
            ;
        if ((keyState2 & 0x8000) != 0) {
            openPresetA();
            return;
        }
        if ((keyState2 & 0x10000) != 0 && nameInput.length() >= 3) {
            initSaveData();
            return;
        }
        if ((keyState2 & 0x20) != 0) {
            char key;
            // The 'b' key deletes the last letter instead of typing. Names are capped at 6
            // letters, and confirming needs at least 3.
            if ((key = (char) keyboardChars[keyRow][keyCol]) == 'b' && nameInput.length() > 0) {
                nameInput = nameInput.substring(0, nameInput.length() - 1);
            } else if (nameInput.length() < 6 && key != 'b') {
                nameInput += key;
                return;
            }
        }
    }

    /**
     * Here lives holds the chosen option, 0 or 1. Up and down both just swap it.
     */
    private static void handleMenu(int menuType) {
        boolean hasRecord = hasRecord(menuType);
        if ((keyState2 & 0x404) != 0) {
            if (lives == 0) {
                lives = 1;
            } else {
                lives = 0;
            }
        } else
        if ((keyState2 & 0x900) != 0) {
            if (lives == 1) {
                lives = 0;
            } else {
                lives = 1;
            }
        } else
        if ((keyState2 & 0x8000) != 0) {
            enterPlayState(true);
            resetState();
            resetRound();
            return;
        } else if ((keyState2 & 0x14020) != 0)
        {
            // Option 0 starts over and wipes the saved records that belong to this menu type
            // before the new game begins.
            if (lives == 0) {
                clearRecord(menuType); // Clear game data
                if (menuType == 2) {
                    clearRecord(3);
                    clearRecord(4);
                } else {
                    clearRecord(6);
                }
            }
            if (menuType == 2) {
                hardMode = true;
                // In this mode firstRoll 10 selects the fixed slot that cardScore values at 100.
                firstRoll = 10;
                if (lives == 0) {
                    resetKeyboard();
                    return;
                }
                if (hasRecord) {
                    if (hasRecord(3)) {
                        syncRecord(false, 3);
                        refreshView(false);
                    } else {
                        enterContinueState();
                    }
                    return;
                }
            } else if (menuType == 5) {
                if (lives == 0)
                {
                    prepareStatsScreen();
                    return;
                }
                if (hasRecord) {
                    enterResultState(false);
                    return;
                }
            }
            return;
        }

        drawDialogScene(getText(1, 181), 2, !hasRecord && lives != 0 ? -1 : 3);
        for (int option = 0; option < 2; option++) {
            drawPanel(0x98A5A5, 52, 68 + option * 28, 136, 22);
            drawLabel(getText(1, (option == 0) ? 180 : 181), 53, 69 + option * 28, 134, 20,
                    lives == option ? 0xF57703 : 0x5C5C5C, smallFont, 0, 3);
        }
        drawPanel(0x5C5C5C, 2, 150, 236, 116);
        String description = (menuType == 2) ? getText(1, 182) : getText(1, 183);
        String noRecordText = getText(1, 37);
        if (lives == 0) {
            addScore(2);
            menuFont.drawWrappedString(graphics, description, 12, 158, 20, 216);
            addScore(1);
            return;
        }
        if (hasRecord) {
            if (menuType == 2) {
                drawPortraitFrame(cardImage, 7, 154);
                smallFont.setStyle(1);
                smallFont.drawString(graphics, nameInput, 48, 157, 20);
                smallFont.setStyle(0);
                graphics.setColor(10003877);
                graphics.drawLine(47, 170, 105, 170);
                String levelText = getText(1, 38);
                smallFont.drawString(graphics, levelText + " " + progressToLevel(progress), 48, 177, 20);
                graphics.drawLine(47, 194, 105, 194);
                // handedness is zero-based, so 1 is added for display.
                int rank = handedness + 1;
                String rankText = "第 " + rank + " " + getText(1, 39);
                smallFont.drawString(graphics, rankText, 48, 202, 20);
                return;
            }
            if (menuType == 5) {
                int cardIndex = board[activeSlot];
                bigFont.paintFrame(graphics, 0 + cardIndex, 0, 40, 193);
                graphics.setColor(10003877);
                graphics.drawLine(67, 185, 125, 185);
                smallFont.setStyle(1);
                smallFont.drawString(graphics, cardNames[cardIndex], 68, 177, 20);
                smallFont.setStyle(0);
                int remaining = elapsed - matchLosses;
                String roundText;
                if (remaining == 0) {
                    roundText = getText(1, 201);
                } else if (remaining <= 3) {
                    roundText = getText(1, 129 - (remaining - 1));
                } else {
                    roundText = indexLabel(matchLosses + 1) + getText(1, 198);
                }
                smallFont.drawString(graphics, roundText, 68, 195, 20);
                return;
            }
        } else {
            menuFont.drawWrappedString(graphics, noRecordText, 12, 158, 20, 216);
        }
    }
}
