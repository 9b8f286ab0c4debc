import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 游戏画布类，继承自J2ME的Canvas类，实现了Runnable和PlayerListener接口
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static String[] resourceTexts = null;
    static String[] extraTexts;
    static int[] valueTable;
    static int[][] valueGrid;
    static int[] auxValues;
    static String[] animWords = null;
    static Player media = null;
    public static int settingValue = 0;
    public static int pendingValue;
    public static byte[] keyState = new byte[6];
    /**
     * 分页说明的当前页与总页数
     */
    private static int helpPage;
    private static int helpPageCount = 4;
    static int gSize = 2;
    private static boolean toggled;
    private static int timerValue;
    private static final FontSprite[] fonts;
    static Graphics graphics;
    private static Thread thread;
    /**
     * 说明菜单中当前打开的子页面，0为菜单本身
     */
    static int subScreen;
    private static Image backgroundImage;
    public static FontSprite fnt0;
    public static FontSprite fnt2;
    public static FontSprite fnt1;
    public static FontSprite fnt3;
    public static FontSprite fnt4;
    public static FontSprite fnt5;
    public static FontSprite fnt6;
    /**
     * 本帧按键位标志
     */
    static int keyFlags;
    static int state;
    public static int menuAction;
    public static int[] slotValues;
    public static int[] savedValues;
    public static int scrollTop;
    public static int selectedIndex;
    /**
     * 列表中跳过的项
     */
    private static int[] skippedItems;
    private static String[] menuItems;
    public static String menuTitle;
    private static int prevKeyMask;
    private static int nextKeyMask;
    private static int menuStackDepth;
    private static int[] selectionStack;
    private static int[] scrollStack;
    private static boolean confirmShown;
    private static Animation prevArrow;
    private static Animation nextArrow;
    private static Image[] pictures;
    public static int randomFirst;
    public static int randomSecond;
    public static int recordValue;
    public static int limitValue;
    public static int tickCount;
    public static int lastTick;
    static int catalogIndex;
    static int[][] catalogTable;
    /**
     * 需要重绘整个画面
     */
    public static boolean repaintNeeded;
    static int savedState;
    static int previousState;
    static String[] optionLabels;
    static String[][] optionValues;
    static int[] optionSelections;
    static int[] optionFlags;
    static int[] lockedOptions;

    private static int runInfoScreen() {
        if (repaintNeeded) {
            drawFrameBackground();
            drawHeader(getText(0, 75), 2, -1, null);
            // The font size is raised for this page only and lowered again within the same
            // repaint.
            fnt0.setFontSize(fnt0.getFontSize() + 1);
            fnt0.setPalette(1);
            fnt0.drawWrapped(graphics, getText(0, 77), 13, 81, 0, 214);
            fnt0.setPalette(1);
            fnt0.drawTextBlock(graphics, getText(0, 79), 13, 153, 0);
            fnt0.setFontSize(fnt0.getFontSize() - 1);
        }
        // Back restores palette 0 before leaving. repaintNeeded is cleared only while the page
        // stays open, so it is drawn once.
        if ((keyFlags & 0x8000) != 0) {
            fnt0.setPalette(0);
            return -1;
        }
        repaintNeeded = false;
        return 0;
    }

    private static int runSecondInfoScreen() {
        if (repaintNeeded) {
            drawFrameBackground();
            drawHeader(getText(0, 76), 2, -1, null);
            fnt0.setPalette(1);
            fnt0.drawTextBlock(graphics, getText(0, 78), 120, 122, 3);
            fnt0.setFontSize(fnt0.getFontSize() - 1);
        }
        if ((keyFlags & 0x8000) != 0) {
            fnt0.setPalette(0);
            return -1;
        }
        repaintNeeded = false;
        return 0;
    }

    public static void openHelpMenu() {
        setupOptions(new String[]{getText(0, 75), getText(0, 76), getText(0, 26), getText(0, 70)}, new String[][]{null, null, null, null},
                new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0}, 0, null);
        subScreen = 0;
        // Opening from state 7 switches to state 9. State 9 draws the full background and a 240 px
        // menu instead of a 176 px one.
        if (state == 7) {
            state = 9;
        }
        repaintNeeded = true;
    }

    public static int updateHelpMenu() {
        int result = 0;
        if (subScreen == 0) {
            if (repaintNeeded) {
                if (state == 9) {
                    drawScreen(getText(0, 73), 2, 3);
                } else {
                    drawHeader(getText(0, 73), 2, 3, null);
                }
            }
            int choice;
            if ((choice = updateOptionMenu(-1, 150, 20, state == 9 ? 240 : 176, repaintNeeded)) == -2) {
                subScreen = 0;
                clearMenu();
                return -1;
            }
            // Menu entries 0..3 open sub-pages 1..4. Any value above 3 falls through to
            // runExtraInfoScreen.
            if (choice >= 0) {
                subScreen = choice + 1;
                repaintNeeded = true;
                return 0;
            }
            // repaintNeeded is cleared here only in state 9.
            if (state == 9) {
                repaintNeeded = false;
            }
        } else {
            int pageResult;
            if (subScreen == 1) {
                pageResult = runInfoScreen();
            } else if (subScreen == 2) {
                pageResult = runSecondInfoScreen();
            } else if (subScreen == 3) {
                pageResult = runPagedGuide();
            } else {
                pageResult = runExtraInfoScreen();
            }
            // A sub-page returns -1 on back. The menu is then reopened and fully redrawn.
            if (pageResult == -1) {
                subScreen = 0;
                repaintNeeded = true;
            }
        }
        return 0;
    }

    private static void updateSubmenu() {
        if (repaintNeeded) {
            drawScreen(getText(1, 10), 2, -1);
        }
        int choice = updateOptionMenu(4, 56, 27, 240, false);
        repaintNeeded = false;
        if (choice == -2) {
            clearMenu();
            returnToMenu(false);
            resetScreen(true, 1);
            return;
        }
        if (choice == -4 && selectedIndex == 0) {
            if (savedValues[selectedIndex] == 0) {
                setNextState(-1);
                changeState(5, 1);
                return;
            }
            setNextState(-1);
        }
    }

    private static int runPagedGuide() {
        if ((keyFlags & 0x8000) != 0) {
            helpPage = 0;
            return -1;
        }
        if ((keyFlags & 0x3050) != 0) {
            repaintNeeded = true;
            // 0x1010 is the "previous" pair, the same mask setupList uses for keyMode bit 2. Any
            // other key in 0x3050 turns forwards.
            if ((keyFlags & 0x1010) != 0) {
                helpPage--;
            } else {
                helpPage++;
            }
            // Wraps the page both ways. With 4 pages, -1 becomes (4 - 1) % 4 = 3 and 4 becomes 8 %
            // 4 = 0. This relies on helpPage moving by only one step per frame.
            helpPage = (helpPageCount + helpPage) % helpPageCount;
        }
        if (repaintNeeded) {
            setDrawLayer(2);
            fillBox(2567742, 0, 0, 240, 320);
            drawHeader(getText(0, 26), 2, -1, null);
            fillBox(16086787, 15, 38, 210, 88);
            fnt1.drawWrapped(graphics, getText(0, 36 + helpPage), 120, 82, 3, 202);
            // Pages 0 and 1 use keypad modes 0 and 1. Pages 2 and 3 use modes 1 and 2.
            drawKeypadGuide(140, helpPage >= 2 ? helpPage - 1 : helpPage);
            fnt0.drawText(graphics, new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount).toString(), 204, 231, 0);
            setDrawLayer(1);
            repaintNeeded = false;
        }
        // The arrows animate every frame, so each cell is cleared first to stop old frames from
        // showing through.
        fillBox(2567742, 27, 188, 10, 10);
        prevArrow.draw(27, 193);
        fillBox(2567742, 205, 188, 10, 10);
        nextArrow.draw(213, 193);
        return 0;
    }

    private static void drawKeypadGuide(int top, int mode) {
        drawGridFrame(62, top, 116, 148);
        int keypadX = 0;
        int keypadY = 0;
        int markerX = 0;
        int markerY = 0;
        switch (mode) {
            case 0:
                keypadX = 120;
                keypadY = top + 111 - 2;
                markerX = 121;
                markerY = keypadY;
                break;
            case 1:
                keypadX = 120;
                keypadY = top + 33 + 2;
                markerX = 120;
                markerY = top + 148 - 12;
                break;
            case 2:
                keypadX = 104;
                keypadY = top + 60;
                markerX = 156;
                markerY = top + 148 - 12;
                break;
            default:
                break;
        }
        drawKeypad(keypadX, keypadY, mode, -1, 0, 0, 0, true);
        graphics.setColor(16755989);
        graphics.fillArc(markerX - 14, markerY - 13, 28, 28, 0, 360);
        fnt0.drawText(graphics, getText(0, 12), markerX, markerY + 10, 3);
    }

    private static void drawGridFrame(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        // drawRect covers width + 1 by height + 1 pixels, hence the -1 to stay inside the box.
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.drawRect(x + 17, y, width - 34 - 1, height - 1);
        graphics.drawRect(x + 18, y, width - 36 - 1, height - 1);
        graphics.drawRect(x + 17, y + 41, width - 34 - 1, height - 82);
        graphics.drawRect(x + 18, y + 42, width - 36 - 1, height - 84);
        graphics.drawRect(x + width / 2 - 1, y + 42, 1, height - 84 - 1);
        graphics.drawRect(x, y + height / 2 - 1, width - 1, 1);
    }

    /**
     * 绘制 3x3 数字键盘
     */
    public static void drawKeypad(int centerX, int centerY, int style, int highlight, int offsetTop, int offsetMiddle, int offsetBottom, boolean showFive) {
        FontSprite labelFont = style == 2 ? fnt1 : fnt0;
        int spacing = style == 2 ? 16 : 24;
        int radius = style == 2 ? 7 : 11;
        int[] xs = {centerX - spacing, centerX, centerX + spacing};
        // The top and bottom rows are pulled 2 px toward the centre. Each row can then be shifted
        // by its own offset.
        int[] ys = {centerY - spacing + 2 + offsetTop, centerY + offsetMiddle, centerY + spacing - 2 + offsetBottom};
        graphics.setColor(16755989);
        for (int key = 0; key < 9; key++) {
            if (style == 0) {
                if (key < 8) {
                    // highlight is compared against the icon frame number (22..29), not the key
                    // index. -1 highlights nothing.
                    if (highlight != -1 && 22 + key == highlight) {
                        fnt5.setPalette(1);
                    }
                    // 方向图标跳过中间的 5 键
                    fnt5.drawFrame(graphics, 22 + key, 0, xs[(key >= 4 ? key + 1 : key) % 3], ys[(key >= 4 ? key + 1 : key) / 3]);
                    fnt5.setPalette(0);
                }
            } else {
                graphics.fillArc(xs[key % 3] - radius, ys[key / 3] - radius, radius * 2, radius * 2, 0, 360);
            }
            // The "5" label is drawn only when showFive is set.
            if (key + 1 != 5 || showFive) {
                labelFont.drawText(graphics, String.valueOf(key + 1), xs[key % 3], ys[key / 3] + 8, 3);
            }
        }
    }

    private static void updatePictureView() {
        if (repaintNeeded) {
            drawScreen(getText(1, 83), 2, 1);
        }
        int result = 0;
        int choice;
        // -4 copies the edited selections into slotValues. Action 4 copies selections 0..4. Action
        // 6 copies 1..5, because selection 0 is the catalogue entry.
        if ((choice = updateOptionMenu(4, 48, 23, 240, true)) == -4) {
            if (menuAction == 4) {
                System.arraycopy(optionSelections, 0, slotValues, 0, 5);
            } else if (menuAction == 6) {
                if (selectedIndex == 0) {
                    catalogIndex = optionSelections[0];
                    optionSelections[3] = catalogTable[catalogIndex][1];
                    optionSelections[4] = catalogTable[catalogIndex][2];
                    optionSelections[5] = catalogTable[catalogIndex][0];
                    // Only entry 13 leaves options 3..5 editable. Every other entry fills them
                    // from catalogTable columns 1, 2 and 0 and locks them.
                    if (catalogIndex == 13) {
                        lockedOptions = null;
                    } else {
                        lockedOptions = new int[]{3, 4, 5};
                    }
                    setupOptions(optionLabels, optionValues, optionSelections, optionFlags, 0, lockedOptions);
                }
                System.arraycopy(optionSelections, 1, slotValues, 0, 5);
            }
            repaintNeeded = true;
        }
        if (repaintNeeded) {
            int width = pictures[slotValues[4]].getWidth();
            int height = pictures[slotValues[4]].getHeight();
            // Centres the image plus its two 5 px bars in a 147 px band starting at y 157. For
            // height 77: (147 - 87) / 2 + 157 = 187.
            int top = (147 - (10 + height)) / 2 + 114 + 43;
            int left = (240 - width) / 2;
            if (menuAction == 4) {
                fillBox(0, left, top, width, 5);
                top += 5;
                graphics.drawImage(pictures[slotValues[4]], left, top, 0);
                fillBox(0, left, top + pictures[slotValues[4]].getHeight(), width, 5);
            } else if (menuAction == 6) {
                int lineHeight = fnt0.getLineHeight(0) + 12;
                int imageTop = (124 - height - lineHeight) / 2 + 114 + 43 + 23;
                fillBox(0, left - 1, imageTop - 12, width + 2, height + 2);
                int count;
                // The count column is 4 in alternate mode and 3 otherwise. Text 199 is used for
                // counts above 1, text 198 otherwise.
                int textId = (count = catalogTable[catalogIndex][isAlternateMode() ? 4 : 3]) > 1 ? 199 : 198;
                drawLabel(new StringBuffer().append(count).append(" ").append(getText(1, textId)).toString(), 0, imageTop + 60, 240, lineHeight,
                        6052956, fnt0, 0, 3);
                graphics.drawImage(pictures[slotValues[4]], left, imageTop - 11, 0);
            }
            repaintNeeded = false;
        }
        if (choice == -3) {
            if (menuAction == 4) {
                clearMenu();
                closeGallery();
                return;
            }
            if (menuAction == 6) {
                clearMenu();
                closeCatalog();
                return;
            }
        } else if (choice == -2) {
            clearMenu();
            returnToMenu(true);
        }
    }

    private static void drawArrows(Animation left, Animation right, int x, int y, int gap, boolean animate) {
        if (animate) {
            left.draw(x, y);
            right.draw(x + gap + 0, y);
            return;
        }
        left.sprite.drawFrame(graphics, left.frame, 0, x, y);
        right.sprite.drawFrame(graphics, right.frame, 0, x + gap + 0, y);
    }

    private static void drawOptionRow(String label, String[] values, int labelX, int y, int width, int valueWidth, int valueIndex, boolean selected, boolean hideArrows) {
        int margin = 2;
        // Rows are normally drawn only on a full repaint. A selected row with values is redrawn
        // every frame so its arrows can animate.
        if (repaintNeeded || values != null && selected) {
            // Shift binds looser than minus, so this is (240 - width) / 2, which centres the row.
            fillBox(selected ? 16086787 : 6052956, 240 - width >> 1, y - 5, width, 22);
            fnt0.setPalette(0);
            if (label != null) {
                fnt0.setPalette(0);
                int textX = labelX;
                int anchor = 4;
                if (labelX == -1) {
                    textX = 120;
                    anchor = 17;
                    // With a centred label, the arrows start 5 px right of centre. For valueWidth
                    // 60, margin is 55, the arrows sit at 125 and 185, and the value is centred at
                    // 155.
                    margin = 120 - valueWidth - 5;
                }
                fnt0.drawText(graphics, label, textX, y + 1, anchor);
            }
            if (values != null) {
                if (!hideArrows) {
                    // Only the selected row animates its arrows. Other rows show the arrows'
                    // current frame without advancing.
                    drawArrows(prevArrow, nextArrow, 240 - margin - valueWidth, y + 4, valueWidth, selected);
                }
                fnt0.setPalette(1);
                int valueX = 240 - margin - valueWidth / 2;
                fnt0.drawText(graphics, values[valueIndex], valueX, y - -1, 17);
            }
        }
    }

    /**
     * 设置列表内容；keyMode 的位决定哪些按键用于上下移动
     */
    private static void setupList(int keyMode, String[] items, String title, int[] skipped) {
        menuItems = items;
        menuTitle = title;
        skippedItems = skipped;
        selectedIndex = 0;
        prevKeyMask = 0;
        nextKeyMask = 0;
        scrollTop = 0;
        // Bit 1 and bit 2 each add their own pair of up and down keys. Both bits may be set at
        // once.
        if ((keyMode & 1) != 0) {
            prevKeyMask |= 0x404;
            nextKeyMask |= 0x900;
        }
        if ((keyMode & 2) != 0) {
            prevKeyMask |= 0x1010;
            nextKeyMask |= 0x2040;
        }
    }

    private static void clearList() {
        menuItems = null;
        menuTitle = null;
        skippedItems = null;
    }

    private static void resetMenuStack() {
        menuStackDepth = 0;
        selectionStack[0] = 0;
        scrollStack[0] = 0;
    }

    public static void pushMenu() {
        // Every push needs a matching popMenu. Depth must stay below the length of the stack
        // arrays.
        selectionStack[menuStackDepth] = selectedIndex;
        scrollStack[menuStackDepth] = scrollTop;
        menuStackDepth++;
    }

    public static void popMenu() {
        // Popping at depth 0 indexes -1.
        menuStackDepth--;
        selectedIndex = selectionStack[menuStackDepth];
        scrollTop = scrollStack[menuStackDepth];
    }

    static void drawHeader(String title, int rightTextId, int leftTextId, String message) {
        if (fnt4 != null) {
            fnt6.drawFrame(graphics, 3, 0, 0, 0);
        }
        if (title != null) {
            int x = (240 - fnt2.textWidth(title)) / 2;
            fnt2.drawText(graphics, title, x, 1, 0);
        }
        drawSoftKeys(rightTextId, leftTextId, true);
        if (message != null) {
            fillBox(16086787, 0, 134, 240, 40);
            fnt0.setFontSize(fnt0.getFontSize() + 1);
            fnt0.drawWrapped(graphics, message, 120, 154, 3, 240);
            fnt0.setFontSize(fnt0.getFontSize() - 1);
        }
    }

    static void drawScreen(String title, int rightTextId, int leftTextId) {
        if (state == 36 && Stage.phase == 3) {
            graphics.drawImage(Scene.sceneImage, -Scene.cameraX, -Scene.cameraY, 0);
        } else if (backgroundImage != null) {
            // The background starts at y 22, below the header.
            graphics.drawImage(backgroundImage, 0, 22, 0);
        } else if (fnt3 != null) {
            fnt3.drawModule(graphics, 0, 0, 22, 0, 0, 0);
        } else {
            fillBox(14668239, 0, 0, 240, 320);
        }
        drawHeader(title, rightTextId, leftTextId, null);
    }

    /**
     * 处理列表输入并绘制；返回选中项、-2（返回）、-3（光标移动）或 -1
     */
    private static int updateList(boolean draw, int rightTextId, int leftTextId) {
        // Scrolling applies only when drawing and the list has more than 6 items. 6 rows are
        // visible.
        int scrolling = menuItems.length > 6 && draw ? 1 : 0;
        int step = 0;
        int searching = 1;
        if ((keyFlags & prevKeyMask) != 0) {
            step = -1;
        } else if ((keyFlags & nextKeyMask) != 0) {
            step = 1;
        }
        int result = -1;
        // A search is also forced when nothing is selected (-1) or when the cursor sits on the
        // first skipped item. Without a key press this searches forwards.
        if (step != 0 || selectedIndex == -1 || skippedItems != null && skippedItems[0] == selectedIndex) {
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
            if (step == 0) {
                step = 1;
            }
            // Steps with wrap-around until it reaches an index not in skippedItems. At least one
            // item must stay selectable, or this loop never ends.
            while (searching != 0) {
                selectedIndex += step;
                if (selectedIndex == -1) {
                    selectedIndex = menuItems.length - 1;
                } else if (selectedIndex == menuItems.length) {
                    selectedIndex = 0;
                }
                searching = 0;
                if (skippedItems != null) {
                    // The loop has no body. It stops with searching set to 1 as soon as
                    // selectedIndex matches a skipped item.
                    for (int k = 0; k < skippedItems.length && (searching = skippedItems[k] == selectedIndex ? 1 : 0) == 0; k++) {}
                }
            }
            if (scrolling != 0) {
                // Keeps the selection at least one row below the top row, unless scrollTop has
                // reached 0. For example, selection 3 with scrollTop 3 gives scrollTop 2.
                while (selectedIndex <= scrollTop) {
                    scrollTop--;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                        break;
                    }
                }
                // Scrolls down until the selection is at most 4 rows below scrollTop. scrollTop is
                // capped at length - 6. With 10 items and selection 9 the loop overshoots to 5,
                // and the cap puts it back to 4, so item 9 sits in the last row.
                keepVisible: {
                    do {
                        if (selectedIndex - scrollTop < 5) {
                            break keepVisible;
                        }
                        scrollTop++;
                    } while (scrollTop <= menuItems.length - 6);
                    scrollTop = menuItems.length - 6;
                }
            }
            result = -3;
        }
        // Confirm returns the current index even with no cursor move. The arrows are dropped so
        // the next scrolling list creates new ones.
        if ((keyFlags & 0x14020) != 0) {
            if (scrolling != 0) {
                nextArrow = null;
                prevArrow = null;
            }
            return selectedIndex;
        }
        // Back is ignored while state is 7.
        if ((keyFlags & 0x8000) != 0 && state != 7) {
            if (scrolling != 0) {
                nextArrow = null;
                prevArrow = null;
            }
            return -2;
        }
        if (draw) {
            int length = menuItems.length;
            int end = scrolling != 0 ? scrollTop + 6 : length;
            // Rows are 28 px high, centred in a 130 px band that starts at y 100. For 3 items: 100
            // + (130 - 84) / 2 = 123. With 6 scrolling rows: 100 + (130 - 168) / 2 = 81.
            int top = 100 + (130 - (scrolling != 0 ? 6 : length) * 28) / 2;
            if (repaintNeeded) {
                drawScreen(menuTitle, rightTextId, leftTextId);
            } else if (result == -3) {
                int regionTop = top;
                int regionBottom = top + (end - scrollTop) * 28;
                if (scrolling != 0) {
                    regionTop = 53;
                    regionBottom = 256;
                }
                // When only the cursor moved, the list band is restored from backgroundImage. That
                // image is drawn at y 22, hence the -22 source offset. A scrolling list restores
                // the fixed band 53..256.
                graphics.drawRegion(backgroundImage, 0, regionTop - 22, 240, regionBottom - regionTop, 0, 0, regionTop, 0);
            }
            for (int row = scrollTop; row < end; row++) {
                int rowY = top + (row - scrollTop) * 28;
                drawListItem(repaintNeeded || result == -3, row, rowY);
            }
        }
        if (scrolling != 0) {
            if (result != -3 && !repaintNeeded) {
                // Restores the background behind both arrows before they are redrawn on frames
                // that skip the list redraw.
                graphics.drawRegion(backgroundImage, 54, 25, 40, 20, 0, 54, 47, 0);
                graphics.drawRegion(backgroundImage, 54, 234, 40, 20, 0, 54, 256, 0);
            }
            if (prevArrow == null) {
                prevArrow = new Animation(fnt6, 1, 0);
                nextArrow = new Animation(fnt6, 2, 0);
            }
            prevArrow.draw(74, 65);
            nextArrow.draw(74, 256);
        }
        return result;
    }

    private static void drawListItem(boolean visible, int row, int y) {
        if (visible) {
            int frame = 0;
            if (row == selectedIndex) {
                frame = 1;
            }
            fnt6.drawFrame(graphics, 0, frame, 5, y);
        }
        if (visible) {
            fnt0.drawText(graphics, menuItems[row], 10, y + 6, 20);
        }
    }

    /**
     * 绘制进度条，percent 为 -1 时视为 100
     */
    private static void drawProgressBar(int bottom, int percent) {
        for (int tile = 0; tile < 7; tile++) {
            fnt6.drawModule(graphics, 89, 15 + tile * 30, bottom - 24, 0, 0, 0);
        }
        if (percent == -1) {
            percent = 100;
        }
        // The clip reveals percent of the 210 px bar, which is 7 tiles of 30 px. For example, 50
        // gives 105 px. The next setClip restores the full screen.
        graphics.setClip(15, bottom - 24, percent * 210 / 100, 24);
        for (int tile = 0; tile < 7; tile++) {
            fnt6.drawModule(graphics, 86, 15 + tile * 30, bottom - 24, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (state != 2 && repaintNeeded) {
            fnt0.drawText(graphics, getText(0, 9), 120, 326, 33);
        }
    }

    public static void drawSoftKeys(int rightTextId, int leftTextId, boolean withBar) {
        if (withBar && fnt4 != null) {
            fnt6.drawFrame(graphics, 4, 0, 0, 320);
        } else if (Scene.activeIndex != -1 && state == 11) {
            fillBox(0, 0, 299, 240, 21);
        }
        fnt0.setPalette(0);
        int rightId = rightTextId;
        int leftId = leftTextId;
        int shownRight = rightId;
        if (leftId != -1) {
            fnt0.drawText(graphics, getText(0, leftId), 2, 326, 36);
        }
        if (shownRight != -1) {
            fnt0.drawText(graphics, getText(0, shownRight), 238, 326, 40);
        }
    }

    private static void resetSlots() {
        slotValues[0] = 0;
        // Slots 1..3 take savedValues 3, 1 and 2, in that order. Slots 0 and 4 start at 0.
        slotValues[1] = savedValues[3];
        slotValues[2] = savedValues[1];
        slotValues[3] = savedValues[2];
        slotValues[4] = 0;
    }

    /**
     * 取两个不同的随机数后开始
     */
    private static void prepareMatch() {
        // Draws again until the second number differs from the first. The range must hold at least
        // two values.
        randomFirst = randomBetween(0, 9);
        do {
            randomSecond = randomBetween(0, 9);
        } while (randomSecond == randomFirst);
        resetSlots();
        startMatch();
    }

    private static void updateMainMenu() {
        if (confirmShown) {
            if (repaintNeeded) {
                graphics.drawImage(backgroundImage, 0, 22, 0);
                drawHeader(getText(1, 14), 6, 5, getText(0, 23));
                repaintNeeded = false;
            }
            if ((keyFlags & 0x8000) != 0) {
                confirmShown = false;
                repaintNeeded = true;
                returnToMenu(false);
                return;
            }
            // 0x10000 confirms the exit prompt, which sets state 100. Back (0x8000) returns to the
            // menu instead.
            if ((keyFlags & 0x10000) != 0) {
                setNextState(-1);
                state = 100;
                return;
            }
        } else {
            int choice = updateList(true, -1, 3);
            repaintNeeded = false;
            if (choice >= 0) {
                // List index 0 maps to action 5.
                menuAction = choice + 5;
                pushMenu();
                // Only action 14 keeps menuItems. Every other action drops the list after its
                // position is pushed.
                if (menuAction != 14) {
                    clearList();
                }
                switch (menuAction) {
                    case 4:
                        openGallery();
                        return;
                    case 5:
                    case 8:
                        setNextState(5);
                        prepareMatch();
                        return;
                    case 6:
                        openCatalog();
                        return;
                    case 7:
                        openRecords();
                        return;
                    case 9:
                        state = 29;
                        return;
                    case 10:
                        openSettings();
                        return;
                    case 11:
                        repaintNeeded = true;
                        confirmShown = true;
                        return;
                    case 12:
                        openHelpMenu();
                        return;
                    case 13:
                        openAbout();
                        return;
                    case 14:
                        repaintNeeded = true;
                        confirmShown = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
