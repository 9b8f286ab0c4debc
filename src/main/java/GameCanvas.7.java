import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // 音频播放使用的 MIME 类型
    public static final String[] mimeTypes = {"", "audio/x-wav", "audio/midi", "audio/amr"};

    static String[] levelInfo = null;
    static String[] messageTable = null;
    static String[] itemData = null;
    static int[][] frameTable;
    static boolean stateFlag;
    static int[] levelIds;
    public static boolean activeFlag;
    static int tickCount = 0;
    public static int[][] optionValues;
    public static byte[] selectedOptions = new byte[6];
    private static int[] buttonOrder = {2, 0, 1, 5, 4, 3};
    static int defaultSize = 22;
    static int stepSize = 2;
    static int rowIndex;
    static int rowCount;
    private static boolean pendingFlag;
    /** 每行为 [当前索引, 选项数] */
    private static byte[][] optionCursors;
    private static ItemCursor activePanel;
    private static boolean doPaint;
    private static boolean inConfirm;
    private static int cursorIndex;
    private static short[][] tileTable;
    static Graphics graphics;
    public static final int[] paletteBuffer;
    private static int idleTicks;
    public static BitmapFont screenMain;
    public static BitmapFont courtSprite;
    public static BitmapFont menuFont;
    public static BitmapFont iconAtlas;
    public static BitmapFont bigFont;
    static int inputFlags;
    static int heldKeys;
    static int screenState;
    private static int introState;
    public static int focusIndex;
    private static int menuState;
    private static int menuTimer;
    private static int menuScroll;
    private static ItemCursor panelB;
    private static ItemCursor editIndicator;
    private static int drawPhase;
    public static int firstRoll;
    public static int bonusValue;
    private static int fadeLevel;
    static int characterId;
    static int[][] characterStats;
    public static boolean needsRedraw;
    private static int fadeFrame;
    private static int errorCode;
    static String playerName;
    static byte aiLevel;
    static byte playerSide;
    private static int keyRow;
    private static int keyCol;
    static byte handedness;
    static byte choiceIndex;
    static byte gameSpeed;
    static int baseBonus;
    private static byte confirmState;
    private static byte dialogState2;
    private static byte energy;
    private static int progress;
    public static int[] currentPreset;
    private static int[] maxValues;
    private static int[] displayValues;
    private static int[] enemyIcons;
    private static int[][] enemyTable;
    private static int[][] trapTable;
    static final byte[] statValues;

    private static void drawLabelPair(String label, String value, int x, int y) {
        screenMain.setStyle(0);
        screenMain.addText(graphics, label, x, y, 6);

        screenMain.setStyle(1);
        // 重新调整位置
        x += screenMain.measure(label) + 4;
        screenMain.addText(graphics, value, x, y + 2, 6);
    }

    private static void drawSettingsList(final int x, final int y) {
        final int top = drawTitledBox(getText(0, 34), x, y, 170, 176);

        // The title band is always 20 px, so each of the 7 rows gets (176 - 20) / 7 = 22 px after
        // integer division.
        final int rowHeight = (176 - (top - y)) / 7;
        // Row 0 shows the player name in its own font; rows 1 to 6 pair label texts 186 to 191
        // with a value.
        for (int i = 0; i < 7; i++) {
            // Dividers sit between rows only, so none is drawn above row 0.
            if (i > 0) {
                graphics.setColor(10003877);
                graphics.drawLine(x + 1, top + i * rowHeight, x + 1 + 170 - 2, top + i * rowHeight);
            }

            final int dx = x + 1 + 3;
            // The baseline sits 6 px below the row's vertical center.
            final int dy = top + i * rowHeight + (rowHeight >> 1) + 6;
            if (i == 0) {
                courtSprite.addText(graphics, playerName, dx, dy, 6);
            } else {
                String value = null;
                final int labelIndex = (i - 1) + 186;
                switch (i) {
                case 1:
                    value = String.valueOf(progressToLevel(progress));

                    break;

                case 2:
                    value = String.valueOf(statValues[0]);

                    break;

                case 3:
                    value = String.valueOf(statValues[1]);

                    break;

                case 4:
                    value = statValues[2] + " - " + statValues[3];

                    break;

                case 5:
                    value = String.valueOf(statValues[4]);

                    break;

                case 6:
                    value = String.valueOf(statValues[5]);

                    break;
                }

                drawLabelPair(getText(1, labelIndex), value, dx, dy);
            }
        }
    }

    /**
     * Returns the y where the body starts, just below the 20 px title band.
     */
    private static int drawTitledBox(final String title, final int x, final int y, final int w, final int h) {
        addText(title, x, y, w, h, 0xF57703, screenMain, 0, 3);
        // The body frame is inset 1 px on the left and right and ends 1 px above the bottom edge.
        drawFrame(0x5C5C5C, x + 1, y + 20, w - 2, h - 20 - 1);

        return y + 20;
    }

    private static void drawIntro() {
        // Both key checks return before anything is drawn, so a pressed frame paints nothing.
        if ((inputFlags & 0x8000) != 0) {
            enterContinueState();

            return;
        }

        if ((inputFlags & 0x14020) != 0) {
            // Record 2 is synced before play starts.
            syncRecord(true, 2);
            enterPlayState(true);

            return;
        }

        drawDialogScene(getText(0, 32), 2, 1);
        final String title = getText(1, 179);
        drawFrame(0xFFF000, 45, 52, 150, 24);
        drawFrame(0x5C5C5C, 46, 53, 148, 22);
        screenMain.setStyle(0);
        screenMain.addText(graphics, title, 120, 69, 3);

        drawSettingsList(35, 80);
    }

    private static void openPresetA() {
        // A stored record 2 loads the saved options and starts focus on the first editor row;
        // without one, focus starts on the name row.
        panelB = createPanel();
        if (hasSave(2)) {
            focusIndex = 1;
            syncRecord(false, 2);
            fillPalette(paletteBuffer, selectedOptions);
            panelB.source.applyPalette(paletteBuffer, 0, null);
        } else {
            focusIndex = 0;
        }

        screenState = 19;
        needsRedraw = true;
    }

    private static void openPresetB() {
        // Same as openPresetA, but for record 5 and screen 14.
        panelB = createPanel();
        if (hasSave(5)) {
            focusIndex = 1;
            syncRecord(false, 5);
            fillPalette(paletteBuffer, selectedOptions);
            panelB.source.applyPalette(paletteBuffer, 0, null);
        } else {
            focusIndex = 0;
        }

        screenState = 14;
        needsRedraw = true;
    }

    private static void resetState() {
        aiLevel = 0;
        handedness = 0;
        choiceIndex = 0;
        gameSpeed = 0;
        progress = 0;
        for (int i = 0; i < 5; i++) {
            maxValues[i] = 0;
            displayValues[i] = 0;
            currentPreset[i] = 0;
        }

        // Energy restarts full; drawDetails scales its bar from 100.
        energy = 100;
        for (int i = 0; i < 5; i++) {
            statValues[i] = 0;
            PlayerData.keyMap[i] = 0;
            PlayerData.usedCounts[i] = 0;
        }

        playerName = "";
        selectedOptions = new byte[6];
        // updateMenu3 reads optionCursors without a null check, so it must be rebuilt before that
        // screen runs again.
        optionCursors = (byte[][]) null;
    }

    private static void drawEditor(final ItemCursor panel, final boolean handleInput, final boolean fullRedraw) {
        if (fullRedraw) {
            // The border turns yellow while focus is on one of the editor rows 1 to 6.
            drawFrame(focusIndex > 0 && focusIndex < 7 ? 0xFFF000 : 0xF57703, 58, 61, 136, 136);
            drawFrame(0x98A5A5, 59, 62, 134, 134);
        }

        for (int i = 0; i < 6; i++) {
            // Focus 1 to 6 maps to editor rows 0 to 5.
            final boolean selected = focusIndex - 1 == i;
            if (fullRedraw || selected) {
                drawEditRow(i, selected);
            }
        }

        if (handleInput && (focusIndex - 1) >= 0) {
            // buttonOrder maps an editor row to the option slot it edits.
            final int option = buttonOrder[focusIndex - 1];
            final int count = optionValues[option].length;
            // Stepping wraps in both directions: past the last value goes to 0, below 0 goes to
            // count - 1.
            if ((inputFlags & 0x1010) != 0) {
                if (selectedOptions[option] < count - 1) {
                    selectedOptions[option]++;
                } else {
                    selectedOptions[option] = 0;
                }
            } else if ((inputFlags & 0x2040) != 0) {
                if (selectedOptions[option] > 0) {
                    selectedOptions[option]--;
                } else {
                    selectedOptions[option] = (byte) (count - 1);
                }
            }

            // The palette is rebuilt and reapplied on every input pass while an editor row has
            // focus, even when no value changed.
            fillPalette(paletteBuffer, selectedOptions);
            panel.source.applyPalette(paletteBuffer, 0, null);
        }
    }

    private static void drawEditRow(final int row, final boolean selected) {
        final int color = selected ? 0xF57703 : 0x5C5C5C;
        addTextOffset(getText(1, 120 + row), 60, 61 + 22 * row + 3, 132, 20, color, menuFont, 0, 6, 0);
        final int option = buttonOrder[row];
        int arrowY;
        // Rows are 22 px apart from y 64; the arrows sit 10 px lower and the swatch 2 px above
        // them, e.g. row 2 gives text 108, arrows 118, swatch 116.
        int swatchY = (arrowY = 61 + 22 * row + 3 + 10) - 2;
        final int swatchColor = optionValues[option][selectedOptions[option]];
        drawFrame(swatchColor, 170, swatchY, 7, 5);
        drawArrowPair(panelB, editIndicator, 158, arrowY, 31, selected);
    }

    private static void updateMenu3() {
        int listChanged = 0;
        boolean rowChanged = false;
        // Focus 0 uses optionCursors row 0, focus 7 uses row 1, and editor rows 1 to 6 use rows 2
        // to 7.
        int cursorRow = focusIndex + 1;
        if (focusIndex == 7) {
            cursorRow = 1;
        } else if (focusIndex == 0) {
            cursorRow = 0;
        }

        if (!inConfirm) {
            if ((inputFlags & 0x404) != 0) {
                // Up from the name row wraps to the list row 7.
                if (focusIndex <= 0) {
                    focusIndex = 7;
                } else {
                    focusIndex--;
                }

                rowChanged = focusIndex >= 0 && focusIndex < 7;
                // Leaving row 7 upward repaints the list so its highlight is cleared.
                listChanged = focusIndex == 6 ? 1 : 0;
                needsRedraw = true;
            } else if ((inputFlags & 0x900) != 0) {
                // Down past the last optionCursors row wraps to 0 and flags the list for a
                // repaint.
                if (focusIndex >= (optionCursors.length - 1)) {
                    focusIndex = 0;
                    listChanged = 1;
                } else {
                    focusIndex++;
                }

                rowChanged = focusIndex > 0 && focusIndex <= 7;
                needsRedraw = focusIndex == 7;
            } else if ((inputFlags & 0x1010) != 0) {
                // Left and right wrap the cursor inside the row's option count in [index, count].
                if (optionCursors[cursorRow][0] > 0) {
                    optionCursors[cursorRow][0]--;
                } else {
                    optionCursors[cursorRow][0] = (byte) (optionCursors[cursorRow][1] - 1);
                }
            } else if ((inputFlags & 0x2040) != 0) {
                if (optionCursors[cursorRow][0] < (optionCursors[cursorRow][1] - 1)) {
                    optionCursors[cursorRow][0]++;
                } else {
                    optionCursors[cursorRow][0] = 0;
                }
            }
        }

        if ((inputFlags & 0x8000) != 0) {
            // Back first closes an open confirm prompt; only a second back leaves the screen.
            if (doPaint && inConfirm) {
                inConfirm = false;
                needsRedraw = true;
                return;
            }

            activePanel = null;
            resetKeyboard();

            return;
        }

        if ((inputFlags & 0x14020) != 0) {
            if (doPaint && inConfirm) {
                // Confirming copies the chosen side's 5 stats into currentPreset and fixes the
                // side, its name in message slot 10 and the level.
                System.arraycopy(frameTable[optionCursors[1][0]], 0, currentPreset, 0, 5);
                playerSide = optionCursors[1][0];
                messageTable[10] = getText(1, 116 + optionCursors[1][0]);
                aiLevel = (byte) levelIds[optionCursors[0][0]];
                enterContinueState();
                dialogState2 = 2;
                confirmState = -1;

                return;
            }

            // The confirm prompt can only open after doPaint has latched.
            if (doPaint) {
                inConfirm = true;
                needsRedraw = true;
            }
        }

        // doPaint latches once focus has reached row 7 and nothing here clears it.
        doPaint |= focusIndex == 7;
        if (needsRedraw) {
            final int leftLabel = inConfirm ? 6 : 2;
            // -1 leaves the right label empty until doPaint is set.
            final int rightLabel = inConfirm ? 5 : doPaint ? 3 : -1;
            drawDialogScene(getText(1, 178), leftLabel, rightLabel);
        }

        final ItemCursor editorPanel = activePanel;
        int frame = 0;
        drawPortraitFrame(editorPanel, 21, 24);

        drawButtonWithArg(10003877, 16086787, playerName, 77, 28, 90, 30, 10, screenMain, 0, 3, focusIndex == 0, 3);
        final String levelName;
        addText(levelName = levelInfo[levelIds[optionCursors[0][0]]], 98, 44, 50, 12, 0x5C5C5C, menuFont, 0, 6);
        bigFont.addIcon(graphics, levelIds[optionCursors[0][0]] + 11, frame, 133, 46);

        drawArrowPair(panelB, editIndicator, 79, 50, 85, focusIndex == 0);
        // The list is redrawn only on a full redraw, while it has focus, or when focus just left
        // it.
        if (needsRedraw || focusIndex == 7 || listChanged != 0) {
            // The list box grows 9 px per itemData entry over a 52 px base.
            final int listHeight = 9 * itemData.length + 52;
            drawButton(0x5C5C5C, 0xF57703, getText(1, 116 + optionCursors[1][0]), 56, 200, 149, listHeight, 20, menuFont, 0, 3, focusIndex == 7);
            drawStatsPanel(71, 220, frameTable[optionCursors[1][0]], null);
            drawArrowPair(panelB, editIndicator, 57, 212, 145, focusIndex == 7);
        }

        if (rowChanged || needsRedraw || (focusIndex > 0 && focusIndex < 7)) {
            // Values step only for the step keys while focus is on an editor row.
            final boolean stepOption = (inputFlags & 0x3050) != 0 && focusIndex > 0 && focusIndex < 7;
            // A full redraw forces every editor row to repaint.
            rowChanged |= needsRedraw;
            drawEditor(editorPanel, stepOption, rowChanged);
        }

        if (inConfirm) {
            addScore(2);
            final String prompt = getText(1, 184);
            menuFont.layout(prompt, 220);
            final int boxHeight = BitmapFont.lineCount * menuFont.lineHeight() + 6;
            // Shift binds looser than minus, so this centers the box on a 320 px height, e.g.
            // height 42 gives top 139.
            final int boxTop = 320 - boxHeight >> 1;
            drawFrame(0xF57703, 6, boxTop, 228, boxHeight);
            drawFrame(0x5C5C5C, 7, boxTop + 1, 226, boxHeight - 2);
            menuFont.drawLines(graphics, prompt, 120, boxTop + 4, 17);
            addScore(1);
        }

        needsRedraw = false;
    }

    private static String indexLabel(final int value) {
        // Values up to 4 use text 193 + value, so 1 gives 194; larger values print as numbers.
        return value <= 4 ? getText(1, (194 + value) - 1) : String.valueOf(value);
    }

    // 关卡的网格绘制
    private static void drawGrid() {
        final int left = 107;
        final int top = 60;
        final int width = 131;
        final int height = 120;
        drawFrame(0xF57703, left, top, width, height);
        drawFrame(0x98A5A5, left + 1, top + 1, width - 2, height - 2);

        int lastRow;
        // Five rows are shown from gameSpeed down, never past row 51.
        if ((lastRow = gameSpeed + 5) > 52) {
            lastRow = 52;
        }

        // gameSpeed can be -2, so the first rows may be negative and are drawn as empty cells.
        for (int row = gameSpeed; row < lastRow; row++) {
            // Rows are 23 px apart.
            final int rowY = top + 3 + (row - gameSpeed) * 23;
            for (int col = 0; col < 3; col++) {
                int color;
                if (row == handedness) {
                    final int currentColor = 0x189CEF;
                    color = currentColor;
                } else if (row * 3 + col <= handedness * 3 + choiceIndex) {
                    color = 0;
                } else {
                    color = 0x5C5C5C;
                }

                final int cellX = 166 + col * 24;

                drawFrame(color, cellX - 1, rowY - 1, 23, 23);
                graphics.setColor(0x98A5A5);
                graphics.drawRect(cellX - 1, rowY - 1, 23, 23);

                // Negative rows have no table entry and no label.
                if (row >= 0 && enemyTable[row][col] >= 0) {
                    final int enemy = enemyTable[row][col];
                    // 绘制敌人的图标
                    iconAtlas.addIcon(graphics, enemyIcons[enemy], 0, cellX, rowY);
                }
            }

            if (row >= 0) {
                // The label is a prefix, the 1-based row number and text 111.
                final String label = "\u7b2c" + (row + 1) + getText(1, 111);
                menuFont.drawLines(graphics, label, 137, rowY + 2, 17);
            }
        }

        // The marker follows the current row relative to the scroll top, e.g. row 4 with gameSpeed
        // 2 is 46 px below the first row.
        final int markerY = top + 3 + (handedness - gameSpeed) * 23 - 1;
        drawFrame(0xF57703, left - 4, markerY - 1, 4, 26);
        drawFrame(0xF57703, left + width, markerY - 1, 4, 26);
        graphics.setColor(0xFFFF00);
        graphics.drawRect(left - 3, markerY, width + 5, 23);
    }

    private static void drawDetails() {
        drawButton(0x98A5A5, 0xF57703, playerName, 10, 127, 90, 59, 10, screenMain, 0, 3, false);

        final String levelName;
        addText(levelName = levelInfo[aiLevel], 15, 140, 52, 11, 0x5C5C5C, menuFont, 0, 6);
        bigFont.addIcon(graphics, aiLevel + 11, 0, 52, 141);

        addText(new StringBuffer().append(getText(1, 109)).append(": ").append(progressToLevel(progress)).toString(), 11, 153, 88, 18, 0x5C5C5C, menuFont, 0, 6);
        addText(getText(1, 110), 11, 173, 88, 11, 0x5C5C5C, menuFont, 0, 6);

        drawFrame(0x5C5C5C, 48, 175, 48, 7);
        // Multiplying before dividing keeps the bar exact, so energy 100 fills all 46 px.
        drawFrame(0xEAFF00, 49, 176, 46 * energy / 100, 5);
    }

    private static void drawMessage() {
        int textId = -1;
        byte textGroup = 1;
        // Only states 0 to 3 show a message; -1 shows none.
        switch (confirmState) {
        case 0:
            textId = 173;

            break;

        case 1:
            textId = 176;

            break;

        case 2:
            textId = 175;

            break;

        case 3:
            textId = 23;
            textGroup = 0;

            break;
        }

        if (textId != -1) {
            final int margin = 6;
            addScore(2);
            final String text = getText(textGroup, textId);
            menuFont.layout(text, 220);
            final int boxHeight = BitmapFont.lineCount * menuFont.lineHeight() + 6;
            // Same centering as the confirm prompt, moved 6 px lower.
            final int boxTop = (320 - boxHeight >> 1) + margin;
            drawFrame(0xF57703, margin, boxTop, 228, boxHeight);
            drawFrame(0x5C5C5C, margin + 1, boxTop + 1, 226, boxHeight - 2);
            menuFont.drawLines(graphics, text, 120, boxTop + 4, 17);
            addScore(1);
        }
    }

    private static void drawChoices() {
        int count = 0;
        // slots lists the columns of the current row that hold a choice, in column order.
        for (int col = 0; col < 3; col++) {
            if (enemyTable[handedness][col] != -1) {
                count++;
            }
        }

        final int[] slots = new int[count];
        int next = 0;
        for (int col = 0; col < 3; col++) {
            if (enemyTable[handedness][col] != -1) {
                slots[next++] = col;
            }
        }

        final int top = 56;
        drawFrame(0x98A5A5, 0, top, 240, 146);
        drawFrame(0xF57703, 0, top + 1, 240, 144);
        if (count == 1) {
            if (confirmState == -1) {
                bigFont.addIcon(graphics, 33, 0, 16, top + 65);
            }

            screenMain.addText(graphics, getText(1, 144 + enemyTable[handedness][slots[0]]), 22, top + 73, 6);
        } else if (count == 2) {
            if (confirmState == -1) {
                if (cursorIndex == 0) {
                    bigFont.addIcon(graphics, 33, 0, 16, top + 40);
                } else {
                    bigFont.addIcon(graphics, 33, 0, 16, top + 94);
                }
            }

            screenMain.addText(graphics, getText(1, 144 + enemyTable[handedness][slots[0]]), 22, top + 38, 20);
            screenMain.addText(graphics, getText(1, 144 + enemyTable[handedness][slots[1]]), 22, top + 92, 20);
        } else {
            dialogState2 = -1;
        }

        if ((inputFlags & 0x900) != 0 && confirmState == -1) {
            if (cursorIndex >= count - 1) {
                cursorIndex = 0;
            } else {
                cursorIndex++;
            }
        } else if ((inputFlags & 0x404) != 0 && confirmState == -1) {
            if (cursorIndex <= 0) {
                cursorIndex = count - 1;
            } else {
                cursorIndex--;
            }
        } else if ((inputFlags & 0x14020) != 0) {
            final int enemy;
            // Choice 13 is exempt; any other choice whose limit is below the current level raises
            // warning 2 instead of being picked.
            if ((enemy = enemyTable[handedness][slots[cursorIndex]]) != 13 && confirmState == -1 && progressToLevel(progress) > trapTable[enemy][2]) {
                confirmState = 2;

                return;
            }

            // While warning 2 stands, confirming never selects; only back clears it.
            if (confirmState != 2) {
                choiceIndex = (byte) slots[cursorIndex];
                cursorIndex = 0;
                dialogState2 = 1;
            }
        } else if ((inputFlags & 0x8000) != 0 && confirmState == -1) {
            dialogState2 = -1;
        }
    }

    private static void drawOptions() {
        final int top = 84;
        drawFrame(0x98A5A5, 0, top, 240, 126);
        drawFrame(0xF57703, 0, top + 1, 240, 124);
        int lastOption = 2;
        final int lineSpacing = 12 + screenMain.charHeight(0);

        screenMain.setStyle(1);
        screenMain.addText(graphics, getText(1, 185), 120, top + 16, 17);
        screenMain.setStyle(0);
        for (int option = 0; option < 3; option++) {
            final String text = getText(1, 94 + option);
            if (option == baseBonus) {
                // textX is the left edge of the centered text; the pointer icon sits 3 px before
                // it.
                final int textX = 240 - screenMain.measure(text) >> 1;
                bigFont.addIcon(graphics, 33, 0, textX - 3, top + 28 + option * lineSpacing + 10);
                screenMain.setStyle(1);
            }

            screenMain.addText(graphics, text, 120, top + 28 + option * lineSpacing + 20, 3);
            screenMain.setStyle(0);
        }

        // While the confirm prompt (state 3) is open, up and down are consumed from heldKeys and
        // ignored.
        if ((inputFlags & 0x900) != 0) {
            if (confirmState == 3) {
                heldKeys &= ~0x900;

                return;
            }

            // baseBonus wraps over the three options 0 to 2.
            if (baseBonus >= lastOption) {
                baseBonus = 0;
            } else {
                baseBonus++;
            }
        } else if ((inputFlags & 0x404) != 0) {
            if (confirmState == 3) {
                heldKeys &= ~0x404;

                return;
            }

            if (baseBonus <= 0) {
                baseBonus = lastOption;
            } else {
                baseBonus--;
            }
        } else if ((inputFlags & 0x14020) != 0) {
            confirmState = 3;
        } else if ((inputFlags & 0x8000) != 0) {
            confirmState = -1;
        }
    }

    private static void updateScreen() {
        int headerId = -1;
        int headerSet = -1;

        final int[] row = enemyTable[handedness];
        // The checks run in this order; an empty row with nothing open shows only header 32.
        if (row[0] == -1 && row[1] == -1 && row[2] == -1 && dialogState2 == -1 && confirmState == -1) {
            headerId = 32;
        } else if (dialogState2 == 1) {
            headerSet = 74;
            headerId = 2;
        } else if (dialogState2 == -1 && confirmState == -1) {
            headerId = 32;
            headerSet = 3;
        } else if (confirmState == 2) {
            headerId = 2;
        } else if (confirmState != -1) {
            headerId = 6;
            headerSet = 5;
        } else if (dialogState2 == 0) {
            headerId = 2;
            headerSet = 3;
        } else if (dialogState2 == 2) {
            headerSet = 3;
        }

        drawDialogScene(getText(1, 202), headerId, headerSet);
        drawStatsPanel(48, 208, currentPreset, null);
        drawDetails();

        // Down with nothing open asks to restart on the last row 51, otherwise to advance.
        if ((inputFlags & 0x900) != 0 && dialogState2 == -1 && confirmState == -1) {
            if (handedness == 51) {
                confirmState = 0;
            } else {
                confirmState = 1;
            }
        }

        final int enemy = enemyTable[handedness][choiceIndex];

        if ((inputFlags & 0x14020) != 0) {
            if (dialogState2 == 1) {
                // Choices 13 and up go to screen 29 instead of starting a game.
                if (enemy >= 13) {
                    screenState = 29;
                } else {
                    refreshView(true);
                }

                clearKeyState();
                drawGrid();
                drawActivePanel();

                // Panels are drawn once more before being dropped, so the last frame still shows
                // them.
                activePanel = null;
                editIndicator = null;
                panelB = null;

                return;
            }

            // The state is cleared before the switch so each case starts from -1; case 2 puts the
            // warning back.
            final byte pending = confirmState;
            confirmState = -1;
            switch (pending) {
            case 1:
                handedness++;
                // The view scrolls once the current row is more than 2 below the top and another
                // row still fits under 52.
                if (handedness - gameSpeed > 2 && gameSpeed + 5 <= 51) {
                    gameSpeed++;
                }
                drainEnergy(-250);
                syncRecord(true, 2);

                break;

            case 2:
                confirmState = 2;

                break;

            case 0:
                handedness = 0;
                choiceIndex = 0;
                // A scroll top of -2 puts row 0 in the third visible slot.
                gameSpeed = -2;

                break;

            case -1:
                // Opening the choice dialog draws it and returns, skipping the normal draw below.
                if (dialogState2 == -1 && (row[0] != -1 || row[1] != -1 || row[2] != -1)) {
                    dialogState2 = 0;
                    cursorIndex = 0;
                    clearKeyState();
                    drawActivePanel();
                    drawGrid();
                    drawChoices();

                    return;
                }

                break;

            default:
                // Any other pending state, such as 3 from the options, closes the open dialog.
                dialogState2 = -1;

                break;
            }
        } else if ((inputFlags & 0x8000) != 0) {
            if (confirmState == -1 && dialogState2 == -1) {
                screenState = 25;
            } else if (confirmState == 2) {
                confirmState = -1;
                dialogState2 = -1;
            } else if (confirmState == 1 || confirmState == 0) {
                confirmState = -1;
            } else if (confirmState == -1 && dialogState2 == 1) {
                clearKeyState();
                dialogState2 = 0;
            }
        }

        // Dialogs are drawn after the grid and the message last, so each covers the one before.
        drawActivePanel();
        drawGrid();
        drawWidgets();
        if (dialogState2 == 0) {
            drawChoices();
        } else if (dialogState2 == 1) {
            drawFrame(0x98A5A5, 0, 56, 240, 146);
            drawFrame(0xF57703, 0, 57, 240, 144);
            addScore(2);
            menuFont.drawWrapped(graphics, getText(1, 159 + enemy), 120, 129, 3, 232);
            addScore(1);
        }

        if (dialogState2 == 2) {
            drawOptions();
        }

        drawMessage();
    }

    private static void drawActivePanel() {
        if (activePanel != null) {
            drawPortraitFrame(activePanel, 42, 60);
        }
    }

    private static void drawWidgets() {
        if (panelB != null && editIndicator != null) {
            panelB.advance(175, 52);
            editIndicator.advance(175, 188);
        }
    }

    private static void advanceCursor() {
        if (handedness == 51) {
            handedness = 0;
            choiceIndex = 0;
            gameSpeed = -2;

            return;
        }

        handedness++;
        // Unlike the confirm path, this scrolls on the absolute row, whenever it passes 2 and the
        // window still fits.
        if (handedness > 2 && gameSpeed + 5 <= 51) {
            gameSpeed++;
        }
    }

    private static void refreshView(final boolean start) {
        if (start) {
            // The chosen cell selects the character, and its stat 3 is passed to startGame.
            characterId = enemyTable[handedness][choiceIndex];

            startGame(characterStats[characterId][3]);

            assignSlots(rowOffset(remainingRows()), firstRoll, -1);
            updateLevelStats();
        }

        enterResultState(start);

        needsRedraw = true;
    }
}
