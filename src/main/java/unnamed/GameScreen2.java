/*
 * Drives the game on a full-screen MIDP canvas. The constructor prepares the texts and save store,
 * and startGame spawns a thread whose run method loads the font, images and four MIDI tracks. It
 * then enters a frame loop that, while not paused, updates the stack of screens in windows, paints
 * them and flushes the buffer, at most once every 62 ms. Key callbacks set bit flags for the
 * screens to read, and showNotify and hideNotify resume and pause the loop.
 */
package unnamed;

import Container.GameMIDlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable{

	public static Graphics screenGraphics;
	public static GameMIDlet midlet = null;
	public Thread gameThread = null;
	public boolean paused = false;
	
	private boolean stopped = false;
    /**
     * Seeded from the clock when the class loads, so each run gets a different sequence; randomInt
     * draws from it.
     */
    public static final Random random  = new Random(System.currentTimeMillis());
    public static SoundPlayer soundPlayer;

    public static ResourcePack resourcePack = new ResourcePack();
	public static final GameScreen stateMainMenu = new GameScreen(0);
	public static final GameScreen statePage = new GameScreen(1);
	public static final GameScreen statePlay = new GameScreen(4);
	public static final GameScreen stateQuit = new GameScreen(6);
	public static final GameScreen stateLevelIntro = new GameScreen(9);

	static
	{
		// created without keeping a reference
		new GameScreen(10);
	}

	public static final GameScreen stateResult = new GameScreen(11);
	public static final GameScreen statePause = new GameScreen(12);
	public static final GameScreen stateRecords = new GameScreen(13);
	public static final GameScreen stateNameInput = new GameScreen(14);
	public static final GameScreen stateLevelSelect = new GameScreen(15);
	public static final GameScreen stateLoader = new GameScreen(16);

	static
	{
		// created without keeping a reference
		new GameScreen(17);
	}

	public static int frameCount = 0;
	public static int loadProgress = 0;
	public static long currentTime = 0L;
	public static long nextFrameTime = 0L;
	public static long frameCountdown = 0L;
	public static long lastFpsTime = 0L;
	public static long fps = 0L;
	/**
	 * Bits of keys pressed since the last frame; the loop zeroes it after each update, so a press
	 * is seen for one frame.
	 */
	public int keyState;
	/**
	 * Bits of keys currently held: set on press and cleared only on release.
	 */
	public int keyEvents;
	/**
	 * Stack of GameScreen objects whose last element is the active screen; that one is always
	 * ticked, updated and painted, and those beneath run only while busy.
	 */
	public Vector windows;
    
	public GameScreen2(GameMIDlet gameMidlet)
	{
		// Passing false keeps game-action key events flowing to keyPressed and keyReleased.
		super(false);
		
		new SinCosTables();//Init sin and cos tables
		keyState = 0;
		keyEvents = 0;
		windows = new Vector();
		version = "1.0";
		frozen = false;
		ready = false;
		setFullScreenMode(true);
		screenGraphics = getGraphics();
		midlet = gameMidlet;
		
		// If reading the property throws, version keeps "1.0".
		try {
			version = midlet.getAppProperty("MIDlet-Version");
		} catch (Exception e) {
			System.out.println("Error reading jad!");
		}
		System.out.println("ver " + version);
		loadTexts();
		dataCache = new SaveStore();
	}

	public final void startGame()
	{
		gameThread = new Thread(this);
		stopped = false;
		gameThread.start();
	}

	public final void stopGame()
	{
		// Only sets a flag, so the loop ends at its next check rather than at once.
		stopped = true;
		gameThread = null;
	}
	public boolean frozen = false;
	public boolean ready = false;
	public static String texts[]; 
	public static Image backgroundImage = null;
	public static int gameStatus = 0;
	private static void loadTexts()
	{
	    texts = TextResourceReader.readLines("/texts/texts.txt");
	}
	
	public static Image[] images;
	public static SaveStore dataCache;
	public String version;

	public final void run()
	{
		try {
			// Screens reach this canvas and the font through static fields of GameScreen, so these
			// are set before any screen runs.
			GameScreen.game = this;			
			GameScreen.painter = new BitmapFont(1);
			GameScreen.painter.loadResource("/fn.ini");
			BitmapFont.setGraphics(screenGraphics);
			GameScreen.painter.charSpacing = 1;
			GameScreen.painter.setSpaceWidth(1);
            resourcePack.loadIndex("/res.pak");
			// The first entry of res.pak is the background, so images gets one slot fewer than the
			// item count; getItemCount must run before release clears the entries.
			byte[] imageData = resourcePack.readNextItem();
			backgroundImage = Image.createImage(imageData, 0, imageData.length);
			images = new Image[resourcePack.getItemCount() - 1];
			resourcePack.release();
			GameResources.load();	
            soundPlayer = new SoundPlayer(4, 50);
            // The four sound slots take the first four midi entries in list order.
            resourcePack.loadIndex("/midi");
            soundPlayer.loadMidi(resourcePack.readNextItem(), 0);
            soundPlayer.loadMidi(resourcePack.readNextItem(), 1);
            soundPlayer.loadMidi(resourcePack.readNextItem(), 2);
            soundPlayer.loadMidi(resourcePack.readNextItem(), 3);
            resourcePack.release();
            soundPlayer.setVolume(50);
		}
		catch (Exception e) {
		    System.out.println("trace: ");
		    e.printStackTrace();
		}
        long overdue=0;        
		// The outer loop restarts the inner one after an exception, so a failing frame does not
		// end the thread.
		while (!stopped)
			try {
				while (!stopped)
				{
					currentTime = System.currentTimeMillis();
					// overdue stays negative until 62 ms after the last frame began; meanwhile the
					// thread polls every 1 ms.
					overdue = currentTime - nextFrameTime;
					if ((!paused) && (overdue >= 0L))
					{
						if (!frozen) {
							frameCount += 1;
						}
						nextFrameTime = (currentTime + 62L);
						if (--frameCountdown <= 0L)
						{
							frameCountdown = 20L;
							// frameCountdown was just reset to 20, so 20 frames over 1250 ms give
							// 1000*20/1250 = 16.
							fps = (1000L * frameCountdown / (currentTime - lastFpsTime));
							lastFpsTime = currentTime;
						}
						updateWindows();
						// Cleared after the update so screens see each press for just this frame.
						keyState = 0;
						if (!stopped) {
							render();
						}
					}
					Thread.sleep(1L);
				}
			}
			catch (Exception e)
			{
			    System.out.println("run 2");
				e.printStackTrace();
			}
			keyState = 0;
	}

	private void updateWindows()
	{
		try {
			// Windows below the top are updated only when busy; the top one gets tick and then
			// update with no busy check.
			for (int i = 0; i < windows.size() - 1; i++) {
				GameScreen win = (GameScreen)windows.elementAt(i);
				if (win.busy) {
					win.update();
				}
			}
			if (windows.size() - 1 >= 0) {
				((GameScreen)windows.elementAt(windows.size() - 1)).tick();
			}
			if (windows.size() - 1 >= 0) {
				((GameScreen)windows.elementAt(windows.size() - 1)).update();
			}
		}
		catch (Exception e)
		{
			System.out.println("update state: " + e);
			e.printStackTrace();
		}
	}

	public final synchronized void showNotify()
	{
		clearKeys();
		paused = false;
	}

	public final synchronized void hideNotify()
	{
		clearKeys();
		// While paused the loop runs no frames; showNotify clears the flag.
		paused = true;
		
		if ((this.windows != null) && (this.windows.size() > 0)) {
			GameScreen win = (GameScreen)windows.elementAt(windows.size() - 1);
			// When the screen is hidden with window 4 on top, the pause screen is entered.
			if (win.screenId == 4) {
				statePause.enter();
			}
		}
	}
	
	private void drawWindows()
	{
		// Lower screens are painted first so the top screen draws over them inside the 240x320
		// clip.
		screenGraphics.setClip(0, 0, 240, 320);
		GameScreen.graphics = screenGraphics;
		for (int i = 0; i < windows.size() - 1; i++) {
			GameScreen win = (GameScreen)windows.elementAt(i);
			if (win.busy) {
				win.paint();
			}
		}
		if (windows.size() - 1 >= 0) {
			GameScreen win2 = (GameScreen)windows.elementAt(windows.size() - 1);
			win2.paint();
		}
		else {
			logEmptyDraw();
        }
    }
    
	private static void logEmptyDraw()
	{
		System.out.println("draw, vWindows.size < 0");
	}
    
	private static int abs(int value)
	{
		if (value < 0) {
			return -value;
		}
		return value;
	}
    
	public static final int randomInt(int limit)
	{
		// The result lies in 0 to |limit|-1: for nextInt -17 and limit 5, -17 % 5 is -2 and abs
		// gives 2. A zero limit makes the remainder throw.
		return abs(random.nextInt() % limit);
	}
    
	/**
	 * Explicit key codes are matched first, and only unmatched codes fall through to game actions;
	 * an unknown key gives 0 and changes no mask.
	 */
	private int mapKeyCode(int keyCode)
	{
		switch (keyCode)
		{
		case -6: 
			return 1;
		case -7: 
			return 2;
		case KEY_POUND: 
			return 256;
		case KEY_STAR:
			return 128;
		case KEY_NUM0:
			return 262144;
		case KEY_NUM1:
			return 512;
		case KEY_NUM3:
			return 2048;
		case KEY_NUM5:
			return 8192;
		case KEY_NUM7:
			return 32768;
		case KEY_NUM9:
			return 131072;
		}
		switch (getGameAction(keyCode))
		{
		case UP: 
			return 8;
		case DOWN: 
			return 16;
		case LEFT: 
			return 32;
		case RIGHT: 
			return 64;
		case FIRE: 
			return 4;
		}
		return 0;
	}

	public final void clearKeys()
	{
		keyState = 0;
	}

	public final void keyPressed(int keyCode)
	{
		int mappedKey = mapKeyCode(keyCode);
		keyState |= mappedKey;
		keyEvents |= mappedKey;
	}

	public final void keyReleased(int keyCode)
	{
		// Only the held mask is cleared; a press already in keyState still counts this frame.
		keyEvents &= ~mapKeyCode(keyCode);
	}

	private void render()
	{
		drawWindows();
		// Copies the off-screen buffer painted through screenGraphics to the display.
		flushGraphics();
	}
}
