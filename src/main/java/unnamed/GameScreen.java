/*
 * Runs every screen of a 7x7 tile puzzle game on a 240x320 canvas: each GameScreen instance is one
 * screen, picked by screenId, and the host calls tick for key input, update for per-frame logic
 * and paint for drawing. enter resets that screen's state and adds it to game.windows, and leave
 * removes it again. Screens usually hand over by entering the next screen and then leaving the
 * current one. Nearly all game state is static and shared by every instance: the target puzzle,
 * the player's board, the cursor, level, mode, timer and score. Placing a mark sets a cell to 1
 * and steps each occupied orthogonal neighbour through 1..4, and a level counts as solved when
 * board equals puzzle cell for cell.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Each instance keeps only per-screen data: screenId, ready, wrapped text lines, scroll state and
 * the purchase strings. Everything else is static, so every screen reads and writes the same game.
 */
public final class GameScreen {

    // ======================= СОСТОЯНИЯ ЭКРАНОВ =======================
    private static final int STATE_MENU = 0;  // Главное меню
    private static final int STATE_PAGE = 1;  // Текстовая страница (правила, реквизиты)
    /**
     * The ids are sparse. Only the values listed here are handled by the switch statements, and
     * any other screenId falls through to the default branches and does nothing.
     */
    private static final int STATE_PLAY = 4;  // Игровой экран
    private static final int STATE_QUIT = 6;  // Вопрос о выходе
    private static final int STATE_LEVEL_INTRO = 9;  // Заставка уровня
    private static final int STATE_RETRY = 10;  // Вопрос о повторе уровня
    private static final int STATE_RESULT = 11;  // Результат игры
    private static final int STATE_PAUSE = 12; // Пауза
    private static final int STATE_RECORDS = 13; // Таблица рекордов
    private static final int STATE_NAMEINPUT = 14; // Ввод имени для рекорда
    private static final int STATE_LEVEL_SELECT = 15;  // Выбор уровня
    private static final int STATE_LOADER = 16; // Загрузка ресурсов
    private static final int STATE_SMS = 17; // Покупка полной версии через СМС
    /**
     * The bitmap font used for all text. drawPage points it at the offscreen buffer for a moment
     * and then back at graphics.
     */
    public static BitmapFont painter;
    /**
     * The host object, which supplies keyState (a bitmask of pressed keys), clearKeys, the windows
     * list of open screens, version, frozen and ready.
     */
    public static GameScreen2 game;
    /**
     * Offscreen image for the text page. It is created on the first entry to the page screen and
     * set back to null when the page closes, so the next opening creates a new one.
     */
    public static Image buffer = null;
    /**
     * Cycles 0..10 in updateMenu while the main menu is open.
     */
    public static int frame = 0;
    public boolean busy = false;
    /**
     * -1 while the main menu is open, 0 in level mode (startPlay) and 1 in timed mode
     * (startTimed). Quit, result and board drawing branch on it.
     */
    public static int mode = 0;
    /**
     * Copied from settings[3] when a level starts and written back to settings[3] when level mode
     * is quit.
     */
    public static int selection = 0;
    /**
     * The record name being typed, built one alphabet character at a time and capped at 10
     * characters by appendNameChar.
     */
    public static String nameInput = "";
    public static int inputCol = 0;
    public static int inputRow = 0;
    /**
     * Index of the last row of the 10-wide alphabet grid. For a 26-character alphabet it is (26 -
     * 1) / 10 = 2, so rows 0..2 can be selected.
     */
    public static int maxInputRow = 0;
    /**
     * A request to leave. updateMenu then saves and destroys the app, and updatePlay returns to
     * the main menu.
     */
    public static boolean leaving = false;
    /**
     * Set by any key on the level intro and consumed by updateLevelIntro, which then starts play.
     */
    public static boolean progressDone = false;
    /**
     * Set by the retry screen's yes key. updatePlay then decrements levelIndex and calls
     * nextLevel, which increments it again, so the same level is rebuilt.
     */
    public static boolean retryRequested = false;
    public static boolean confirmed = false;
    public static boolean pressed = false;
    /**
     * Steps 0, 25, 50, 75 and back to 0 once per update. Tests against 50 or 75 split that
     * four-step cycle into blink phases.
     */
    public static int blinkTimer = 0;
    /**
     * Time of the last second charged in timed mode. It is advanced in 1000 ms steps and pushed
     * forward by the length of any quit or pause dialog.
     */
    public static long lastTick = 0;
    /**
     * Indexed by progress / 100, from 0 to 7, to set how much of the level frame the intro
     * reveals.
     */
    public static int[] barWidths;
    /**
     * -1 after resetBoard, so the intro draws no number. When the intro bar completes it is set to
     * 5, and it counts down once per paint while the number slides into place.
     */
    public static int slideDistance = 0;
    public static int levelIndex = 0;
    /**
     * Remaining time in timed mode as minutes and seconds. Both are kept at zero or above once the
     * countdown ends.
     */
    public static int minutes = 0;
    public static int seconds = 0;
    public static int score = 0;
    /**
     * Number of cells placed so far by placeRandomCell. While it is 0, the next cell skips the
     * adjacency test.
     */
    public static int cellsPlaced = 0;
    /**
     * Target pattern indexed [x][y]: 0 is empty and 1..4 is a tile value. Levels come from a file
     * (loadLevel) or from generateLevel.
     */
    public static byte[][] puzzle = null;
    public static Menu mainMenu = null;
    public static Menu modeMenu = null;
    /**
     * Highest unlocked level index, read from settings[2]. Level select wraps between 0 and this
     * value.
     */
    public static int maxLevel = 0;
    /**
     * The last mark placed, packed as y * 7 + x, or -1 when there is nothing to undo. Reset, undo
     * and entering play all clear it.
     */
    public static int lastCell;
    /**
     * Cursor column and row, kept in 0..6 by tick.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Position of the intro's level frame, set to 70 and 135 by resetBoard.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Intro animation progress from 0 to 700. It grows by 50 per update, and its hundreds digit
     * picks the barWidths entry.
     */
    public static int progress;
    /**
     * 0 while playing, 1 when solved, 2 once a key confirms the solve, 4 when a level file fails
     * to load, and 6 when the timed countdown runs out.
     */
    public static int gameState = 0;
    /**
     * The player's marks, indexed like puzzle. A level is solved when every cell equals the
     * puzzle's cell.
     */
    public static byte[][] board = null;
    public static boolean submitted = false;
    public static boolean gameOver = false;

    public int screenId;
    /**
     * False after leave. paint then skips one frame and only sets the flag again, while enter sets
     * it itself at the end.
     */
    public boolean ready;

    public GameScreen(int id) {
        this.screenId = id;
    }

    private void setReady() {
        this.ready = true;
    }

    /**
     * Stores the entry time, runs the set-up for this screenId, registers the screen in
     * game.windows at most once (the contains check keeps re-entry from adding a duplicate) and
     * marks it ready.
     */
    public final void enter() {
        enterTime = GameScreen2.currentTime;
        this.ready = false;
        switch (this.screenId) {
            case STATE_MENU: // Главное меню
                frame = 0;
                // subState 16 shows the main list and 18 shows the mode submenu.
                subState = 16;
                mode = -1;
                // The ids given here are matched in tick: 4 opens the mode submenu, 6 and 5 open
                // text pages, 10 opens records, 3 toggles sound and 2 asks to quit.
                mainMenu = new Menu();
                mainMenu.addItem(GameScreen2.texts[5], 4);
                mainMenu.addItem(GameScreen2.texts[6], 6);
                mainMenu.addItem(GameScreen2.texts[7], 10);
                mainMenu.addItem(GameScreen2.texts[8], 3);
                mainMenu.addItem(GameScreen2.texts[9], 5);
                mainMenu.addItem(GameScreen2.texts[10], 2);
                // In tick, id 4 opens level select, 9 starts timed mode and 1 returns to the main
                // list.
                modeMenu = new Menu();
                modeMenu.addItem(GameScreen2.texts[11], 4);
                modeMenu.addItem(GameScreen2.texts[12], 9);
                modeMenu.addItem(GameScreen2.texts[13], 1);
                GameScreen2.soundPlayer.play(0);
                this.busy = false;
                leaving = false;
                break;

            case STATE_PAGE: // Текстовая страница
                if (buffer == null) {
                    // The buffer is narrower than the screen and shorter by the top bar's height,
                    // because drawPage blits it below the banner.
                    buffer = Image.createImage(220, 260 - GameScreen2.images[TOP_BAR_INDEX].getHeight());
                }
                needsRedraw = true;
                break;

            case STATE_PLAY: // Игровой экран
                lastCell = -1;
                GameScreen2.soundPlayer.stop(0);
                break;

            case STATE_QUIT: { // Вопрос о выходе
                if (mode == 1) {
                    enterTime = GameScreen2.currentTime;
                }
                String quitText = GameScreen2.texts[16];
                // In level mode the question gets an extra line from texts[36] before it is
                // wrapped.
                if (mode == 0) {
                    quitText = quitText + "\n" + GameScreen2.texts[36];
                }
                // The text is wrapped to 230 pixels. drawQuit centres the resulting lines
                // vertically.
                quitLines = painter.encodeLines(quitText, 230);
                break;
            }

            case STATE_LEVEL_INTRO: // Заставка уровня
                blinkTimer = 0;
                gameState = 0;
                break;

            case STATE_RESULT: // Результат
                confirmed = false;
                break;

            case STATE_PAUSE:
                pressed = false;
                break;

            case STATE_RECORDS: // Рекорды
                GameScreen2.dataCache.load();
                pressed = false;
                break;

            case STATE_NAMEINPUT: // Ввод имени
                submitted = false;
                // The alphabet is laid out 10 characters to a row, which is why its length minus
                // one is divided by 10.
                maxInputRow = (GameScreen2.texts[4].length() - 1) / 10;
                break;

            case STATE_LEVEL_SELECT: // Выбор уровня
                GameScreen2.dataCache.load();
                // settings[2] holds the highest level reached, and level select opens on it.
                maxLevel = GameScreen2.dataCache.settings[2];
                levelIndex = maxLevel;
                resetBoard();
                // The preview loads file levelIndex + 1, and startPlay later increments levelIndex
                // before loading. With levelIndex 0, the preview shows /levels/01 and play loads
                // /levels/01 as level 1.
                loadLevel(levelIndex + 1);
                break;

            case STATE_LOADER: // Загрузка ресурсов
                GameScreen2.dataCache.load();
                maxLevel = GameScreen2.dataCache.settings[2];
                // Resource items are numbered from 1, so the images array is filled from slot
                // loadIndex - 1.
                loadIndex = 1;
                break;

            case 17: { // Покупка через СМС
                try {
                    // These three values come from the application descriptor through the MIDlet's
                    // getAppProperty. Any exception is only printed, and the fields stay as they
                    // were.
                    this.smsCode = GameScreen2.midlet.getAppProperty("Code");
                    this.shortNumber = GameScreen2.midlet.getAppProperty("Short-Number");
                    this.paymentText = GameScreen2.midlet.getAppProperty("Payment-Text");
                } catch (Exception ex) {
                    System.out.println("from JAD " + ex);
                }
                String confirmText = "Хочешь заказать полную версию игры?\n\nОтправь СМС с кодом " + this.smsCode + "\n" +
                        "на номер " + this.shortNumber + ".\n\n" + this.paymentText;
                // The confirmation text is wrapped to 210 pixels for drawStore.
                this.textLines = painter.encodeLines(confirmText, 210);
                break;
            }

            default:
                break;
        }

        if (!game.windows.contains(this)) {
            game.windows.addElement(this);
        }
        setReady();
    }

    /**
     * Does per-screen cleanup, removes the screen from game.windows and clears ready. If the list
     * is left empty, game.frozen copies game.ready; entering the next screen before leaving keeps
     * the list non-empty, so that copy is skipped.
     */
    private void leave() {
        switch (this.screenId) {
            case STATE_QUIT: // Вопрос о выходе
            case STATE_PAUSE:
                // While the quit question or the pause is open, the time is added to lastTick, so
                // the timed-mode countdown does not charge the player for it.
                lastTick += (GameScreen2.currentTime - enterTime);
                break;
            case STATE_LOADER: // Загрузка ресурсов
                // The loader is the only screen that draws backgroundImage, so the image is
                // released once loading ends.
                GameScreen2.backgroundImage = null;
                break;
            default:
                break;
        }

        game.windows.removeElement(this);
        this.ready = false;

        if (game.windows.size() == 0) {
            game.frozen = game.ready;
        }

        System.gc();
    }

    /**
     * A screen that is not ready draws nothing this frame and only sets ready again.
     */
    public final void paint() {
        if (!this.ready) {
            setReady();
            return;
        }
        renderScreen();
    }

    private void renderScreen() {
        switch (this.screenId) {
            case STATE_MENU:
                drawMenu();
                break;
            case STATE_PAGE:
                drawPage();
                break;
            case STATE_PLAY:
                drawBoard();
                break;
            case STATE_QUIT:
                drawQuit();
                break;
            case STATE_LEVEL_INTRO:
                drawLevelIntro();
                break;
            case STATE_RETRY:
                drawRetry();
                break;
            case STATE_RESULT:
                drawResult();
                break;
            case STATE_PAUSE:
                drawPause();
                break;
            case STATE_RECORDS:
                drawRecords();
                break;
            case STATE_NAMEINPUT:
                drawNameInput();
                break;
            case STATE_LEVEL_SELECT:
                drawLevelSelect();
                break;
            case STATE_LOADER:
                drawLoader();
                break;
            case 17:
                drawStore();
                break;
            default:
                break;
        }
    }

    /**
     * A failed level load (gameState 4) shows one image layout, and every other ending shows the
     * other. Timed mode adds the score line.
     */
    private static void drawResult() {
        graphics.setColor(32, 38, 48);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 15);

        drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
        if (gameState == 4) {
            graphics.drawImage(GameScreen2.images[16], 170, 60, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(GameScreen2.images[19], 170, 80, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(GameScreen2.images[17], 0, 309, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(GameScreen2.images[16], 5, 40, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(GameScreen2.images[18], 240, 309, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if (mode == 1) {
            drawOutlinedText(GameScreen2.texts[14] + score, 60, 60, 0xffffff, 0x465369);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xaacaff);
        painter.drawString(GameScreen2.texts[15], 120, 313, Graphics.HCENTER | Graphics.BASELINE);
    }

    private static void drawQuit() {
        drawWindow(graphics, GameScreen2.texts[10], 0, 0, 239, 309, true);
        graphics.setColor(0xaacaff);
        // Vertically centres the wrapped lines around y 160. With 3 lines the top is 160 - 10 * 3
        // / 2 = 145.
        painter.drawLines(quitLines, 120, 160 - 10 * quitLines.length / 2, 100, 0,
                Graphics.HCENTER | Graphics.TOP, true);
        // Soft-key labels: texts[18] on the right and texts[17] on the left. drawRetry and
        // drawLoader use the same pair.
        painter.drawString(GameScreen2.texts[18], 236, 313, Graphics.RIGHT | Graphics.BASELINE);
        painter.drawString(GameScreen2.texts[17], 4, 313, Graphics.LEFT | Graphics.BASELINE);
    }

    private static void drawRetry() {
        drawWindow(graphics, GameScreen2.texts[19], 0, 0, 239, 309, true);
        graphics.setColor(0xaacaff);
        painter.drawString(GameScreen2.texts[20], 120, 160, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(GameScreen2.texts[18], 236, 313, Graphics.RIGHT | Graphics.BASELINE);
        painter.drawString(GameScreen2.texts[17], 4, 313, Graphics.LEFT | Graphics.BASELINE);
    }

    /**
     * Runs from update after tick has set submitted. The records screen opens with the new entry,
     * and name input then leaves.
     */
    private void finishInput() {
        if (submitted) {
            game.clearKeys();
            GameScreen2.stateRecords.enter();
            leave();
        }
    }

    private static void drawNameInput() {
        drawWindow(graphics, GameScreen2.texts[17], 0, 0, 239, 309, true);
        drawOutlinedText(nameInput, 120, 60, 0xffffff, 0x465369);
        // the alphabet grid, 10 to a row, with the cursor on cell (inputCol, inputRow)
        graphics.setColor(0xaacaff);
        for (int i = 0; i < GameScreen2.texts[4].length(); i++) {
            // Character i is drawn at column i % 10 and row i / 10. For i = 13 that is x = 30 + 60
            // = 90 and y = 100 + 20 = 120.
            painter.drawString(GameScreen2.texts[4].substring(i, i + 1), 30 + 20 * (i % 10), 100 + 20 * (i / 10), Graphics.HCENTER | Graphics.TOP);
        }
        // The cursor box sits 8 pixels left of and 4 above the character's anchor. Cell (3, 1)
        // gives a box at 82, 116.
        graphics.drawRect(22 + 20 * inputCol, 96 + 20 * inputRow, 16, 14);
    }

    private static void drawRecords() {
        drawWindow(graphics, GameScreen2.texts[7], 0, 0, 239, 309, true);
        graphics.drawImage(GameScreen2.images[22], 120, 70, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xaacaff);
        // Five record rows. Each name is stored as alphabet indices and decoded by bytesToString.
        for (int i = 0; i < 5; i++) {
            painter.drawString(bytesToString(GameScreen2.dataCache.slots[i]), 40, 110 + 30 * i, 0);
            painter.drawString("" + GameScreen2.dataCache.scores[i], 190, 110 + 30 * i, Graphics.RIGHT | Graphics.TOP);
        }
        painter.drawString(GameScreen2.texts[15], 120, 313, Graphics.HCENTER | Graphics.BASELINE);
    }

    private static void drawMenu() {
        // Only subStates 16 and 18 draw a menu, while 17 just clears the screen.
        switch (subState) {
            case 16:
            case 17:
            case 18:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(32, 38, 48);
                graphics.fillRect(0, 0, 240, 320);
                if (subState == 16) {
                    drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
                    graphics.drawImage(GameScreen2.images[BANNER_IMAGE_INDEX], 120, 27, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawImage(GameScreen2.images[0], 120, 175, Graphics.HCENTER | Graphics.VCENTER);
                    Menu.MenuItem item1 = (Menu.MenuItem) mainMenu.items.elementAt(mainMenu.selected);
                    // The arrows swap between two spacings every two updates, because blinkTimer
                    // is below 50 for the steps 0 and 25 only.
                    if (blinkTimer < 50) {
                        drawOutlinedText("<  " + item1.getText() + "  >", 120, 297, 0xffffff, 0x465369);
                    } else {
                        drawOutlinedText(" < " + item1.getText() + " > ", 120, 297, 0xffffff, 0x465369);
                    }
                    graphics.setColor(0xaacaff);
                    painter.drawString("(c)2008 SAMPLE STUDIO", 120, 313, Graphics.HCENTER | Graphics.BASELINE);
                    return;
                }
                if (subState == 18) {
                    drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
                    graphics.drawImage(GameScreen2.images[BANNER_IMAGE_INDEX], 120, 27, Graphics.HCENTER | Graphics.TOP);
                    modeMenu.draw(graphics, 120, 70, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0xaacaff);
                    painter.drawString("(c)2008 SAMPLE STUDIO", 120, 313, Graphics.HCENTER | Graphics.BASELINE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the text at the eight surrounding one-pixel offsets in strokeColor, then once in
     * fillColor on top. The graphics colour is left at fillColor.
     */
    public static void drawOutlinedText(String text, int x, int y, int fillColor, int strokeColor) {
        graphics.setColor(strokeColor);
        painter.drawString(text, x - 1, y, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(text, x + 1, y, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(text, x, y + 1, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(text, x, y - 1, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(text, x - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(text, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(text, x - 1, y + 1, Graphics.HCENTER | Graphics.TOP);
        painter.drawString(text, x + 1, y - 1, Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(fillColor);
        painter.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * right and bottom act as width and height, not as edges. The top bar image sits at left, top
     * and the body starts below it, shortened by the bar's height. With bar height h and bottom
     * 309, the body spans h to 309 and the status bar starts at y = h + (309 - h) = 309.
     */
    private static void drawWindow(Graphics g, String title, int left, int top, int right, int bottom,
                                   boolean showStatusBar) {
        g.drawImage(GameScreen2.images[TOP_BAR_INDEX], left, top, 0);
        g.setColor(0xaacaff);
        painter.drawString(title, left + 4, top + 2, 0);

        top += GameScreen2.images[TOP_BAR_INDEX].getHeight();
        bottom -= GameScreen2.images[TOP_BAR_INDEX].getHeight();

        g.setColor(0x29313e);
        g.fillRect(left, top, right, bottom);
        g.setColor(0x465369);
        g.drawRect(left, top, right, bottom);

        // фоновая сетка с шагом 11 пикселей
        g.setColor(0x2d3644);
        // Centres a grid of 11-pixel cells. For right 239: cols = 239 / 11 - 1 = 20 and offsetX =
        // (239 - 220) / 2 = 9, so the 21 vertical lines run from x 9 to 229.
        int cols = (right / 11) - 1;
        int offsetX = (right - (cols * 11)) / 2;

        for (int col = 0; col < cols + 1; col++) {
            g.drawLine(left + offsetX + col * 11, top + 1, left
                    + offsetX + col * 11, top + bottom - 1);
        }

        // Rows use the same rule on the shortened body height.
        int rows = (bottom / 11) - 1;
        int offsetY = (bottom - (rows * 11)) / 2;

        for (int row = 0; row < rows + 1; row++) {
            g.drawLine(left + 1, top + offsetY + row * 11, left
                    + right - 1, top + offsetY + row * 11);
        }

        if (showStatusBar) {
            g.setColor(0x465369);
            g.drawRect(left, top + bottom, right, 10);
            g.drawLine(left, top + bottom + 2, left + right, top + bottom + 2);
            g.setColor(0x333c4b);
            g.fillRect(left + 1, top + bottom + 3, right - 1, 7);

            g.setColor(0x29313e);
            g.drawLine(left, top + bottom + 1, left + right, top + bottom + 1);
        }
    }

    /**
     * Wraps content to 200 pixels and resets the scroll offset. Entering the page screen then sets
     * needsRedraw, so the buffer is refilled.
     */
    private static void openPage(String title, String content) {
        GameScreen2.statePage.textLines = painter.encodeLines(content, 200);
        GameScreen2.statePage.scrollOffset = 0;
        GameScreen2.statePage.enter();
    }

    /**
     * The text is rendered into the offscreen buffer only when needsRedraw is set, and the buffer
     * is blitted on every paint.
     */
    private void drawPage() {
        drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
        graphics.drawImage(GameScreen2.images[BANNER_IMAGE_INDEX], 120, 27, Graphics.HCENTER | Graphics.TOP);

        if (needsRedraw) {
            needsRedraw = false;
            Graphics gr = buffer.getGraphics();
            // Passing a top of minus the bar height minus one puts the bar above the buffer, so
            // only the gridded body, starting at y -1, lands inside it.
            drawWindow(gr, "", -1, -GameScreen2.images[TOP_BAR_INDEX].getHeight() - 1, 221, 261, true);
            BitmapFont.setGraphics(gr);
            painter.lineGap = 2;
            gr.setColor(0xaacaff);
            // Scrolling shifts the text up by scrollOffset whole lines of the font's height.
            painter.drawLines(textLines, 5, 8, 230, -scrollOffset * painter.getHeight(), 0, false);
            // With a 10-pixel font this gives 230 / 10 + 1 = 24 visible lines.
            visibleLines = 230 / painter.getHeight() + 1;

            if (textLines.length > visibleLines) {
                // полоса прокрутки
                scrollStep = (210 * 100) / (textLines.length - visibleLines);
                scrollSnapshot = scrollOffset;
                gr.setClip(0, 0, 240, 320);
                gr.setColor(0xffffff);
                gr.drawLine(210, 25, 210, 235);
                gr.setColor(0xaacaff);
                gr.fillRect(208, 25 + scrollSnapshot * scrollStep / 100, 5, 3);
            }
            // The font is pointed back at the screen's Graphics, or later text would keep drawing
            // into the buffer.
            BitmapFont.setGraphics(graphics);
        }

        graphics.drawImage(buffer, 26, 28 + GameScreen2.images[TOP_BAR_INDEX].getHeight() + 2, 0);
        graphics.setColor(0xaacaff);
        painter.drawString(GameScreen2.texts[13], 236, 313, Graphics.RIGHT | Graphics.BASELINE);
    }

    /**
     * Advances the shared blink timer, then runs the per-frame logic of this screen. tick only
     * sets flags, and this method acts on them.
     */
    public final void update() {
        blinkTimer += 25;
        if (blinkTimer >= 100) {
            blinkTimer = 0;
        }
        switch (this.screenId) {
            case STATE_MENU:
                updateMenu();
                return;
            case STATE_PLAY:
                updatePlay();
                return;
            case STATE_LEVEL_INTRO:
                updateLevelIntro();
                return;
            case STATE_RESULT:
                handleConfirm();
                return;
            case STATE_PAUSE:
                if (pressed) {
                    leave();
                    game.clearKeys();
                    return;
                }
                break;
            case STATE_RECORDS:
                if (pressed) {
                    GameScreen2.stateMainMenu.enter();
                    leave();
                    game.clearKeys();
                }
                break;
            case STATE_NAMEINPUT:
                finishInput();
                return;
            default:
                break;
        }
    }

    /**
     * Level mode goes back to the main menu. Timed mode asks for a name when score reaches at
     * least the fifth record (scores[4]), otherwise it shows the records table.
     */
    private void handleConfirm() {
        if (confirmed && mode == 0) {
            GameScreen2.stateMainMenu.enter();
            leave();
            game.clearKeys();
        }

        if (confirmed && mode == 1) {
            if (score >= GameScreen2.dataCache.scores[4]) {
                GameScreen2.stateNameInput.enter();
                leave();
                game.clearKeys();
                return;
            }
            GameScreen2.stateRecords.enter();
            leave();
            game.clearKeys();
        }
    }

    /**
     * Key bit 2 returns to the main menu without sending. Key bit 1 sends the SMS first and then
     * returns.
     */
    private void handlePurchase() {

        if ((2 & game.keyState) != 0) {
            GameScreen2.stateMainMenu.enter();
            leave();
        }

        // отправка СМС
        if ((1 & game.keyState) != 0) {
            sendSms();
            GameScreen2.stateMainMenu.enter();
            leave();
        }
    }

    /**
     * Reads the game.keyState bitmask and acts on it for this screen. Most paths end with
     * clearKeys, so each press is handled once.
     */
    public final void tick() {
        switch (this.screenId) {
            case STATE_MENU:
                switch (subState) {
                    case 16:
                        // Bit 4 activates the selected item. This list moves with bits 0x20 and
                        // 0x40, while the mode submenu moves with 8 and 0x10.
                        if ((4 & game.keyState) != 0) {
                            switch (mainMenu.getSelectedId()) {
                                case 2:
                                    GameScreen2.stateQuit.enter();
                                    break;

                                case 3:
                                    // settings[0] is the sound flag. Turning it on sets the volume
                                    // to 60, and turning it off sets it to 0.
                                    if (GameScreen2.dataCache.settings[0] == 0) {
                                        GameScreen2.dataCache.settings[0] = 1;
                                        SoundPlayer.volume = 60;
                                        break;
                                    }

                                    GameScreen2.dataCache.settings[0] = 0;
                                    SoundPlayer.volume = 0;
                                    break;

                                case 4:
                                    subState = 18;
                                    break;

                                case 5:
                                    openPage(GameScreen2.texts[2], GameScreen2.texts[3]);
                                    break;

                                case 6:
                                    openPage(GameScreen2.texts[0], GameScreen2.texts[1]);
                                    break;

                                case 10:
                                    GameScreen2.stateRecords.enter();
                                    break;

                                default:
                                    break;
                            }
                        }
                        if ((0x20 & game.keyState) != 0) {
                            mainMenu.previous();
                        }
                        if ((0x40 & game.keyState) != 0) {
                            mainMenu.next();
                        }
                        game.clearKeys();
                        return;
                    case 18:
                        if ((4 & game.keyState) != 0) {
                            switch (modeMenu.getSelectedId()) {

                                case 1:
                                    subState = 16;
                                    break;

                                case 4:
                                    GameScreen2.stateLevelSelect.enter();
                                    leave();
                                    game.clearKeys();
                                    break;

                                case 8:
                                    GameScreen2.statePlay.enter();
                                    leave();
                                    game.clearKeys();
                                    break;

                                case 9:
                                    startTimed();
                                    GameScreen2.stateLevelIntro.enter();
                                    leave();
                                    game.clearKeys();
                                    break;

                                default:
                                    break;
                            }
                        }
                        if ((8 & game.keyState) != 0) {
                            modeMenu.previous();
                        }
                        if ((0x10 & game.keyState) != 0) {
                            modeMenu.next();
                        }
                        game.clearKeys();
                        return;
                    default:
                        game.clearKeys();
                        return;
                }

            case STATE_PAGE:
                if ((2 & game.keyState) != 0 || (0x100 & game.keyState) != 0) {
                    // The buffer is dropped on close, so the next page creates a fresh one.
                    buffer = null;
                    leave();
                }
                // Scrolling only works when there are more lines than fit. Offsets are clamped to
                // 0..lines - visibleLines, and a redraw is requested only when the offset actually
                // changed. With 30 lines and 24 visible the offset stops at 6.
                if (visibleLines < textLines.length) {
                    if ((0x10 & game.keyState) != 0) {
                        scrollOffset++;
                        if ((scrollOffset + visibleLines) > textLines.length) {
                            scrollOffset = textLines.length - visibleLines;
                        } else {
                            needsRedraw = true;
                        }

                    }
                    if ((8 & game.keyState) != 0) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        } else {
                            needsRedraw = true;
                        }
                    }
                }
                break;

            case STATE_PLAY: // игровой экран
                // отмена последнего хода: соседние клетки возвращаются на шаг назад
                if ((game.keyState & 0x40000) != 0 && lastCell != -1) {
                    // lastCell packs the last placed cell as y * 7 + x, so cell (3, 2) is
                    // stored as 17 and unpacked here as x = 17 % 7 = 3, y = 17 / 7 = 2.
                    int x = lastCell % 7;
                    int y = lastCell / 7;
                    lastCell = -1;
                    // Each occupied neighbour steps back one value, the inverse of placeMark: 2..4
                    // go down by one and 1 wraps to 4. Empty neighbours stay 0, and the cell
                    // itself is cleared.
                    GameScreen.board[x][y] = 0;
                    if (x + 1 < 7) {
                        if (GameScreen.board[x + 1][y] > 1) {
                            GameScreen.board[x + 1][y]--;
                        } else if (GameScreen.board[x + 1][y] == 1) {
                            GameScreen.board[x + 1][y] = 4;
                        }
                    }
                    if (x - 1 >= 0) {
                        if (GameScreen.board[x - 1][y] > 1) {
                            GameScreen.board[x - 1][y]--;
                        } else if (GameScreen.board[x - 1][y] == 1) {
                            GameScreen.board[x - 1][y] = 4;
                        }
                    }
                    if (y + 1 < 7) {
                        if (GameScreen.board[x][y + 1] > 1) {
                            GameScreen.board[x][y + 1]--;
                        } else if (GameScreen.board[x][y + 1] == 1) {
                            GameScreen.board[x][y + 1] = 4;
                        }
                    }
                    if (y - 1 >= 0) {
                        if (GameScreen.board[x][y - 1] > 1) {
                            GameScreen.board[x][y - 1]--;
                        } else if (GameScreen.board[x][y - 1] == 1) {
                            GameScreen.board[x][y - 1] = 4;
                        }
                    }
                }
                // Any key after a solve (state 1) moves to state 2, which updatePlay turns into
                // the next level. After a timeout (state 6) any key ends the game.
                if (game.keyState != 0) {
                    if (gameState == 1) {
                        gameState = 2;
                        return;
                    }
                    if (gameState == 6) {
                        gameOver = true;
                        return;
                    }
                }
                // The cursor moves one cell per key and stops at the grid edges, 0 and 6.
                if ((0x20 & game.keyState) != 0) {
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                }
                if ((0x40 & game.keyState) != 0) {
                    cursorX++;
                    if (cursorX == 7) {
                        cursorX = 6;
                    }
                }
                if ((8 & game.keyState) != 0) {
                    cursorY--;
                    if (cursorY < 0) {
                        cursorY = 0;
                    }
                }
                if ((0x10 & game.keyState) != 0) {
                    cursorY++;
                    if (cursorY == 7) {
                        cursorY = 6;
                    }
                }
                // Clearing the board is only allowed while playing, and it also empties the undo
                // slot.
                if (((1 & game.keyState) != 0 || (0x80 & game.keyState) != 0) && gameState == 0) {
                    board = new byte[7][7];
                    lastCell = -1;
                }
                if ((2 & game.keyState) != 0 || (0x100 & game.keyState) != 0) {
                    // The quit dialog opens on top, and the play screen stays in windows.
                    GameScreen2.stateQuit.enter();
                }
                if ((4 & game.keyState) != 0) {
                    placeMark();
                }
                break;

            case STATE_QUIT: // вопрос о выходе
                // Yes in level mode saves selection to settings[3] and sets leaving. Yes in timed
                // mode ends the game. Yes on the main menu (mode -1) sets leaving, which
                // updateMenu turns into saving and exiting.
                if ((1 & game.keyState) != 0 || (0x80 & game.keyState) != 0) {
                    if (mode == 0) {
                        leaving = true;
                        GameScreen2.dataCache.settings[3] = (byte) selection;
                        GameScreen2.dataCache.save();
                    } else if (mode == 1) {
                        gameOver = true;
                    } else if (mode == -1) {
                        leaving = true;
                    }
                    leave();
                }

                if ((2 & game.keyState) != 0 || (0x100 & game.keyState) != 0) {
                    leave();
                }
                break;

            case STATE_LEVEL_INTRO: // заставка уровня
                if (game.keyState != 0) {
                    progressDone = true;
                }
                break;

            case STATE_RETRY: // повтор уровня
                if ((1 & game.keyState) != 0 || (0x80 & game.keyState) != 0) {
                    retryRequested = true;
                    leave();
                }
                if ((2 & game.keyState) != 0 || (0x100 & game.keyState) != 0) {
                    retryRequested = false;
                    leave();
                }
                break;

            case STATE_RESULT: // результат
                if (game.keyState != 0) {
                    confirmed = true;
                }
                break;

            case STATE_PAUSE:
                if (game.keyState != 0) {
                    pressed = true;
                }
                break;

            case STATE_RECORDS:
                if (game.keyState != 0) {
                    pressed = true;
                }
                break;


            case STATE_NAMEINPUT: {
                // The move is tried on copies and applied only if it stays inside the 10-column
                // grid and rows 0..maxInputRow. On a short last row the cursor may sit past the
                // last character, and appendNameChar handles that case.
                int tmpX = inputCol;
                int tmpY = inputRow;
                if ((8 & game.keyState) != 0) {
                    tmpY--;
                    game.clearKeys();
                }
                if ((0x10 & game.keyState) != 0) {
                    tmpY++;
                    game.clearKeys();
                }
                if ((0x20 & game.keyState) != 0) {
                    tmpX--;
                    game.clearKeys();
                }
                if ((0x40 & game.keyState) != 0) {
                    tmpX++;
                    game.clearKeys();
                }
                if (tmpX >= 0 && tmpX < 10 && tmpY >= 0 && tmpY <= maxInputRow) {
                    inputCol = tmpX;
                    inputRow = tmpY;
                }
                if ((4 & game.keyState) != 0) {
                    appendNameChar();
                }
                // Bit 1 or 0x80 deletes the last character of a non-empty name.
                if (((1 & game.keyState) != 0 || (0x80 & game.keyState) != 0) && nameInput.length() > 0) {
                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                }
                // Confirming stores the score with the name encoded as alphabet indices. An empty
                // name is saved as a single space, and update then moves on to the records screen.
                if ((2 & game.keyState) != 0 || (0x100 & game.keyState) != 0) {
                    if (nameInput.length() == 0) {
                        nameInput = " ";
                    }
                    GameScreen2.dataCache.insert(score, stringToBytes(nameInput));
                    submitted = true;
                }
                break;
            }

            case STATE_LEVEL_SELECT: // выбор уровня
                if ((2 & game.keyState) != 0 || (0x100 & game.keyState) != 0) {
                    GameScreen2.stateMainMenu.enter();
                    subState = 18;
                    leave();
                    game.clearKeys();
                }

                // Starting play makes levelIndex one higher (see startPlay) and loads that level
                // before the intro.
                if ((1 & game.keyState) != 0 || (4 & game.keyState) != 0
                        || (0x80 & game.keyState) != 0) {
                    startPlay();
                    selection = GameScreen2.dataCache.settings[3];
                    GameScreen2.stateLevelIntro.enter();
                    leave();
                    game.clearKeys();
                }
                // Left and right wrap between 0 and maxLevel and reload the preview from file
                // levelIndex + 1.
                if ((0x20 & game.keyState) != 0) {
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = maxLevel;
                    }
                    loadLevel(levelIndex + 1);
                    game.clearKeys();
                }
                if ((0x40 & game.keyState) != 0) {
                    levelIndex++;
                    if (levelIndex > maxLevel) {
                        levelIndex = 0;
                    }
                    loadLevel(levelIndex + 1);
                    game.clearKeys();
                }
                break;

            case STATE_LOADER: // загрузка ресурсов, по одной картинке за вызов
                // One image is loaded per tick, from item loadIndex into slot loadIndex - 1. The
                // sound question below is only answered once every image is in, because the break
                // skips it while loading.
                if (loadIndex <= GameScreen2.images.length) {
                    byte[] data = GameScreen2.resourcePack.readItem(loadIndex, "/res.pack", (byte) 'S');
                    GameScreen2.images[loadIndex - 1] = Image.createImage(data, 0, data.length);
                    // loadProgress runs to roughly 1000 over the load. With 23 images the step is
                    // 1000 / 22 = 45. drawLoader divides by 20 for the bar width, about 50
                    // pixels at most.
                    int step = (1000 / (GameScreen2.images.length - 1));
                    loadIndex++;
                    // Progress uses the already incremented index, so the last image pushes
                    // loadProgress a step above 1000 and drawLoader switches to the prompt.
                    GameScreen2.loadProgress = step * loadIndex;
                    break;
                }
                // No turns sound off and saves that, yes turns it on. Either answer opens the main
                // menu.
                if ((2 & game.keyState) != 0 || (0x100 & game.keyState) != 0) {
                    GameScreen2.dataCache.settings[0] = 0;
                    GameScreen2.dataCache.save();
                    SoundPlayer.volume = 0;
                    GameScreen2.stateMainMenu.enter();
                    leave();
                    game.clearKeys();
                }
                if ((1 & game.keyState) != 0 || (0x80 & game.keyState) != 0) {
                    GameScreen2.dataCache.settings[0] = 1;
                    GameScreen2.dataCache.save();
                    GameScreen2.stateMainMenu.enter();
                    leave();
                    game.clearKeys();
                }
                break;

            case STATE_SMS:
                handlePurchase();
                break;

            default:
                break;
        }
        game.clearKeys();
    }

    /**
     * Checks run in a fixed order: a leave request, then retry, then game over, then the
     * countdown, then advancing after a solve, then turning remaining time into score.
     */
    private void updatePlay() {
        if (leaving) {
            leaving = false;
            leave();
            GameScreen2.stateMainMenu.enter();
            return;
        }
        if (retryRequested) {
            GameScreen2.soundPlayer.play(3);
            levelIndex--;
            nextLevel();
            return;
        }
        if (gameOver) {
            // Ending level mode resets settings[3] to 0 and settings[2] to 24 and saves both.
            if (mode == 0) {
                GameScreen2.dataCache.settings[3] = 0;
                GameScreen2.dataCache.settings[2] = 24;
                GameScreen2.dataCache.save();
            }
            GameScreen2.stateResult.enter();
            leave();
            game.clearKeys();
            return;
        }
        // обратный отсчёт времени в режиме на время
        if (mode == 1 && gameState == 0 && GameScreen2.currentTime - lastTick > 1000L) {
            seconds--;
            lastTick += 1000L;
            if (seconds == -1) {
                seconds = 59;
                minutes--;
                if (minutes == -1) {
                    minutes = 0;
                    seconds = 0;
                    gameState = 6;
                    GameScreen2.soundPlayer.play(3);
                }
            }
        }
        if (gameState == 2) {
            if (mode == 1) {
                // Whatever time the state-1 conversion has not yet drained is added to the score
                // at once. With 0:20 left that adds 20 points.
                score += minutes * 60 + seconds;
            }
            nextLevel();
            // If the next level's file fails to load, loadLevel sets gameState 4 and gameOver, so
            // the intro is skipped and the next update opens the result screen.
            if (gameState != 4) {
                GameScreen2.stateLevelIntro.enter();
                leave();
            }
            game.clearKeys();
        }
        // оставшееся время переводится в очки
        if (gameState == 1 && (seconds > 0 || minutes > 0)) {
            seconds--;
            score++;
            if (seconds < 0) {
                minutes--;
                seconds = 59;
                if (minutes < 0) {
                    minutes = 0;
                    seconds = 0;
                }
            }
        }
    }

    private static void updateMenu() {
        frame++;
        if (frame > 10) {
            frame = 0;
        }
        if (leaving) {
            GameScreen2.dataCache.save();
            GameScreen2.midlet.destroyApp(true);
        }
    }

    /**
     * Only an empty cell can be marked, and only while playing. The mark records the undo slot,
     * sets the cell to 1 and cycles each occupied neighbour.
     */
    private void placeMark() {
        if (board[cursorX][cursorY] == 0 && gameState == 0) {
            if (board[cursorX][cursorY] == 0) {
                lastCell = cursorY * 7 + cursorX;
            }
            board[cursorX][cursorY] = 1;
            GameScreen2.soundPlayer.play(1);
            // занятые соседние клетки циклически меняют значение 1..4
            if (cursorX > 0) {
                byte temp;
                // A neighbour holding 0 stays 0, because && skips the increment. Otherwise it
                // steps 1 to 2 to 3 to 4 and wraps: 4 becomes 5, which is replaced by 1.
                if ((temp = board[cursorX - 1][cursorY]) != 0 && ++temp == 5) {
                    temp = 1;
                }
                board[cursorX - 1][cursorY] = temp;
            }
            if (cursorY > 0) {
                byte temp;
                if ((temp = board[cursorX][cursorY - 1]) != 0 && ++temp == 5) {
                    temp = 1;
                }
                board[cursorX][cursorY - 1] = temp;
            }
            if (cursorX < 6) {
                byte temp;
                if ((temp = board[cursorX + 1][cursorY]) != 0 && ++temp == 5) {
                    temp = 1;
                }
                board[cursorX + 1][cursorY] = temp;
            }
            if (cursorY < 6) {
                byte temp;
                if ((temp = board[cursorX][cursorY + 1]) != 0 && ++temp == 5) {
                    temp = 1;
                }
                board[cursorX][cursorY + 1] = temp;
            }
            checkSolved();
        }
    }

    /**
     * Assumes the level is solved, then falls back to 0 on any cell that differs from the puzzle.
     * An exception, such as a null array, also counts as not solved, and a solve plays sound 2.
     */
    private static void checkSolved() {
        gameState = 1;
        int row = 0;
        try {
            for (; row <= 6; row++) {
                for (int col = 0; col <= 6; col++) {
                    if (puzzle[col][row] != board[col][row]) {
                        gameState = 0;
                    }
                }
            }
        } catch (Exception ex) {
            gameState = 0;
        }
        if (gameState == 1) {
            GameScreen2.soundPlayer.play(2);
        }
    }

    // рисует число цифрами из картинки, дополняя нулями слева до digits знаков
    private static void drawNumber(Graphics g, int value, int centerX, int y, int digits) {
        // The digit image is a strip of 7-pixel glyphs. Each digit is clipped to a 7x10 window and
        // the strip is shifted left by digit * 7. For value 7, 2 digits and centre 120: "07", left
        // = 111, and the second digit's clip starts at 121 with the image at 111 + 9 - 49 + 1 =
        // 72.
        String text;
        for (text = "" + value; text.length() < digits; text = "0" + text) {
        }
        int left = centerX - text.length() * 9 / 2;
        for (int i = 0; i < text.length(); i++) {
            // A minus sign would give a negative offset.
            int digit = text.charAt(i) - '0';
            g.setClip(left + i * 9 + 1, y, 7, 10);
            g.drawImage(GameScreen2.images[12], left + i * 9 - digit * 7 + 1, y, 0);
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void drawLevelSelect() {
        drawWindow(graphics, GameScreen2.texts[24], 0, 0, 239, 309, true);
        graphics.drawImage(GameScreen2.images[LEVEL_FRAME_INDEX], 120, 70, Graphics.HCENTER | Graphics.TOP);
        drawNumber(graphics, levelIndex + 1, 120, 90, 2);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                if (puzzle[i][j] != 0) {
                    // Tile values 1..4 map to images 6..9. The board drawing uses the same
                    // mapping.
                    graphics.drawImage(GameScreen2.images[6 + puzzle[i][j] - 1], 67 + 15 * i + 2, 115 + 15 * j + 2, 0);
                }
            }
        }
        if (blinkTimer < 50) {
            drawOutlinedText("<  " + GameScreen2.texts[25] + "  >", 120, 260, 0xffffff, 0x465369);
        } else {
            drawOutlinedText(" < " + GameScreen2.texts[25] + " > ", 120, 260, 0xffffff, 0x465369);
        }
        graphics.setColor(0xaacaff);
        graphics.drawRect(67, 115, 107, 107);
        painter.drawString(GameScreen2.texts[13], 236, 313, Graphics.RIGHT | Graphics.BASELINE);
        painter.drawString(GameScreen2.texts[21], 4, 313, Graphics.LEFT | Graphics.BASELINE);
    }

    /**
     * Progress grows by 50 per update and reaches 700 after 14 updates. The clamp at 7 hundreds
     * stops the reveal, and slideDistance 5 starts the number's slide.
     */
    private void updateLevelIntro() {
        if (progress / 100 < 7) {
            progress += 50;
            if (progress / 100 == 7) {
                progress = 100 * 7;
                slideDistance = 5;
            }
        }
        if (progressDone) {
            progressDone = false;
            GameScreen2.statePlay.enter();
            leave();
            game.clearKeys();
            lastTick = GameScreen2.currentTime;
        }
    }

    private static void drawLevelIntro() {
        graphics.setColor(32, 38, 48);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 15);

        drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
        // The clip reveals barWidths[step] + 2 * step pixels of the frame. At step 3 that is 30 +
        // 6 = 36, and at step 7 it is 51 + 14 = 65.
        graphics.setClip(7 + offsetX, 14 + offsetY, barWidths[progress / 100] + 2 * (progress / 100), 13);
        graphics.drawImage(GameScreen2.images[LEVEL_FRAME_INDEX], 7 + offsetX, 14 + offsetY, 0);
        if (slideDistance > 0) {
            // The number is drawn slideDistance pixels higher and drops one pixel per paint. With
            // slideDistance at -1 nothing is drawn until the bar completes.
            drawNumber(graphics, levelIndex, 82 + offsetX, 14 + offsetY - slideDistance, 2);
            slideDistance--;
        } else if (slideDistance == 0) {
            drawNumber(graphics, levelIndex, 82 + offsetX, 14 + offsetY, 2);
            switch (mode) {
                case 0:
                    drawOutlinedText(GameScreen2.texts[11], 120, 165, 0xffffff, 0x465369);
                    break;
                case 1:
                    drawOutlinedText(GameScreen2.texts[12], 120, 165, 0xffffff, 0x465369);
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xaacaff);
        painter.drawString(GameScreen2.texts[15], 120, 313, Graphics.HCENTER | Graphics.BASELINE);
    }

    private static void drawLoader() {
        // The shared Graphics may not be set yet, and then nothing is drawn.
        if (graphics == null) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0x0);
        graphics.fillRect(0, 170, 240, 320);
        graphics.setColor(0x9cff);
        // Above 100 (loadProgress over 1000) loading counts as finished, and the sound yes/no
        // prompt is shown in place of the bar.
        if (GameScreen2.loadProgress / 10 <= 100) {
            // The bar is loadProgress / 20 + 1 pixels wide inside a 53-pixel outline. At 450 it is
            // 23 pixels.
            graphics.fillRect(95, 295, (GameScreen2.loadProgress / 20) + 1, 5);
            graphics.drawRect(93, 293, 53, 8);

            painter.drawString(GameScreen2.texts[28], 120, 275, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.setColor(0xffffff);
            painter.drawString(GameScreen2.texts[29], 120, 280, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0xaacaff);
            painter.drawString(GameScreen2.texts[18], 236, 313, Graphics.RIGHT | Graphics.BASELINE);
            painter.drawString(GameScreen2.texts[17], 4, 313, Graphics.LEFT | Graphics.BASELINE);
        }
        graphics.drawImage(GameScreen2.backgroundImage, 120, 105, Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawPause() {
        graphics.setColor(32, 38, 48);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 15);

        drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
        graphics.drawImage(GameScreen2.images[21], 120, 160, Graphics.HCENTER | Graphics.VCENTER);

        graphics.setColor(0xaacaff);
        painter.drawString(GameScreen2.texts[15], 120, 313, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Draws two 7x7 grids of 15-pixel cells: the player's board at the top left from (10, 37) and
     * the target puzzle at the bottom right from (120, 170). The cursor is outlined in both.
     */
    private static void drawBoard() {
        if (leaving || gameOver) {
            return;
        }

        graphics.setColor(32, 38, 48);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 15);

        drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
        if (gameState == 0) {
            graphics.setColor(0x636f83);
            // Shades the cursor's whole column and row on the player's board.
            graphics.fillRect(11 + 15 * cursorX, 38, 15, 105);
            graphics.fillRect(11, 38 + 15 * cursorY, 105, 15);
        }
        graphics.drawImage(GameScreen2.images[3], 10, 185, 0);
        graphics.drawImage(GameScreen2.images[4], 43, 260, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(GameScreen2.images[5], 57, 148, 0);
        graphics.drawImage(GameScreen2.images[5], 47, 188, 0);
        graphics.drawImage(GameScreen2.images[5], 110, 198, 0);
        graphics.drawImage(GameScreen2.images[5], 41, 252, 0);
        // The status images replace the level and timer panel when the state is non-zero, except
        // after a solve while time is still left. In that case the timer keeps showing as its
        // seconds turn into points.
        if (gameState != 0 && (gameState != 1 || minutes + seconds <= 0)) {
            if (gameState == 1) {
                if (mode == 0) {
                    if (blinkTimer < 75) {
                        graphics.drawImage(GameScreen2.images[3], 180, 80, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawImage(GameScreen2.images[14], 180, 97, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (minutes == 0 && seconds == 0) {
                    graphics.drawImage(GameScreen2.images[15], 180, 63, Graphics.HCENTER | Graphics.TOP);
                    drawNumber(graphics, score, 180, 50, 1);
                    if (blinkTimer < 75) {
                        graphics.drawImage(GameScreen2.images[3], 180, 103, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawImage(GameScreen2.images[14], 180, 120, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            } else if (gameState == 6 && blinkTimer < 75) {
                graphics.drawImage(GameScreen2.images[13], 180, 73, Graphics.HCENTER | Graphics.TOP);
                graphics.drawImage(GameScreen2.images[20], 180, 90, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (mode == 0) {
            graphics.drawImage(GameScreen2.images[LEVEL_FRAME_INDEX], 163, 62, Graphics.HCENTER | Graphics.TOP);
            drawNumber(graphics, levelIndex, 220, 62, 2);
        } else {
            graphics.drawImage(GameScreen2.images[LEVEL_FRAME_INDEX], 7, 14, 0);
            drawNumber(graphics, levelIndex, 87, 14, 2);
            graphics.drawImage(GameScreen2.images[15], 180, 63, Graphics.HCENTER | Graphics.TOP);
            drawNumber(graphics, score, 180, 50, 1);
            graphics.drawImage(GameScreen2.images[13], 180, 103, Graphics.HCENTER | Graphics.TOP);

            // The timer shows as mm and ss, with two 3x3 squares between them as the colon.
            drawNumber(graphics, minutes, 168, 120, 2);
            drawNumber(graphics, seconds, 192, 120, 2);
            graphics.setColor(0xaacaff);
            graphics.fillRect(179, 121, 3, 3);
            graphics.fillRect(179, 126, 3, 3);
        }
        graphics.setColor(0x5d6e8b);
        // After a solve the connecting lines flash in the highlight colour for one blink step in
        // four.
        if (blinkTimer >= 75 && gameState == 1) {
            graphics.setColor(0xaacaff);
        }
        graphics.drawLine(52, 190, 59, 190);
        graphics.drawLine(59, 153, 59, 190);
        graphics.drawLine(44, 200, 109, 200);
        graphics.drawLine(43, 250, 43, 200);
        graphics.setColor(32, 38, 48);
        graphics.drawLine(52, 191, 59, 191);
        graphics.drawLine(81, 201, 108, 201);
        graphics.setColor(0x374152);
        // Six interior lines on each axis split 105 pixels into seven 15-pixel cells.
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(120 + 15 * (i + 1), 171, 120 + 15 * (i + 1), 275);
            graphics.drawLine(121, 170 + 15 * (i + 1), 225, 170 + 15 * (i + 1));
        }
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(10 + 15 * (i + 1), 38, 10 + 15 * (i + 1), 142);
            graphics.drawLine(10, 37 + 15 * (i + 1), 115, 37 + 15 * (i + 1));
        }
        graphics.setColor(0x465369);
        graphics.drawRect(10, 37, 105, 105);
        graphics.drawRect(120, 170, 105, 105);
        graphics.setColor(0xaacaff);
        if (gameState == 0) {
            graphics.drawRect(10 + 15 * cursorX, 37 + 15 * cursorY, 15, 15);
            graphics.drawRect(120 + 15 * cursorX, 170 + 15 * cursorY, 15, 15);
            painter.drawString(GameScreen2.texts[10], 236, 313, Graphics.RIGHT | Graphics.BASELINE);
            painter.drawString(GameScreen2.texts[27], 4, 313, Graphics.LEFT | Graphics.BASELINE);
        } else {
            painter.drawString(GameScreen2.texts[15], 120, 313, Graphics.HCENTER | Graphics.BASELINE);
        }
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                if (puzzle[i][j] != 0) {
                    graphics.drawImage(GameScreen2.images[6 + puzzle[i][j] - 1], 121 + 15 * i, 171 + 15 * j, 0);
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                if (board[i][j] != 0) {
                    graphics.drawImage(GameScreen2.images[6 + board[i][j] - 1], 11 + 15 * i, 38 + 15 * j, 0);
                }
            }
        }
    }

    private static void loadCurrentLevel() {
        loadLevel(levelIndex);
    }

    /**
     * Sets level mode. nextLevel then increments levelIndex and loads that level's file.
     */
    private static void startPlay() {
        mode = 0;
        gameOver = false;
        nextLevel();
    }

    /**
     * Timed mode starts at level 1 with a generated puzzle and the score set to 0.
     */
    private static void startTimed() {
        mode = 1;
        levelIndex = 1;
        gameOver = false;
        generateLevel();
        score = 0;
    }

    /**
     * Time is 30 + 10 * (level - 1) seconds, normalised to minutes and seconds. Level 5 gets 70 s,
     * shown as 1:10. The puzzle gets level + 1 random placements, capped at 49, the number of
     * cells.
     */
    private static void generateLevel() {
        cellsPlaced = 0;
        minutes = 0;
        seconds = 30 + 10 * (levelIndex - 1);
        while (seconds >= 60) {
            seconds -= 60;
            minutes++;
        }
        resetBoard();
        // Each placement needs a free cell; the cap keeps placements within the 49 cells the grid
        // has.
        int maxCells = Math.min(levelIndex + 1, 49);
        for (int i = 0; i < maxCells; i++) {
            placeRandomCell();
        }
    }

    // клетка свободна и граничит хотя бы с одной занятой
    private static boolean canPlace(int x, int y) {
        if (puzzle[x][y] != 0) {
            return false;
        }
        int count = 0;
        if (x > 0 && puzzle[x - 1][y] != 0) {
            count++;
        }
        if (y > 0 && puzzle[x][y - 1] != 0) {
            count++;
        }
        if (x < 6 && puzzle[x + 1][y] != 0) {
            count++;
        }
        if (y < 6 && puzzle[x][y + 1] != 0) {
            count++;
        }
        if (count == 0) {
            return false;
        }
        return true;
    }

    private static void placeRandomCell() {
        int x;
        int y;
        if (cellsPlaced == 0) {
            // The first cell skips canPlace, because no occupied cell exists yet for it to be next
            // to.
            x = GameScreen2.randomInt(3) + 2;
            y = GameScreen2.randomInt(3) + 2;
        } else {
            do {
                // Random cells are drawn until one is free and next to an occupied cell.
                x = GameScreen2.randomInt(7);
                y = GameScreen2.randomInt(7);
            } while (!canPlace(x, y));
        }
        // Uses the same rule as placeMark, so placing marks on the board in the order the cells
        // were generated rebuilds the puzzle exactly.
        puzzle[x][y] = 1;
        cellsPlaced++;
        if (x > 0) {
            byte temp;
            if ((temp = puzzle[x - 1][y]) != 0) {
                if (++temp == 5) {
                    temp = 1;
                }
            }
            puzzle[x - 1][y] = temp;
        }
        if (y > 0) {
            byte temp;
            if ((temp = puzzle[x][y - 1]) != 0) {
                if (++temp == 5) {
                    temp = 1;
                }
            }
            puzzle[x][y - 1] = temp;
        }
        if (x < 6) {
            byte temp;
            if ((temp = puzzle[x + 1][y]) != 0) {
                if (++temp == 5) {
                    temp = 1;
                }
            }
            puzzle[x + 1][y] = temp;
        }
        if (y < 6) {
            byte temp;
            if ((temp = puzzle[x][y + 1]) != 0) {
                if (++temp == 5) {
                    temp = 1;
                }
            }
            puzzle[x][y + 1] = temp;
        }
    }

    /**
     * Fresh empty arrays, the cursor in the centre at (3, 3), and the intro animation rewound.
     */
    private static void resetBoard() {
        slideDistance = -1;
        cursorX = 3;
        cursorY = 3;
        progress = 0;
        offsetX = 70;
        offsetY = 135;
        puzzle = new byte[7][7];
        board = new byte[7][7];
    }

    /**
     * In level mode, reaching a level beyond the saved one raises and saves settings[2]. Moving to
     * levelIndex 6 with settings[2] at 4 stores 5. Timed mode generates a new puzzle instead, and
     * both pending flags are cleared.
     */
    private static void nextLevel() {
        levelIndex++;
        resetBoard();
        if (mode == 0) {
            if (levelIndex - 1 > GameScreen2.dataCache.settings[2]) {
                GameScreen2.dataCache.settings[2] = (byte) (levelIndex - 1);
                GameScreen2.dataCache.save();
                maxLevel = (byte) (levelIndex - 1);
            }
            loadCurrentLevel();
        } else {
            generateLevel();
        }
        progressDone = false;
        retryRequested = false;
    }

    /**
     * File names use two digits: id 7 reads /levels/07 and id 12 reads /levels/12. Any exception,
     * such as the null stream getResourceAsStream returns for a missing file, sets gameState 4 and
     * gameOver.
     */
    private static void loadLevel(int id) {
        try {
            String mapFile;
            if (id < 10) {
                mapFile = "/levels/0" + id;
            } else {
                mapFile = "/levels/" + id;
            }
            // 7 строк по 7 символов '1'..'4', после каждой строки два байта перевода строки
            InputStream str = mapFile.getClass().getResourceAsStream(mapFile);
            for (int j = 0; j < 7; j++) {
                for (int k = 0; k < 7; k++) {
                    puzzle[k][j] = 0;
                    int read;
                    // Characters other than '1'..'4' leave the cell at 0. End of stream (-1) stops
                    // the current row's loop.
                    switch (read = str.read()) {
                        case '1':
                            puzzle[k][j] = 1;
                            break;

                        case '2':
                            puzzle[k][j] = 2;
                            break;

                        case '3':
                            puzzle[k][j] = 3;
                            break;

                        case '4':
                            puzzle[k][j] = 4;
                            break;

                        default:
                            break;
                    }
                    if (read == -1) {
                        break;
                    }
                }
                // Skips the two line-ending bytes after each row.
                str.read();
                str.read();
            }
            str.close();
        } catch (Exception e) {
            gameState = 4;
            gameOver = true;
        }
    }

    /**
     * Each byte is an index into the alphabet texts[4], and the matching characters are joined
     * into the name.
     */
    private static String bytesToString(byte[] buf) {
        String tmp = "";
        for (int i = 0; i < buf.length; i++) {
            tmp += GameScreen2.texts[4].substring(buf[i], buf[i] + 1);
        }
        return tmp;
    }

    /**
     * Maps each character to its index in the alphabet texts[4]. A character not in it becomes -1.
     */
    public static byte[] stringToBytes(String text) {
        byte[] tmp;

        tmp = new byte[text.length()];
        for (int i = 0; i < tmp.length; i++) {
            String temp = text.substring(i, i + 1);
            tmp[i] = (byte) GameScreen2.texts[4].indexOf(temp);
        }
        return tmp;
    }

    /**
     * Appends the character under the cursor, at index inputRow * 10 + inputCol, until the name
     * has 10 characters. A position past the alphabet's end makes substring throw, and a space is
     * appended instead.
     */
    private static void appendNameChar() {
        if (nameInput.length() == 10) {
            return;
        }
        try {
            nameInput = nameInput + GameScreen2.texts[4].substring(inputRow * 10 + inputCol, inputRow * 10 + inputCol + 1);
        } catch (Exception ex) {
            nameInput = nameInput + " ";
        }
    }

    /**
     * Draws the purchase confirmation from the lines enter wrapped to 210 pixels, with back on the
     * right soft key and ok on the left.
     */
    private void drawStore() {
        drawWindow(graphics, "v " + game.version, 0, 0, 239, 309, true);
        graphics.setColor(0xaacaff);
        painter.drawString("купить", 120, 20, Graphics.HCENTER | Graphics.TOP);
        painter.drawLines(textLines, 137, 58, 190, 0,
                Graphics.HCENTER | Graphics.TOP, false);
        graphics.setColor(0xaacaff);
        painter.drawString("назад", 236, 313, Graphics.RIGHT | Graphics.BASELINE);
        graphics.setColor(0xaacaff);
        painter.drawString("ок", 4, 313, Graphics.LEFT | Graphics.BASELINE);
    }
    /**
     * Indices into GameScreen2.images: the top bar of every window, the banner, and the level
     * frame image.
     */
    private static final int TOP_BAR_INDEX = 2;
    private static final int BANNER_IMAGE_INDEX = 1;
    private static final int LEVEL_FRAME_INDEX = 10;
    public String smsCode;
    public String shortNumber;
    public String paymentText;
    /**
     * Shared by all screens, and set by the most recent enter. leave uses it to exclude the quit
     * and pause time from the countdown.
     */
    public static long enterTime = 0;
    /**
     * Picks which part of the main menu shows and takes input: 16 for the main list, 18 for the
     * mode submenu.
     */
    public static int subState = 0;
    /**
     * Set whenever the page's text or scroll offset changes. drawPage clears it after refilling
     * the buffer.
     */
    public static boolean needsRedraw = false;
    /**
     * Per-instance scroll state of the text page: lines that fit, the thumb step in hundredths of
     * a pixel, the offset the thumb was drawn at, and the first line shown.
     */
    public int visibleLines;
    public int scrollStep;
    public int scrollSnapshot;
    public int scrollOffset = 0;

    static {
        barWidths = new int[]{7, 14, 21, 30, 37, 44, 51, 51, 0, 0, 0};
    }

    /**
     * Wrapped lines shown by this screen: page text from openPage, or the purchase text.
     */
    public byte[][] textLines = null;
    public static byte[][] quitLines;

    private void sendSms() {
        System.out.println("send sms");

        try {
            String addr = "sms://" + this.shortNumber;
            String smsText = this.smsCode;

            // Открыть соединение
            MessageConnection streamConnection = (MessageConnection) Connector.open(addr);

            // Создать текстовое сообщение
            TextMessage textMessage = (TextMessage) streamConnection
                    .newMessage(MessageConnection.TEXT_MESSAGE);

            textMessage.setPayloadText(smsText);

            streamConnection.send(textMessage);

            streamConnection.close();
        } catch (Exception e) {
        }
    }

    /**
     * Graphics target for all drawing, assigned outside this file. drawLoader checks it for null
     * before use.
     */
    public static Graphics graphics;
    /**
     * Next resource item to load, from 1 up to images.length.
     */
    public static int loadIndex;
}
