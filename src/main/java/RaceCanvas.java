/*
 * Runs a top-down racing game on a full-screen GameCanvas and drives the LCDUI list and form
 * screens around it. One instance is the Runnable for three kinds of thread, told apart in run()
 * by comparing the current thread with fields: a splash thread that loads assets and blinks an
 * indicator, a game-loop thread that calls updateFrame and paintFrame at a fixed frame rate, and
 * short-lived command threads that call changeState. Key events become bit masks in pressedKeys
 * and releasedKeys under the instance lock; the loop reads them each frame, and the field mode
 * picks which update and paint routine runs. Sound players are cached in parallel arrays with
 * use-count eviction, and trophies, seen hints and best times are kept in record stores.
 */
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas and is also the player listener, the Runnable for every thread it starts and
 * the command listener for every list and form it builds, so each callback first works out which
 * thread, player or screen it came from.
 */
public class RaceCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    /**
     * Owner that supplies strings, resources and settings, and holds the sound, music, vibra and
     * light flags that playSoundVolume and setOption read; set by setMidlet and again by
     * startMidlet.
     */
    public Midlet midlet;
    /**
     * Graphics of the GameCanvas off-screen buffer; repaintFrame draws into it, and flushGraphics
     * copies it to the display.
     */
    private Graphics offscreen;
    /**
     * Both caches are set to null by setViewport whenever the view size changes.
     */
    public int[] pixelCache;
    public int[] indexCache;
    public int viewWidth;
    public int viewHeight;
    public int viewX;
    public int viewY;
    protected boolean active = true;
    /**
     * bitValues[i] is 1 << i for i from 0 to 24; keyToMask uses it so the key code at index i of
     * keyCodes raises bit i of the mask.
     */
    private static final int[] bitValues = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216};
    protected Thread loopThread;
    /**
     * Milliseconds per frame, 1000 / fps; gameLoop only yields between frames when it is 0.
     */
    private int frameDelay;
    /**
     * Static; gameLoop leaves the loop through changeState(getScore()) as soon as it sees this
     * set, and changeState clears it again.
     */
    public static boolean raceFinished;
    /**
     * Static; read only when the loop thread starts with pendingState 2: if clear, the game goes
     * to state 8; if set, play resumes and the flag is cleared.
     */
    public static boolean paused;
    public byte[] sineTable;
    /**
     * Splash and blink thread; runLoop keeps blinking while this field still points at the running
     * thread, so nulling or replacing it stops the loop.
     */
    Thread animThread;
    public Image splashImage;
    /**
     * Snapshots of the splash pixels behind the progress bar and behind the blinker, painted over
     * them to erase; the loop thread drops both when play starts.
     */
    public Image bannerImage;
    public Image miniImage;
    /**
     * Percentage from 0 to 100, painted as the splash progress bar while loaded is false.
     */
    public int loadProgress;
    public boolean loaded;
    /**
     * Top-level screen state as changeState handles it: 7 and 9 show the splash canvas, 2 is play
     * on the canvas, 1 and 8 the main list, 3 records, 4 help, 5 about, 6 the options list.
     */
    public int state = 7;
    /**
     * State that back, cancel and the exit confirmation return to.
     */
    int previousState = 7;
    /**
     * Set once a game session has started; picks the start label of the main list and how
     * selectCommand and changeState(2) behave.
     */
    boolean fromMenu;
    /**
     * Progress bar colours and rectangle, set in setupCanvas: a third of the width, starting a
     * third in, 20 px above the bottom, 6 px high; both colours end up white.
     */
    protected int fillColor;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int borderColor;
    /**
     * Blinker rectangle, 10 by 7 px in the bottom-right corner, drawn by drawBlinker.
     */
    int miniX;
    int miniY;
    int miniWidth;
    int miniHeight;
    /**
     * Blink phase, flipped every 250 ms: by the splash thread while on the splash, and derived
     * from frameClock by gameLoop during play.
     */
    boolean flashing;
    /**
     * Key code per bit position: keyToMask turns a match at index i into bit i. setupCanvas
     * overwrites every entry, so its values are the ones in use; KEY_POUND sits at both 11 and 24.
     */
    private int[] keyCodes = new int[]{KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, KEY_STAR, KEY_NUM0, KEY_POUND};
    /**
     * Extra bits for the first twelve key codes (digits, star, pound), built from bits 16 to 24,
     * so a digit also raises the bits of one or two of the codes at indexes 16 to 24; e.g. entry
     * 2, 262144, is 1 << 18.
     */
    private int[] keyBits = new int[]{8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
    /**
     * onCommand turns either of these commands into the 0x4000 key bit.
     */
    Command resumeCommand;
    Command exitCommand;
    /**
     * Position of each option in optionFlags and in the options list, or -1 when the option is not
     * offered; initOptionFlags assigns only soundOption.
     */
    protected int musicOption = -1;
    protected int soundOption = -1;
    protected int vibraOption = -1;
    protected int lightOption = -1;
    /**
     * Extra option labels appended after the built-in ones in the options list; each adds one
     * flag.
     */
    String[] extraOptions;
    boolean[] optionFlags;
    /**
     * Last typed keys as 4-bit digits, newest in the low nibble; older digits shift out of the
     * 32-bit int.
     */
    private int keyBuffer;
    /**
     * Ten slots, of which setupCanvas fills cheatCount; keyPressed compares keyBuffer with each
     * filled slot.
     */
    private int[] cheatCodes;
    private int cheatCount;
    /**
     * Milliseconds summed by gameLoop; its 250 ms phase gives the flashing value.
     */
    long frameClock;
    /**
     * Start time of the current frame; resetTick moves it to now after slow work, so the next
     * frame delta does not include that work.
     */
    long lastTickTime;
    /**
     * True while the game canvas itself is the current screen; onPause only suspends the game in
     * that case.
     */
    boolean onCanvas;
    private Display display;
    /**
     * pressedKeys holds keys down since their press; releases collect in releasedKeys and are
     * removed from pressedKeys at the start of each loop frame. Setting releasedKeys to -1 drops
     * every held key at the next frame.
     */
    protected long pressedKeys;
    protected long releasedKeys;
    /**
     * State saved by onPause; resumeApp restarts the matching thread, and gameLoop checks for 2 on
     * restart.
     */
    int pendingState;
    /**
     * True from onPause until resumeApp; playSoundVolume starts nothing meanwhile.
     */
    boolean suspended;
    /**
     * While false after loading or on a resume to the splash, sound 249 is requested.
     */
    boolean loadedOk;
    boolean exitRequested;
    /**
     * Parallel to audioMimeTypes: soundMimeIndex[i] picks both the file extension tried and the
     * MIME type passed to Manager.createPlayer.
     */
    static final String[] audioExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] audioMimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Parallel sound slot arrays of length playerCapacity; only the first playerCount slots are in
     * use, and a soundIds value of 0 marks a free slot.
     */
    Player[] players;
    InputStream[] soundStreams;
    int[] soundMimeIndex;
    short[] soundIds;
    short[] soundUseCounts;
    boolean[] soundLooping;
    /**
     * playerCapacity is the array length, playerCount the used prefix; freePlayerSlot grows the
     * arrays by 5 when the prefix is full.
     */
    int playerCapacity;
    int playerCount;
    /**
     * prefetchPlayer evicts until fewer than maxActivePlayers players hold resources;
     * activePlayers counts those in PREFETCHED or STARTED state.
     */
    public int maxActivePlayers;
    public int activePlayers;
    /**
     * Budget for sound bytes kept in memory; cachedBytes grows per loaded sound, and going over it
     * makes eviction close players and drop their data.
     */
    public int maxCacheBytes;
    public int cachedBytes;
    /**
     * Passed as keep to closePlayer during eviction, so evicted players are deallocated rather
     * than closed while the cache is within budget.
     */
    boolean prefetchEnabled;
    /**
     * Set when a sound starts and cleared by playerUpdate or stopSounds; while set,
     * playSoundVolume starts no new sound.
     */
    boolean soundBusy;
    /**
     * Loops still to play for the current sound; -1 means endless, and playerUpdate counts it down
     * on each end or stop event.
     */
    int loopsRemaining;
    /**
     * Main-list labels; commandAction matches the selected list string against these fields with
     * ==.
     */
    public String startLabel;
    public String continueLabel;
    public String helpLabel;
    public String aboutLabel;
    public String recordsLabel;
    public String tracksLabel;
    public String exitLabel;
    /**
     * backCommand and okCommand both carry string 35 but are separate objects; selectCommand has
     * an empty label and BACK type.
     */
    public Command backCommand;
    public Command okCommand;
    public Command cancelCommand;
    public Command helpCommand;
    public Command selectCommand;
    public Form aboutForm;
    public Form helpForm;
    public Form confirmForm;
    List trackList;
    public List mainList;
    Image[] menuIcons;
    /**
     * commandAction ignores any command within 500 ms of the previous handled one.
     */
    public long lastCommandTime = System.currentTimeMillis();
    /**
     * Label of the last main-list selection, or exitLabel while the exit confirmation is open.
     */
    String selectedLabel;
    Thread commandThread;
    /**
     * State that the next command thread passes to changeState.
     */
    int pendingCommand;
    /**
     * Fixed at construction: width from the canvas, height from the overridden getHeight, which
     * gives 176.
     */
    public final int originX;
    public final int screenWidth;
    public final int screenHeight;
    /**
     * Keys held on the previous frame; mode handlers subtract it to get the keys newly pressed
     * this frame.
     */
    public long prevKeyState;
    /**
     * Milliseconds left of the window after braking while gas was held, during which brake input
     * does not brake.
     */
    public long boostTimer;
    /**
     * In mode 0 the step timer of the start countdown; from mode 1 it counts down from 2500 to
     * slide the start lights off the screen.
     */
    public long countdownMs;
    /**
     * Keys the current mode handler works on this frame, usually new presses only.
     */
    public long keyState;
    /**
     * Bit that triggers a respawn in applyKeys; loadSprites sets bit 0, the KEY_NUM0 bit.
     */
    public int respawnMask;
    public int elapsedMs;
    /**
     * Per-frame game mode during state 2: 0 start sequence, 1 racing, 2 pit tyre game, 3
     * refuelling, 4 track select, 5 results, 6 cup standings, 7 cup race intro, 8 in-game menu, 9
     * message panel, 10 race view only when painting, 11 loading screen.
     */
    public int mode;
    /**
     * Set to 11 by paintLoading so handleMenu drops the keys of its next frame, and to 3 every
     * refuel frame so the next respawn press is consumed instead of respawning.
     */
    public int subMode;
    public int carCount;
    /**
     * World pixel position of the car the camera follows, taken from its 1024ths-of-a-pixel
     * position.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Screen position of the camera target in 1024ths of a pixel; scrollX and scrollY ease toward
     * scrollMaxX and scrollMaxY by scrollSpeedX and scrollSpeedY per millisecond.
     */
    public int scrollX;
    public int scrollY;
    public int scrollMaxX;
    public int scrollMaxY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    /**
     * Seven ints per track piece: [0],[1] image top-left in world pixels, [2] checkpoint index,
     * [3],[4] one corner in 1024ths of a pixel, [5],[6] a side normal scaled to length 1024.
     */
    public int[][] pieceGeometry;
    public int lapCount;
    /**
     * Number of pieces in the loaded track; segment and trackIndex values of cars are piece
     * indexes.
     */
    public int trackLength;
    /**
     * Piece index at which the next weather change fires when the player's car reaches it, or -1
     * for none.
     */
    public int weatherPiece;
    /**
     * Milliseconds until rain starts after the drizzle begins; -1 when no rain is pending.
     */
    public int rainDelay;
    /**
     * Percentage shown with the tyre question; picked per track from the range in rainChances, 0
     * for raceType 1.
     */
    public int rainChance;
    /**
     * Countdown lights lit so far in mode 0; reaching 6 starts the race.
     */
    public int stepCount;
    /**
     * Pit tyre game state: rollSlot is one of four screen slots, usedSlots a bit set of finished
     * slots, rollValue the digit to press, rollTimeout the ms left (reused as the pump decay timer
     * while refuelling), rollCount the slots finished.
     */
    public int rollSlot;
    public int usedSlots;
    public int rollValue;
    public int rollTimeout;
    public int rollCount;
    /**
     * Refuel rate from 10 to 50; fuel grows with its square.
     */
    public int pumpSpeed;
    public int totalLaps;
    /**
     * raceType 0 has six cars and lap and place on the HUD; 1 has one car, one lap and stored best
     * times; 2 shows place against lastPlace and ends when lastPlace reaches 0.
     */
    public int raceType;
    /**
     * -1 outside a cup; otherwise 0 to 2, the cup whose three tracks start at cupIndex * 3.
     */
    public int cupIndex;
    /**
     * Cup races counted by rankCars; after the third one the trophy is decided.
     */
    public int racesDone;
    /**
     * Highest place index still counted in raceType 2; startRace sets it to carCount - 1.
     */
    public int lastPlace;
    /**
     * Per finishing place: time and, in placeOrder, the car index, with -1 for a free place. After
     * rankCars, placeOrder holds the points ranking instead.
     */
    public int[] placeMs;
    public int[] placeSeconds;
    public int[] placeMinutes;
    public int[] placeOrder;
    /**
     * Race milliseconds since the start; its 200 ms phase drives HUD blinking.
     */
    public int totalTicks;
    /**
     * Race clock as ms, seconds and minutes; updateCars carries ms into seconds and seconds into
     * minutes.
     */
    public int msElapsed;
    public int raceSeconds;
    public int raceMinutes;
    public int displayTicks;
    /**
     * Best time for the selected track, loaded by loadTrackRecord and replaced by finishCar on a
     * faster raceType 1 run.
     */
    public int bestMs;
    public int bestSeconds;
    public int bestMinutes;
    /**
     * Pit stop clock shown by paintTyreChange and paintRefuel.
     */
    public int secondTimer;
    public int seconds;
    public int fontHeight;
    public int menuState;
    public int[] carColors;
    /**
     * String id of the in-game menu's title, 208 or 210; also tells handleMenu which items apply.
     */
    public int menuId;
    /**
     * Current message panel size in pixels, grown by updateMessage over 500 ms.
     */
    public int panelWidth;
    public int panelHeight;
    /**
     * visibleLines is how many text lines fit in the panel; scrollOffset is the first line shown.
     */
    public int visibleLines;
    public int scrollOffset;
    public int animTicks;
    /**
     * Full panel height in pixels that panelHeight grows toward.
     */
    public int panelLines;
    /**
     * Bits for one-time hint messages already shown: 0 to 7 start hints, 0x100 pit, 0x200 refuel,
     * 0x400 to 0x2000 menu entries; saved by saveGame with the trophies.
     */
    public int unlockFlags;
    /**
     * Milliseconds before a crash sound may be queued again for the player's car.
     */
    public int crashSoundTimer;
    /**
     * Track 0 to 8; tracks 3 to 5 and 6 to 8 form the second and third cup.
     */
    public int selectedTrack;
    /**
     * Weather changes scheduled this race; scheduleWeather allows at most three.
     */
    public int weatherChanges;
    /**
     * Start hint in progress, -1 before the first; values above 7 mean the hints are done.
     */
    public int selectedItem;
    public int menuCursor;
    /**
     * Mode that updateMessage returns to when the panel closes.
     */
    public int savedMode;
    /**
     * Number of choice lines at the end of messageLines; 0 for plain messages.
     */
    public int itemCount;
    /**
     * Chosen option of a message; -1 while a question is pending, -2 once the tyre answer has been
     * applied.
     */
    public int selectedLine;
    /**
     * Index of the car that the camera, HUD and pit screens follow; startRace sets 0.
     */
    public int leader;
    /**
     * Maximum panel heights in pixels: messageHeight for general messages, tutorialHeight for
     * start hints.
     */
    public int messageHeight;
    public int tutorialHeight;
    /**
     * Key masks for driving, assigned at each applyKeys call.
     */
    public int gasKeys;
    public int brakeKeys;
    public int leftKeys;
    public int rightKeys;
    public int leftBrakeKeys;
    public int rightBrakeKeys;
    /**
     * Id of the sound last queued by queueSound; playMusic skips an id equal to it, and every stop
     * resets it to -1.
     */
    public int musicId;
    /**
     * Three shorts per obstacle type: its object type plus 128, width and height; loadTrack links
     * objects to these by type.
     */
    public short[][] obstacleSizes;
    /**
     * Twelve shapes of 23 shorts: [0..7] four corners, [8] a direction copied into checkpoints,
     * [9],[10] the step between the piece's two ends, [11..22] four edge equations.
     */
    public short[][] pieceShapes;
    /**
     * Three quadrilaterals of eight shorts each, tested by findZone in world coordinates.
     */
    public short[] pitZones;
    /**
     * String ids of the current in-game menu's items; the ids double as item identities in
     * handleMenu.
     */
    public short[] menuItems;
    /**
     * Four shorts per track object: image type, x, y and obstacle-size index, -1 for objects
     * without collision.
     */
    public short[][] objects;
    /**
     * Seven shorts per checkpoint: [0],[1] position, [2] a value clamped to 0 or more, [3],[4]
     * unit direction to the next checkpoint scaled to 1024, [5] that distance, [6] the direction
     * of its piece or -1.
     */
    public short[][] checkpoints;
    /**
     * Shape id + 1 per piece in driving order; a negative value means the piece is laid reversed,
     * and abs(id) - 1 indexes pieceShapes and pieceImages.
     */
    public byte[] trackPieces;
    /**
     * Cup points per finishing place, added by rankCars.
     */
    public byte[] placePoints;
    /**
     * Default best time in seconds per track, used when no stored record exists.
     */
    public byte[] bestTimes;
    /**
     * Trophy bits: 1 and 2 unlock the second and third cup, 4 and 8 unlock the menu entries 204
     * and 205; the first cup sets both 1 and 4.
     */
    public byte trophyFlags;
    /**
     * Per glyph of the small font, pixels trimmed from its 8 px cell: drawn that much further left
     * and advancing 8 minus it.
     */
    public byte[] charWidths;
    /**
     * Two bytes per track, the low and high bound of rainChance.
     */
    public byte[] rainChances;
    /**
     * raining shows heavy rain; rainStarted marks the drizzle phase from the weather trigger until
     * raining starts, and its flip on a later trigger ends the rain.
     */
    public boolean raining;
    public boolean rainStarted;
    /**
     * When set, car 0 follows the keys in mode 1 instead of its own think() step.
     */
    public boolean playerControl;
    /**
     * Cleared when leaving the pit and set again once car 0 passes half the track.
     */
    public boolean pitOpen;
    /**
     * True while the tyre question is on screen; paintMessage then centres the text and shows the
     * rain chance.
     */
    public boolean askingTyres;
    public boolean showHelpFlag;
    public boolean repaintNeeded;
    /**
     * Cleared at the start of startRace and set at its end, so updateFrame can tell an unfinished
     * race setup.
     */
    public boolean trackReady;
    public boolean touched;
    public boolean locked;
    public Image[] pieceImages;
    public Image[] objectImages;
    public Image speedBarImage;
    public Image countdownImage;
    public Image tyreIcon;
    public Image pitBackground;
    public Image logoImage;
    public Image gaugeImage;
    public Image fuelIcon;
    public Image digitImage;
    public Image headerImage;
    public Image gridMarkImage;
    public Image roadImage;
    public Image lightImage;
    public Image finishImage;
    public Image grassImage;
    /**
     * One preview image per track, indexed by selectedTrack.
     */
    public Image[] trackPreviews;
    public Image stripeImage;
    public Image titleImage;
    public Image patternImage;
    public Image skyImage;
    public Image arrowImage;
    public Image rainIcon;
    public Image lockedTrackImage;
    public Image lockedItemImage;
    public Image iconImage;
    public Font gameFont;
    public Font menuFont;
    /**
     * bigFont uses 7 by 7 cells with glyph order from string 269; smallFont uses 8 by 10 cells
     * with glyph order from string 248.
     */
    public SpriteSheet bigFont;
    public SpriteSheet smallFont;
    public Car[] cars;
    /**
     * Wrapped lines of the current message, then its choice lines.
     */
    public Vector messageLines;
    /**
     * Race clock text for the HUD, refreshed once per second by updateCars.
     */
    public String timeText;
    public String bestText;
    public String errorText;
    public int pendingView;
    public Command retryCommand;
    public boolean hidden;
    /**
     * Set when loadSprites has finished; handleMenu loads on its first frame while clear, and
     * paintBackground draws a plain fill.
     */
    public boolean sessionReady;
    /**
     * Requests handled by updateFrame on the loop thread at the start of a frame.
     */
    public boolean needSetup;
    public boolean needTrack;
    public boolean needRace;
    public boolean needLoad;
    public boolean ready;
    public boolean repaintPending;
    public boolean pauseRequested;
    public boolean pauseMusic;
    public boolean skipIntro;
    public long lastPaintTime;
    public long frameTime;
    public long hintCounter;
    public int idleTicks;
    public int slot;
    public int slot2;
    public int trackSlot;
    public int trackId;
    public String debugMessage;
    public String errorMessage;
    /**
     * Screen-sized image created by loadSprites.
     */
    public Image buffer;
    /**
     * Loading steps done, shown against loadTotal by paintLoading.
     */
    int loadCount;
    /**
     * Screen-sized grid over the track bounds; each cell lists piece index + 1 for every piece
     * whose image overlaps it.
     */
    short[][] trackCells;
    int cellCols;
    int cellRows;
    /**
     * World top-left of the track bounds, the origin of the trackCells grid.
     */
    int minX;
    int minY;
    /**
     * Same grid scheme as trackCells, for objects, with its own origin and size.
     */
    short[][] objectCells;
    int objectCols;
    int objectRows;
    int objectMinX;
    int objectMinY;
    /**
     * Incremented by onLapCompleted each time a car's lap is 1 at the call.
     */
    int rankTicks;
    /**
     * Shared scratch buffer for drawTime and formatTime; each call clears it first.
     */
    StringBuffer textBuffer;
    private static int[] pngSignature = new int[]{137, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[][] pngChunks = new byte[][]{{73, 72, 68, 82}, {80, 76, 84, 69}, {73, 68, 65, 84}, {73, 69, 78, 68}, {116, 82, 78, 83}};
    /**
     * Steps expected by the current loading screen: 50 for loadSprites, 18 for loadTrack.
     */
    int loadTotal;

    /**
     * Registers this canvas as the midlet's main displayable, switches to full screen and takes
     * the off-screen Graphics once; getGraphics on a GameCanvas draws into its buffer, which
     * flushGraphics shows.
     */
    public void setMidlet(Midlet midlet2)
    {
        this.midlet = midlet2;
        midlet2.mainDisplayable = this;
        super.setFullScreenMode(true);
        setViewport(0, 0, super.getWidth(), getHeight());
        offscreen = super.getGraphics();
    }

    /**
     * Paints a whole frame into the off-screen buffer and pushes it to the display; called from
     * the loop, splash and loading threads.
     */
    public void repaintFrame()
    {
        try
        {
            paintFrame(offscreen);
            flushGraphics();
        }
        catch (Exception ex)
        {
            // Any paint failure drops the frame and fetches a new Graphics so the next frame
            // starts with fresh clip and colour.
            offscreen = super.getGraphics();
        }
    }

    /**
     * GameCanvas.paint draws the off-screen buffer, so system repaints show the last flushed
     * frame.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        // Cached pixel data only fits one view size, so a new size invalidates it.
        if (width != viewWidth || height != viewHeight)
        {
            indexCache = null;
            pixelCache = null;
        }
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Fixed height of 176, used for screenHeight and all splash layout, while widths come from the
     * real canvas.
     */
    public int getHeight()
    {
        return 176;
    }

    /**
     * Hook called by setOption when the light option changes; empty here.
     */
    public void onOptionChanged(int idx, boolean val)
    {

    }

    /**
     * One-time setup of the canvas, progress bar, blinker, key tables and cheat table; startMidlet
     * calls it before any sound or menu is built.
     */
    public void setupCanvas(final Midlet m)
    {
        setMidlet(m);
        // Byte table read by collideCars at index angle * 16 and that plus 64 masked to 0..255, so
        // it needs 256 entries.
        sineTable = Midlet.loadBytes(5);
        barX = super.getWidth() / 3;
        barY = getHeight() - 20;
        barWidth = super.getWidth() / 3;
        barHeight = 6;
        fillColor = 16777215;
        // 255 << 16 | 255 << 8 | 255 is 0xFFFFFF, the same white as fillColor.
        borderColor = 0 | 255 << 16 | 255 << 8 | 255;
        miniWidth = 10;
        miniHeight = 7;
        miniX = super.getWidth() - miniWidth;
        miniY = getHeight() - miniHeight;
        // Rewrites keyBits with the values it already holds from its initializer.
        keyBits[0] = 8388608;
        keyBits[1] = 327680;
        keyBits[2] = 262144;
        keyBits[3] = 393216;
        keyBits[4] = 65536;
        keyBits[5] = 1048576;
        keyBits[6] = 131072;
        keyBits[7] = 589824;
        keyBits[8] = 524288;
        keyBits[9] = 655360;
        keyBits[10] = 4194304;
        keyBits[11] = 16777216;
        // From here keyCodes differs from its initializer at indexes 12 and 14 to 23; keyToMask
        // reads only these values.
        keyCodes[0] = KEY_NUM0;
        keyCodes[1] = KEY_NUM1;
        keyCodes[2] = KEY_NUM2;
        keyCodes[3] = KEY_NUM3;
        keyCodes[4] = KEY_NUM4;
        keyCodes[5] = KEY_NUM5;
        keyCodes[6] = KEY_NUM6;
        keyCodes[7] = KEY_NUM7;
        keyCodes[8] = KEY_NUM8;
        keyCodes[9] = KEY_NUM9;
        keyCodes[10] = KEY_STAR;
        keyCodes[11] = KEY_POUND;
        keyCodes[12] = -11;
        keyCodes[13] = -12;
        keyCodes[14] = -1;
        keyCodes[15] = -4;
        keyCodes[16] = -61;
        keyCodes[17] = -62;
        keyCodes[18] = -59;
        keyCodes[19] = -60;
        keyCodes[20] = -26;
        keyCodes[21] = -17;
        keyCodes[22] = -13;
        keyCodes[23] = -14;
        keyCodes[24] = KEY_POUND;
        // Two cheat codes fill the first two slots; applyCheat receives the slot index.
        this.cheatCount = 0;
        this.cheatCodes = new int[10];
        this.cheatCodes[this.cheatCount++] = 570497400;
        this.cheatCodes[this.cheatCount++] = 369236290;
        // Must follow nothing option-related, since it allocates optionFlags fresh and sets
        // soundOption to 0.
        initOptionFlags();
        // Kept for later use; showScreen looks the display up again on each call.
        this.display = Display.getDisplay(m);
    }

    /**
     * Numbers the options and sizes optionFlags: soundOption gets 0, then one flag per extra
     * option; returns the count, e.g. 3 with two extra options.
     */
    int initOptionFlags()
    {
        int i = 0;
        this.soundOption = i++;
        if (this.extraOptions != null)
        {
            i += this.extraOptions.length;
        }
        this.optionFlags = new boolean[i];
        return i;
    }

    public boolean[] getOptionFlags()
    {
        return this.optionFlags;
    }

    /**
     * Restores options from the "cfg" setting, one '0' or '1' per flag, and applies them; a
     * missing setting counts as "1111", so all the first four flags are on.
     */
    void loadOptions()
    {
        String s = this.midlet.getSetting("cfg");
        if (s == null)
        {
            s = "1111";
        }
        // Only as many characters as both the string and the flag array have are read; with one
        // flag and "1111", only flags[0] is set and the rest of the string is ignored.
        for (int i = 0; i < Math.min(s.length(), this.optionFlags.length); i++)
        {
            this.optionFlags[i] = (s.charAt(i) == '1');
        }
        applyOptions(this.optionFlags);
    }

    /**
     * Writes every flag as one '0' or '1' character, the format loadOptions reads back.
     */
    void saveOptions()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.optionFlags.length; i++)
        {
            sb.append(this.optionFlags[i] ? '1' : '0');
        }
        this.midlet.putSetting("cfg", sb.toString(), true);
    }

    /**
     * Re-applies each flag through setOptionAndRefresh from the last index to the first; because
     * setOption may switch another entry of this same array off when music and sound exclude each
     * other, the order decides which of the two stays on.
     */
    public void applyOptions(boolean[] all)
    {
        for (int i = all.length - 1; i >= 0; i--)
        {
            setOptionAndRefresh(i, all[i]);
        }
    }

    /**
     * Stores the flag and pushes its effect: music and sound exclude each other, so enabling one
     * switches the other off, and disabling either stops playback; vibra and light only set the
     * midlet flag.
     */
    public void setOption(int index, boolean val)
    {
        this.optionFlags[index] = val;
        // With musicOption at -1 this branch is never taken, since index is a real array position.
        if (index == this.musicOption)
        {
            this.midlet.musicEnabled = val;
            if ((val) && (this.soundOption != -1) && (this.midlet.soundEnabled))
            {
                setOptionAndRefresh(this.soundOption, false);
            }
            // stopAll passes its argument to stopSounds, which stops every player either way.
            if (!val)
            {
                stopAll(1);
            }
        }
        else if (index == this.soundOption)
        {
            this.midlet.soundEnabled = val;
            if ((val) && (this.musicOption != -1) && (this.midlet.musicEnabled))
            {
                setOptionAndRefresh(this.musicOption, false);
            }
            if (!val)
            {
                stopAll(0);
            }
        }
        else if (index == this.vibraOption)
        {
            this.midlet.vibraEnabled = val;
        }
        else if (index == this.lightOption)
        {
            this.midlet.lightEnabled = val;
            onOptionChanged(0, val);
        }
    }

    public boolean isOptionSet(int i)
    {
        return this.optionFlags[i];
    }

    /**
     * Loads an image by resource id, first as a PNG file found by Midlet.resourcePath, then as raw
     * bytes from Midlet.loadBytes; IOException only when neither source yields data.
     */
    public Image loadImage(int resourceId)
        throws IOException
    {
        try
        {
            // Image.createImage throws rather than returning null when the file is missing, so the
            // catch is the path that falls through to raw bytes.
            Image img = Image.createImage(Midlet.resourcePath(resourceId, "png"));
            if (img != null)
            {
                return img;
            }
        }
        catch (Exception ex)
        {
        }
        byte[] data = Midlet.loadBytes(resourceId);
        if (data != null)
        {
            return Image.createImage(data, 0, data.length);
        }
        else
        {
            // Callers either let this propagate, which aborts loadAssets or loadSprites, or use
            // loadImageSafe to get null.
            throw new IOException();
        }
    }

    /**
     * Integer division: 20 fps gives 50 ms, 30 fps gives 33 ms; 0 would throw ArithmeticException.
     */
    public void setFrameRate(int fps)
    {
        frameDelay = 1000 / fps;
    }

    /**
     * Body of the splash and game-loop threads, reached from run(); the two are told apart by
     * comparing the current thread with animThread and loopThread.
     */
    public void runLoop()
    {
        Thread t = Thread.currentThread();
        if (t == animThread)
        {
            // First run of the splash thread: loads the splash images and all basic assets; later
            // splash threads, started by changeState or resumeApp, only blink.
            if (loaded == false)
            {
                loadedOk = false;
                loadSplashImages();
                try
                {
                    loadAssets();
                    // loadedOk is cleared just above; sound 249 is requested as long as it is
                    // still false after loading.
                    if (loadedOk == false)
                    {
                        playSound(-1, 249);
                    }
                    // Reached only when loadAssets returned without throwing; until then
                    // handleKeys keeps the user on the splash and paintFrame shows the progress
                    // bar.
                    loaded = true;
                }
                catch (Exception ex)
                {
                }
                // Added even when loading failed, so the user can still leave.
                if (exitCommand != null)
                {
                    super.addCommand(exitCommand);
                }
            }
            // Blinks every 250 ms until stopThreads, onPause or a newer splash thread replaces
            // animThread; the check runs after each sleep and repaint.
            while (Thread.currentThread() == animThread)
            {
                try
                {
                    Thread.sleep(250L);
                }
                catch (Exception ex)
                {
                }
                flashing = !flashing;
                repaintFrame();
            }
        }
        else if (t == loopThread)
        {
            // Takes the same lock as paintFrame so the splash images are not dropped while a frame
            // is being painted; play never draws them.
            synchronized (this)
            {
                miniImage = null;
                bannerImage = null;
                System.gc();
            }
            gameLoop();
        }
    }

    /**
     * Stores the percentage and repaints at once on the calling thread; loadAssets uses 50, 75 and
     * 100.
     */
    public void setLoadProgress(int progress)
    {
        loadProgress = progress;
        repaintFrame();
    }

    /**
     * White background with the splash image centred on the fixed 176-pixel height.
     */
    private final void drawSplash(Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(0, 0, super.getWidth(), getHeight());
        if (splashImage != null)
        {
            g.drawImage(splashImage, (super.getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints by top-level state: 7 draws the splash with either the progress bar or, once loaded,
     * the banner and blinker; 2 draws the game; other states draw nothing here. Synchronized
     * against runLoop clearing the splash images.
     */
    public synchronized void paintFrame(Graphics g)
    {
        // Resets the clip left behind by earlier drawing, e.g. a digit or icon clip.
        g.setClip(0, 0, super.getWidth(), getHeight());
        if (state == 7)
        {
            if (splashImage != null)
            {
                drawSplash(g);
            }
            // bannerImage holds the splash pixels under the bar, so drawing it erases the finished
            // progress bar.
            if (loaded)
            {
                if (bannerImage != null)
                {
                    g.drawImage(bannerImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
                drawBlinker(g);
            }
            else if (loadProgress > 0)
            {
                g.setColor(fillColor);
                // Fill width is (loadProgress - 1) percent of barWidth: with barWidth 40, progress
                // 50 fills 49 * 40 / 100 = 19 pixels, and progress 1 fills nothing.
                g.fillRect(barX, barY, (loadProgress - 1) * barWidth / 100, barHeight);
                g.setColor(borderColor);
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            }
        }
        else if (state == 2)
        {
            paintGame(g);
        }
    }

    /**
     * While flashing and no resume command exists, draws a downward triangle of five shrinking
     * lines, each with a white shadow one pixel down-right; otherwise draws miniImage, the splash
     * pixels under that spot, to erase it.
     */
    public void drawBlinker(Graphics g)
    {
        if (flashing && resumeCommand == null)
        {
            for (int i = 0; i < 5; i++)
            {
                g.setColor(16777215);
                // Line i runs from x + i to x + 9 - i, so widths go 9, 7, 5, 3, 1 down the rows.
                g.drawLine(miniX + i + 1, miniY + i + 1, miniX + 9 - i, miniY + i + 1);
                g.setColor(fillColor);
                g.drawLine(miniX + i, miniY + i, miniX + 8 - i, miniY + i);
            }
        }
        else if (miniImage != null)
        {
            g.drawImage(miniImage, miniX, miniY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows splash image 0 for four seconds, then makes image 2 the splash and cuts the two erase
     * snapshots out of it; every failure is swallowed, so a missing image only skips that part.
     */
    public void loadSplashImages()
    {
        try
        {
            splashImage = loadImage(0);
            repaintFrame();
            // Blocks the splash thread, so loading does not start before these four seconds pass.
            Thread.sleep(4000L);
        }
        catch (Exception ex)
        {
        }
        try
        {
            // From here the splash is image 2; the snapshots below must be cut from it because
            // paintFrame draws it centred.
            splashImage = loadImage(2);
            bannerImage = Image.createImage(barWidth, barHeight);
            Graphics g2 = bannerImage.getGraphics();
            g2.setColor(borderColor);
            g2.fillRect(0, 0, barWidth, barHeight);
            // The image is drawn at its centred screen position minus the bar origin, so the
            // snapshot holds exactly the pixels drawSplash paints under the bar, on a borderColor
            // background.
            g2.drawImage(splashImage, (super.getWidth() - splashImage.getWidth()) / 2 - barX, (getHeight() - splashImage.getHeight()) / 2 - barY, Graphics.TOP | Graphics.LEFT);
            miniImage = Image.createImage(miniWidth, miniHeight);
            Graphics g1 = miniImage.getGraphics();
            g1.setColor(16777215);
            g1.fillRect(0, 0, miniWidth, miniHeight);
            // Same cut for the blinker rectangle, on a white background.
            g1.drawImage(splashImage, (super.getWidth() - splashImage.getWidth()) / 2 - miniX, (getHeight() - splashImage.getHeight()) / 2 - miniY, Graphics.TOP | Graphics.LEFT);
            repaintFrame();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Asks the midlet for the next top-level state from the lap count; gameLoop passes the result
     * to changeState when a race ends.
     */
    public int getScore()
    {
        return this.midlet.getScoreState(getLap());
    }

    /**
     * Called after loading sounds or sprites so the next loop delta does not include that time.
     */
    public void resetTick()
    {
        this.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Fixed-rate loop of the game thread: each frame applies key releases, updates the mode,
     * repaints and sleeps the rest of frameDelay, until loopThread no longer points at this thread
     * or raceFinished is set.
     */
    public void gameLoop()
    {
        this.lastTickTime = System.currentTimeMillis();
        // A loop restarted by resumeApp after onPause during play goes to the main list (state 8)
        // unless the static paused flag asks to continue; the flag is used once.
        if (this.pendingState == 2)
        {
            this.pendingState = -1;
            if (!paused)
            {
                changeState(8);
                return;
            }
            paused = false;
        }
        while (Thread.currentThread() == this.loopThread)
        {
            long ct = System.currentTimeMillis();
            // Frame delta in ms since the previous frame; updateFrame caps large values.
            long diff = (int)(ct - this.lastTickTime);
            this.lastTickTime = ct;
            this.frameClock += diff;
            // True for the first 250 ms of each 500 ms: frameClock 0 to 249 gives true, 250 to 499
            // false.
            this.flashing = ((this.frameClock / 250L & 1L) == 0L);
            // Ends this loop thread; changeState starts whatever comes next and previousState is
            // then set to 1 for back navigation.
            if (raceFinished)
            {
                changeState(getScore());
                this.previousState = 1;
                return;
            }
            synchronized (this)
            {
                // Releases are applied before the update, so a key released during the last frame
                // is no longer held this frame.
                this.pressedKeys &= ~this.releasedKeys;
                this.releasedKeys = 0L;
            }
            try
            {
                // An exception here ends the loop thread; updateFrame catches its own exceptions,
                // so this is a last resort.
                updateFrame(diff);
            }
            catch (Exception ex)
            {
                return;
            }
            repaintFrame();
            try
            {
                if (this.frameDelay > 0)
                {
                    // Sleeps the rest of the frame but at least 5 ms: with frameDelay 50, a frame
                    // that took 20 ms sleeps 30, one that took 60 ms sleeps 5.
                    Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - ct)));
                }
                else
                {
                    Thread.yield();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    public int getState()
    {
        return this.state;
    }

    /**
     * Switches the current Displayable and drops all held keys; showing the screen that is already
     * current does nothing, keys included.
     */
    public void showScreen(Displayable d)
    {
        Display disp = Display.getDisplay(this.midlet);
        if ((disp != null) && (disp.getCurrent() == d))
        {
            return;
        }
        // onPause relies on this to know whether play was on screen.
        this.onCanvas = (d == this);
        if (disp != null)
        {
            disp.setCurrent(d);
        }
        // -1 releases every bit at the start of the next loop frame.
        this.releasedKeys = -1L;
        this.pressedKeys = 0L;
    }

    /**
     * Central screen switch: stops the running loop and splash threads, clears keys and the
     * race-finished flag, shows the screen or starts the thread for newState, and records the old
     * state in previousState.
     */
    public void changeState(int newState)
    {
        this.previousState = this.state;
        // Nulling the thread fields makes the old loop and splash threads leave their loops at
        // their next check.
        stopThreads();
        this.pressedKeys = 0L;
        this.releasedKeys = -1L;
        raceFinished = false;
        switch (newState)
        {
        // Falls through into case 8: the exit command on the canvas is swapped for the resume
        // command, then the main list is rebuilt and shown.
        case 1:
            if (this.exitCommand != null)
            {
                super.removeCommand(this.exitCommand);
                super.addCommand(this.resumeCommand);
            }
        // The splash image is no longer needed once the main list is built.
        case 8:
            this.splashImage = null;
            rebuildMainMenu();
            showMainList();
            break;
        case 2:
            // A fresh session shows the in-game race menu when hasSaveData is false and otherwise
            // calls the onStateEntered hook; a return from the main list calls updateMenu to
            // resume the interrupted mode.
            if (!this.fromMenu)
            {
                if (!hasSaveData())
                {
                    showRaceMenu();
                }
                else
                {
                    onStateEntered();
                }
            }
            else
            {
                updateMenu();
            }
            // Back from play leads to the main list; fromMenu makes later main-list visits offer
            // continue.
            this.previousState = 8;
            this.fromMenu = true;
            // The loop thread is started before the canvas is shown, and state becomes 2 only
            // after the switch.
            startLoopThread();
            showGame();
            break;
        case 3:
            showTrackRecords();
            break;
        case 4:
            showHelp();
            break;
        case 5:
            showAbout();
            break;
        case 6:
            buildTrackList();
            break;
        // Loads resource -1 as the splash, sets the state early and paints once, then falls
        // through into case 7.
        case 9:
            try
            {
                this.splashImage = loadImage(-1);
            }
            catch (Exception ex)
            {
            }
            // Set here as well so the repaint below already paints for state 9.
            this.state = newState;
            repaintFrame();
        // Shows the canvas and starts a new splash thread; runLoop loads assets only while loaded
        // is false.
        case 7:
            showScreen(this);
            this.animThread = new Thread(this);
            this.animThread.start();
            break;
        default:
            break;
        }
        // Assigned after the switch for every case, so code inside a case still sees the old
        // state, apart from case 9.
        this.state = newState;
    }

    /**
     * Hook for changeState(2) when a fresh session has save data; empty here.
     */
    public void onStateEntered()
    {

    }

    /**
     * Entry for key bits from handleInput, passed on through handleTick to handleKeys.
     */
    public void tick(long delta)
    {
        handleTick(delta);
    }

    public void onTick(long delta)
    {

    }

    /**
     * Top-level key handling: any key on the splash opens the main list once loading has finished;
     * during play, bit 14 or 13 goes to the main list (state 8).
     */
    public void handleKeys(long keys)
    {
        if (this.state == 7)
        {
            if (this.loaded)
            {
                changeState(1);
            }
        }
        else if (this.state == 2)
        {
            // 0x4000 is bit 14 and 0x2000 bit 13, the bits of the key codes at those indexes of
            // keyCodes.
            if (((keys & 0x4000L) > 0L) || ((keys & 0x2000L) > 0L))
            {
                changeState(8);
            }
        }
    }

    public long getKeysPressed()
    {
        return this.pressedKeys;
    }

    /**
     * Builds the bit mask for one key code: bit i for every index i of keyCodes holding the code,
     * plus keyBits[i] for the first twelve indexes. Example: KEY_NUM2 sits at index 2, giving 4 |
     * 262144 = 0x40004, which is exactly gasKeys. An unknown code gives 0.
     */
    int keyToMask(int keyCode)
    {
        int mask = 0;
        for (int i = 0; i < this.keyCodes.length; i++)
        {
            if (keyCode == this.keyCodes[i])
            {
                mask |= bitValues[i];
            }
        }
        // Loops over the length of keyBits, 12, so the extra bits apply only to the digit, star
        // and pound codes.
        for (int i = 0; i < this.keyBits.length; i++)
        {
            if (keyCode == this.keyCodes[i])
            {
                mask |= this.keyBits[i];
            }
        }
        return mask;
    }

    /**
     * Feeds the cheat buffer, then records the key in pressedKeys under the lock and dispatches
     * its bits at once on the event thread.
     */
    public void keyPressed(int keyCode)
    {
        int digit = 0;
        switch (keyCode)
        {
        case KEY_NUM0:
            digit = 0;
            break;
        case KEY_NUM1:
            digit = 1;
            break;
        case KEY_NUM2:
            digit = 2;
            break;
        case KEY_NUM3:
            digit = 3;
            break;
        case KEY_NUM4:
            digit = 4;
            break;
        case KEY_NUM5:
            digit = 5;
            break;
        case KEY_NUM6:
            digit = 6;
            break;
        case KEY_NUM7:
            digit = 7;
            break;
        case KEY_NUM8:
            digit = 8;
            break;
        case KEY_NUM9:
            digit = 9;
            break;
        case KEY_STAR:
            digit = 10;
            break;
        case KEY_POUND:
            digit = 11;
            break;
        default:
            // A non-digit key clears the buffer, and the shift below then appends a 0, leaving 0.
            this.keyBuffer = 0;
            break;
        }

        // the last typed digits form a hex code that is matched against the cheat codes
        this.keyBuffer = this.keyBuffer << 4 | digit;
        // Example: typing 1, 2, 3 leaves 0x123 in keyBuffer; a match applies that cheat slot and
        // clears the buffer so the same digits do not fire it again.
        for (int i = 0; i < this.cheatCount; i++)
        {
            if (this.cheatCodes[i] == this.keyBuffer)
            {
                applyCheat(i);
                this.keyBuffer = 0;
                break;
            }
        }

        // Computed outside the lock; only the shared masks are touched inside it.
        int bit = keyToMask(keyCode);
        synchronized (this)
        {
            this.pressedKeys |= bit;
            // Clearing the release bit keeps a release seen earlier in the same frame from
            // cancelling this new press.
            this.releasedKeys &= ~bit;
        }
        if (bit != 0)
        {
            // Keys without any bit, such as codes not in keyCodes, reach no handler.
            handleInput(bit);
        }
    }

    /**
     * Records the release for the next loop frame and runs handleRelease at once, which is where
     * refuel pumping happens.
     */
    public void keyReleased(int keyCode)
    {
        int bit = keyToMask(keyCode);
        synchronized (this)
        {
            this.releasedKeys |= bit;
        }
        if (bit != 0)
        {
            handleRelease(bit);
        }
    }

    /**
     * New game-loop thread at priority 1, the lowest Java thread priority; runLoop sends it into
     * gameLoop because it matches loopThread.
     */
    void startLoopThread()
    {
        this.loopThread = new Thread(this);
        this.loopThread.setPriority(1);
        this.loopThread.start();
    }

    public void resumeState()
    {
        changeState(this.previousState);
    }

    /**
     * Threads are not interrupted: each one exits after its current frame or sleep when it sees
     * its field changed.
     */
    public void stopThreads()
    {
        this.loopThread = null;
        this.animThread = null;
    }

    public void quitApp()
    {
        this.midlet.destroyApp(true);
    }

    /**
     * Called from showNotify: clears the suspension and restarts the thread for the state saved by
     * onPause; the splash thread restarts for states 7 and 9, the loop thread for state 2 if none
     * is running.
     */
    public void resumeApp()
    {
        this.midlet.pausePending = false;
        this.suspended = false;
        if (this.loaded)
        {
            // The restarted splash thread only blinks, because loaded is already true.
            if ((this.pendingState == 7) || (this.pendingState == 9))
            {
                if ((this.pendingState == 7) && (this.loadedOk == false))
                {
                    playSound(-1, 249);
                }
                this.animThread = new Thread(this);
                this.animThread.start();
                this.pendingState = -1;
            }
            else if ((this.pendingState == 2) && (this.loopThread == null))
            {
                // gameLoop then sees pendingState 2 and goes to the main list unless paused is
                // set.
                startLoopThread();
            }
        }
        else if (this.pendingState == 7)
        {
            this.exitRequested = true;
        }
    }

    /**
     * Called from hideNotify: stops all sound and, when the canvas was on screen, saves the state
     * for resumeApp and stops the threads.
     */
    public void onPause()
    {
        this.midlet.pausePending = false;
        stopMusic();
        if (this.onCanvas)
        {
            // While assets are still loading, the splash thread keeps running so loading can
            // finish in the background.
            if (this.loaded)
            {
                stopThreads();
            }
            // Blocks playSoundVolume until resumeApp clears it.
            this.suspended = true;
            this.pendingState = this.state;
            this.onCanvas = false;
        }
    }

    public String getText(int i)
    {
        return this.midlet.getString(i);
    }

    /**
     * fromMenu false makes the rebuilt main list offer start instead of continue.
     */
    public void returnToMenu()
    {
        this.fromMenu = false;
        changeState(1);
    }

    /**
     * Resume and exit commands on the canvas act like key bit 0x4000, which leaves the splash once
     * loaded and leaves play for the main list.
     */
    public void onCommand(Command c, Displayable d)
    {
        if ((c == this.resumeCommand) || (c == this.exitCommand))
        {
            handleTick(16384L);
        }
    }

    /**
     * Sets up the canvas and sound cache limits: five player slots to begin with, at most one
     * prefetched player and a 32000-byte data budget.
     */
    public void startMidlet(Midlet midlet)
    {
        setupCanvas(midlet);
        this.midlet = midlet;
        // Must run before any sound loads, since loadSound writes into these arrays.
        growPlayerArrays(5);
        this.maxActivePlayers = 1;
        this.prefetchEnabled = true;
        this.maxCacheBytes = 32000;
    }

    public void playSound(int idx, int id)
    {
        playSoundLoop(idx, id, 1, false);
    }

    public void playSoundLoop(int idx, int id, int loopCount, boolean repeatIndefinitely)
    {
        playSoundVolume(idx, id, loopCount, repeatIndefinitely, 100);
    }

    /**
     * Starts sound id on its cached player with a loop count and, below 100, a volume; does
     * nothing when that kind of sound is disabled, while suspended, or while another sound is
     * still busy. Every failure is swallowed, leaving soundBusy clear.
     */
    public void playSoundVolume(int idx, int id, int loopCount, boolean repeatIndefinitely, int volume)
    {
        // idx 0 needs sound on, idx 1 or more needs music on, and with both off nothing plays; a
        // negative idx, as in playSound(-1, 249), only needs one of them on.
        if (((idx == 0) && !this.midlet.soundEnabled) || ((idx >= 1) && !this.midlet.musicEnabled) || ((!this.midlet.soundEnabled) && (!this.midlet.musicEnabled)) || (this.suspended))
        {
            return;
        }

        // Only one sound at a time: playerUpdate or stopSounds clears this, and playMusic clears
        // it through stopMusic before queueing.
        if (this.soundBusy)
        {
            return;
        }
        int index;
        try
        {
            stopMusic();
            index = loadSound(id);
            // Marks the slot so playerUpdate counts its loops and frees it at the end.
            this.soundLooping[index] = true;
            this.loopsRemaining = loopCount;
            // MMAPI treats -1 as endless looping, which playerUpdate relies on.
            this.players[index].setLoopCount(loopCount);

            // VolumeControl levels run from 0 to 100; at 100 the control is not touched, so a
            // player keeps any level set for it earlier.
            if (volume < 100)
            {
                try
                {
                    VolumeControl vc = (VolumeControl) ((Controllable) this.players[index]).getControl("VolumeControl");
                    vc.setLevel(volume);
                }
                catch (Exception ex)
                {
                }
            }
            try
            {
                // Rewinds a reused player to the start; some players do not support this, so
                // failures are ignored.
                this.players[index].setMediaTime(0L);
            }
            catch (Exception ex)
            {
            }
            this.players[index].start();

            // Use count that prefetchPlayer compares when picking which player to evict.
            this.soundUseCounts[index] += 1;
            this.soundBusy = true;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Stops every cached player without releasing it and clears the busy flag; the argument does
     * not change what is stopped.
     */
    public void stopSounds(int i)
    {
        this.loopsRemaining = 0;
        for (int j = 0; j < this.playerCount; j++)
        {
            if (this.players[j] != null)
            {
                try
                {
                    this.players[j].stop();
                }
                catch (MediaException ex)
                {
                }
            }
        }
        this.soundBusy = false;
    }

    /**
     * Player event handler: on end, stop, loss of the device or close, counts down the loops of a
     * tracked sound and frees its slot when they are used up, then lets new sounds play.
     */
    public void playerUpdate(Player p, String e, Object d)
    {
        if ((e.equals(PlayerListener.END_OF_MEDIA)) || (e.equals(PlayerListener.STOPPED)) || (e.equals(PlayerListener.DEVICE_UNAVAILABLE)) || (e.equals(PlayerListener.CLOSED)))
        {
            int i;
            // Linear search by identity; a player not found leaves i at playerCount.
            for (i = 0; (i < this.playerCount) && (this.players[i] != p); i++)
            {
            }
            if ((i < this.playerCount) && (this.soundLooping[i]))
            {
                // An endless sound loops inside the player, so its end-of-media events do not
                // count.
                if ((e.equals(PlayerListener.END_OF_MEDIA)) && (this.loopsRemaining == -1))
                {
                    return;
                }
                // Example: loopCount 2 keeps the slot after the first end event (1 left) and
                // releases it at the second (0).
                if (--this.loopsRemaining > 0)
                {
                    return;
                }
                this.soundLooping[i] = false;
                releaseSound(this.soundIds[i]);
            }
            // Also reached for endless sounds on a stop event, which stopSounds causes by setting
            // loopsRemaining to 0 first.
            this.soundBusy = false;
        }
    }

    /**
     * Returns the slot holding sound sndId, loading its data and creating and prefetching its
     * player as needed; throws IOException when no data is found.
     */
    public int loadSound(int sndId)
        throws MediaException, IOException
    {
        // A sound already loaded keeps its slot and use count; a new one takes a free slot with
        // use count 0.
        int i = findPlayer(sndId);
        if (i == -1)
        {
            i = freePlayerSlot();
            this.soundIds[i] = (short)sndId;
            this.soundUseCounts[i] = 0;
        }
        if (this.soundStreams[i] == null)
        {
            int mimeIdx;
            // Raw bytes take priority; otherwise the files are tried by extension in the order
            // mid, wav, amr, mmf, spf, mp3, and the first hit fixes the MIME index.
            byte[] data = Midlet.loadBytes(sndId);
            if (data == null)
            {
                for (mimeIdx = 0; mimeIdx < audioExtensions.length; mimeIdx++)
                {
                    data = Midlet.readResource(Midlet.resourcePath(sndId, audioExtensions[mimeIdx]));
                    if (data != null)
                    {
                        break;
                    }
                }
                if (data == null)
                {
                    throw new IOException();
                }
            }
            else
            {
                // For raw bytes the MIME index comes from the midlet's audio format number minus
                // 3.
                mimeIdx = this.midlet.getAudioFormat() - 3;
            }
            // Counted toward the cache budget that prefetchPlayer and closePlayer enforce.
            this.cachedBytes += data.length;
            this.soundStreams[i] = new ByteArrayInputStream(data);
            this.soundMimeIndex[i] = mimeIdx;
        }
        // Rewinds the in-memory stream to its first byte, so a player created again reads the
        // whole sound.
        this.soundStreams[i].reset();
        if (this.players[i] == null)
        {
            // One player per slot, created once and reused until closed; this canvas listens to
            // its events.
            this.players[i] = Manager.createPlayer(this.soundStreams[i], audioMimeTypes[this.soundMimeIndex[i]]);
            this.players[i].addPlayerListener(this);
        }
        prefetchPlayer(i);
        // Loading and prefetching can take long, so the next frame delta starts from now.
        resetTick();
        return i;
    }

    /**
     * Closes the player of sound sndId and frees its slot; nothing happens for an unknown id, and
     * failures are ignored.
     */
    public void releaseSound(int sndId)
    {
        int i = findPlayer(sndId);
        if (i != -1)
        {
            try
            {
                closePlayer(i, false);
                this.soundStreams[i] = null;
                this.soundIds[i] = 0;
                // playerCount only shrinks when the last slot is freed; a freed middle slot keeps
                // id 0 and freePlayerSlot reuses it.
                if (i == this.playerCount - 1)
                {
                    this.playerCount -= 1;
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Replaces all six parallel sound arrays with arrays of newCapacity, keeping the first
     * playerCount entries of each.
     */
    private void growPlayerArrays(int newCapacity)
    {
        Player[] oldPlayers = this.players;
        boolean[] oldLooping = this.soundLooping;
        short[] oldIds = this.soundIds;
        short[] oldUseCounts = this.soundUseCounts;
        InputStream[] oldStreams = this.soundStreams;
        int[] oldMimeIndex = this.soundMimeIndex;
        this.players = new Player[newCapacity];
        this.soundIds = new short[newCapacity];
        this.soundLooping = new boolean[newCapacity];
        this.soundUseCounts = new short[newCapacity];
        this.soundStreams = new InputStream[newCapacity];
        this.soundMimeIndex = new int[newCapacity];
        // The first call from startMidlet has no arrays to copy.
        if (oldPlayers != null)
        {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldLooping, 0, this.soundLooping, 0, this.playerCount);
            System.arraycopy(oldIds, 0, this.soundIds, 0, this.playerCount);
            System.arraycopy(oldUseCounts, 0, this.soundUseCounts, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.soundStreams, 0, this.playerCount);
            System.arraycopy(oldMimeIndex, 0, this.soundMimeIndex, 0, this.playerCount);
        }
        this.playerCapacity = newCapacity;
    }

    /**
     * Index of the used slot holding sndId, or -1.
     */
    private int findPlayer(int sndId)
    {
        int i;
        for (i = 0; (i < this.playerCount) && (this.soundIds[i] != sndId); i++)
        {
        }
        if (i < this.playerCount)
        {
            return i;
        }
        return -1;
    }

    /**
     * Returns the first slot whose id is 0 or less; if none, appends a slot at playerCount,
     * growing the arrays by 5 when full. Example: capacity 5 with 5 used slots grows to 10 and
     * returns 5.
     */
    private int freePlayerSlot()
    {
        int i;
        for (i = 0; (i < this.playerCount) && (this.soundIds[i] > 0); i++)
        {
        }
        if (i == this.playerCount)
        {
            if (this.playerCount == this.playerCapacity)
            {
                growPlayerArrays(this.playerCapacity + 5);
            }
            this.playerCount += 1;
        }
        return i;
    }

    /**
     * Prefetches player idx within the limits: players already holding resources are left as they
     * are; otherwise other players are evicted, lowest use count first, until fewer than
     * maxActivePlayers hold resources and the data fits the budget.
     */
    private void prefetchPlayer(int idx)
    {
        int state = this.players[idx].getState();
        if ((state == Player.PREFETCHED) || (state == Player.STARTED))
        {
            return;
        }
        // evict the least used prefetched players until there is room
        while ((this.activePlayers >= this.maxActivePlayers) || (this.cachedBytes > this.maxCacheBytes))
        {
            int lru = -1;
            int minUse = Integer.MAX_VALUE;
            for (int i = 0; i < this.playerCount; i++)
            {
                if ((idx != i) && (this.players[i] != null))
                {
                    int s = this.players[i].getState();
                    // While over the byte budget, any other existing player can be evicted, not
                    // only those holding resources.
                    if ((s == Player.PREFETCHED) || (s == Player.STARTED) || (this.cachedBytes > this.maxCacheBytes))
                    {
                        if (this.soundUseCounts[i] < minUse)
                        {
                            minUse = this.soundUseCounts[i];
                            lru = i;
                        }
                    }
                }
            }
            // Nothing left to evict: gives up without prefetching, and start() will prefetch on
            // its own.
            if (lru == -1)
            {
                return;
            }
            closePlayer(lru, this.prefetchEnabled);
        }
        try
        {
            // Counted only when prefetch succeeds; closePlayer counts it down again.
            this.players[idx].prefetch();
            this.activePlayers += 1;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Releases player idx: keep stops and deallocates it so it can be restarted later, otherwise
     * it is closed and its slot's player set to null; over the byte budget the slot's data is
     * dropped too.
     */
    private void closePlayer(int idx, boolean keep)
    {
        int state = this.players[idx].getState();
        if ((state == Player.PREFETCHED) || (state == Player.STARTED))
        {
            this.activePlayers -= 1;
        }
        // Over budget, keeping players would not free memory, so they are closed.
        if (this.cachedBytes > this.maxCacheBytes)
        {
            keep = false;
        }
        // deallocate moves the player back to REALIZED, freeing its audio resources but keeping it
        // for reuse.
        if (keep)
        {
            try
            {
                this.players[idx].stop();
                this.players[idx].deallocate();
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            this.players[idx].close();
            this.players[idx] = null;
        }
        // Dropping the stream frees its bytes; loadSound reloads them on the next play.
        if (this.cachedBytes > this.maxCacheBytes)
        {
            try
            {
                this.soundStreams[idx].reset();
                // After reset, available() is the full length of a ByteArrayInputStream, so the
                // budget loses exactly what loadSound added.
                this.cachedBytes -= this.soundStreams[idx].available();
                this.soundStreams[idx] = null;
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Builds everything the menus need at startup, in dependency order: canvas and sound setup,
     * commands, labels, the confirmation form, list icons, then the help and about forms.
     */
    public void initMenus(Midlet midlet)
    {
        startMidlet(midlet);
        // Commands come first because the forms built below attach them.
        buildCommands();
        this.helpLabel = midlet.getString(2);
        this.tracksLabel = midlet.getString(19);
        this.recordsLabel = midlet.getString(1);
        this.exitLabel = midlet.getString(9);
        this.continueLabel = midlet.getString(40);
        buildConfirmForm();
        // Icons are resources 6 to 13; a missing one stays null and the list item shows without an
        // icon.
        this.menuIcons = new Image[8];
        for (int i = 0; i < this.menuIcons.length; i++)
        {
            this.menuIcons[i] = loadImageSafe(6 + i);
        }
        buildHelpForm();
        buildAboutForm();
    }

    public void buildConfirmForm()
    {
        this.confirmForm = new Form(this.midlet.getString(40));
        this.confirmForm.append(this.midlet.getString(41));
        this.confirmForm.addCommand(this.okCommand);
        this.confirmForm.addCommand(this.cancelCommand);
        this.confirmForm.setCommandListener(this);
    }

    /**
     * Builds the main list: the start label is string 0 once a session exists, 13 with save data,
     * otherwise 31; continue is added only with save data or a running session.
     */
    public synchronized void buildMainList()
    {
        boolean saved = hasSaveData();
        this.mainList = new List(this.midlet.getString(201), List.IMPLICIT);
        this.startLabel = this.midlet.getString(this.fromMenu ? 0 : saved ? 13 : 31);
        this.mainList.append(this.startLabel, this.menuIcons[0]);
        // Adding continue shifts the later items, so commandAction goes by label, not by position.
        if ((saved) || (this.fromMenu))
        {
            this.mainList.append(this.continueLabel, this.menuIcons[0]);
        }
        this.mainList.append(this.helpLabel, this.menuIcons[1]);
        this.mainList.append(this.aboutLabel, this.menuIcons[7]);
        this.mainList.append(this.exitLabel, this.menuIcons[4]);

        this.mainList.setCommandListener(this);
        if (this.helpCommand != null)
        {
            this.mainList.addCommand(this.helpCommand);
        }
        this.mainList.addCommand(this.selectCommand);
    }

    /**
     * Same as loadImage but returns null on any failure.
     */
    Image loadImageSafe(int idx)
    {
        try
        {
            return loadImage(idx);
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public void showConfirmForm()
    {
        showScreen(this.confirmForm);
    }

    /**
     * Help text is strings 200, 199 and 198 joined; the last two are appended only when not null.
     */
    public void buildHelpForm()
    {
        String header = this.midlet.getString(200);
        String tip = this.midlet.getString(199);
        String credits = this.midlet.getString(198);
        if (tip != null)
        {
            header = new StringBuffer().append(header).append(tip).toString();
        }
        if (credits != null)
        {
            header = new StringBuffer().append(header).append(credits).toString();
        }
        this.helpForm = new Form(this.midlet.getString(2));
        appendText(this.helpForm, header);
        this.helpForm.setCommandListener(this);
        this.helpForm.addCommand(this.backCommand);
    }

    /**
     * Also sets aboutLabel, which buildMainList uses, so it must run before the main list is
     * built.
     */
    public void buildAboutForm()
    {
        this.aboutLabel = this.midlet.getString(10);
        this.aboutForm = new Form(this.midlet.getString(10));
        appendText(this.aboutForm, new StringBuffer().append(this.midlet.getString(201)).append(this.midlet.getString(42)).append(this.midlet.getString(46)).toString());
        this.aboutForm.setCommandListener(this);
        this.aboutForm.addCommand(this.backCommand);
    }

    /**
     * Any exception from Form.append is ignored, leaving the form without the text.
     */
    void appendText(Form form, String text)
    {
        try
        {
            form.append(text);
        }
        catch (Exception ex)
        {
        }
    }

    public void showMainList()
    {
        showScreen(this.mainList);
    }

    public void showGame()
    {
        showScreen(this);
    }

    /**
     * Deletes item 0 and appends it again before showing the help form.
     */
    public void showHelp()
    {
        Item item = this.helpForm.get(0);
        this.helpForm.delete(0);
        this.helpForm.append(item);
        showScreen(this.helpForm);
    }

    public void showAbout()
    {
        showScreen(this.aboutForm);
    }

    /**
     * Builds and shows the options list: one toggle per offered option and per extra option, then
     * re-applies all flags so each item gets its on or off icon.
     */
    public void buildTrackList()
    {
        this.trackList = new List(this.midlet.getString(19), List.IMPLICIT);
        // Items are appended in index order, and setOptionAndRefresh uses the option index as the
        // list position, so both must stay in the same order.
        if (this.musicOption != -1)
        {
            this.trackList.append(this.midlet.getString(3), null);
        }
        if (this.soundOption != -1)
        {
            this.trackList.append(this.midlet.getString(4), null);
        }
        if (this.vibraOption != -1)
        {
            this.trackList.append(this.midlet.getString(5), null);
        }
        if (this.lightOption != -1)
        {
            this.trackList.append(this.midlet.getString(6), null);
        }
        if (this.extraOptions != null)
        {
            for (int i = 0; i < this.extraOptions.length; i++)
            {
                this.trackList.append(this.extraOptions[i], null);
            }
        }
        this.trackList.setCommandListener(this);
        this.trackList.addCommand(this.backCommand);
        // Applying after all items exist lets setOptionAndRefresh set each icon.
        applyOptions(this.optionFlags);
        showScreen(this.trackList);
    }

    /**
     * Applies an option and, when the options list exists, updates its item icon: menuIcons[6] for
     * on, menuIcons[5] for off.
     */
    public void setOptionAndRefresh(int index, boolean val)
    {
        setOption(index, val);
        if (this.trackList != null)
        {
            String s = this.trackList.getString(index);
            // Index 6 - (val ? 0 : 1): true picks 6, false picks 5.
            this.trackList.set(index, s, this.menuIcons[(6 - (val ? 0 : 1))]);
        }
    }

    public void onMessage(String s)
    {

    }

    /**
     * Handles every command of the lists and forms: exit confirmation, the continue confirmation,
     * option toggles, main-list choices, and back or cancel, which return to previousState.
     */
    public void commandAction(Command c, Displayable d)
    {
        // Commands within 500 ms of the previous one are dropped.
        if (System.currentTimeMillis() - this.lastCommandTime < 500L)
        {
            return;
        }
        // Runs before the debounce time is updated and for every command, so resume and exit on
        // the canvas become key bit 0x4000 here.
        onCommand(c, d);
        this.lastCommandTime = System.currentTimeMillis();
        if (d == this.mainList)
        {
            this.selectedLabel = this.mainList.getString(this.mainList.getSelectedIndex());
        }
        // Opens the exit confirmation for the exit item, or for selectCommand during a
        // session-less visit outside the splash; previousState remembers where cancel returns to.
        if (((d == this.mainList) && (this.selectedLabel == this.exitLabel)) || ((c == this.selectCommand) && (!this.fromMenu) && (this.state != 7)))
        {
            this.previousState = this.state;
            this.selectedLabel = this.exitLabel;
            this.confirmForm.setTitle(this.exitLabel);
            showScreen(this.confirmForm);
            return;
        }
        // The confirmation form serves both exit and continue; the selected label tells them
        // apart, and its title is restored after a cancelled exit.
        if ((d == this.confirmForm) && (this.selectedLabel == this.exitLabel))
        {
            if (c == this.okCommand)
            {
                quitApp();
            }
            else
            {
                changeState(this.previousState);
                this.confirmForm.setTitle(this.midlet.getString(40));
            }
            return;
        }
        if ((c != this.backCommand) && (c != this.cancelCommand))
        {
            // OK on the confirmation form (continue) resets to the race menu and starts play on a
            // command thread; OK anywhere else returns to the main list.
            if (c == this.okCommand)
            {
                if (d == this.confirmForm)
                {
                    showRaceMenu();
                    this.fromMenu = true;
                    startTask(2);
                }
                else
                {
                    changeState(1);
                }
            }
            // Only the list's own SELECT_COMMAND toggles the chosen option.
            if (d == this.trackList)
            {
                int i = this.trackList.getSelectedIndex();
                if (c != List.SELECT_COMMAND)
                {
                    return;
                }
                setOptionAndRefresh(i, !isOptionSet(i));
            }
            else if (d == this.mainList)
            {
                // selectCommand on the main list resumes play in a running session; without one,
                // the earlier check already handled every state but the splash, and here it quits.
                if (c == this.selectCommand)
                {
                    if (this.fromMenu)
                    {
                        startTask(2);
                    }
                    else
                    {
                        quitApp();
                    }
                    return;
                }
                // Strings are matched by identity with the label fields; an unmatched item goes to
                // the onMessage hook.
                String s = this.mainList.getString(this.mainList.getSelectedIndex());
                if (s == this.startLabel)
                {
                    startTask(2);
                }
                else if (s == this.continueLabel)
                {
                    this.previousState = 1;
                    showConfirmForm();
                }
                else if (s == this.helpLabel)
                {
                    startTask(4);
                }
                else if (s == this.recordsLabel)
                {
                    startTask(3);
                }
                else if (s == this.aboutLabel)
                {
                    startTask(5);
                }
                else if (s == this.tracksLabel)
                {
                    startTask(6);
                }
                else if (s == this.exitLabel)
                {
                    quitApp();
                }
                else
                {
                    onMessage(s);
                }
            }
            return;
        }
        // Back or cancel on any screen goes to previousState, e.g. back from help (state 4)
        // entered from state 1 returns to state 1.
        startTask(this.previousState);
    }

    /**
     * Runs changeState(task) on a new thread, not on the thread that delivered the command; run()
     * recognises it through commandThread.
     */
    public void startTask(int task)
    {
        this.pendingCommand = task;
        this.commandThread = new Thread(this);
        this.commandThread.start();
    }

    /**
     * Shared body of all threads: the current command thread changes state; the splash and loop
     * threads go to runLoop, and any other thread returns from there at once.
     */
    public void run()
    {
        if (Thread.currentThread() == this.commandThread)
        {
            changeState(this.pendingCommand);
        }
        else
        {
            runLoop();
        }
    }

    public void onMidletStart(Midlet midlet)
    {
        initMenus(midlet);
    }

    /**
     * Shows the midlet's high-score table as "rank. name score" lines in one text item; back
     * returns through commandAction.
     */
    public void showTrackRecords()
    {
        Form recordForm = new Form(this.midlet.getString(1));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.midlet.recordCount; i++)
        {
            sb.append(i + 1);
            sb.append(". ");
            sb.append(this.midlet.recordNames[i]);
            sb.append(" ");
            sb.append(this.midlet.recordScores[i]);
            sb.append("\n");
        }
        Item item = new StringItem(null, sb.toString());
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        recordForm.append(item);
        recordForm.addCommand(this.backCommand);
        recordForm.setCommandListener(this);
        showScreen(recordForm);
    }

    /**
     * Creates the commands: the midlet's start command is replaced on the main displayable by a
     * vendor Command subclass with a centre-key icon, which okCommand and backCommand also use.
     */
    public void buildCommands()
    {
        // The old command must be removed before its field is overwritten, or it would stay on the
        // screen.
        midlet.mainDisplayable.removeCommand(midlet.startCommand);
        midlet.startCommand = new com.siemens.mp.lcdui.Command(getText(21), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        midlet.mainDisplayable.addCommand(midlet.startCommand);

        this.okCommand = new com.siemens.mp.lcdui.Command(getText(35), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        this.cancelCommand = new Command(this.midlet.getString(12), Command.BACK, 0);
        this.backCommand = new com.siemens.mp.lcdui.Command(this.midlet.getString(35), Command.BACK, 0, Resource.getCenterKeyIcon(1));
        // Empty label with BACK type; commandAction gives it its own meaning.
        this.selectCommand = new Command("", Command.BACK, 0);
    }

    public void startup(Midlet midlet)
        throws IOException
    {
        onMidletStart(midlet);
    }

    /**
     * Reports no save data; changeState and buildMainList branch on this.
     */
    public boolean hasSaveData()
    {
        return false;
    }

    /**
     * Loads what the splash thread needs before the main list: the small font, glyph widths, the
     * game font and frame rate, reporting progress 50, 75 and 100; images for racing come later
     * from loadSprites.
     */
    public void loadAssets()
        throws IOException
    {
        Image fontImage = loadImage(68);
        // Cells are 8 by 10 pixels, and fontHeight below must match the 10.
        this.smallFont = new SpriteSheet(fontImage, 8, 10);
        // Resource 88 must have one byte per glyph of string 248, the glyph order drawText uses.
        this.charWidths = Midlet.loadBytes(88);
        this.fontHeight = 10;
        gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        setLoadProgress(50);
        this.unlockFlags = 0;
        this.selectedItem = -1;
        this.elapsedMs = 0;
        this.pendingView = 7;
        this.messageHeight = 96;
        this.tutorialHeight = 86;
        setLoadProgress(75);
        // 20 fps, so frameDelay is 50 ms.
        setFrameRate(20);
        setLoadProgress(100);
        // Set so the first updateFrame does not start a race before one is chosen.
        trackReady = true;
    }

    /**
     * Runs the garbage collector and yields, between large allocations while loading.
     */
    public void gcPause()
    {
        System.gc();
        try
        {
            // sleep(0) lets other threads run before the next allocation.
            Thread.sleep(0L);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads all images, cars and data tables for racing while mode 11 shows a loading screen
     * advanced by advanceProgress, then loads the saved flags and enters the in-game menu (mode
     * 8). Any failed image throws and leaves sessionReady false.
     */
    public void loadSprites()
        throws IOException
    {
        // Created first, while the most memory is free.
        this.buffer = Image.createImage(super.getWidth(), getHeight());
        stopMusic();
        // Loading screen: 50 expected steps, counted by loadCount.
        this.loadTotal = 50;
        this.mode = 11;
        this.loadCount = 0;
        repaintFrame();
        // Bit 0 is the bit of KEY_NUM0 in keyToMask.
        this.respawnMask = 1;

        this.rainIcon = loadImage(75);
        this.lockedTrackImage = loadImage(76);
        this.lockedItemImage = loadImage(77);

        gcPause();
        // Piece images are resources 48 to 59, one per shape; loadTrack uses their sizes for the
        // track bounds.
        this.pieceImages = new Image[12];
        for (int i = 0; i < 12; i++)
        {
            this.pieceImages[i] = loadImage(48 + i);
            advanceProgress();
        }
        this.countdownImage = loadImage(36);
        advanceProgress();
        this.pitBackground = loadImage(37);
        advanceProgress();
        this.logoImage = loadImage(38);
        advanceProgress();
        this.gaugeImage = loadImage(39);
        advanceProgress();
        this.headerImage = loadImage(40);
        advanceProgress();
        this.gridMarkImage = loadImage(41);
        advanceProgress();
        this.tyreIcon = loadImage(42);
        advanceProgress();
        this.digitImage = loadImage(43);
        advanceProgress();
        this.fuelIcon = loadImage(44);
        advanceProgress();
        this.speedBarImage = loadImage(45);
        advanceProgress();
        Image f2 = loadImage(46);
        // Big font: 7 by 7 cells; drawText advances 7 pixels per glyph to match.
        this.bigFont = new SpriteSheet(f2, 7, 7);
        advanceProgress();
        this.grassImage = loadImage(47);
        advanceProgress();

        gcPause();
        this.roadImage = loadImage(64);
        advanceProgress();
        this.finishImage = loadImage(65);
        advanceProgress();
        this.lightImage = loadImage(66);
        advanceProgress();
        this.stripeImage = loadImage(67);
        advanceProgress();
        this.patternImage = loadImage(71);
        advanceProgress();
        this.skyImage = loadImage(72);
        advanceProgress();
        this.arrowImage = loadImage(73);
        advanceProgress();
        this.titleImage = loadImage(74);
        advanceProgress();
        this.iconImage = loadImage(78);
        advanceProgress();
        this.objectImages = new Image[5];
        for (int i2 = 0; i2 < 5; i2++)
        {
            this.objectImages[i2] = loadImage(128 + i2);
            advanceProgress();
        }
        gcPause();
        this.trackPreviews = new Image[9];
        for (int i3 = 0; i3 < 9; i3++)
        {
            this.trackPreviews[i3] = loadImage(213 + i3);
            advanceProgress();
        }
        gcPause();
        // All six cars share the sprite sheet of resource 33.
        this.cars = new Car[6];
        Image carSheet = loadImage(33);
        for (int i4 = 0; i4 < 6; i4++)
        {
            this.cars[i4] = new Car(carSheet, this, i4);
        }
        advanceProgress();
        gcPause();

        this.placePoints = Midlet.loadBytes(85);
        this.carColors = Midlet.loadInts(87);
        this.rainChances = Midlet.loadBytes(90);
        // Each shape gets 23 shorts: 9 loaded from resource 80, the rest derived below.
        this.pieceShapes = new short[12][23];
        short[] pc = Midlet.loadShorts(80);
        advanceProgress();
        for (int i = 0; i < 12; i++)
        {
            for (int j = 0; j < 9; j++)
            {
                this.pieceShapes[i][j] = pc[i * 9 + j];
            }
            // [9],[10] are the midpoint of corners 0 and 1 minus the midpoint of corners 2 and 3,
            // the step loadTrack takes per piece. Example: corners (0,0), (32,0), (32,48), (0,48)
            // give 16 - 16 = 0 and 0 - 48 = -48.
            int width = (this.pieceShapes[i][0] + this.pieceShapes[i][2]) / 2 - (this.pieceShapes[i][4] + this.pieceShapes[i][6]) / 2;
            int lenPx = (this.pieceShapes[i][1] + this.pieceShapes[i][3]) / 2 - (this.pieceShapes[i][5] + this.pieceShapes[i][7]) / 2;
            this.pieceShapes[i][9] = (short)width;
            this.pieceShapes[i][10] = (short)lenPx;
            int k = 0;
            int l = 0;
            short[] pc2 = this.pieceShapes[i];
            // edge equations (a, b, c) of the four sides of the piece outline
            do
            {
                // For corner k and the next one, a is y_k - y_next, b is x_next - x_k and c is x_k
                // * y_next - y_k * x_next, stored from 11 + 3l; for k = 6 the next corner wraps to
                // 0. Example: (0,0) to (32,0) gives a 0, b 32, c 0, so a*dx + b*dy + c = 32*dy is
                // non-negative on the inner side.
                this.pieceShapes[i][(11 + 3 * l)] = (short)(pc2[(k + 1)] - pc2[(k != 6 ? k + 3 : 1)]);
                this.pieceShapes[i][(12 + 3 * l)] = (short)(pc2[(k != 6 ? k + 2 : 0)] - pc2[k]);
                this.pieceShapes[i][(13 + 3 * l)] = (short)(pc2[k] * pc2[(k != 6 ? k + 3 : 1)] - pc2[k + 1] * pc2[(k != 6 ? k + 2 : 0)]);
                k += 2;
                l++;
            }
            while (k < 8);
        }
        gcPause();

        // Resource 83 must hold at least 24 shorts, three zones of four corners, for findZone.
        this.pitZones = Midlet.loadShorts(83);
        advanceProgress();
        short[] temp = Midlet.loadShorts(81);
        advanceProgress();
        // Resource 81 holds triples; a trailing partial triple is ignored.
        int dimCount = temp.length / 3;
        this.obstacleSizes = new short[dimCount][3];
        for (int i = 0; i < dimCount; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                this.obstacleSizes[i][j] = temp[(i * 3 + j)];
            }
        }

        this.selectedTrack = 0;
        this.placeOrder = new int[6];
        this.placeMs = new int[6];
        this.placeSeconds = new int[6];
        this.placeMinutes = new int[6];
        gcPause();
        this.messageLines = new Vector();
        // Restores trophies and seen hints before the menu shows lock icons.
        loadGame();
        this.mode = 8;
        // handleMenu stops calling loadSprites once this is set.
        this.sessionReady = true;
        this.repaintNeeded = true;
        this.lastPaintTime = 0L;
        resetTick();
    }

    /**
     * Cheat slot 0 sets every trophy bit, unlocking all cups and menu entries; slot 1 puts the
     * player's car on lap 5, the sixth and last lap of a six-lap race.
     */
    public void applyCheat(int index)
    {
        if (index == 0)
        {
            this.trophyFlags = -1;
        }
        else if (index == 1)
        {
            this.cars[0].lap = 5;
        }
    }

    public void showRaceMenu()
    {
        this.hidden = false;
        setMenuState(208);
    }

    /**
     * Resumes play when changeState(2) comes back from the main list: rebuilds the in-game menu if
     * that was showing, otherwise restarts pit music and rewinds a start hint or tyre question
     * that a message had interrupted.
     */
    public void updateMenu()
    {
        this.hidden = false;
        // menuState 0 means no menu was chosen yet, so the first-level menu 208 is shown.
        if (this.mode == 8)
        {
            if (this.menuState == 0)
            {
                this.menuState = 208;
            }
            setMenuState(this.menuState);
        }

        // Pit modes 2 and 3 get their music back; other modes restart music through their own
        // playMusic calls.
        if (this.mode != 8)
        {
            stopMusic();
            if ((this.mode == 2) || (this.mode == 3))
            {
                // Loop count -1 makes it endless.
                queueSound(0, 253, -1, false, 100);
            }
            // A message was showing: the mode under it is restored and its question or hint is
            // reset so it is shown again.
            if (this.mode == 9)
            {
                this.mode = this.savedMode;
                if (this.savedMode == 0)
                {
                    // Interrupted start hints replay from the first one: selectedItem -1 and bits
                    // 0 to 7 cleared, with pauseRequested making the next mode 0 frame wait 250
                    // ms.
                    if ((this.selectedItem >= -1) && (this.selectedItem <= 7))
                    {
                        this.selectedItem = -1;
                        this.unlockFlags &= ~0xff;
                        this.pauseRequested = true;
                        this.stepCount = 0;
                    }
                    // selectedLine -1 makes updateStart ask the tyre question again.
                    if (this.askingTyres)
                    {
                        this.selectedLine = -1;
                        this.pauseRequested = true;
                    }
                }
                // A tyre question from a pit stop is dropped: racing resumes after a 250 ms pause,
                // and the pit choice starts over unanswered.
                if ((this.savedMode == 2) && (this.askingTyres))
                {
                    this.mode = 1;
                    this.pauseMusic = true;
                    this.selectedLine = -1;
                }
            }
            if (this.mode == 0)
            {
                this.stepCount = 0;
            }
        }
    }

    /**
     * One game update on the loop thread: pending loading and setup work first, then the per-mode
     * update with the capped frame delta; any exception is kept in debugMessage instead of ending
     * the loop.
     */
    public void updateFrame(long delta)
    {
        try
        {
            // A load failure is swallowed; the flag is cleared either way so the load is not
            // retried each frame.
            if (this.needLoad)
            {
                try
                {
                    loadSprites();
                }
                catch (Exception ex)
                {
                }
                this.needLoad = false;
            }
            // Only false here if a startRace was left unfinished, e.g. by an exception; the race
            // is set up again and queued setup work dropped.
            if (this.trackReady == false)
            {
                startRace(this.selectedTrack);
                this.needSetup = false;
                this.needRace = false;
                this.needTrack = false;
            }
            else
            {
                // Each flag requests one piece of work: needSetup stops music, needTrack stops
                // music and collects garbage, needRace reloads the selected track; beginFrame and
                // endFrame are empty hooks here.
                if (this.needSetup)
                {
                    endFrame();
                    beginFrame();
                    resetScreen();
                    this.needSetup = false;
                }
                if (this.needTrack)
                {
                    endFrame();
                    beginFrame();
                    stopAndCollect();
                    this.needTrack = false;
                }
                if (this.needRace)
                {
                    loadTrack(this.selectedTrack);
                    this.needRace = false;
                }
            }
            // A stall of 400 ms or more, e.g. after loading, counts as 200 ms so cars and timers
            // do not jump; 390 ms passes unchanged.
            if (delta >= 400L)
            {
                delta = 200L;
            }
            this.frameTime = delta;
            this.elapsedMs = (int)(this.elapsedMs + delta);
            // Modes 10 and 11 have no update; loading screens are painted by loadSprites and
            // loadTrack themselves.
            switch (this.mode)
            {
            case 0:
                // A requested pause sleeps the loop thread 250 ms once instead of updating, so the
                // key that closed a message is not read as start input.
                if (this.pauseRequested)
                {
                    this.pauseRequested = false;
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    updateStart(delta);
                }
                break;
            case 1:
                if (this.pauseMusic)
                {
                    this.pauseMusic = false;
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    updateCars(delta);
                }
                break;
            case 2:
                updateTyreChange(delta);
                updateCars(delta);
                break;
            case 3:
                updateRefuel(delta);
                updateCars(delta);
                break;
            case 4:
                updateTrackSelect();
                break;
            case 5:
                updateResults();
                break;
            case 6:
                updateStandings();
                break;
            case 7:
                updateIntro();
                break;
            case 8:
                handleMenu();
                break;
            case 9:
                updateMessage(delta);
                break;
            default:
                break;
            }
        }
        catch (Exception ex)
        {
            // The exception text is only stored.
            this.debugMessage = new StringBuffer().append(" ").append(ex).toString();
        }
    }

    /**
     * Mode 0 frame: shows the start hints one per frame until all applicable ones are seen, then
     * asks or applies the tyre question, then runs the six-step light countdown and switches to
     * racing.
     */
    public void updateStart(long i)
    {
        if (this.selectedItem <= 7)
        {
            this.selectedItem++;
            // Skips hints 5 and 6 in raceType 1, hint 6 in raceType 2, and every hint whose bit in
            // unlockFlags is already set.
            while (((this.selectedItem == 6) || (this.selectedItem == 5)) && (this.raceType == 1) || ((this.selectedItem == 6) && (this.raceType == 2)) || ((this.unlockFlags & 1 << this.selectedItem) != 0))
            {
                this.selectedItem++;
            }
            // Shows hint text 249 + item in a panel up to tutorialHeight high, marks it seen and
            // saves; layoutMessage switched to mode 9, and the next hint comes when the message
            // closes and mode 0 runs again.
            if (this.selectedItem <= 7)
            {
                showMessage(249 + this.selectedItem, 0, this.tutorialHeight);
                this.unlockFlags |= 1 << this.selectedItem;
                saveGame();
                return;
            }
            // One more step takes selectedItem above 8, so this block is skipped on later frames;
            // the countdown starts on the next frame.
            this.selectedItem++;
            return;
        }
        // -1 means the tyre question has not been asked; with rainChance 0, layoutMessage answers
        // it with option 0 at once instead of showing it.
        if (this.selectedLine == -1)
        {
            this.askingTyres = true;
            layoutMessage(getText(241), 2, this.messageHeight);
        }
        else if (this.selectedLine >= 0)
        {
            // Option 0 gives tyre type 0, any other 1; -2 marks the answer as used.
            this.cars[0].tyreType = (this.selectedLine == 0 ? 0 : 1);
            this.selectedLine = -2;
        }
        // countdownMs starts at 1000 from startRace, so a step comes every second; the sixth step,
        // about six seconds in, starts racing.
        this.countdownMs -= i;
        if (this.countdownMs <= 0L)
        {
            this.countdownMs = 1000L;
            this.stepCount += 1;
            queueSound(0, 243, 1, false, 100);
        }
        // countdownMs 2500 is the time paintGame uses to slide the lights off the screen.
        if (this.stepCount == 6)
        {
            this.stepCount = 0;
            this.countdownMs = 2500L;
            queueSound(0, 244, 1, false, 100);
            this.mode = 1;
        }
    }

    /**
     * Mode 2 frame, the pit tyre game: one of four slots shows a digit, and pressing that digit or
     * waiting 3000 ms finishes the slot; after four slots refuelling (mode 3) starts. The pit
     * clock runs meanwhile.
     */
    public void updateTyreChange(long i)
    {
        // Requests the pit music every second frame; playMusic skips it while 253 is already the
        // current id, so this only restarts music after a stop.
        this.hintCounter += 1L;
        if (this.hintCounter == 2L)
        {
            playMusic(253);
            this.hintCounter = 0L;
        }
        this.keyState = getKeysPressed();

        if (this.selectedLine >= 0)
        {
            this.cars[0].tyreType = (this.selectedLine == 0 ? 0 : 1);
        }
        this.secondTimer = ((int)(this.secondTimer + i));
        if (this.secondTimer >= 1000)
        {
            this.seconds += 1;
            this.secondTimer -= 1000;
        }
        // keyState is the held-key set here, not new presses; digits 0 to 9 raise bits 0 to 9, so
        // bit rollValue is the digit shown.
        if ((this.keyState & 1 << this.rollValue) != 0L)
        {
            this.usedSlots += (1 << this.rollSlot);
            this.rollCount += 1;
            if (this.rollCount == 4)
            {
                this.mode = 3;
                this.rollTimeout = 0;
                return;
            }
            rollNext();
            return;
        }
        // Example: with 50 ms frames, an unanswered slot times out after 60 frames.
        this.rollTimeout = ((int)(this.rollTimeout - i));
        if (this.rollTimeout <= 0)
        {
            this.usedSlots += (1 << this.rollSlot);
            this.rollCount += 1;
            if (this.rollCount == 4)
            {
                this.mode = 3;
                this.rollTimeout = 0;
                return;
            }
            rollNext();
        }
    }

    /**
     * Picks the next digit and slot and restarts the 3000 ms timeout.
     */
    public void rollNext()
    {
        this.rollTimeout = 3000;
        int v = this.rollValue;
        // The new digit always differs from the last, so a still-held key cannot finish the next
        // slot at once.
        do
        {
            this.rollValue = Midlet.random(10);
        }
        while (this.rollValue == v);
        int s = this.rollSlot;
        // Picks a slot not yet used and, from the third slot on, not equal to the previous one; at
        // most three slots are used when this runs, so a free one exists.
        do
        {
            this.rollSlot = Midlet.random(4);
        }
        while ((this.usedSlots & 1 << this.rollSlot) != 0 || (this.rollCount > 1) && (this.rollSlot == s));
    }

    /**
     * Mode 3 frame, refuelling: fuel flows at a rate that grows with pumpSpeed squared, pumpSpeed
     * decays toward 10, and racing resumes when the tank is full or key bit 15 is pressed.
     */
    public void updateRefuel(long i)
    {
        this.hintCounter += 1L;
        if (this.hintCounter == 2L)
        {
            playMusic(253);
            this.hintCounter = 0L;
        }
        this.keyState = getKeysPressed();
        long prev = this.keyState;
        // Only bits 20 and 5 are reduced to new presses here; the pumping itself happens in
        // handleRelease.
        this.keyState -= this.keyState & this.prevKeyState & 0x100020L;
        this.prevKeyState = prev;
        // The first refuel ever shows hint 258 and returns; refuelling continues once the message
        // closes.
        if ((this.unlockFlags & 0x200) == 0)
        {
            this.unlockFlags |= 0x200;
            showMessage(258, 0, this.messageHeight);
            saveGame();
            return;
        }
        this.rollTimeout = ((int)(this.rollTimeout + i));
        this.secondTimer = ((int)(this.secondTimer + i));
        if (this.secondTimer >= 1000)
        {
            this.seconds += 1;
            this.secondTimer -= 1000;
        }
        // pumpSpeed drops by one every 1000 - 10 * pumpSpeed ms, but not below 10: at 50 every 500
        // ms, at 20 every 800 ms.
        if (this.rollTimeout > 1000 - this.pumpSpeed * 10)
        {
            if (this.pumpSpeed > 10)
            {
                this.pumpSpeed -= 1;
            }
            this.rollTimeout = 0;
        }
        Car car = this.cars[0];
        // Fuel gain is 2 * pumpSpeed² * ms / 1000: a 50 ms frame adds 10 at speed 10 and 250 at
        // speed 50.
        car.fuel = ((int)(car.fuel + 2 * this.pumpSpeed * this.pumpSpeed * i / 1000L));
        // 12000 is a full tank; the HUD and refuel gauge scale against it.
        if (this.cars[0].fuel > 12000)
        {
            this.cars[0].fuel = 12000;
            this.mode = 1;
            this.pitOpen = false;
            stopMusic();
        }
        // Leaving early keeps whatever fuel was added.
        if ((this.keyState & 0x8000L) != 0L)
        {
            this.mode = 1;
            this.pitOpen = false;
            stopMusic();
            return;
        }
        // Set every refuel frame; applyKeys uses it so the first respawn press after the pit does
        // not respawn.
        this.subMode = 3;
    }

    /**
     * Mode 7 frame, the cup race intro: confirm keys start the race on selectedTrack, and back
     * returns to the cup menu only before the cup's first race.
     */
    public void updateIntro()
    {
        this.keyState = getKeysPressed();
        long prev = this.keyState;
        this.keyState -= this.keyState & this.prevKeyState;
        this.prevKeyState = prev;
        this.hintCounter += 1L;
        if (this.hintCounter == 2L)
        {
            playMusic(250);
            this.hintCounter = 0L;
        }
        // Any newly pressed bit among 0, 1, 3, 4, 6, 7 and 9 (mask 0x2DB) discards all keys of
        // this frame; the same filter appears in every menu-like mode.
        if ((this.keyState & 0x2DBL) != 0L)
        {
            this.keyState = 0L;
        }
        // Confirm is bit 15, 20 or 5 in every menu-like mode.
        if (((this.keyState & 0x8000L) != 0L) || ((this.keyState & 0x100000L) != 0L) || ((this.keyState & 0x20L) != 0L))
        {
            startRace(this.selectedTrack);
        }
        // selectedTrack equals cupIndex * 3 only on the cup's first track.
        if (((this.keyState & 0x4000L) != 0L) && (this.selectedTrack == this.cupIndex * 3))
        {
            setMenuState(210);
        }
    }

    /**
     * Mode 4 frame, track select: steps through the nine tracks with wrap-around, loads each
     * track's best time, and starts the race on confirm unless its cup is locked.
     */
    public void updateTrackSelect()
    {
        this.keyState = getKeysPressed();
        long prev = this.keyState;
        this.keyState -= this.keyState & this.prevKeyState;
        this.prevKeyState = prev;
        int oldSlot = this.selectedTrack;
        this.hintCounter += 1L;
        if (this.hintCounter == 2L)
        {
            playMusic(250);
            this.hintCounter = 0L;
        }
        if ((this.keyState & 0x2DBL) != 0L)
        {
            this.keyState = 0L;
        }
        // Bits 19, 17, 8 and 6 step forward; bits 18, 16, 2 and 4 step back.
        if (((this.keyState & 0x80000L) != 0L) || ((this.keyState & 0x20000L) != 0L) || ((this.keyState & 0x100L) != 0L) || ((this.keyState & 0x40L) != 0L))
        {
            this.selectedTrack++;
        }
        if (((this.keyState & 0x40000L) != 0L) || ((this.keyState & 0x10000L) != 0L) || ((this.keyState & 4L) != 0L) || ((this.keyState & 0x10L) != 0L))
        {
            this.selectedTrack--;
        }
        // Wraps at both ends: 8 + 1 gives 0 and 0 - 1 gives 8.
        if (this.selectedTrack >= 9)
        {
            this.selectedTrack -= 9;
        }
        if (this.selectedTrack < 0)
        {
            this.selectedTrack += 9;
        }
        // Best time and bestText follow the highlighted track.
        if (oldSlot != this.selectedTrack)
        {
            loadTrackRecord(this.selectedTrack);
            this.repaintNeeded = true;
        }
        if (((this.keyState & 0x8000L) != 0L) || ((this.keyState & 0x100000L) != 0L) || ((this.keyState & 0x20L) != 0L))
        {
            // Tracks 3 to 5 need trophy bit 1 and tracks 6 to 8 bit 2; a locked track shows
            // message 230 or 231 instead.
            if (this.selectedTrack / 3 == 1 && (this.trophyFlags & 1) == 0)
            {
                showMessage(230, 0, this.messageHeight);
                return;
            }
            if (this.selectedTrack / 3 == 2 && (this.trophyFlags & 2) == 0)
            {
                showMessage(231, 0, this.messageHeight);
                return;
            }
            startRace(this.selectedTrack);
        }
        if ((this.keyState & 0x4000L) != 0L)
        {
            setMenuState(208);
        }
    }

    /**
     * Mode 5 frame, the results: any confirm or back key goes on, to track select outside a cup,
     * or to the cup standings, where the third race also decides the trophy.
     */
    public void updateResults()
    {
        this.keyState = getKeysPressed();
        long prev = this.keyState;
        this.keyState -= this.keyState & this.prevKeyState;
        this.prevKeyState = prev;
        if ((this.keyState & 0x2DBL) != 0L)
        {
            this.keyState = 0L;
        }
        this.hintCounter += 1L;
        if (this.hintCounter == 2L)
        {
            // placeOrder[0] is the winner's car index: 254 when the player's car 0 won, 251
            // otherwise.
            if (this.placeOrder[0] != 0)
            {
                playMusic(251);
            }
            else
            {
                playMusic(254);
            }
            this.hintCounter = 0L;
        }
        if (((this.keyState & 0x8000L) != 0L) || ((this.keyState & 0x100000L) != 0L) || ((this.keyState & 0x20L) != 0L) || ((this.keyState & 0x4000L) != 0L))
        {
            // Single races of any of the three types return to track select with the menu music.
            if (this.cupIndex == -1 && (this.raceType == 0 || this.raceType == 1 || this.raceType == 2))
            {
                this.mode = 4;
                playMusic(250);
            }
            else if (this.cupIndex != -1)
            {
                // Adds this race's points and re-sorts placeOrder into the points ranking shown by
                // the standings.
                rankCars();
                this.mode = 6;
                // After the third race, placeOrder[0] is the points leader, so 0 means the player
                // won the cup.
                if (this.racesDone >= 3)
                {
                    int msg = 235;
                    // First-time cup wins show 236, 237 or 238 and set the trophy bits; a repeat
                    // win shows 235 and a lost cup 270. The first cup also sets bit 4.
                    if (this.placeOrder[0] == 0)
                    {
                        if (this.cupIndex == 0)
                        {
                            if ((this.trophyFlags & 1) == 0)
                            {
                                msg = 236;
                            }
                            this.trophyFlags |= 1;
                            this.trophyFlags |= 4;
                        }
                        else if (this.cupIndex == 1)
                        {
                            if ((this.trophyFlags & 2) == 0)
                            {
                                msg = 237;
                            }
                            this.trophyFlags |= 2;
                        }
                        else if (this.cupIndex == 2)
                        {
                            if ((this.trophyFlags & 8) == 0)
                            {
                                msg = 238;
                            }
                            this.trophyFlags |= 8;
                        }
                    }
                    else
                    {
                        // The trophy bits are saved either way, unchanged after a loss.
                        msg = 270;
                    }
                    saveGame();
                    queueSound(0, 252, 1, false, 100);
                    showMessage(msg, 0, this.messageHeight);
                }
            }
        }
    }

    /**
     * Mode 8 frame, the in-game menus 208 and 210: loads sprites on first use, moves the cursor
     * with wrap-around and acts on confirm for the highlighted item id.
     */
    public void handleMenu()
    {
        // loadSprites shows its own loading screen; a failure leaves sessionReady false, so it is
        // tried again next frame.
        if (!this.sessionReady)
        {
            try
            {
                loadSprites();
            }
            catch (Exception ex)
            {
            }
        }
        this.hintCounter += 1L;
        if (this.hintCounter == 2L)
        {
            playMusic(250);
            this.hintCounter = 0L;
        }
        this.keyState = getKeysPressed();
        long prev = this.keyState;
        this.keyState -= this.keyState & this.prevKeyState;
        this.prevKeyState = prev;
        // The frame right after a loading screen ignores keys, so a key pressed during loading is
        // not taken as a menu choice.
        if (this.subMode == 11)
        {
            this.keyState = 0L;
            this.subMode = 0;
        }
        if ((this.keyState & 0x2DBL) != 0L)
        {
            this.keyState = 0L;
        }
        if (((this.keyState & 0x80000L) != 0L) || ((this.keyState & 0x100L) != 0L))
        {
            this.menuCursor++;
        }
        if (((this.keyState & 0x40000L) != 0L) || ((this.keyState & 4L) != 0L))
        {
            this.menuCursor--;
        }
        // Wraps both ways: up from the first item lands on the last, down from the last on the
        // first.
        if (this.menuCursor < 0)
        {
            this.menuCursor = this.menuItems.length - 1;
        }
        else if (this.menuCursor >= this.menuItems.length)
        {
            this.menuCursor = 0;
        }
        if (((this.keyState & 0x100000L) != 0L) || ((this.keyState & 0x20L) != 0L) || ((this.keyState & 0x8000L) != 0L))
        {
            if (this.menuId == 208)
            {
                // Item 203 starts a single race (raceType 0) at track select, showing hint 259 the
                // first time.
                if (this.menuItems[this.menuCursor] == 203)
                {
                    this.cupIndex = -1;
                    this.mode = 4;
                    this.raceType = 0;
                    this.menuItems = null;
                    if ((this.unlockFlags & 0x400) == 0)
                    {
                        this.unlockFlags |= 0x400;
                        showMessage(259, 0, this.messageHeight);
                        saveGame();
                    }
                }
                else if (this.menuItems[this.menuCursor] == 204)
                {
                    // Item 204 needs trophy bit 4 and sets raceType 1, loading the best time of
                    // the current track; otherwise message 228.
                    if ((this.trophyFlags & 4) != 0)
                    {
                        this.mode = 4;
                        this.cupIndex = -1;
                        this.raceType = 1;
                        loadTrackRecord(this.selectedTrack);
                        this.menuItems = null;
                        if ((this.unlockFlags & 0x800) == 0)
                        {
                            this.unlockFlags |= 0x800;
                            showMessage(260, 0, this.messageHeight);
                            saveGame();
                        }
                    }
                    else
                    {
                        showMessage(228, 0, this.messageHeight);
                    }
                }
                else if (this.menuItems[this.menuCursor] == 205)
                {
                    if ((this.trophyFlags & 8) != 0)
                    {
                        this.mode = 4;
                        this.cupIndex = -1;
                        this.raceType = 2;
                        this.menuItems = null;
                        if ((this.unlockFlags & 0x1000) == 0)
                        {
                            this.unlockFlags |= 0x1000;
                            showMessage(261, 0, this.messageHeight);
                            saveGame();
                        }
                    }
                    else
                    {
                        showMessage(229, 0, this.messageHeight);
                    }
                }
                else
                {
                    // Item 206 opens the cup menu, showing hint 262 the first time; it returns
                    // because the new menu must not be handled in this frame.
                    if (this.menuItems[this.menuCursor] == 206)
                    {
                        setMenuState(210);
                        if ((this.unlockFlags & 0x2000) == 0)
                        {
                            this.unlockFlags |= 0x2000;
                            showMessage(262, 0, this.messageHeight);
                            saveGame();
                        }
                        return;
                    }
                    // Item 207 leaves for the main list; menuState 0 makes updateMenu show menu
                    // 208 on the next return.
                    if (this.menuItems[this.menuCursor] == 207)
                    {
                        this.menuItems = null;
                        this.pendingView = 208;
                        returnToMenu();
                        this.menuState = 0;
                    }
                }
            }
            else if (this.menuId == 210)
            {
                // Cups 0 to 2: cup 1 needs trophy bit 1 and cup 2 bit 2; setTrack starts the
                // chosen cup.
                if (this.menuItems[this.menuCursor] == 211)
                {
                    setTrack(0);
                }
                else if (this.menuItems[this.menuCursor] == 212)
                {
                    if ((this.trophyFlags & 1) != 0)
                    {
                        setTrack(1);
                    }
                    else
                    {
                        showMessage(226, 0, this.messageHeight);
                    }
                }
                else if (this.menuItems[this.menuCursor] == 213)
                {
                    if ((this.trophyFlags & 2) != 0)
                    {
                        setTrack(2);
                    }
                    else
                    {
                        showMessage(227, 0, this.messageHeight);
                    }
                }
                else if (this.menuItems[this.menuCursor] == 207)
                {
                    setMenuState(208);
                }
            }
        }
    }

    /**
     * Mode 6 frame, cup standings: confirm either ends the cup after three races or moves to the
     * intro of the cup's next track.
     */
    public void updateStandings()
    {
        this.keyState = getKeysPressed();
        long prev = this.keyState;
        this.keyState -= this.keyState & this.prevKeyState;
        this.prevKeyState = prev;
        if ((this.keyState & 0x2DBL) != 0L)
        {
            this.keyState = 0L;
        }
        this.hintCounter += 1L;
        if (this.hintCounter == 2L)
        {
            if (this.placeOrder[0] != 0)
            {
                playMusic(251);
            }
            else
            {
                playMusic(254);
            }
            this.hintCounter = 0L;
        }
        if (((this.keyState & 0x8000L) != 0L) || ((this.keyState & 0x100000L) != 0L) || ((this.keyState & 0x20L) != 0L))
        {
            if (this.racesDone >= 3)
            {
                returnToMenu();
                this.menuState = 0;
            }
            else
            {
                // The next race of cup c after r races is track c * 3 + r, e.g. cup 1 after one
                // race is track 4.
                this.selectedTrack = this.cupIndex * 3 + this.racesDone;
                this.mode = 7;
                playMusic(250);
            }
        }
    }

    /**
     * Race frame for modes 1, 2 and 3: advances clocks and timers, applies the player's keys,
     * moves all cars, resolves collisions, follows the leading car with the camera and updates
     * weather and places; once the player's car is out, or lastPlace reaches 0 in raceType 2, it
     * switches to results.
     */
    public void updateCars(long i)
    {
        long k = 0L;
        if (this.mode == 1)
        {
            long pressed = getKeysPressed();
            // Held keys minus star and pound bits (0xC00) already held last frame, so those two
            // count only on the frame they were pressed.
            k = pressed - (pressed & this.prevKeyState & 0xC00L);
            this.prevKeyState = pressed;
        }
        this.totalTicks = ((int)(this.totalTicks + i));
        this.displayTicks = this.totalTicks;
        this.msElapsed = ((int)(this.msElapsed + i));
        // One carry per frame is enough because updateFrame caps the delta at 200 ms; timeText
        // then shows minutes and seconds only.
        if (this.msElapsed >= 1000)
        {
            this.msElapsed -= 1000;
            this.raceSeconds += 1;
            if (this.raceSeconds >= 60)
            {
                this.raceSeconds -= 60;
                this.raceMinutes += 1;
            }
            this.timeText = formatTime(this.raceMinutes, this.raceSeconds, -1);
        }
        // After the start, this counts the 2500 ms the lights take to slide off; below zero they
        // are no longer drawn.
        this.countdownMs -= i;
        if (this.boostTimer > 0L)
        {
            this.boostTimer -= i;
        }
        if (this.crashSoundTimer > 0)
        {
            this.crashSoundTimer = ((int)(this.crashSoundTimer - i));
        }
        // Pit modes also pass here, so other cars keep racing while the player is in the pit.
        if (!this.cars[0].removed && ((this.raceType != 2) || (this.lastPlace != 0)))
        {
            // Player input only counts while racing; pitOpen returns once car 0 is past half the
            // track, e.g. past piece 20 of 40.
            if ((this.playerControl) && (this.mode == 1))
            {
                applyKeys(k);
                if (this.cars[0].trackIndex > this.trackLength / 2)
                {
                    this.pitOpen = true;
                }
            }
            // AI think runs for every car except a player-controlled car 0; raceType 1 has no AI
            // step at all.
            if (this.raceType != 1)
            {
                for (int m = this.carCount - 1; m >= 0; m--)
                {
                    if ((m != 0) || (!this.playerControl))
                    {
                        this.cars[m].think(i);
                    }
                }
            }
            for (int m = 0; m < this.carCount; m++)
            {
                // Car 0 moves only in mode 1, so it stands still in the pit while the others move.
                if ((!this.cars[m].removed) && ((this.mode == 1) || (!this.playerControl) || (m != 0)) && ((this.raceType != 1) || (m != 1)))
                {
                    this.cars[m].update(i);
                }
            }
            collideCars();
            // Positions are in 1024ths of a pixel; >> 10 gives pixels.
            this.cameraX = ((int)(this.cars[this.leader].posX >> 10));
            this.cameraY = ((int)(this.cars[this.leader].posY >> 10));
            updateWeather(i);
            // Eases the view offset toward its target without passing it: a move that would go
            // past scrollMaxX is clamped to it.
            if (this.scrollX != this.scrollMaxX)
            {
                this.scrollX += (int)(this.scrollSpeedX * i);
                if (((this.scrollSpeedX > 0) && (this.scrollX > this.scrollMaxX)) || ((this.scrollSpeedX < 0) && (this.scrollX < this.scrollMaxX)))
                {
                    this.scrollX = this.scrollMaxX;
                }
            }
            if (this.scrollY != this.scrollMaxY)
            {
                this.scrollY += (int)(this.scrollSpeedY * i);
                if (((this.scrollSpeedY > 0) && (this.scrollY > this.scrollMaxY)) || ((this.scrollSpeedY < 0) && (this.scrollY < this.scrollMaxY)))
                {
                    this.scrollY = this.scrollMaxY;
                }
            }
            sortPlacement();
            return;
        }
        updatePositions();
        this.mode = 5;
    }

    /**
     * Paints by mode: racing modes draw the world (grass, track, start area, objects, cars,
     * lights, rain) and the HUD; the other modes have their own screens.
     */
    public void paintGame(Graphics g)
    {
        g.setFont(this.gameFont);
        switch (this.mode)
        {
        case 0:
        case 1:
        case 10:
        {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Screen position of the world origin, so world point (x, y) is drawn at (x + offsetX,
            // y + offsetY).
            int offsetX = -this.cameraX + (this.scrollX >> 10);
            int offsetY = -this.cameraY + (this.scrollY >> 10);

            // Java % keeps the sign, so tileX lies between -15 and 15; e.g. offsetX -37 gives -5
            // and tiles at -21, -5, 11 and so on.
            int tileX = offsetX % 16;
            int tileY = offsetY % 16;
            // One extra tile on each side covers the partial tiles at the screen edges.
            for (int tx = -1; tx <= this.screenWidth / 16 + 1; tx++)
            {
                for (int ty = -1; ty <= this.screenHeight / 16 + 1; ty++)
                {
                    g.drawImage(this.grassImage, tx * 16 + tileX, ty * 16 + tileY, 0);
                }
            }
            int relX = this.cameraX - (this.scrollX >> 10) - this.minX;
            int relY = this.cameraY - (this.scrollY >> 10) - this.minY;
            // Only the grid cells under the screen are visited: with relY 300 and height 176, rows
            // 1 to 2. A piece in two visible cells is drawn twice at the same spot.
            int startCellX = Math.max(0, relX / this.screenWidth);
            int startCellY = Math.max(0, relY / this.screenHeight);
            int endCellX = Math.min(this.cellCols - 1, (relX + this.screenWidth) / this.screenWidth);
            int endCellY = Math.min(this.cellRows - 1, (relY + this.screenHeight) / this.screenHeight);
            for (int tx = startCellX; tx <= endCellX; tx++)
            {
                for (int ty = startCellY; ty <= endCellY; ty++)
                {
                    int cell = tx + ty * this.cellCols;
                    for (int ix = 0; ix < this.trackCells[cell].length; ix++)
                    {
                        int idx = this.trackCells[cell][ix] - 1;
                        int sx = this.pieceGeometry[idx][0] + offsetX;
                        // Skips pieces fully off screen, taking 48 pixels as the piece size.
                        if (sx <= this.screenWidth && sx + 48 >= 0)
                        {
                            int sy = this.pieceGeometry[idx][1] + offsetY;
                            if (sy <= this.screenHeight && sy + 48 >= 0)
                            {
                                g.drawImage(this.pieceImages[(Math.abs(this.trackPieces[idx]) - 1)], sx, sy, 0);
                            }
                        }
                    }
                }
            }
            // Six grid marks behind the origin, alternating 16 px left and right, 14 px apart: the
            // first at (-16, -91) and the last at (16, -21) relative to the origin.
            for (int i = 0; i < 6; i++)
            {
                int lx = ((i + 1) % 2 == 0 ? 16 : -16) + offsetX;
                int ly = -(6 - i) * 14 + offsetY - 7;
                if ((ly - 2 <= this.screenHeight) && (lx - 5 <= this.screenWidth) && (ly + 2 >= 0) && (lx + 5 >= 0))
                {
                    g.drawImage(this.gridMarkImage, lx, ly, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // Start area parts are drawn at fixed offsets from the world origin, where loadTrack
            // lays the first piece.
            g.drawImage(this.headerImage, offsetX, -116 + offsetY, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(this.lightImage, 23 + offsetX, offsetY, 0);
            for (int i = 0; i < 10; i++)
            {
                g.drawImage(this.roadImage, 33 + offsetX, -(i + 1) * 16 + offsetY, 0);
            }
            g.drawImage(this.finishImage, 23 + offsetX, -208 + offsetY, 0);

            // Same visible-cell scan as for pieces, over the object grid with its own origin and a
            // 36 pixel cull size.
            int objRelX = this.cameraX - (this.scrollX >> 10) - this.objectMinX;
            int objRelY = this.cameraY - (this.scrollY >> 10) - this.objectMinY;
            int objStartX = Math.max(0, objRelX / this.screenWidth);
            int objStartY = Math.max(0, objRelY / this.screenHeight);
            int objEndX = Math.min(this.objectCols - 1, (objRelX + this.screenWidth) / this.screenWidth);
            int objEndY = Math.min(this.objectRows - 1, (objRelY + this.screenHeight) / this.screenHeight);
            for (int tx = objStartX; tx <= objEndX; tx++)
            {
                for (int ty = objStartY; ty <= objEndY; ty++)
                {
                    int cell = tx + ty * this.objectCols;
                    for (int ix = 0; ix < this.objectCells[cell].length; ix++)
                    {
                        int idx = this.objectCells[cell][ix] - 1;
                        int sx = this.objects[idx][1] + offsetX;
                        if (sx <= this.screenWidth && sx + 36 >= 0)
                        {
                            int sy = this.objects[idx][2] + offsetY;
                            if (sy <= this.screenHeight && sy + 36 >= 0)
                            {
                                g.drawImage(this.objectImages[this.objects[idx][0]], sx, sy, 0);
                            }
                        }
                    }
                }
            }
            // Reverse order draws car 0 last, on top.
            for (int i = this.carCount - 1; i >= 0; i--)
            {
                this.cars[i].paint(g);
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Five 16 px light windows; each shows the lit half of countdownImage once stepCount
            // passes its index.
            if (this.countdownMs >= 0L)
            {
                // In mode 0 the lights stay at y 10; while racing they rise 26 px over 2500 ms:
                // countdownMs 1250 puts them at y -3.
                int ty = 10 - (int)(this.mode == 0 ? 0L : 26L * (2500L - this.countdownMs) / 2500L);
                for (int i = 0; i < 5; i++)
                {
                    int lightX = this.screenWidth / 2 + (i - 2) * 16 - 8;
                    g.setClip(lightX, ty, 16, 16);
                    // The clip window shows one half of the strip: shifted 16 px left for a lit
                    // light, unshifted for an unlit one.
                    g.drawImage(this.countdownImage, lightX - (this.stepCount > i ? 16 : 0), ty, 0);
                }
            }
            // 20 random streaks when raining, 5 during the drizzle before it; they are redrawn
            // each frame at new positions.
            if (this.raining || this.rainStarted)
            {
                g.setColor(10547455);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                for (int i = 0; i < (this.raining ? 20 : 5); i++)
                {
                    int len = Midlet.random(25) + 5;
                    int dropX = Midlet.random(this.screenWidth + 7) - 7;
                    int dropY = Midlet.random(this.screenHeight - 15) - 15;
                    g.drawLine(dropX, dropY, dropX + len / 2, dropY + len);
                }
            }
            paintHud(g, false);
            break;
        }
        case 2:
            paintTyreChange(g);
            break;
        case 3:
            paintRefuel(g);
            break;
        case 4:
        case 7:
            paintStart(g);
            break;
        case 5:
            paintTimes(g);
            break;
        case 6:
            paintScores(g);
            break;
        case 8:
            paintMenu(g);
            break;
        case 9:
            paintMessage(g);
            break;
        case 11:
            paintLoading(g);
            break;
        default:
            break;
        }
    }

    /**
     * HUD over the race or pit screen: coloured dots for the cars on a track-progress line, and
     * outside the pit the speed bar, fuel, tyre heat, clock, laps, best time and place, several of
     * which blink in warning states.
     */
    public void paintHud(Graphics g, boolean menu)
    {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        Car c = this.cars[this.leader];

        // raceType 1 has a single car, so no progress dots.
        if (this.raceType != 1)
        {
            for (int i = this.carCount - 1; i >= 0; i--)
            {
                g.setColor(this.carColors[i]);
                if (!this.cars[i].removed && (!this.cars[i].spinning || this.totalTicks / 200 % 2 == 1))
                {
                    int seg;
                    // seg counts pieces from piece 7 with wrap-around: segment 10 gives 3, segment
                    // 2 on a 40-piece track gives 35; cars with negative lap, or on lap 0 exactly
                    // at piece 7, sit at 0.
                    if ((this.cars[i].lap >= 0) && ((this.cars[i].lap != 0) || (this.cars[i].segment != 7)))
                    {
                        seg = this.cars[i].segment > 7 ? this.cars[i].segment - 7 : this.trackLength - 7 + this.cars[i].segment;
                    }
                    else
                    {
                        seg = 0;
                    }
                    if (!menu)
                    {
                        // Cars behind the followed car get 4 px dots, the rest 6 px, along a 94 px
                        // line starting at x 24, 15 px above the bottom.
                        g.fillArc(24 + seg * 94 / this.trackLength, this.screenHeight - 10 + 0 + 0 - 5, 5 + (c.place < this.cars[i].place ? -1 : 1), 5 + (c.place < this.cars[i].place ? -1 : 1), 0, 360);
                    }
                    else
                    {
                        g.fillArc(seg * 94 / this.trackLength, this.screenHeight - 5, 5 + (c.place < this.cars[i].place ? -1 : 1), 5 + (c.place < this.cars[i].place ? -1 : 1), 0, 360);
                    }
                }
            }
        }
        if (!menu)
        {
            // The speed bar blinks every 200 ms while speed is above speedLimit.
            if ((c.speed <= c.speedLimit) || (this.totalTicks / 200 % 2 == 0))
            {
                g.drawImage(this.speedBarImage, 8, this.screenHeight - 10 + 0, 0);
                g.setColor(0);
                // Speed in pixels of the 117 px bar; black covers from the speed to the end, then
                // red covers from max(speedLimit, speed) to the end, leaving black only between
                // speed and limit.
                int sp = (c.speed >> 10) * 117 / 117;
                g.fillRect(9 + sp, this.screenHeight - 10 + 0 + 1, 117 - sp, 4);
                g.setColor(16711680);
                int limit = (Math.max(c.speedLimit, c.speed) >> 10) * 117 / 117;
                g.fillRect(9 + limit, this.screenHeight - 10 + 0 + 1, 117 - limit, 4);
            }
            // Fuel blinks below 4000, one third of a full tank.
            if ((c.fuel > 4000) || (this.totalTicks / 200 % 2 == 0))
            {
                g.drawImage(this.fuelIcon, 2, 148, 0);
                // Green from 66 percent, yellow from 33, red below; e.g. fuel 5000 is 41 percent,
                // yellow.
                if (c.fuel * 100 / 12000 >= 66)
                {
                    g.setColor(65280);
                }
                else if (c.fuel * 100 / 12000 >= 33)
                {
                    g.setColor(16776960);
                }
                else
                {
                    g.setColor(16711680);
                }
                g.fillRect(5, 151, 14 * c.fuel / 12000, 3);
                drawDigits(g);
            }
            // The tyre icon blinks while heat is 10000 or more.
            if ((c.heat < 10000) || (this.totalTicks / 200 % 2 == 1))
            {
                g.setClip(2, 130, 16, 16);
                g.setColor(65280);
                g.fillRect(2, 132, 16, 16);
                g.setColor(16746496);
                // Orange height is heat * 12 / 10000: 5000 gives 6 px; at 15000, 18 px fill the 16
                // px clip and red covers (15000 - 10000) * 12 / 10000 = 6 px from the top.
                g.fillRect(2, 132, 16, c.heat * 12 / 10000);
                g.setColor(16711680);
                g.fillRect(2, 130, 16, (c.heat - 10000) * 12 / 10000);
                g.drawImage(this.tyreIcon, 2 - (c.tyreType == 0 ? 0 : 16), 130, 0);
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (!menu)
            {
                drawText(g, 1, 1, this.timeText, true);
            }
            if (this.raceType == 0)
            {
                g.setColor(16777215);
                // Laps shown one-based against totalLaps; a car before its first lap shows 0.
                drawText(g, new StringBuffer().append(c.lap >= 0 ? c.lap + 1 : 0).append("/").append(this.totalLaps).toString(), 108, 1, 0, true);
            }
            else if (this.raceType == 1)
            {
                drawText(g, this.screenWidth - 56, 1, this.bestText, true);
            }
            if (this.raceType == 0)
            {
                g.setColor(16777215);
                drawText(g, Integer.toString(c.place + 1), 108, 10, 0, true);
            }
            else if ((this.raceType == 2) && (c.place <= this.lastPlace))
            {
                drawText(g, new StringBuffer().append(c.place + 1).append("/").append(this.lastPlace + 1).toString(), 108, 10, 0, true);
            }
        }
    }

    /**
     * Pit tyre game screen: the slot's digit blinks every 200 ms inside a white box, slots 0 and 1
     * at y 40, 2 and 3 at y 144, even slots at x 41 and odd at x 91; the pit clock and HUD dots
     * are drawn too.
     */
    public void paintTyreChange(Graphics g)
    {
        g.drawImage(this.pitBackground, 0, 0, 0);
        drawTime(g, 0, 0, -1, this.seconds, this.secondTimer, true);
        char c = (char)(this.rollValue + 48);
        String digitText = Integer.toString(this.rollValue);
        if (this.totalTicks / 200 % 2 == 1)
        {
            // The digit is centred on the slot using its small-font width.
            drawText(g, digitText, (this.rollSlot % 2 == 0 ? 41 : 91) - charWidth(c) / 2, (this.rollSlot < 2 ? 40 : 144) - 5, 0, false);
        }
        g.setColor(16777215);
        g.drawRect((this.rollSlot % 2 == 0 ? 41 : 91) - 4 - 3, (this.rollSlot < 2 ? 40 : 144) - 5 - 4, 14, 14);
        g.setFont(this.gameFont);
        paintHud(g, true);
    }

    /**
     * Refuel screen: tiled background, pump gauge, fuel bar, pit clock and the OK label, plus the
     * HUD dots.
     */
    public void paintRefuel(Graphics g)
    {
        g.setFont(this.gameFont);
        g.drawImage(this.pitBackground, 0, 0, 0);
        for (int i = 0; i <= this.screenHeight / 8; i++)
        {
            for (int j = 0; j <= this.screenWidth / 8; j++)
            {
                g.drawImage(this.skyImage, j * 8, i * 8, 0);
            }
        }
        g.drawImage(this.logoImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawTime(g, 0, 0, -1, this.seconds, this.secondTimer, true);
        g.setColor(0);
        int sp = this.pumpSpeed;
        // Black cover over the pump gauge, (50 - pumpSpeed) * 55 / 50 pixels high: 44 px at speed
        // 10, none at 50.
        g.fillRect(47, 73, 37, (50 - sp) * 55 / 50);
        g.setColor(10621458);
        // Fuel bar up to 104 pixels for 12000.
        g.fillRect(13, 38, this.cars[this.leader].fuel * 104 / 12000, 12);
        g.drawImage(this.gaugeImage, 13, 38, 0);
        drawText(g, getText(35), this.screenWidth - 3, this.screenHeight - 0, Graphics.BOTTOM | Graphics.RIGHT, false);
        paintHud(g, true);
    }

    public int getLap()
    {
        return this.lapCount;
    }

    /**
     * Starts cup index: clears every car's points, enters play, then puts the cup's first track in
     * the intro (mode 7) as a six-car race.
     */
    public void setTrack(int index)
    {
        this.cupIndex = index;
        this.racesDone = 0;
        for (int i = 0; i < 6; i++)
        {
            this.cars[i].points = 0;
        }
        // changeState starts the loop thread before the fields below are set.
        changeState(2);
        this.selectedTrack = this.cupIndex * 3;
        this.raceType = 0;
        this.menuItems = null;
        this.mode = 7;
    }

    /**
     * Counts a finished cup race, adds placePoints by finishing place, then sorts placeOrder by
     * points, highest first.
     */
    public void rankCars()
    {
        this.racesDone += 1;
        // placeOrder must still hold the finishing order here; it is overwritten just below.
        for (int i = 0; i < this.carCount; i++)
        {
            this.cars[this.placeOrder[i]].points += this.placePoints[i];
        }
        for (int i = 0; i < this.carCount; i++)
        {
            this.placeOrder[i] = i;
        }
        // Bubble sort swapping only on strictly more points, so ties keep the lower car index
        // first: car 0 with 10 and car 1 with 12 give order 1, 0.
        for (int i = 1; i < this.carCount; i++)
        {
            for (int j = this.carCount - 1; j >= i; j--)
            {
                if (this.cars[this.placeOrder[j]].points > this.cars[this.placeOrder[(j - 1)]].points)
                {
                    int temp = this.placeOrder[j];
                    this.placeOrder[j] = this.placeOrder[(j - 1)];
                    this.placeOrder[(j - 1)] = temp;
                }
            }
        }
    }

    /**
     * Sets up a race on track: resets clocks, loads the track, rolls weather, places the cars on
     * the grid, and leaves mode 0 for the start sequence.
     */
    public void startRace(int track)
    {
        // Cleared first so updateFrame can tell if this setup did not finish.
        this.trackReady = false;
        this.countdownMs = 1000L;
        this.totalTicks = 0;
        this.msElapsed = 0;
        this.raceSeconds = 0;
        this.raceMinutes = 0;
        this.timeText = formatTime(this.raceMinutes, this.raceSeconds, -1);
        this.selectedItem = -1;
        this.stepCount = 0;
        this.crashSoundTimer = 0;
        this.rankTicks = 0;
        loadTrack(track);
        this.weatherChanges = 0;
        initWeather();
        this.playerControl = true;
        this.pitOpen = true;
        // raceType 1 runs one car for one lap; the others run six cars for six laps.
        if (this.raceType == 1)
        {
            this.carCount = 1;
            this.totalLaps = 1;
        }
        else
        {
            this.carCount = 6;
            this.totalLaps = 6;
        }
        // In raceType 2 the HUD counts places against this.
        this.lastPlace = this.carCount - 1;
        // The camera target starts at the screen centre, in 1024ths of a pixel.
        this.scrollX = this.screenWidth / 2 << 10;
        this.scrollY = this.screenHeight / 2 << 10;
        if (this.raceType == 1)
        {
            for (int i = 0; i < this.carCount; i++)
            {
                this.cars[i].spawn(1, 0);
            }
        }
        else if (this.cupIndex != -1 && this.racesDone > 0)
        {
            // Cup races after the first use reverse points order: the points leader,
            // placeOrder[0], starts at grid position carCount, the back.
            for (int i = 0; i < this.carCount; i++)
            {
                this.cars[this.placeOrder[i]].spawn(this.carCount - i, 0);
            }
        }
        else
        {
            // Otherwise car i starts at grid position i + 1, so the player's car 0 starts at the
            // front.
            for (int i = 0; i < this.carCount; i++)
            {
                this.cars[i].spawn(i + 1, 0);
            }
        }
        sortPlacement();
        this.leader = 0;
        this.cameraX = (int) this.cars[this.leader].posX >> 10;
        this.cameraY = (int) this.cars[this.leader].posY >> 10;
        // The grid order is used up, and placeOrder becomes the empty finishing order that
        // finishCar fills.
        for (int i = 0; i < this.carCount; i++)
        {
            this.placeOrder[i] = -1;
        }
        this.selectedLine = -1;
        stopMusic();
        this.mode = 0;
        // Set last: updateFrame reruns the setup while this is still false.
        this.trackReady = true;
    }

    /**
     * Builds all per-track data for track: lays the pieces end to end, sorts pieces and objects
     * into screen-sized grids, and derives checkpoint directions. Track t reads resources 92 + 3t
     * (pieces), 93 + 3t (objects) and 94 + 3t (checkpoints); failures are kept in errorMessage.
     */
    public void loadTrack(int track)
    {
        stopMusic();
        try
        {
            // Shows loading mode 11 with 18 steps meanwhile and restores the mode at the end.
            int oldMode = this.mode;
            this.mode = 11;
            this.loadTotal = 18;
            this.loadCount = 0;
            repaintFrame();
            this.trackPieces = null;
            this.checkpoints = null;
            this.objects = null;
            this.objectCells = null;
            this.trackCells = null;
            System.gc();
            // One byte per piece, the signed shape ids described at trackPieces.
            this.trackPieces = Midlet.readResource(Midlet.resourcePath(92 + 3 * track, "trk"));
            System.gc();
            this.trackLength = this.trackPieces.length;
            advanceProgress();
            this.pieceGeometry = new int[this.trackLength][7];
            int x = 0;
            int y = 0;
            // Bounds start far out so the first piece sets them.
            this.minX = 1000000;
            this.minY = 1000000;
            int maxX = 0;
            int maxY = 0;
            advanceProgress();
            gcPause();
            // lay the pieces end to end; a negative id means the piece is driven backwards
            for (int p = 0; p < this.trackLength; p++)
            {
                // Reversed pieces step back by the shape's step and are placed with corners 2 and
                // 3 at the old end; the corner stored in [3],[4] and the sign of the normal flip
                // as well.
                if (this.trackPieces[p] < 0)
                {
                    int s = -this.trackPieces[p] - 1;
                    x -= this.pieceShapes[s][9];
                    y -= this.pieceShapes[s][10];
                    // The offset puts the midpoint of corners 0 and 1 at x + [9], the old end
                    // point.
                    this.pieceGeometry[p][0] = x - ((this.pieceShapes[s][0] + this.pieceShapes[s][2] >> 1) - this.pieceShapes[s][9]);
                    this.pieceGeometry[p][1] = y - ((this.pieceShapes[s][1] + this.pieceShapes[s][3] >> 1) - this.pieceShapes[s][10]);
                    this.pieceGeometry[p][3] = this.pieceGeometry[p][0] + this.pieceShapes[s][4];
                    this.pieceGeometry[p][4] = this.pieceGeometry[p][1] + this.pieceShapes[s][5];
                    this.pieceGeometry[p][5] = this.pieceShapes[s][7] - this.pieceShapes[s][1];
                    this.pieceGeometry[p][6] = -(this.pieceShapes[s][6] - this.pieceShapes[s][0]);
                }
                else
                {
                    // Example: from (0,0), a shape with corners (0,0), (32,0), (32,48), (0,48)
                    // moves the end to (0,-48) and puts the image top-left at (-16,-48), so
                    // corners 0 and 1 meet at (0,-48) and corners 2 and 3 at the old end (0,0).
                    int s = this.trackPieces[p] - 1;
                    x += this.pieceShapes[s][9];
                    y += this.pieceShapes[s][10];
                    this.pieceGeometry[p][0] = x - (this.pieceShapes[s][0] + this.pieceShapes[s][2] >> 1);
                    this.pieceGeometry[p][1] = y - (this.pieceShapes[s][1] + this.pieceShapes[s][3] >> 1);
                    this.pieceGeometry[p][3] = this.pieceGeometry[p][0] + this.pieceShapes[s][0];
                    this.pieceGeometry[p][4] = this.pieceGeometry[p][1] + this.pieceShapes[s][1];
                    this.pieceGeometry[p][5] = this.pieceShapes[s][1] - this.pieceShapes[s][7];
                    this.pieceGeometry[p][6] = -(this.pieceShapes[s][0] - this.pieceShapes[s][6]);
                }
                // [3],[4] stay in 1024ths of a pixel, the units of car positions.
                this.pieceGeometry[p][3] <<= 10;
                this.pieceGeometry[p][4] <<= 10;
                // [5],[6] hold (y0 - y3, x3 - x0), a normal of the side from corner 0 to corner 3,
                // scaled to length 1024; in the example (-48, 0) becomes (-1024, 0).
                int len = (int) isqrt(this.pieceGeometry[p][5] * this.pieceGeometry[p][5] + this.pieceGeometry[p][6] * this.pieceGeometry[p][6]);
                this.pieceGeometry[p][5] = (this.pieceGeometry[p][5] << 10) / len;
                this.pieceGeometry[p][6] = (this.pieceGeometry[p][6] << 10) / len;
                this.pieceGeometry[p][2] = -1;
                if (this.pieceGeometry[p][0] < this.minX)
                {
                    this.minX = this.pieceGeometry[p][0];
                }
                if (this.pieceGeometry[p][1] < this.minY)
                {
                    this.minY = this.pieceGeometry[p][1];
                }
                // Bounds use the piece image size, so the grid covers every drawn pixel.
                if (this.pieceGeometry[p][0] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getWidth() > maxX)
                {
                    maxX = this.pieceGeometry[p][0] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getWidth();
                }
                if (this.pieceGeometry[p][1] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getHeight() > maxY)
                {
                    maxY = this.pieceGeometry[p][1] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getHeight();
                }
            }
            advanceProgress();
            // Columns and rows of screen-sized cells, at least one each.
            this.cellCols = (maxX - this.minX) / this.screenWidth + 1;
            this.cellRows = (maxY - this.minY) / this.screenHeight + 1;
            gcPause();
            // screen-sized cells; the first pass counts the pieces per cell in slot 0
            this.trackCells = new short[this.cellCols * this.cellRows][1];
            advanceProgress();
            // Each piece counts once in every cell its image rectangle touches; a piece across two
            // cells counts in both.
            for (int p = 0; p < this.trackLength; p++)
            {
                int cx0 = (this.pieceGeometry[p][0] - this.minX) / this.screenWidth;
                int cy0 = (this.pieceGeometry[p][1] - this.minY) / this.screenHeight;
                int cx1 = (this.pieceGeometry[p][0] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getWidth() - this.minX) / this.screenWidth;
                int cy1 = (this.pieceGeometry[p][1] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getHeight() - this.minY) / this.screenHeight;
                for (int cx = cx0; cx <= cx1; cx++)
                {
                    for (int cy = cy0; cy <= cy1; cy++)
                    {
                        this.trackCells[cx + cy * this.cellCols][0]++;
                    }
                }
            }
            advanceProgress();
            // Each cell becomes an array sized to its count, filled with zeros.
            for (int c = 0; c < this.trackCells.length; c++)
            {
                this.trackCells[c] = new short[this.trackCells[c][0]];
            }
            gcPause();
            advanceProgress();
            for (int p = 0; p < this.trackLength; p++)
            {
                int cx0 = (this.pieceGeometry[p][0] - this.minX) / this.screenWidth;
                int cy0 = (this.pieceGeometry[p][1] - this.minY) / this.screenHeight;
                int cx1 = (this.pieceGeometry[p][0] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getWidth() - this.minX) / this.screenWidth;
                int cy1 = (this.pieceGeometry[p][1] + this.pieceImages[Math.abs(this.trackPieces[p]) - 1].getHeight() - this.minY) / this.screenHeight;
                for (int cx = cx0; cx <= cx1; cx++)
                {
                    for (int cy = cy0; cy <= cy1; cy++)
                    {
                        int slotIdx;
                        // Entries are piece index + 1, so 0 marks a free entry, and the exact
                        // sizing above guarantees one is found.
                        for (slotIdx = 0; this.trackCells[cx + cy * this.cellCols][slotIdx] != 0; slotIdx++)
                        {
                        }
                        this.trackCells[cx + cy * this.cellCols][slotIdx] = (short) (p + 1);
                    }
                }
            }
            advanceProgress();
            gcPause();
            // Three shorts per object: type, x and y in world pixels.
            short[] ss = Midlet.loadShorts(93 + 3 * track);
            int objCount = ss.length / 3;
            this.objects = new short[objCount][4];
            this.objectMinX = 1000000;
            this.objectMinY = 1000000;
            int objMaxX = 0;
            int objMaxY = 0;
            advanceProgress();
            for (int o = 0; o < objCount; o++)
            {
                for (int k = 0; k < 3; k++)
                {
                    this.objects[o][k] = ss[o * 3 + k];
                }
                // -1 means no collision; the loop below keeps the last obstacle type matching the
                // object type.
                this.objects[o][3] = -1;
                for (int d = 0; d < this.obstacleSizes.length; d++)
                {
                    if (this.obstacleSizes[d][0] - 128 == this.objects[o][0])
                    {
                        this.objects[o][3] = (short) d;
                    }
                }
                if (this.objects[o][1] < this.objectMinX)
                {
                    this.objectMinX = this.objects[o][1];
                }
                if (this.objects[o][2] < this.objectMinY)
                {
                    this.objectMinY = this.objects[o][2];
                }
                if (this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth() > objMaxX)
                {
                    objMaxX = this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth();
                }
                if (this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight() > objMaxY)
                {
                    objMaxY = this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight();
                }
            }
            advanceProgress();
            advanceProgress();
            // The object grid uses its own bounds and origin, filled with the same count, size and
            // fill passes.
            this.objectCols = (objMaxX - this.objectMinX) / this.screenWidth + 1;
            this.objectRows = (objMaxY - this.objectMinY) / this.screenHeight + 1;
            advanceProgress();
            this.objectCells = new short[this.objectCols * this.objectRows][1];
            for (int o = 0; o < objCount; o++)
            {
                int cx0 = (this.objects[o][1] - this.objectMinX) / this.screenWidth;
                int cy0 = (this.objects[o][2] - this.objectMinY) / this.screenHeight;
                int cx1 = (this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth() - this.objectMinX) / this.screenWidth;
                int cy1 = (this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight() - this.objectMinY) / this.screenHeight;
                for (int cx = cx0; cx <= cx1; cx++)
                {
                    for (int cy = cy0; cy <= cy1; cy++)
                    {
                        this.objectCells[cx + cy * this.objectCols][0]++;
                    }
                }
            }
            advanceProgress();
            for (int c = 0; c < this.objectCells.length; c++)
            {
                this.objectCells[c] = new short[this.objectCells[c][0]];
            }
            advanceProgress();
            gcPause();
            for (int o = 0; o < objCount; o++)
            {
                int cx0 = (this.objects[o][1] - this.objectMinX) / this.screenWidth;
                int cy0 = (this.objects[o][2] - this.objectMinY) / this.screenHeight;
                int cx1 = (this.objects[o][1] + this.objectImages[this.objects[o][0]].getWidth() - this.objectMinX) / this.screenWidth;
                int cy1 = (this.objects[o][2] + this.objectImages[this.objects[o][0]].getHeight() - this.objectMinY) / this.screenHeight;
                for (int cx = cx0; cx <= cx1; cx++)
                {
                    for (int cy = cy0; cy <= cy1; cy++)
                    {
                        int slotIdx;
                        for (slotIdx = 0; this.objectCells[cx + cy * this.objectCols][slotIdx] != 0; slotIdx++)
                        {
                        }
                        this.objectCells[cx + cy * this.objectCols][slotIdx] = (short) (o + 1);
                    }
                }
            }
            advanceProgress();
            gcPause();
            // Three shorts per checkpoint.
            short[] ss1 = Midlet.loadShorts(94 + 3 * track);
            this.checkpoints = new short[ss1.length / 3][7];
            advanceProgress();
            for (int c = 0; c < ss1.length / 3; c++)
            {
                for (int k = 0; k < 3; k++)
                {
                    this.checkpoints[c][k] = ss1[c * 3 + k];
                }
                // Coordinates are halved on load, and findPiece below matches them against piece
                // positions.
                this.checkpoints[c][0] /= 2;
                this.checkpoints[c][1] /= 2;
                // Negative values of [2] are clamped to 0.
                if (this.checkpoints[c][2] < 0)
                {
                    this.checkpoints[c][2] = 0;
                }
                // Each checkpoint's [3],[4] become the unit direction to the next, scaled to 1024,
                // and [5] the distance: an offset (30, 40) gives 614, 819 and 50.
                if (c > 0)
                {
                    this.checkpoints[c - 1][3] = (short) (this.checkpoints[c][0] - this.checkpoints[c - 1][0]);
                    this.checkpoints[c - 1][4] = (short) (this.checkpoints[c][1] - this.checkpoints[c - 1][1]);
                    long len = isqrt(this.checkpoints[c - 1][3] * this.checkpoints[c - 1][3] + this.checkpoints[c - 1][4] * this.checkpoints[c - 1][4]);
                    this.checkpoints[c - 1][3] = (short) (this.checkpoints[c - 1][3] * 1024 / len);
                    this.checkpoints[c - 1][4] = (short) (this.checkpoints[c - 1][4] * 1024 / len);
                    this.checkpoints[c - 1][5] = (short) len;
                }
                // The last piece containing the checkpoint gets it, and the checkpoint takes its
                // shape's direction.
                int piece = findPiece(this.checkpoints[c][0], this.checkpoints[c][1]);
                if (piece >= 0)
                {
                    this.pieceGeometry[piece][2] = c;
                    this.checkpoints[c][6] = this.pieceShapes[Math.abs(this.trackPieces[piece]) - 1][8];
                    // A reversed piece turns the direction by 8 of 16 steps and wraps into 0 to
                    // 15: 3 becomes -5, then 11.
                    if (this.trackPieces[piece] < 0)
                    {
                        this.checkpoints[c][6] -= 8;
                        if (this.checkpoints[c][6] < 0)
                        {
                            this.checkpoints[c][6] += 16;
                        }
                    }
                }
                else
                {
                    this.checkpoints[c][6] = -1;
                }
            }
            advanceProgress();
            // The last checkpoint points back to the first, closing the loop.
            if (this.checkpoints.length > 1)
            {
                int last = this.checkpoints.length - 1;
                this.checkpoints[last][3] = (short) (this.checkpoints[0][0] - this.checkpoints[last][0]);
                this.checkpoints[last][4] = (short) (this.checkpoints[0][1] - this.checkpoints[last][1]);
                long len = isqrt(this.checkpoints[last][3] * this.checkpoints[last][3] + this.checkpoints[last][4] * this.checkpoints[last][4]);
                this.checkpoints[last][3] = (short) (this.checkpoints[last][3] * 1024 / len);
                this.checkpoints[last][4] = (short) (this.checkpoints[last][4] * 1024 / len);
                this.checkpoints[last][5] = (short) len;
            }
            advanceProgress();
            gcPause();
            // Pieces without a checkpoint get the next one after the last seen: with three
            // checkpoints on pieces 2, 5 and 8 of 10, pieces 0 and 1 get 0, 3 and 4 get 1, 6 and 7
            // get 2, and 9 wraps to 0.
            int next = 0;
            for (int p = 0; p < this.trackLength; p++)
            {
                if (this.pieceGeometry[p][2] >= 0)
                {
                    next = this.pieceGeometry[p][2] + 1;
                    if (next >= this.checkpoints.length)
                    {
                        next = 0;
                    }
                }
                else
                {
                    this.pieceGeometry[p][2] = next;
                }
            }
            advanceProgress();
            this.mode = oldMode;
            this.repaintNeeded = true;
            this.repaintPending = true;
            gcPause();
        }
        catch (Exception ex)
        {
            // The exception text is only stored.
            this.errorMessage = new StringBuffer().append(" ").append(ex).toString();
        }
    }

    /**
     * Starts a pit stop: the first time ever only shows hint 257; otherwise resets the pit clock
     * and tyre game, cools the tyres, enters mode 2 and asks the tyre question, which
     * layoutMessage may answer at once when there is no rain chance.
     */
    public void startPitStop()
    {
        // Returns after the hint, so the stop only starts on a later call.
        if ((this.unlockFlags & 0x100) == 0)
        {
            this.unlockFlags |= 0x100;
            showMessage(257, 0, this.messageHeight);
            saveGame();
            return;
        }
        // Four slots start unused, with 3000 ms for the first digit and the pump at its slowest,
        // 10.
        this.secondTimer = 0;
        this.seconds = 0;
        this.rollTimeout = 3000;
        this.rollSlot = Midlet.random(4);
        this.rollValue = Midlet.random(10);
        this.usedSlots = 0;
        this.rollCount = 0;
        this.pumpSpeed = 10;
        this.askingTyres = true;
        // Fresh tyres have no heat, whatever type is chosen next.
        this.cars[0].heat = 0;
        this.mode = 2;
        stopAndCollect();
        // layoutMessage records mode 2 as the mode to return to before switching to the message.
        layoutMessage(getText(241), 2, this.messageHeight);
    }

    /**
     * Rolls this race's rain chance and clears every weather state; raceType 1 never rains.
     */
    public final void initWeather()
    {
        if (this.raceType == 1)
        {
            this.rainChance = 0;
        }
        else if (this.selectedTrack >= 0)
        {
            // lo + random(hi - lo) from the track's pair in rainChances: with bounds 10 and 40 it
            // is 10 + random(30).
            this.rainChance = Midlet.random(this.rainChances[this.selectedTrack * 2 + 1] - this.rainChances[this.selectedTrack * 2]) + this.rainChances[this.selectedTrack * 2];
        }
        else
        {
            this.rainChance = Midlet.random(100);
        }
        this.weatherPiece = -1;
        this.raining = false;
        this.rainDelay = -1;
        this.rainStarted = false;
    }

    /**
     * Picks the piece where weather changes next: while dry, rain starts with rainChance percent;
     * while raining, it stops with the other 100 - rainChance percent; at most three changes per
     * race.
     */
    public void scheduleWeather()
    {
        if (this.weatherChanges < 3 && !this.raining && Midlet.random(100) < this.rainChance || this.raining && Midlet.random(100) >= this.rainChance)
        {
            // A piece in the third quarter of the track: on 40 pieces, 20 + random(10).
            this.weatherPiece = Midlet.random(this.trackLength / 4) + this.trackLength / 2;
            this.weatherChanges++;
        }
        else
        {
            this.weatherPiece = -1;
        }
    }

    /**
     * Fires a scheduled weather change when the player's car reaches its piece, and turns drizzle
     * into rain after 5 s.
     */
    public final void updateWeather(long delta)
    {
        // Flipping rainStarted both starts and ends rain: on a stop, raining also ends at once.
        if (this.weatherPiece >= 0 && this.cars[0].trackIndex >= 0 && this.weatherPiece <= this.cars[0].trackIndex)
        {
            this.rainStarted = !this.rainStarted;
            this.raining = false;
            this.weatherPiece = -1;
            if (this.rainStarted)
            {
                this.rainDelay = 5000;
            }
        }
        // Example: 5000 ms at 50 ms frames is 100 frames of drizzle before heavy rain.
        if (this.rainDelay >= 0)
        {
            this.rainDelay = (int)(this.rainDelay - delta);
            if (this.rainDelay < 0)
            {
                this.raining = true;
            }
        }
    }

    /**
     * Fills the finishing table when the player finishes: in raceType 0 every unfinished place
     * gets its car and an estimated time; in raceType 2 places 0 to lastPlace only get their cars.
     */
    public final void updatePositions()
    {
        if (this.raceType == 0)
        {
            int first;
            // first is the first free place; when all places are set there is nothing to estimate.
            for (first = 0; first < this.placeOrder.length && this.placeOrder[first] >= 0; first++)
            {
            }
            if (first >= this.placeOrder.length)
            {
                return;
            }
            // estimate the finishing times of the cars that have not finished yet
            for (int place = first; place < this.carCount; place++)
            {
                for (int c = 0; c < this.carCount; c++)
                {
                    if (this.cars[c].place == place)
                    {
                        this.placeOrder[place] = c;
                        if (this.cars[c].lap >= 0)
                        {
                            // Estimate: 200 ms per piece still to drive, counting this lap to the
                            // line near piece 8 plus every remaining lap. On a 40-piece track,
                            // segment 20 with one lap left gives 200 * (48 - 20 + 40) = 13600 ms.
                            int remaining = 200 * (this.trackLength + 8 - (this.cars[c].segment < 8 ? this.cars[c].segment + this.trackLength : this.cars[c].segment) + (this.cars[c].lap < this.totalLaps - 1 ? (this.totalLaps - 1 - this.cars[c].lap) * this.trackLength : 0));
                            this.placeMinutes[place] = this.raceMinutes + remaining / 60000;
                            int rest = remaining % 60000;
                            this.placeSeconds[place] = this.raceSeconds + rest / 1000;
                            this.placeMs[place] = this.msElapsed + rest % 1000;
                            while (this.placeMs[place] >= 1000)
                            {
                                this.placeSeconds[place]++;
                                this.placeMs[place] -= 1000;
                            }
                            while (this.placeSeconds[place] >= 60)
                            {
                                this.placeMinutes[place]++;
                                this.placeSeconds[place] -= 60;
                            }
                        }
                        else
                        {
                            // Cars that never started a lap get minutes -1, drawn as "-:--:--" by
                            // paintTimes.
                            this.placeMinutes[place] = -1;
                            this.placeSeconds[place] = 0;
                            this.placeMs[place] = 0;
                        }
                    }
                }
            }
        }
        else if (this.raceType == 2)
        {
            // Maps each place up to lastPlace to the car holding it.
            for (int place = 0; place < this.lastPlace + 1; place++)
            {
                for (int c = 0; c < this.carCount; c++)
                {
                    if (this.cars[c].place == place)
                    {
                        this.placeOrder[place] = c;
                    }
                }
            }
        }
    }

    /**
     * Records carIndex in the next free finishing place with the current race time; the player's
     * finish ends the race (mode 5) and may store a best time, while another car's finish takes it
     * off the track.
     */
    public final void finishCar(int carIndex)
    {
        int place;
        // At least one placeOrder entry must still be -1 when a car finishes.
        for (place = 0; this.placeOrder[place] >= 0; place++)
        {
        }
        // raceType 1 has one car, so its time always goes into place 0.
        if (this.raceType == 1)
        {
            place = 0;
        }
        this.placeOrder[place] = carIndex;
        this.placeMs[place] = this.msElapsed;
        this.placeSeconds[place] = this.raceSeconds;
        this.placeMinutes[place] = this.raceMinutes;
        sortPlacement();
        if (this.playerControl && carIndex == 0)
        {
            // Cars still racing get estimated times when the player finishes first or mid-field.
            if (place + 1 < this.carCount && this.raceType != 1)
            {
                updatePositions();
            }
            this.mode = 5;
            if (this.raceType == 1)
            {
                submitTime(0L, true);
                submitTime(0L, true);
                // Compares minutes, then seconds, then ms: 1:04.900 beats a best of 1:05.300
                // because 4 < 5 seconds with equal minutes.
                if (this.placeMinutes[0] < this.bestMinutes || this.placeSeconds[0] < this.bestSeconds && this.placeMinutes[0] <= this.bestMinutes || this.placeMs[0] < this.bestMs && this.placeSeconds[0] <= this.bestSeconds && this.placeMinutes[0] <= this.bestMinutes)
                {
                    this.bestMinutes = this.placeMinutes[0];
                    this.bestMs = this.placeMs[0];
                    this.bestSeconds = this.placeSeconds[0];
                    this.bestText = formatTime(this.bestMinutes, this.bestSeconds, this.bestMs);
                    saveTrackRecord(this.selectedTrack);
                }
            }
        }
        else
        {
            // A removed car is skipped by updates, collisions and the HUD.
            this.cars[carIndex].removed = true;
        }
    }

    /**
     * Lap hook for carIndex: eliminates the single car on the lowest lap, or the player's car if
     * it is still before its first lap once the others have reached lap 1.
     */
    public void onLapCompleted(int carIndex)
    {
        // Counts calls where this car's lap is 1 at the time.
        if (this.cars[carIndex].lap == 1)
        {
            this.rankTicks++;
        }
        int lowestLap = 99;
        int lowestCount = 0;
        int lowestCar = -1;
        // Scanning from the last car, lowestCar is the highest-index car on the lowest
        // non-negative lap and lowestCount the number of cars on it.
        for (int i = this.carCount - 1; i >= 0; i--)
        {
            if (this.cars[i].lap < lowestLap && this.cars[i].lap >= 0)
            {
                lowestLap = this.cars[i].lap;
                lowestCount = 0;
                lowestCar = i;
            }
            if (this.cars[i].lap == lowestLap)
            {
                lowestCount++;
            }
        }
        // While car 0 has not started a lap, nothing happens until carCount - 1 such calls have
        // been seen.
        if (this.cars[0].lap == -1 && this.rankTicks < this.carCount - 1)
        {
            return;
        }
        // With six cars, the fifth such call eliminates the player's car.
        if (this.cars[0].lap == -1 && this.rankTicks == this.carCount - 1)
        {
            this.cars[0].explode(true);
        }
        else if (lowestCount == 1)
        {
            // A tie on the lowest lap eliminates nobody.
            this.cars[lowestCar].explode(true);
        }
    }

    /**
     * Integer square root, 0 for value 0 or less.
     */
    public final long isqrt(long value)
    {
        if (value <= 0L)
        {
            return 0L;
        }
        // Example for 10: 10, then (10 + 1) >> 1 = 5, then (5 + 2) >> 1 = 3, then (3 + 3) >> 1 =
        // 3, which stops and returns 3.
        long root = value;
        long last;
        // Newton iteration
        do
        {
            last = root;
            root = root + value / root >> 1;
        }
        while (root != last && root > 0L && root < last);
        return root;
    }

    /**
     * Finds the piece containing (x, y), starting one piece before start and checking up to count
     * pieces forward with wrap-around; on no match it returns findZone, so -1 means outside
     * everything and -2 to -4 a zone.
     */
    public final int findPiece(long x, long y, int start, int count)
    {
        // start 0 begins the search at the last piece.
        if (--start < 0)
        {
            start += this.trackLength;
        }
        int p = start;
        do
        {
            if (insidePiece(x, y, p))
            {
                return p;
            }
            p++;
            count--;
            if (p == this.trackLength)
            {
                p = 0;
            }
        }
        while (count > 0 && p != start);
        // Coordinates are cast to int for the zone test.
        return findZone((int) x, (int) y);
    }

    /**
     * Searches every piece from the last to the first and returns the first match, -1 when none.
     */
    public final int findPiece(long x, long y)
    {
        for (int p = this.trackLength - 1; p >= 0; p--)
        {
            if (insidePiece(x, y, p))
            {
                return p;
            }
        }
        return -1;
    }

    /**
     * True when (x, y) lies on the non-negative side of all four edge equations of piece p's
     * shape; the loop stops at the first negative edge.
     */
    public final boolean insidePiece(long x, long y, int p)
    {
        // Piece-local coordinates relative to the image top-left, the origin of the shape's corner
        // values.
        long dx = x - this.pieceGeometry[p][0];
        long dy = y - this.pieceGeometry[p][1];
        int shape = Math.abs(this.trackPieces[p]) - 1;
        int k = 0;
        int edge = 0;
        short[] ss = this.pieceShapes[shape];
        long side;
        do
        {
            side = dx * ss[11 + edge * 3] + dy * ss[12 + edge * 3] + ss[13 + edge * 3];
            k += 2;
            edge++;
        }
        while (side >= 0L && k < 8);
        return side >= 0L;
    }

    /**
     * Same half-plane test as insidePiece, on the three quadrilaterals in pitZones in world
     * coordinates; zone z gives -(z + 2), so -2, -3 or -4, and no zone gives -1.
     */
    public final int findZone(int x, int y)
    {
        for (int z = 0; z < 3; z++)
        {
            int k = 0;
            long side = 0L;
            do
            {
                try
                {
                    // The coefficients are computed inline from corner k and the next corner, with
                    // k = 6 wrapping to corner 0.
                    side = x * (this.pitZones[z * 8 + k + 1] - this.pitZones[z * 8 + (k != 6 ? k + 3 : 1)])
                            + y * (this.pitZones[z * 8 + (k != 6 ? k + 2 : 0)] - this.pitZones[z * 8 + k])
                            + this.pitZones[z * 8 + k] * this.pitZones[z * 8 + (k != 6 ? k + 3 : 1)]
                            - this.pitZones[z * 8 + k + 1] * this.pitZones[z * 8 + (k != 6 ? k + 2 : 0)];
                }
                catch (Exception ex)
                {
                }
                k += 2;
            }
            while (side >= 0L && k < 8);
            if (side >= 0L)
            {
                // The caller receives a value that cannot be a piece index.
                return -(z + 2);
            }
        }
        return -1;
    }

    public void submitTime(long time, boolean flag)
    {
    }

    /**
     * Turns the player's keys into control flags on car 0, with one action per frame in fixed
     * priority: left brake, right brake, left, right, gas, brake, respawn.
     */
    public void applyKeys(long a)
    {
        // gasKeys is bits 2 and 18, brakeKeys bits 5, 19 and 20, leftKeys bits 4 and 16, rightKeys
        // bits 6 and 17; left brake is bit 1 and right brake bit 3.
        this.gasKeys = 262148;
        this.brakeKeys = 1572896;
        this.leftKeys = 65552;
        this.rightKeys = 131136;
        this.leftBrakeKeys = 2;
        this.rightBrakeKeys = 8;

        // Digit 1 raises bits 1, 16 and 18, so the left-brake branch wins over left and gas.
        if ((a & this.leftBrakeKeys) != 0L)
        {
            this.cars[0].turnLeft = true;
            this.cars[0].braking = true;
        }
        else if ((a & this.rightBrakeKeys) != 0L)
        {
            this.cars[0].turnRight = true;
            this.cars[0].braking = true;
        }
        else if ((a & this.leftKeys) != 0L)
        {
            this.cars[0].turnLeft = true;
        }
        else if ((a & this.rightKeys) != 0L)
        {
            this.cars[0].turnRight = true;
        }
        else if ((a & this.gasKeys) != 0L)
        {
            this.cars[0].holdingGas = true;
        }
        else if ((a & this.brakeKeys) != 0L)
        {
            // Braking while gas is held only releases gas and opens a 200 ms window in which brake
            // input does not brake.
            if (this.cars[0].holdingGas)
            {
                this.cars[0].holdingGas = false;
                this.boostTimer = 200L;
            }
            else if (this.boostTimer <= 0L)
            {
                this.cars[0].braking = true;
            }
        }
        else if ((a & this.respawnMask) != 0L)
        {
            // After a refuel the first respawn press clears subMode 3 instead of respawning.
            if (this.subMode == 3)
            {
                this.subMode = -1;
                return;
            }
            this.cars[0].respawn();
        }
    }

    /**
     * Resolves car-to-car hits (spin at speed, or a push and slowdown), bounces off-track cars off
     * obstacles, and stores the previous position of cars that were not hit this frame.
     */
    public void collideCars()
    {
        // raceType 1 has one car, so there are no pairs.
        if (this.raceType != 1)
        {
            for (int i = this.carCount - 1; i > 0; i--)
            {
                Car c1 = this.cars[i];
                if ((c1.invulnTimer <= 0) && (!c1.removed) && (c1.wreckTimer <= 0))
                {
                    for (int j = i - 1; j >= 0; j--)
                    {
                        Car c2 = this.cars[j];
                        if ((i != j) && (c2.invulnTimer <= 0) && (!c2.removed) && (c2.wreckTimer <= 0) && (carsOverlap(i, j)))
                        {
                            // Pixel offset from c2 to c1.
                            int dx = (int)(c1.posX - c2.posX >> 10);
                            int dy = (int)(c1.posY - c2.posY >> 10);

                            // proj1 > 0 when c2 lies ahead of c1 along c1's heading; proj2 > 0
                            // when c1 lies ahead of c2 along c2's heading.
                            int proj1 = -(dx * c1.dirX + dy * c1.dirY);
                            int proj2 = dx * c2.dirX + dy * c2.dirY;

                            c1.collided = true;
                            c2.collided = true;
                            // Sound only when the player's car is involved, at most once per 568
                            // ms.
                            if (((i == 0) || (j == 0)) && (this.crashSoundTimer <= 0))
                            {
                                queueSound(0, 240, 1, false, 100);
                                this.crashSoundTimer = 568;
                            }
                            // A rear hit above speed 108000 spins both cars and averages their
                            // speeds: 120000 and 80000 give 100000 each.
                            if ((proj1 > 0) && (c1.speed > 108000) || ((proj2 > 0) && (c2.speed > 108000)))
                            {
                                c1.spinning = true;
                                c2.spinning = true;
                                c1.speed = c1.speed + c2.speed >> 1;
                                c2.speed = c1.speed;
                            }
                            else if (proj1 > 0)
                            {
                                // c1 ran into c2: c2 slides along c1's heading for slideTimer 100
                                // with at least 50000 strength, and c1 keeps 80 percent, e.g.
                                // 90000 to 72000.
                                c2.slideX = c1.dirX;
                                c2.slideY = c1.dirY;
                                c2.slideTimer = 100;
                                c2.slideScale = Math.max(c1.speed, 50000);
                                c1.speed = c1.speed * 8 / 10;
                            }
                            else if (proj2 > 0)
                            {
                                c1.slideX = c2.dirX;
                                c1.slideY = c2.dirY;
                                c1.slideTimer = 100;
                                c1.slideScale = Math.max(c2.speed, 50000);
                                c2.speed = c2.speed * 8 / 10;
                            }
                        }
                    }
                }
            }
        }
        // Obstacles only matter for cars off the track (trackIndex below 0); only objects in grid
        // cells near the car are tested.
        for (int i = this.carCount - 1; i >= 0; i--)
        {
            if ((!this.cars[i].removed) && (this.cars[i].trackIndex < 0))
            {
                int relX = (int)(this.cars[i].posX >> 10) - this.objectMinX;
                int relY = (int)(this.cars[i].posY >> 10) - this.objectMinY;
                int startCellX = Math.max(0, relX / this.screenWidth);
                int startCellY = Math.max(0, relY / this.screenHeight);
                int endCellX = Math.min(this.objectCols - 1, (relX + this.screenWidth) / this.screenWidth);
                int endCellY = Math.min(this.objectRows - 1, (relY + this.screenHeight) / this.screenHeight);
                for (int x = startCellX; x <= endCellX; x++)
                {
                    for (int y = startCellY; y <= endCellY; y++)
                    {
                        int cellIndex = x + y * this.objectCols;
                        for (int o = 0; o < this.objectCells[cellIndex].length; o++)
                        {
                            int idx = this.objectCells[cellIndex][o] - 1;
                            if ((this.objects[idx][3] >= 0) && (hitObstacle(i, idx)))
                            {
                                Car c = this.cars[i];
                                c.spinning = true;
                                c.collided = true;
                                // Distances to the obstacle's left, top, right and bottom edges;
                                // the smallest picks the edge the car bounces off.
                                int dxX = (int)Math.abs((c.posX >> 10) - this.objects[idx][1]);
                                int dyX = (int)Math.abs((c.posY >> 10) - this.objects[idx][2]);
                                int dxMax = (int)Math.abs((c.posX >> 10) - this.objects[idx][1] - this.obstacleSizes[this.objects[idx][3]][1]);
                                int dyMax = (int)Math.abs((c.posY >> 10) - this.objects[idx][2] - this.obstacleSizes[this.objects[idx][3]][2]);

                                // Headings in 16 steps: left edge 12, right edge 4, top 0, bottom
                                // 8; the car turns by twice its difference to that heading.
                                int min = Math.min(Math.min(dxX, dxMax), Math.min(dyX, dyMax));
                                // angleDelta's sign also sets the steer direction below.
                                int a2 = c.angleDelta(c.angle, min == dxX ? 12 : min == dxMax ? 4 : min == dyX ? 0 : 8);

                                c.steerDir = a2 < 0 ? -1 : 1;
                                int na = c.angle + 2 * a2;
                                if (na >= 16)
                                {
                                    na -= 16;
                                }
                                else if (na < 0)
                                {
                                    na += 16;
                                }
                                c.posX = c.prevPosX;
                                c.posY = c.prevPosY;
                                // Sixteen headings step 16 entries through the 256-entry table;
                                // +64 is four headings further, so with na 4 dirX uses index 64
                                // and dirY index 128.
                                c.dirX = this.sineTable[na * 16] << 3;
                                c.dirY = -this.sineTable[na * 16 + 64 & 0xFF] << 3;
                                c.speed = c.speed * 6 / 10;
                                if (i == 0)
                                {
                                    queueSound(0, 240, 1, false, 100);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only cars not hit this frame save their position, so a later obstacle hit restores one
        // from before any collision.
        for (int i = this.carCount - 1; i >= 0; i--)
        {
            if (!this.cars[i].collided)
            {
                this.cars[i].prevPosX = this.cars[i].posX;
                this.cars[i].prevPosY = this.cars[i].posY;
            }
        }
    }

    /**
     * True when car carIndex overlaps the obstacle box of object objIndex; cars more than 18 px
     * (18432 in 1024ths) from the box centre on either axis are rejected early.
     */
    public boolean hitObstacle(int carIndex, int objIndex)
    {
        // Half sizes in pixels; the object's x, y is its top-left corner.
        int hw = this.obstacleSizes[this.objects[objIndex][3]][1] / 2;
        int hh = this.obstacleSizes[this.objects[objIndex][3]][2] / 2;

        // Car position minus box centre, in 1024ths of a pixel.
        int ox = (int)(this.cars[carIndex].posX - (this.objects[objIndex][1] + hw << 10));
        if ((ox > 18432) || (ox < -18432))
        {
            return false;
        }
        int oy = (int)(this.cars[carIndex].posY - (this.objects[objIndex][2] + hh << 10));
        if ((oy > 18432) || (oy < -18432))
        {
            return false;
        }
        int ix = this.cars[carIndex].dirX;
        int iy = this.cars[carIndex].dirY;
        // Four separating-axis checks, each comparing the offset projected on an axis with both
        // shapes' projected half-extents: the car's side axis and heading, then world x and y. The
        // car counts as 4 by 7 px half-size (4096 and 7168 in 1024ths).
        return (dot(iy, -ix, ox, oy) <= 4096 + hw * dot(iy, -ix, 1024, 0) + hh * dot(iy, -ix, 0, 1024)) && (dot(ix, iy, ox, oy) <= 7168 + hw * dot(ix, iy, 1024, 0) + hh * dot(ix, iy, 0, 1024)) && (dot(1024, 0, ox, oy) <= (hw << 10) + 4 * dot(1024, 0, iy, -ix) + 7 * dot(1024, 0, ix, iy)) && (dot(0, 1024, ox, oy) <= (hh << 10) + 4 * dot(0, 1024, iy, -ix) + 7 * dot(0, 1024, ix, iy));
    }

    /**
     * True when the rectangles of two cars overlap, each 4 by 7 px half-size along its own
     * heading; cars more than one piece apart are rejected first.
     */
    public boolean carsOverlap(int c1, int c2)
    {
        // On a 40-piece track, segments 39 and 0 differ by 39, trackLength - 1, and are still
        // tested; 5 and 8 are rejected.
        int sd = Math.abs(this.cars[c1].segment - this.cars[c2].segment);
        if ((sd > 1) && (sd != this.trackLength - 1))
        {
            return false;
        }
        // Offsets stay in 1024ths of a pixel, the units of the 4096 and 7168 half-extents.
        int ox = (int)(this.cars[c1].posX - this.cars[c2].posX);
        int oy = (int)(this.cars[c1].posY - this.cars[c2].posY);

        int pix = this.cars[c1].dirX;
        int piy = this.cars[c1].dirY;
        int pox = this.cars[c2].dirX;
        int poy = this.cars[c2].dirY;

        // separating axis test of the two car rectangles
        return (dot(piy, -pix, ox, oy) <= 4096 + 4 * dot(piy, -pix, poy, -pox) + 7 * dot(piy, -pix, pox, poy)) && (dot(pix, piy, ox, oy) <= 7168 + 4 * dot(pix, piy, poy, -pox) + 7 * dot(pix, piy, pox, poy)) && (dot(poy, -pox, ox, oy) <= 4096 + 4 * dot(poy, -pox, piy, -pix) + 7 * dot(poy, -pox, pix, piy)) && (dot(pox, poy, ox, oy) <= 7168 + 4 * dot(pox, poy, piy, -pix) + 7 * dot(pox, poy, pix, piy));
    }

    /**
     * Ranks all cars by lap, then by track piece, and stores each car's place, 0 for the leader.
     */
    public void sortPlacement()
    {
        int i;
        int j;
        int tl;
        int tt;
        int[] newPlaces = new int[this.carCount];
        for (i = this.carCount - 1; i >= 0; i--)
        {
            newPlaces[i] = i;
        }
        for (i = 1; i < this.carCount; i++)
        {
            for (j = this.carCount - 1; j >= i; j--)
            {
                // Pieces before 7 count as past the last piece, since the line lies near piece 7:
                // on a 40-piece track, segment 3 counts as 43 and ranks ahead of segment 39 on the
                // same lap.
                tl = this.cars[newPlaces[j]].segment < 7 ? this.cars[newPlaces[j]].segment + this.trackLength : this.cars[newPlaces[j]].segment;
                tt = this.cars[newPlaces[(j - 1)]].segment < 7 ? this.cars[newPlaces[(j - 1)]].segment + this.trackLength : this.cars[newPlaces[(j - 1)]].segment;
                if ((this.cars[newPlaces[j]].lap > this.cars[newPlaces[(j - 1)]].lap) || ((this.cars[newPlaces[j]].lap == this.cars[newPlaces[(j - 1)]].lap) && (tl > tt)))
                {
                    int temp = newPlaces[j];
                    newPlaces[j] = newPlaces[(j - 1)];
                    newPlaces[(j - 1)] = temp;
                }
            }
        }
        for (i = this.carCount - 1; i >= 0; i--)
        {
            this.cars[newPlaces[i]].place = i;
        }
    }

    /**
     * Absolute dot product shifted down by 10, so 1024-scaled unit vectors give about 1024 when
     * parallel: dot(1024, 0, 3072, 512) is 3072.
     */
    public int dot(int a, int b, int c, int d)
    {
        return Math.abs(a * c + b * d) >> 10;
    }

    /**
     * Shared backdrop of the menu-like screens: a plain fill until the session's images exist,
     * then a 20 px title band, a stripe row and the centred title image.
     */
    public void paintBackground(Graphics g)
    {
        if (!this.sessionReady)
        {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(3099780);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        else
        {
            // Band from 0 to 20, stripes from 20, body from 23: the 23 px header that menu layouts
            // offset by.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(1782624);
            g.fillRect(0, 0, this.screenWidth, 20);
            g.setColor(3099780);
            g.fillRect(0, 23, this.screenWidth, this.screenHeight - 3 - 20);
            g.setColor(11380141);
            for (int i = this.screenWidth / 4 + 1; i >= 0; i--)
            {
                g.drawImage(this.stripeImage, i * 4, 20, 0);
            }
            g.drawImage(this.titleImage, this.screenWidth / 2, (this.screenHeight - 20 - 4) / 2 + 20 + 4 + 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Loading screen drawn while loadCount has not passed loadTotal: caption plus a bar the same
     * size as the splash bar.
     */
    public void paintLoading(Graphics g)
    {
        if (this.loadCount <= this.loadTotal)
        {
            paintBackground(g);
            g.setColor(11380141);
            drawText(g, getText(268), this.screenWidth / 2, this.screenHeight / 2 - this.fontHeight, Graphics.HCENTER | Graphics.TOP, false);
            g.setColor(this.fillColor);
            // Percent done minus one, of a third of the width: loadCount 25 of 50 gives 25 * 1000
            // / 50 / 10 = 50, so 49 percent.
            g.fillRect(this.screenWidth / 3, this.screenHeight - 20, (this.loadCount * 1000 / this.loadTotal / 10 - 1) * this.screenWidth / 3 / 100, this.barHeight);
            g.setColor(this.borderColor);
            g.drawRect(this.screenWidth / 3, this.screenHeight - 20, this.screenWidth / 3 - 1, this.barHeight - 1);
            // Makes handleMenu drop the keys of its next frame.
            this.subMode = 11;
            return;
        }
    }

    /**
     * Draws the in-game menu: title, then items spread evenly below the header with a box around
     * the cursor item and a lock icon left of locked items.
     */
    public void paintMenu(Graphics g)
    {
        paintBackground(g);
        drawText(g, getText(this.menuId), this.screenWidth / 2, (20 - this.fontHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP, false);
        // 153 px below the header shared out: five items give 30 px rows, with vOffset 10 for the
        // 10 px font.
        int vSpace = (this.screenHeight - 23) / this.menuItems.length;
        int vOffset = (vSpace - this.fontHeight) / 2;
        for (int i = this.menuItems.length - 1; i >= 0; i--)
        {
            if (i == this.menuCursor)
            {
                g.setColor(11380141);
                g.drawRect(this.screenWidth / 2 - textWidth(getText(this.menuItems[i])) / 2 - 2, 23 + vSpace * i + vOffset - 2 + 0, textWidth(getText(this.menuItems[i])) + 3, this.fontHeight + 1);
            }
            // Same trophy bits handleMenu checks: 204 needs 4, 205 needs 8, 212 needs 1, 213 needs
            // 2.
            if (((this.menuItems[i] == 204) && ((this.trophyFlags & 0x4) == 0)) || ((this.menuItems[i] == 205) && ((this.trophyFlags & 0x8) == 0)) || ((this.menuItems[i] == 212) && ((this.trophyFlags & 0x1) == 0)) || ((this.menuItems[i] == 213) && ((this.trophyFlags & 0x2) == 0)))
            {
                g.drawImage(this.lockedItemImage, this.screenWidth / 2 - textWidth(getText(this.menuItems[i])) / 2 - 2, 23 + vSpace * i + vOffset + 0, Graphics.TOP | Graphics.RIGHT);
            }
            drawText(g, getText(this.menuItems[i]), this.screenWidth / 2, 23 + vSpace * i + vOffset + 0 + 0, Graphics.HCENTER | Graphics.TOP, false);
        }
    }

    /**
     * Results screen: times per place for raceType 0, names in order for raceType 2, and this run
     * against the best time for raceType 1.
     */
    public void paintTimes(Graphics g)
    {
        paintBackground(g);
        g.setColor(11380141);
        drawText(g, getText(35), this.screenWidth - 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, false);
        // carCount + 1 rows under the header: six cars give 153 / 7 = 21 px rows.
        int vSpace = (this.screenHeight - 23) / (this.carCount + 1);
        int vOffset = (vSpace - this.fontHeight) / 2;
        int tSpace = 20;
        int tOffset = 3;
        if (this.raceType == 0)
        {
            drawText(g, getText(232), this.screenWidth / 2, (tSpace - this.fontHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP, false);
            for (int i = 0; i < this.carCount; i++)
            {
                // minutes -1 marks a car that never started a lap.
                if (this.placeMinutes[i] >= 0)
                {
                    drawText(g, new StringBuffer().append(i + 1).append(". ").append(getText(242 + this.placeOrder[i])).toString(), 1, tOffset + tSpace + vSpace * i + vOffset + 0 + 0, 0, false);
                    drawTime(g, 80, tOffset + tSpace + vSpace * i + vOffset + 0 + 0, this.placeMinutes[i], this.placeSeconds[i], this.placeMs[i], false);
                }
                else
                {
                    drawText(g, new StringBuffer().append(i + 1).append(". ").append(getText(242 + this.placeOrder[i])).toString(), 1, tOffset + tSpace + vSpace * i + vOffset + 0 + 0, 0, false);
                    drawText(g, "-:--:--", 80, tOffset + tSpace + vSpace * i + vOffset + 0 + 0, 0, false);
                }
            }
        }
        else if (this.raceType == 2)
        {
            drawText(g, getText(232), this.screenWidth / 2, (20 - this.fontHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP, false);
            for (int i = 0; i < this.carCount; i++)
            {
                drawText(g, new StringBuffer().append(i + 1).append(". ").append(getText(242 + this.placeOrder[i])).toString(), 30, tOffset + tSpace + vSpace * i + vOffset + 0 + 0, 0, false);
            }
        }
        else if (this.raceType == 1)
        {
            int topHeight = (this.screenHeight - 23) / 4;
            int vSpace2 = (topHeight - this.fontHeight) / 2;
            // Title 232 when this run is slower than the best, 234 otherwise; a run that finishCar
            // just stored as the new best is equal to the best and gets 234.
            if ((this.placeMinutes[0] >= this.bestMinutes) && ((this.placeSeconds[0] >= this.bestSeconds) || (this.placeMinutes[0] > this.bestMinutes)) && ((this.placeMs[0] > this.bestMs) || (this.placeSeconds[0] > this.bestSeconds) || (this.placeMinutes[0] > this.bestMinutes)))
            {
                drawText(g, getText(232), this.screenWidth / 2, (20 - this.fontHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP, false);
            }
            else
            {
                drawText(g, getText(234), this.screenWidth / 2, (20 - this.fontHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP, false);
            }
            drawText(g, getText(214 + this.selectedTrack), this.screenWidth / 2, 23 + vSpace2 + 0, Graphics.HCENTER | Graphics.TOP, false);

            drawText(g, getText(240), this.screenWidth / 2, 60, Graphics.HCENTER | Graphics.TOP, false);
            drawTime(g, 45, 72, this.placeMinutes[0], this.placeSeconds[0], this.placeMs[0], false);

            drawText(g, getText(239), this.screenWidth / 2, 94, Graphics.HCENTER | Graphics.TOP, false);
            drawTime(g, 45, 106, this.bestMinutes, this.bestSeconds, this.bestMs, false);
        }
    }

    /**
     * Cup standings: place, car name and points in points order.
     */
    public void paintScores(Graphics g)
    {
        paintBackground(g);
        g.setColor(11380141);
        drawText(g, getText(35), this.screenWidth - 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, false);
        int vSpace = (this.screenHeight - 23) / (this.carCount + 1);
        int vOffset = (vSpace - this.fontHeight) / 2;
        int tSpace = 20;
        int tOffset = 3;
        drawText(g, getText(233), this.screenWidth / 2, (20 - this.fontHeight) / 2 + 0, Graphics.HCENTER | Graphics.TOP, false);
        for (int i = 0; i < this.carCount; i++)
        {
            drawText(g, new StringBuffer().append(i + 1).append(". ").append(getText(242 + this.placeOrder[i])).toString(), 1, tOffset + tSpace + vSpace * i + vOffset + 0 + 0, 0, false);
            drawText(g, Integer.toString(this.cars[this.placeOrder[i]].points), 80, tOffset + tSpace + vSpace * i + vOffset + 0 + 0, 0, false);
        }
    }

    /**
     * Track select and cup intro screen: track name, the two track arrows, preview image, lock
     * overlay, and the best time in raceType 1.
     */
    public void paintStart(Graphics g)
    {
        paintBackground(g);
        drawText(g, getText(35), this.screenWidth - 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, false);
        // The cancel label appears exactly where back works: outside cups, or before a cup's first
        // race.
        if (((this.mode == 7) && (this.selectedTrack == this.cupIndex * 3)) || (this.cupIndex == -1))
        {
            drawText(g, getText(12), 3, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, false);
        }
        g.setColor(11380141);
        drawText(g, getText(214 + this.selectedTrack), this.screenWidth / 2, (20 - this.fontHeight) / 2 + 0 + 0, Graphics.HCENTER | Graphics.TOP, false);
        // Each arrow is cut from a vertical strip with one 16 px row per track.
        g.setClip(5, 2, 25, 16);
        g.drawImage(this.arrowImage, 5, 2 - this.selectedTrack * 16 + 0, 0);
        g.setClip(this.screenWidth - 25 - 5, 2, 25, 16);
        g.drawImage(this.arrowImage, this.screenWidth - 25 - 5, 2 - this.selectedTrack * 16 + 0, 0);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.trackPreviews[this.selectedTrack], this.screenWidth / 2, 23 + (this.screenHeight - 3 - 20 - this.fontHeight - 1) / 2 + 0, Graphics.HCENTER | Graphics.VCENTER);
        // Same lock rules as updateTrackSelect: tracks 3 to 5 need trophy bit 1, tracks 6 to 8 bit
        // 2.
        if (((this.selectedTrack / 3 == 1) && ((this.trophyFlags & 0x1) == 0)) || ((this.selectedTrack / 3 == 2) && ((this.trophyFlags & 0x2) == 0)))
        {
            g.drawImage(this.lockedTrackImage, this.screenWidth / 2, this.screenHeight / 2 + 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.raceType == 1)
        {
            drawTime(g, 40, 29, this.bestMinutes, this.bestSeconds, this.bestMs, true);
        }
    }

    /**
     * Message panel: an optional pointer line, a striped frame growing with panelWidth and
     * panelHeight, an animated pattern, scrolled text with a scrollbar when it overflows, the
     * choice lines with the selection boxed, and the rain chance during the tyre question.
     */
    public void paintMessage(Graphics g)
    {
        // During the start hints, items 0 to 6 draw a white line from the screen centre to a fixed
        // HUD position; other values draw none.
        switch (this.selectedItem)
        {
        case 0:
            g.setColor(16777215);
            g.drawLine(this.screenWidth / 2, this.screenHeight / 2, 64, this.screenHeight - 10 + 0);
            break;
        case 1:
            g.setColor(16777215);
            g.drawLine(this.screenWidth / 2, this.screenHeight / 2, 24, this.screenHeight - 10 + 0);
            break;
        case 2:
            g.setColor(16777215);
            g.drawLine(this.screenWidth / 2, this.screenHeight / 2, 8, 148);
            break;
        case 3:
            g.setColor(16777215);
            g.drawLine(this.screenWidth / 2, this.screenHeight / 2, 8, 130);
            break;
        case 4:
            g.setColor(16777215);
            g.drawLine(this.screenWidth / 2, this.screenHeight / 2, 10, 2);
            break;
        case 5:
            g.setColor(16777215);
            g.drawLine(this.screenWidth / 2, this.screenHeight / 2, 112, 12);
            break;
        case 6:
            g.setColor(16777215);
            g.drawLine(this.screenWidth / 2, this.screenHeight / 2, 112, 2);
            break;
        default:
            break;
        }
        // Frame edges are drawn from stripe tiles every 4 px, top and bottom, then left and right.
        g.setColor(0);
        g.drawRect((this.screenWidth - this.panelWidth) / 2 - 1, (this.screenHeight - this.panelHeight) / 2 - 1, this.panelWidth + 1, this.panelHeight + 1);
        for (int i = this.panelWidth / 4 - 1; i >= 0; i--)
        {
            g.drawImage(this.stripeImage, (this.screenWidth - this.panelWidth) / 2 + i * 4, (this.screenHeight - this.panelHeight) / 2, 0);
            g.drawImage(this.stripeImage, (this.screenWidth - this.panelWidth) / 2 + i * 4, (this.screenHeight + this.panelHeight) / 2 - 4, 0);
        }
        for (int i = this.panelHeight / 4 - 2; i >= 0; i--)
        {
            g.drawImage(this.stripeImage, (this.screenWidth - this.panelWidth) / 2, (this.screenHeight - this.panelHeight) / 2 + i * 4, 0);
            g.drawImage(this.stripeImage, (this.screenWidth + this.panelWidth) / 2 - 4, (this.screenHeight - this.panelHeight) / 2 + i * 4, 0);
        }
        // Clip to the inside of the frame; max(…, 0) keeps the clip valid while the panel is still
        // tiny.
        g.setClip((this.screenWidth - this.panelWidth) / 2 + 4, (this.screenHeight - this.panelHeight) / 2 + 4, Math.max(this.panelWidth - 8, 0), Math.max(this.panelHeight - 8, 0));
        for (int j = 0; j <= (this.panelHeight - 8) / 8; j++)
        {
            for (int k = 0; k < (this.panelWidth - 8) / 128 + 2; k++)
            {
                // Rows of 8 px, each shifted 8 px further left per row and per 150 ms, cycling
                // over 16 steps, so the pattern moves sideways.
                g.drawImage(this.patternImage, (this.screenWidth - this.panelWidth) / 2 + 4 + k * 128 - j % 16 * 8 - this.elapsedMs / 150 % 16 * 8, (this.screenHeight - this.panelHeight) / 2 + 4 + j * 8, 0);
            }
        }
        // Scrollbar example: 10 lines with 5 visible and panelHeight 64 give a 53 px track and a
        // 53 * 5 / 10 + 1 = 27 px thumb.
        if (this.visibleLines < this.messageLines.size())
        {
            g.setColor(16777215);
            g.drawRect((this.screenWidth + this.panelWidth) / 2 - 8 - 1, (this.screenHeight - this.panelHeight) / 2 + 4 + 1, 3, this.panelHeight - 8 - 3);
            int tt = this.messageLines.size();
            g.fillRect((this.screenWidth + this.panelWidth) / 2 - 8 - 1, (this.screenHeight - this.panelHeight) / 2 + 4 + 1 + (this.panelHeight - 8 - 3) * this.scrollOffset / tt, 4, (this.panelHeight - 8 - 3) * this.visibleLines / tt + 1);
        }
        g.setColor(11380141);
        // Text rows shown: the visible count minus the choice lines, which are drawn separately
        // below.
        int limit = Math.min(this.visibleLines, this.messageLines.size()) - this.itemCount;
        if (this.askingTyres)
        {
            for (int i = 0; (i < limit) && (i + this.scrollOffset < this.messageLines.size()); i++)
            {
                drawText(g, (String)this.messageLines.elementAt(i + this.scrollOffset), this.screenWidth / 2, (this.screenHeight - this.panelLines) / 2 + 4 + 2 + 0 + i * (this.fontHeight + 1), Graphics.HCENTER | Graphics.TOP, false);
            }
        }
        else
        {
            for (int i = 0; (i < limit) && (i + this.scrollOffset < this.messageLines.size()); i++)
            {
                drawText(g, (String)this.messageLines.elementAt(i + this.scrollOffset), (this.screenWidth - 92) / 2 + 4 + 2, (this.screenHeight - this.panelLines) / 2 + 4 + 2 + 0 + i * (this.fontHeight + 1), 0, false);
            }
        }
        // The choice lines are drawn at their own line positions; selectedLine counts from the
        // first of them.
        for (int i = this.messageLines.size() - this.itemCount; i < this.messageLines.size(); i++)
        {
            if (this.selectedLine + (this.messageLines.size() - this.itemCount) == i)
            {
                g.setColor(11380141);
                g.drawRect(this.screenWidth / 2 - textWidth((String)this.messageLines.elementAt(i)) / 2 - 2, (this.screenHeight - this.panelLines) / 2 + 4 + 2 + 0 + i * (this.fontHeight + 1) - 2, textWidth((String)this.messageLines.elementAt(i)) + 2, this.fontHeight + 1);
            }
            drawText(g, (String)this.messageLines.elementAt(i), this.screenWidth / 2, (this.screenHeight - this.panelLines) / 2 + 4 + 2 + 0 + i * (this.fontHeight + 1), Graphics.HCENTER | Graphics.TOP, false);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // musicId -1 makes the next playMusic call restart music even with the same id.
        if (this.askingTyres)
        {
            this.showHelpFlag = true;
            String s = new StringBuffer().append(" ").append(this.rainChance).append("%").toString();
            int w = 16 + textWidth(s);
            g.drawImage(this.rainIcon, (this.screenWidth - w) / 2, 85, 0);
            g.setColor(11380141);
            drawText(g, s, (this.screenWidth - w) / 2 + 16, 85, 0, false);
            this.musicId = -1;
        }
    }

    /**
     * Fuel percentage of the followed car in 3 by 5 px digits cut from a strip, right-aligned to
     * end at x 14; e.g. 50 puts '0' at x 11 and '5' at x 8.
     */
    public void drawDigits(Graphics g)
    {
        char[] digit = Integer.toString(this.cars[this.leader].fuel * 100 / 12000).toCharArray();
        for (int i = digit.length - 1; i >= 0; i--)
        {
            int d = digit[i] - 48;
            if ((d < 0) || (d > 9))
            {
                continue;
            }
            // The clip shows one 3 px digit, and the strip is shifted left by d * 3 to bring digit
            // d under it.
            g.setClip(14 - 3 * (digit.length - i), 156, 3, 5);
            g.drawImage(this.digitImage, 14 - 3 * (digit.length - i) - d * 3, 156, 0);
        }
    }

    /**
     * White text at (x, y) with no alignment.
     */
    public void drawText(Graphics g, int x, int y, String text, boolean wide)
    {
        g.setColor(16777215);
        drawText(g, text, x, y, 0, wide);
    }

    /**
     * Draws a time as "m:ss:cc" in the chosen font: only the last minute digit is shown, minutes
     * are left out when negative, and the last part is ms / 10 in two digits, so 1, 5, 345 draws
     * "1:05:34".
     */
    public void drawTime(Graphics g, int x, int y, int minutes, int seconds, int ms, boolean wide)
    {
        // Clears the shared buffer; delete ends at the current length.
        this.textBuffer = this.textBuffer.delete(0, this.textBuffer.capacity());
        if (minutes >= 0)
        {
            // 12 minutes prints as "2".
            this.textBuffer.append(minutes % 10).append(":");
        }
        this.textBuffer.append(seconds / 10).append(seconds % 10);
        this.textBuffer.append(":");
        // 345 ms gives 3 then 4.
        this.textBuffer.append(ms / 100).append(ms % 100 / 10);
        drawText(g, this.textBuffer.toString(), x, y, 0, wide);
    }

    /**
     * Same format as drawTime but returns the string; ms -1 leaves the last part out, so 1, 5, -1
     * gives "1:05".
     */
    public String formatTime(int minutes, int seconds, int ms)
    {
        this.textBuffer = this.textBuffer.delete(0, this.textBuffer.capacity());
        if (minutes >= 0)
        {
            this.textBuffer.append(minutes % 10).append(":");
        }
        this.textBuffer.append(seconds / 10).append(seconds % 10);
        if (ms >= 0)
        {
            this.textBuffer.append(":").append(ms / 100).append(ms % 100 / 10);
        }
        return this.textBuffer.toString();
    }

    /**
     * Draws text with the game's bitmap fonts: wide text uses bigFont from x, y without alignment;
     * otherwise smallFont applies the BOTTOM, RIGHT and HCENTER flags first. Characters missing
     * from the glyph strings are skipped without advancing, and spaces advance a full cell.
     */
    public void drawText(Graphics g, String t, int x, int y, int a, boolean wide)
    {
        if (wide)
        {
            char[] buf = t.toCharArray();
            for (int i = 0; i < t.length(); i++)
            {
                char c = buf[i];
                // Glyph index is the character's position in string 269, the glyph order of
                // bigFont.
                int idx = getText(269).indexOf(c);
                if (idx >= 0)
                {
                    this.bigFont.setIndex(idx);
                    this.bigFont.setOffset(x, y);
                    this.bigFont.paint(g);
                    x += 7;
                }
                else if (c == ' ')
                {
                    x += 7;
                }
            }
        }
        else if (!wide)
        {
            char[] buf = t.toCharArray();
            // Alignment is worked out from textWidth, so it matches the advances used below.
            if ((a & Graphics.BOTTOM) != 0)
            {
                y -= this.fontHeight;
            }
            if ((a & Graphics.RIGHT) != 0)
            {
                x -= textWidth(t);
            }
            if ((a & Graphics.HCENTER) != 0)
            {
                x -= (textWidth(t) >> 1);
            }
            for (int i = 0; i < t.length(); i++)
            {
                char c = buf[i];
                int idx = getText(248).indexOf(c);
                if (idx >= 0)
                {
                    this.smallFont.setIndex(idx);
                    // Each glyph is drawn charWidths[idx] px further left and advances 8 -
                    // charWidths[idx], trimming the empty columns of its 8 px cell.
                    this.smallFont.setOffset(x - this.charWidths[idx], y);
                    this.smallFont.paint(g);
                    x += 8 - this.charWidths[idx];
                }
                else if (c == ' ')
                {
                    x += 8;
                }
            }
        }
        else
        {
            g.drawString(t, x, y, a);
        }
    }

    /**
     * Width of text in the small font, as drawText advances it: 8 per space, 8 - charWidths per
     * known glyph, 0 for other characters.
     */
    public int textWidth(String text)
    {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; i--)
        {
            char c = text.charAt(i);
            if (c == ' ')
            {
                width += 8;
            }
            else
            {
                int j = getText(248).indexOf(c);
                if (j != -1)
                {
                    width = width + (8 - this.charWidths[j]);
                }
            }
        }
        return width;
    }

    /**
     * Same rule as textWidth for a single character.
     */
    public int charWidth(char c)
    {
        int width = 0;
        if (c == ' ')
        {
            width += 8;
        }
        else
        {
            int j = getText(248).indexOf(c);
            if (j != -1)
            {
                width = width + (8 - this.charWidths[j]);
            }
        }
        return width;
    }

    /**
     * Stops music before replacing the main list.
     */
    public void rebuildMainMenu()
    {
        stopMusic();
        buildMainList();
    }

    /**
     * Switches the in-game menu: 0 goes back to the main list, 208 and 210 fill menuItems, reset
     * the cursor and enter mode 8; other values only update menuState.
     */
    public void setMenuState(int ms)
    {
        this.menuState = ms;
        switch (this.menuState)
        {
        case 0:
            changeState(1);
            break;
        case 208:
            // First-level menu: single race, cups, the two unlockable entries, back.
            this.menuItems = new short[5];
            this.menuItems[0] = 203;
            this.menuItems[1] = 206;
            this.menuItems[2] = 204;
            this.menuItems[3] = 205;
            this.menuItems[4] = 207;
            this.menuId = 208;
            this.menuCursor = 0;
            this.mode = 8;
            break;
        case 210:
            this.menuItems = new short[4];
            this.menuItems[0] = 211;
            this.menuItems[1] = 212;
            this.menuItems[2] = 213;
            this.menuItems[3] = 207;
            this.menuId = 210;
            this.menuCursor = 0;
            this.mode = 8;
            break;
        default:
            break;
        }
    }

    /**
     * Key-press dispatch from keyPressed: back is kept away from handleKeys on the menu-like game
     * screens, which handle it themselves; during racing, back or bit 13 resets the menu state
     * before handleKeys leaves for the main list.
     */
    public void handleInput(long keys)
    {
        // Back bit in modes 4 to 9 and 11 while in state 2 or 8 stops here, so those screens see
        // it only through keyState.
        if (((keys & 0x4000L) != 0L) && ((getState() == 2) || (getState() == 8)) && ((this.mode == 4) || (this.mode == 8) || (this.mode == 9) || (this.mode == 11) || (this.mode == 5) || (this.mode == 6) || (this.mode == 7)))
        {
            return;
        }
        // pendingView 2 and menuState 0 are set before tick leads to changeState(8).
        if ((getState() == 2) && (((keys & 0x4000L) != 0L) || ((keys & 0x2000L) != 0L)))
        {
            this.menuState = 0;
            this.pendingView = 2;
            super.removeCommand(this.retryCommand);
            tick(keys);
        }
        else
        {
            tick(keys);
        }
    }

    /**
     * Splits s into messageLines, each narrower than width in small-font pixels; words split at
     * spaces, and a word wider than width still gets a line of its own.
     */
    public void wrapText(String s, int width)
    {
        String lineText = "";
        int lineWidth = 0;
        String wordText = "";
        this.messageLines.removeAllElements();
        int i = 0;
        // '§' forces a line break
        for (char currentText = ' '; i <= s.length(); i++)
        {
            // The loop also runs at i equal to the length, so the last word is placed.
            if ((i != s.length()) && ((currentText = s.charAt(i)) != ' ') && (currentText != '§'))
            {
                wordText = new StringBuffer().append(wordText).append(currentText).toString();
            }
            else
            {
                int w = textWidth(wordText) + (lineWidth > 0 ? textWidth(" ") : 0);
                if (lineWidth + w < width)
                {
                    lineText = new StringBuffer().append(lineText).append(lineWidth > 0 ? new StringBuffer().append(" ").append(wordText).toString() : wordText).toString();
                    lineWidth += w;
                }
                else
                {
                    this.messageLines.addElement(lineText);
                    lineText = wordText;
                    lineWidth = w;
                }
                if (currentText == '§')
                {
                    this.messageLines.addElement(lineText);
                    lineText = "";
                    lineWidth = 0;
                }
                wordText = "";
            }
        }
        if (lineText != "")
        {
            this.messageLines.addElement(lineText);
        }
        this.repaintNeeded = true;
    }

    public void showMessage(int strId, int opts, int maxHeight)
    {
        String msg = getText(strId);
        layoutMessage(msg, opts, maxHeight);
    }

    public void layoutMessage(String s, int opts, int maxHeight)
    {
        wrapText(s, 80);
        this.panelWidth = 0;
        this.panelHeight = 0;
        this.animTicks = 0;
        this.panelLines = this.messageLines.size() * (this.fontHeight + 1) + 12;
        this.panelLines -= this.panelLines % 4;
        if (this.panelLines > maxHeight)
        {
            this.panelLines = maxHeight;
        }
        this.visibleLines = (this.panelLines - 12) / (this.fontHeight + 1) + 1;
        this.scrollOffset = 0;
        this.savedMode = this.mode;
        this.itemCount = opts;
        if ((this.rainChance == 0) && (opts == 2))
        {
            this.selectedLine = 0;
            this.askingTyres = false;
            return;
        }
        if (opts > 0)
        {
            this.selectedLine = 0;
        }
        else
        {
            this.selectedLine = -1;
        }
        this.mode = 9;
    }

    public void updateMessage(long i)
    {
        this.keyState = getKeysPressed();
        long prev = this.keyState;
        this.keyState -= this.keyState & this.prevKeyState;
        this.prevKeyState = prev;
        if (this.animTicks < 500)
        {
            int w = 92 + (this.messageLines.size() > this.visibleLines ? 4 : 0);
            this.animTicks = ((int)(this.animTicks + i));
            if (this.animTicks < 500)
            {
                this.panelWidth = w * this.animTicks / 500;
                this.panelHeight = this.panelLines * this.animTicks / 500;
            }
            else
            {
                this.animTicks = 500;
                this.panelWidth = w;
                this.panelHeight = this.panelLines;
            }
        }
        if ((this.keyState & 0x2DBL) != 0L)
        {
            this.keyState = 0L;
        }
        if ((this.itemCount > 0) && (((this.keyState & 0x80000L) != 0L) || ((this.keyState & 0x20000L) != 0L) || ((this.keyState & 0x100L) != 0L) || ((this.keyState & 0x40L) != 0L)))
        {
            this.selectedLine += 1;
        }
        if ((this.itemCount > 0) && (((this.keyState & 0x40000L) != 0L) || ((this.keyState & 0x10000L) != 0L) || ((this.keyState & 4L) != 0L) || ((this.keyState & 0x10L) != 0L)))
        {
            this.selectedLine -= 1;
        }
        if (this.selectedLine >= this.itemCount)
        {
            this.selectedLine -= this.itemCount;
        }
        if (this.selectedLine < 0)
        {
            this.selectedLine += this.itemCount;
        }
        if ((this.visibleLines < this.messageLines.size()) && (this.scrollOffset < this.messageLines.size() - this.visibleLines) && (((this.keyState & 0x80000L) != 0L) || ((this.keyState & 0x20000L) != 0L) || ((this.keyState & 0x100L) != 0L) || ((this.keyState & 0x40L) != 0L)))
        {
            this.scrollOffset += 1;
        }
        if ((this.visibleLines < this.messageLines.size()) && (this.scrollOffset > 0) && (((this.keyState & 0x40000L) != 0L) || ((this.keyState & 0x10000L) != 0L) || ((this.keyState & 4L) != 0L) || ((this.keyState & 0x10L) != 0L)))
        {
            this.scrollOffset -= 1;
        }
        if (((this.keyState & 0x100000L) != 0L) || ((this.keyState & 0x20L) != 0L) || ((this.keyState & 0x8000L) != 0L))
        {
            this.mode = this.savedMode;
            this.askingTyres = false;
            this.stepCount = 0;
        }
    }

    public boolean saveGame()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("BMWF1_2005", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(this.trophyFlags);
            dos.writeShort(this.unlockFlags);
            byte[] bytes = baos.toByteArray();
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(bytes, 0, bytes.length);
            }
            else
            {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            baos.close();
            dos.close();
            rs.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }

    public void loadGame()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("BMWF1_2005", false);
            if (rs != null)
            {
                if (rs.getNumRecords() > 0)
                {
                    byte[] bytes = rs.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                    this.trophyFlags = dis.readByte();
                    this.unlockFlags = dis.readShort();
                    dis.close();
                }
                rs.closeRecordStore();
            }
            else
            {
                RecordStore.deleteRecordStore("BMWF1_2005");
                this.trophyFlags = 0;
                saveGame();
            }
        }
        catch (Exception ex)
        {
            this.trophyFlags = 0;
            this.menuState = 0;
            ex.printStackTrace();
        }
    }

    public void loadTrackRecord(int track)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("TRACK_").append(track).toString(), false);
            if (rs != null)
            {
                if (rs.getNumRecords() > 0)
                {
                    byte[] bytes = rs.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                    this.bestMs = dis.readInt();
                    this.bestSeconds = dis.readInt();
                    this.bestMinutes = dis.readInt();
                    dis.close();
                }
                this.trackId = track;
                rs.closeRecordStore();
            }
            else
            {
                RecordStore.deleteRecordStore(new StringBuffer().append("BMWTRACK_").append(track).toString());
                if (this.bestTimes == null)
                {
                    this.bestTimes = Midlet.loadBytes(86);
                }
                this.bestMinutes = (this.bestTimes[track] / 60);
                this.bestSeconds = (this.bestTimes[track] % 60);
                this.bestMs = 0;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (this.bestTimes == null)
            {
                this.bestTimes = Midlet.loadBytes(86);
            }
            this.bestMinutes = (this.bestTimes[track] / 60);
            this.bestSeconds = (this.bestTimes[track] % 60);
            this.bestMs = 0;
            this.errorText = ex.getMessage();
            saveTrackRecord(track);
        }
        this.bestText = formatTime(this.bestMinutes, this.bestSeconds, this.bestMs);
    }

    public boolean saveTrackRecord(int track)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(new StringBuffer().append("TRACK_").append(track).toString(), true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.bestMs);
            dos.writeInt(this.bestSeconds);
            dos.writeInt(this.bestMinutes);
            byte[] bytes = baos.toByteArray();
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(bytes, 0, bytes.length);
            }
            else
            {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            this.trackSlot = track;
            baos.close();
            dos.close();
            rs.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }

    public void handleRelease(long keys)
    {
        if (this.mode == 3 && (keys & 0x100020L) != 0L)
        {
            this.pumpSpeed++;
            if (this.pumpSpeed > 50)
            {
                this.pumpSpeed = 50;
            }
        }
        this.lastPaintTime = 0L;
        onTick(keys);
    }

    public void stopAll(int i)
    {
        this.musicId = -1;
        stopSounds(i);
    }

    public void stopMusic()
    {
        this.musicId = -1;
        stopAll(0);
    }

    public void playMusic(int id)
    {
        if (!this.hidden && this.musicId != id)
        {
            stopMusic();
            queueSound(0, id, -1, false, 100);
        }
    }

    public void queueSound(int idx, int id, int loopCount, boolean repeatIndefinitely, int volume)
    {
        if (id > 244)
        {
            playSoundVolume(idx, id, loopCount, repeatIndefinitely, volume);
            this.musicId = id;
        }
    }

    public void beginFrame() {}

    public void endFrame() {}

    public void stopAndCollect()
    {
        stopMusic();
        gcPause();
    }

    public void resetScreen()
    {
        stopMusic();
    }

    public void advanceProgress()
    {
        this.loadCount += 1;
        repaintFrame();
    }

    public void hideNotify()
    {
        this.hidden = true;
        this.musicId = -1;
        this.lastPaintTime = 0L;
        onPause();
    }

    public void showNotify()
    {
        this.hidden = false;
        resumeApp();
    }

    public void handleTick(long delta)
    {
        handleKeys(delta);
    }

    public RaceCanvas(Midlet midlet2)
        throws IOException
    {
        super(false);
        this.originX = 0;
        this.screenWidth = super.getWidth();
        this.screenHeight = getHeight();

        this.gasKeys = 0;
        this.brakeKeys = 0;
        this.leftKeys = 0;
        this.rightKeys = 0;
        this.leftBrakeKeys = 0;
        this.rightBrakeKeys = 0;

        this.musicId = -1;
        this.touched = false;
        this.locked = false;
        this.pendingView = 0;

        this.hidden = false;
        this.sessionReady = false;
        this.needSetup = false;
        this.needTrack = false;
        this.needRace = false;
        this.needLoad = false;
        this.ready = false;
        this.repaintPending = false;
        this.pauseRequested = false;
        this.pauseMusic = false;
        this.skipIntro = false;
        this.lastPaintTime = 0L;
        this.frameTime = 0L;
        this.hintCounter = 0L;
        this.idleTicks = 0;
        this.slot = 0;
        this.slot2 = 0;
        this.loadCount = 0;
        rankTicks = 0;
        textBuffer = new StringBuffer(7);
        startup(midlet2);
    }
}
