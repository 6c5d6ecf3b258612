/*
 * Runs a racing game on a 128x128 full-screen canvas. The run loop reads latched key bits,
 * advances the splash, menu or race logic chosen by mode, applies queued sound and vibration
 * requests, then asks for a repaint and yields until paint clears repaintPending before waiting
 * out the frame time. Data comes from numbered classpath resources read through one shared
 * DataInputStream. Sprite sets and palettes must be registered with addSpriteSet and addPalette
 * before loadSprites and loadPalettes size and fill their arrays. Race state lives in static
 * fields shared with RaceCar, and a byte state machine driven by setState and nextState moves
 * between loading, track intro, race, results and message screens, while settings, best times and
 * unlocks persist as the first 113 bytes of record store "S".
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RaceCanvas extends FullCanvas {

    /**
     * Indexed by sound number. Within the first second of a playing sound, a queued sound may
     * replace it only if its value here is not larger, so sounds 5-7 cannot cut off a busy sound
     * 0-4, while sounds 0-4 can cut off any sound.
     */
    int[] soundPriority = { 0, 0, 0, 0, 0, 1, 1, 1 };
    /**
     * Index of the sound now playing, or -1; lastSound keeps the one stopped most recently.
     */
    int currentSound;
    int lastSound;
    Sound[] sounds;
    /**
     * Time in milliseconds until which the playing sound counts as busy for the priority test in
     * updateSound.
     */
    long soundBusyUntil;
    boolean sndLoaded = false;
    /**
     * Request consumed once by updateSound: 3 plays pendingSndNum, 4 stops a playing sound, 5
     * stops, -1 means none.
     */
    int pendingSndAction;
    int pendingSndNum;
    /**
     * The single open resource stream used by openResource, the read helpers and closeResource, so
     * only one resource can be read at a time.
     */
    DataInputStream dis;
    /**
     * Position in this array identifies a sprite set; addSpriteSet looks names up here, and the
     * set count arrays below run parallel to it.
     */
    String[] spriteFiles = { "/14", "/12", "/13" };
    String[] textFiles = { "/20" };
    /**
     * Strings from the text resource, indexed by the text ids used throughout the menus and
     * screens.
     */
    String[] texts = null;
    short textCount = 0;
    Font font;
    /**
     * The face, style and size last passed to setFont, kept because bit flags in them later select
     * bitmap drawing, outlines and character spacing.
     */
    int fontFace;
    int fontStyle;
    int fontSize;
    /**
     * Filled only for the bitmap font from glyph frame sizes; system fonts report their height
     * through the Font object instead.
     */
    int fontHeight;
    int fontBaseline;
    int textColor;
    int outlineColor;
    /**
     * Number of sets registered since clearSprites; spriteSetIndex maps each one to its
     * spriteFiles position and spriteSetFrameCounts records its frame count.
     */
    int spriteSetCount;
    int[] spriteSetIndex;
    int[] spriteSetFrameCounts;
    /**
     * Running totals over the registered sets, used by loadSprites to size the frame, animation
     * and module arrays in one allocation each.
     */
    int frameTotal;
    int animationTotal;
    int animFrameTotal;
    int moduleTotal;
    /**
     * Palette files and byte offsets registered by addPalette; each registration reserves 18 slots
     * in palettes, so paletteTotal grows by 18 each time.
     */
    int[] paletteOffsets;
    String[] paletteFiles;
    int paletteFileCount;
    int paletteTotal;
    short[][] palettes;
    /**
     * Per animation: bit 0 set when the stored animation type is 1, plus the first and last
     * entries into the animation frame arrays.
     */
    int[] animFlags;
    short[] animLastFrame;
    short[] animFirstFrame;
    /**
     * Per animation frame: the time value shifted left 8, and the packed start index (low 12 bits)
     * and count (high 4 bits) of its modules.
     */
    short[] animFrameTimes;
    short[] animFrameModules;
    /**
     * Per sprite frame, indexed by absolute frame number across all loaded sets: size and the
     * drawing offset added to the caller's position.
     */
    short[] frameWidth;
    short[] frameHeight;
    short[] frameOffsetX;
    short[] frameOffsetY;
    /**
     * Four shorts per module: x offset, y offset, absolute frame index and two flag bits.
     * moduleCount counts shorts written, so it advances by 4 per module.
     */
    short[] modules;
    int moduleCount;
    /**
     * Per-frame pixel format: 2 and 4 select palette decoding of framePixels, 0 selects the
     * prebuilt frameImages entry.
     */
    byte[] frameFormat;
    /**
     * Packed pixel words; a frame that references an earlier frame shares that frame's array
     * rather than holding a copy.
     */
    short[][] framePixels;
    Image[] frameImages;
    /**
     * Counts read once from each sprite file header by readSpriteHeaders, so sets can be
     * registered without opening the files again.
     */
    short[] setFrameCounts = new short[spriteFiles.length];
    short[] setAnimCounts = new short[spriteFiles.length];
    short[] setAnimFrameCounts = new short[spriteFiles.length];
    short[] setModuleCounts = new short[spriteFiles.length];
    /**
     * Action scripts and menu definitions loaded from the shared data resource; both are int
     * streams searched linearly by id.
     */
    int[] menuActions;
    int[] menuDefs;
    /**
     * Preview images by page mode and page; mode 0 has none, mode 1 lists one image per track.
     */
    String[][] trackImageFiles = { new String[0], { "/2", "/5", "/6", "/8", "/4", "/7", "/3" } };
    Image menuBackground;
    Image menuPreview;
    /**
     * Vertical centre of the preview image in drawItems.
     */
    int previewY;
    /**
     * Low 16 bits of the current menu header: 1 wrapping list, 2 scrolling text, 4 pages, 8 choice
     * between the last two items, 0x10 centred, 0x20 left aligned, 0x100 race start, 0x800 taller
     * font limit, 0x4000 select key, 0x8000 back key.
     */
    int menuFlags;
    /**
     * itemCount counts entries in the item arrays (menu choices or wrapped text lines); lineCount
     * counts only wrapped text lines.
     */
    int itemCount;
    int lineCount;
    /**
     * Id of the current menu with bit 31 cleared; selection is the highlighted item index.
     */
    int menuId;
    int selection;
    /**
     * Last selection per menu id, restored when a menu header asks for it; allocated only on the
     * first openMenu so it survives later reopenings.
     */
    int[] savedSelections;
    /**
     * Menu ids pushed with bit 31 set when entering a submenu; menuDepth is the stack height.
     */
    int[] menuStack;
    int menuDepth;
    /**
     * For text menus scroll counts lines and is zero or negative; for lists it is a pixel offset.
     * page runs from 0 to lastPage.
     */
    int scroll;
    int page;
    /**
     * Page mode 1 shows track pages, which also moves selectedTrack.
     */
    int pageMode;
    int lastPage;
    short[] itemX;
    short[] itemY;
    short[] itemState;
    short[] itemAction;
    String[] itemText;
    /**
     * Repaint bits for the menu: 1 background, 2 soft keys and arrows, 4 items; 0xffff marks
     * everything.
     */
    int dirtyFlags;
    /**
     * menuVisible lets paintMenu draw at all; menuReady is false until the first updateMenu after
     * a change, which only clears keys and sets it.
     */
    boolean menuVisible;
    boolean menuReady;
    boolean menuLoaded;
    /**
     * Menu id tested by updateMenu for its opening sound; openMenu sets it to Integer.MIN_VALUE,
     * the id of the first menu shown.
     */
    int startMenu;
    /**
     * Soft key kinds to draw; -1 hides a key.
     */
    int leftSoftKey;
    int rightSoftKey;
    /**
     * Sprite handle, palette handle, palette index and frame base from which soft key frames are
     * drawn.
     */
    int softKeySprite = -1;
    int softKeyPalette = -1;
    int softKeyPaletteIndex = -1;
    int softKeyFrameBase = -1;
    /**
     * Maps soft key kinds 0-7 to frame offsets from softKeyFrameBase; kind 0 maps to -1, so
     * passing softKeyFrames[0] hides that key.
     */
    int[] softKeyFrames = { -1, 0, 1, 2, 3, 5, 0, 4 };
    /**
     * Frames left until the HUD is redrawn; updateGame reloads it with 4.
     */
    int hudCounter = 0;
    Image trackImage = null;
    /**
     * Player's 1-based qualifying place and best lap, shown on the track intro of a championship
     * race.
     */
    int playerPosition;
    int playerTime;
    /**
     * 192 tiles of 8x8 pixels as ARGB4444 arrays; tilePalette is held only while they are built.
     */
    short[][] tiles;
    short[] tilePalette;
    /**
     * Sprite and palette handles for the race HUD and riders.
     */
    int hudSprites;
    int hudPalette;
    int riderSprites;
    int riderPalette;
    /**
     * Images for the HUD bar and the speed bar.
     */
    Image hudBar;
    Image speedBar;
    /**
     * Background shared by the track intro, results and message screens.
     */
    Image screenBackground = null;
    /**
     * Best times in milliseconds by lap setting and track; row (settings[8] >> 1) - 1 maps 3, 5
     * and 7 laps to rows 0, 1 and 2.
     */
    public static int[][] bestTimes = new int[3][7];
    /**
     * One byte per track, nonzero when unlocked; persisted at settings offset 94.
     */
    public byte[] unlockedTracks = new byte[7];
    /**
     * Held only briefly by resetSettings while it scales the default times.
     */
    public int[] defaultTimes;
    /**
     * pointsTable gives championship points by finishing place; trackLinks holds four bytes per
     * track for the camera's sector wrap; signTransforms gives a DirectGraphics transform per sign
     * index.
     */
    public byte[] pointsTable;
    public byte[] trackLinks;
    public short[] signTransforms;
    public short[] courseData;
    public short[] courseTable;
    /**
     * startCoords holds x and y per track; gridOffsets holds x and y per grid slot from slot 1 on.
     */
    private short[] startCoords;
    private short[] gridOffsets;
    public static final byte[][] performanceTable;
    /**
     * Set by paintGame at the start of each game paint so the static helpers and map code draw on
     * the current Graphics.
     */
    public static DirectGraphics directGraphics;
    public static Graphics screen;
    /**
     * 32 rows by 16 columns of block numbers for the current track; each block covers 64x64 map
     * pixels, giving a 1024x2048 map that wraps in both directions.
     */
    public static byte[] blockMap;
    /**
     * Per-track path: four shorts per point in trackPoints and four per segment in trackControls,
     * filled by loadTrackPath.
     */
    public static short[] trackPoints;
    public static short[] trackControls;
    public static short trackPointCount;
    /**
     * 77 blocks of 8x8 tile entries (4928 shorts) built by loadBlocks.
     */
    public static short[] blockTiles;
    /**
     * Indexed by the low five bits of a tile entry; each gives the shape code after a rotation or
     * flip, while the entry's tile index byte is kept.
     */
    private final byte[] rotateMap = { 0, 1, 2, 7, 8, 9, 10, 4, 3, 6, 5, 15, 16, 17, 18, 12, 11, 14, 13, 19, 20 };
    private final byte[] flipVerticalMap = { 0, 1, 2, 7, 8, 5, 6, 3, 4, 10, 9, 17, 18, 15, 16, 13, 14, 11, 12, 19, 20 };
    private final byte[] flipHorizontalMap = { 0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20 };
    /**
     * Maps a 3-bit tile transform to the transform it becomes when its block is rotated.
     */
    private final byte[] rotateTransform = { 4, 6, 5, 7, 3, 1, 2, 0 };
    /**
     * One block's 64 entries while loadBlocks rotates and flips it.
     */
    private short[] blockBuffer = new short[64];
    /**
     * Holds the 112x88 view's pixels (9856 shorts) between frames so drawMap can scroll them.
     * loadBlocks also uses indices 0-3199 for the tile layout, 3200-3263 as flip scratch and
     * 9779-9855 for block descriptors, and initRace sets redrawMap so the view is rebuilt
     * afterwards.
     */
    public static short[] workBuffer;
    /**
     * pauseState 0 running, -1 pause box opened by the soft key, 127 opened by hideNotify;
     * pauseSelection 0 resume, 1 quit.
     */
    public static byte pauseState;
    public static byte pauseSelection;
    /**
     * Laps in the current race: 1 in championship qualifying, otherwise settings[8].
     */
    public static byte lapCount;
    public static byte spareFlag;
    /**
     * track is the track being raced; selectedTrack is the one picked in the menu and copied into
     * track by loadRace.
     */
    public static byte track;
    /**
     * Race kind 0, 1 or 2; kind 0 runs a single car ranked by best lap, kind 2 adds qualifying and
     * points.
     */
    public static byte gameMode;
    public static byte qualifying;
    public static byte championshipStage;
    /**
     * Four cubic Bezier weights for each of 20 steps, filled by initBezier.
     */
    public static int[] bezierWeights;
    /**
     * Drive the gap display in drawHud: gapTimer counts frames, gapState 0 waits, 1 shows the gap
     * ahead, 2 the gap behind, and gapTime is the value shown.
     */
    public static short gapTimer;
    public static short gapState;
    public static int gapTime;
    public static RaceCar[] cars;
    /**
     * Forces drawMap to redraw the whole view instead of scrolling the saved one.
     */
    public static boolean redrawMap;
    /**
     * Map coordinates of the view's top-left corner; the last values give the scroll delta of each
     * frame.
     */
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    /**
     * Lookup tables read from /22 by loadTables.
     */
    public static byte[] angleTable;
    public static short[] sineTable;
    /**
     * Frames since the sign appeared, capped at 10 while drawn; 0 hides it.
     */
    public static byte signTimer;
    /**
     * Bit 0 clears the sign, bit 1 arms it to appear once car 0's distance exceeds signThreshold;
     * signIndex picks frame and transform, signWarning switches to the fading colour.
     */
    public static byte signFlags;
    public static byte signIndex;
    public static byte signThreshold;
    public static byte signWarning;
    public Image loadingImage = null;
    /**
     * 22 ints read from /22 at byte 510.
     */
    public static int[] physicsParams;
    /**
     * Game screen: 2 progress, 3 track intro, 4 race, 5 unlock message, 7 initial, 8 championship
     * end, 9 results, 11 loading.
     */
    public static byte state;
    /**
     * Requested state applied at the start of the next updateGame; 127 means the state following
     * the current one, 0 none.
     */
    public static byte nextState;
    /**
     * 1 returns to the menu, 2 loads the race.
     */
    public static byte loadTarget;
    /**
     * Set by updateLoading when its work is done, then cleared by updateGame as it leaves state
     * 11.
     */
    public static boolean loaded;
    /**
     * Remaining initialization steps; paintProgress shows them as a bar.
     */
    private byte initSteps;
    /**
     * Frames since the last setState, not counted while paused; an overflow to 0 is replaced by
     * 5000 so early-frame tests do not fire again.
     */
    public static int frameCounter;
    /**
     * Digits last drawn on the HUD, so only changed digits are redrawn; -1 forces a redraw.
     */
    private byte lastTenths;
    private byte lastTenSeconds;
    private byte lastSeconds;
    private byte lastMinutes;
    private byte lastPosition;
    /**
     * Displayed speed on a 0-50 scale, eased toward the target each frame.
     */
    private byte speedBarLevel;
    /**
     * Player's row in the standings, set while drawing them and used by the championship end text.
     */
    private byte playerRank;
    public static byte selectedTrack;
    /**
     * Set by tileFromRow and tileFromColumn as a side effect and read by the draw call right after
     * them, indexing tileTransforms.
     */
    private byte tileTransform;
    /**
     * Destination, size and source of the copy of the previous frame's pixels, set by the prepare
     * methods.
     */
    private int blitX;
    private int blitY;
    private int blitHeight;
    private int blitWidth;
    private int blitSourceX;
    private int blitSourceY;
    /**
     * Screen offset, count and first map x of the newly exposed tile columns.
     */
    private int colOffset;
    private int colCount;
    private int colStart;
    /**
     * Screen offset, count and first map y of the newly exposed tile rows.
     */
    private int rowOffset;
    private int rowCount;
    private int rowStart;
    /**
     * Camera movement since the last drawn frame, reset to 0 after each drawMap.
     */
    private int scrollDX;
    private int scrollDY;
    /**
     * Camera position wrapped to the map size.
     */
    private int viewX;
    private int viewY;
    /**
     * Black images painted over the margins around the 112x88 view so car sprites drawn past it
     * are covered.
     */
    private Image borderLeft;
    private Image borderRight;
    private Image borderTop;
    private Image borderBottom;
    /**
     * Set to redraw the HUD bar and digits on the next race paint.
     */
    private boolean hudDirty;
    /**
     * DirectGraphics transforms indexed by a tile entry's 3-bit transform: the flip constants 8192
     * and 16384, rotations in degrees, and their sums.
     */
    public short[] tileTransforms = { 0, 8192, 16384, 180, 90, 8282, 16474, 270 };
    /**
     * Extra camera offset ahead of the player, derived from the view heading.
     */
    private short lookAheadX;
    private short lookAheadY;
    /**
     * Whether the player's time beat the stored best, recomputed on each results paint.
     */
    private boolean newRecord;
    /**
     * Palette index for each car's rider.
     */
    int[] riderPalettes;
    /**
     * splashReload makes step 1 open the menu once; splashStep is the splash state and splashTicks
     * counts update calls since initSplash.
     */
    boolean splashReload;
    int splashStep;
    int splashTicks;
    Image splashImage;
    Image logoImage;
    /**
     * Sprite and palette handles for the menu.
     */
    int menuSprites;
    int menuPalette;
    /**
     * The single canvas, reached by the static helpers.
     */
    public static RaceCanvas instance;
    CTmidlet midlet;
    Display display;
    /**
     * quit ends the run loop; repaintPending is set by the loop and cleared by paint; fullRepaint
     * and forcedRepaints make paint redraw everything; paused is set by hideNotify.
     */
    volatile boolean quit;
    volatile boolean repaintPending;
    volatile boolean fullRepaint;
    volatile boolean paused;
    boolean initializing;
    volatile int forcedRepaints;
    /**
     * 1 menu, 2 game, 3 splash; chooses both the update and the paint path.
     */
    int mode;
    Random random;
    /**
     * Pending vibration in milliseconds, started by the run loop and then cleared.
     */
    int vibraDuration;
    /**
     * Input stays disabled until this time; the run loop re-enables it.
     */
    long inputBlockedUntil;
    boolean inputEnabled;
    /**
     * Counts loop iterations; nextFrameTime is the target time of the next frame in milliseconds
     * shifted left by 16.
     */
    int tick;
    long nextFrameTime;
    /**
     * 119 bytes, of which the first 113 are saved. Offsets: 0-3 check value, 4 sound, 5 vibration,
     * 8 laps, 9 championship track, 10-93 best times, 94-100 unlocks, 101-106 wins, 107-112
     * points; 113-118 hold unsaved values set by menu scripts, 113-115 being game mode, qualifying
     * and championship stage.
     */
    byte[] settings;
    /**
     * Written by the key callbacks and read by readKeys under the canvas lock.
     */
    int[] keyStates;
    /**
     * Key bits: 1 up, 2 down, 4 left, 8 right, 16 select, 32 key 5, 0x10000000 left soft key,
     * 0x20000000 right soft key.
     */
    int keysHeld;
    int keysPressed;

    static {
        // Besides this table, the block sets fixed-size buffers: 512 map blocks, 224 path shorts
        // each, 4928 block entries, 9856 view pixels, 80 weights, 6 cars and 22 physics values.
        performanceTable = new byte[][] { { 3, 3, 3, 2, 2, 1, 1, 1, 1 }, { 3, 3, 3, 3, 3, 3, 4, 4, 4 },
                { 3, 3, 3, 4, 5, 6, 7, 8, 9 }, { 3, 4, 5, 6, 8, 10, 12, 15, 17 }, { 3, 5, 8, 11, 15, 19, 21, 22, 23 },
                { 3, 3, 3, 4, 4, 4, 4, 5, 5 }, { 1, 2, 2, 3, 3, 3, 3, 4, 4 } };
        blockMap = new byte[512];
        trackPoints = new short[224];
        trackControls = new short[224];
        blockTiles = new short[4928];
        workBuffer = new short[9856];
        bezierWeights = new int[80];
        cars = new RaceCar[6];
        physicsParams = new int[22];
        instance = null;
    }

    private void initSound() {
        // Slots start empty; loadSound or loadSounds fill them from /19 entries 0-7, and sndLoaded
        // gates every later sound call.
        this.currentSound = -1;
        this.lastSound = this.currentSound;
        this.soundBusyUntil = 0L;
        this.sounds = new Sound[8];
        instance.pendingSndAction = -1;
        this.sndLoaded = true;
    }

    private void loadSounds() {
        // Without initSound there are no slots to fill.
        if (!this.sndLoaded)
            return;
        System.gc();
        // Loads every slot up front so later plays do not read resources mid-game.
        for (int i = 0; i < 8; i++) {
            loadSound(i);
        }
    }

    private void releaseSound(int i) {
        // Accepts -1 so currentSound or lastSound can be passed directly.
        if (i == -1)
            return;
        // Release errors are ignored; the slot is emptied either way.
        if (this.sounds[i] != null) {
            try {
                this.sounds[i].release();
            } catch (Exception exception) {
            }
            this.sounds[i] = null;
        }
        System.gc();
    }

    private void loadSound(int i) {
        // An already loaded sound is reused.
        if (this.sounds[i] != null)
            return;
        try {
            // Sound i is built from the bytes of /19 entry i with format code 1; a failure leaves
            // the slot null, which playSound checks before playing.
            this.sounds[i] = new Sound(instance.loadBytes(i), 1);
        } catch (Exception exception) {
        }
        System.gc();
    }

    private void stopSound() {
        // Nothing is playing.
        if (this.currentSound == -1)
            return;
        try {
            this.sounds[this.currentSound].stop();
        } catch (Exception exception) {
        }
        // lastSound remembers what was cut off.
        this.lastSound = this.currentSound;
        this.currentSound = -1;
    }

    private void playSound(int sound, int action) {
        // Only action 3 starts playback; any other action just makes sure the sound is loaded.
        try {
            loadSound(sound);
            if (action == 3) {
                // One sound at a time: the current one is stopped first.
                stopSound();
                if (this.sounds[sound] != null) {
                    this.sounds[sound].play(1);
                    this.sounds[sound].setGain(191);
                }
                this.currentSound = sound;
            }
        } catch (Exception exception) {
        }
    }

    private void updateSound() {
        // Runs once per loop iteration, and also directly from stopSounds and pauseSound.
        if (!this.sndLoaded)
            return;
        // The request is read and cleared together, so each request is handled once even when it
        // is dropped.
        int action = instance.pendingSndAction;
        instance.pendingSndAction = -1;
        // A play needs no system pause, settings[4] equal to 1, and either no busy sound or a
        // priority that allows interrupting. Example: sound 5 queued 300 ms after sound 0 started
        // is dropped, since soundPriority[5] is 1 and soundPriority[0] is 0.
        if (!instance.paused && instance.settings[4] == 1 && action == 3 && instance.pendingSndNum != -1
                && (this.soundBusyUntil < System.currentTimeMillis() || this.currentSound == -1
                        || this.soundPriority[instance.pendingSndNum] <= this.soundPriority[this.currentSound])) {
            playSound(instance.pendingSndNum, 3);
            // Starts a new one-second busy window.
            this.soundBusyUntil = System.currentTimeMillis() + 1000L;
        }
        if (action == 5)
            stopSound();
        // Action 4 stops only when something is playing, leaving lastSound unchanged otherwise.
        if (action == 4 && this.currentSound != -1)
            stopSound();
    }

    private void stopSounds() {
        // Stops at once instead of waiting for the run loop.
        this.pendingSndAction = 5;
        instance.updateSound();
    }

    final void queueSound(int sound) {
        // Deferred: the run loop's updateSound performs it, and a later request in the same frame
        // replaces this one.
        this.pendingSndAction = 3;
        this.pendingSndNum = sound;
    }

    private void pauseSound() {
        // Applied at once, since hideNotify calls this while the canvas is being hidden.
        this.pendingSndAction = 4;
        instance.updateSound();
    }

    private void resumeSound() {
        // Value 2 matches no case in updateSound, so it only replaces any pending request.
        this.pendingSndAction = 2;
    }

    private boolean openResource(String s, int offset) {
        try {
            // Replaces the shared stream; callers close it with closeResource before opening
            // another.
            this.dis = new DataInputStream(getClass().getResourceAsStream(s));
            // Positions the stream at offset before any read.
            skip(offset);
            return true;
        } catch (Exception exception) {
            // false when opening the stream throws.
            return false;
        }
    }

    private void skip(int count) {
        // Zero and negative counts are ignored.
        if (count > 0) {
            try {
                this.dis.skipBytes(count);
            } catch (Exception exception) {
            }
        }
    }

    private void closeResource() {
        try {
            this.dis.close();
        } catch (Exception exception) {
        }
    }

    private int readInt() {
        try {
            // Errors give -1, which callers cannot tell apart from a stored -1.
            return this.dis.readInt();
        } catch (Exception exception) {
            return -1;
        }
    }

    private short readShort() {
        try {
            return this.dis.readShort();
        } catch (Exception exception) {
            return -1;
        }
    }

    private byte readByte() {
        try {
            return this.dis.readByte();
        } catch (Exception exception) {
            return -1;
        }
    }

    private int read(byte[] buffer, int offset, int length) {
        try {
            // A single read may return fewer bytes than asked, so this loops until length is
            // satisfied or the stream ends, returning the bytes actually read.
            int total = 0;
            int count;
            for (; length != 0 && (count = this.dis.read(buffer, offset, length)) != -1; offset += count, length -= count) {
                total += count;
            }
            return total;
        } catch (Exception exception) {
            // -1 only on an exception; a short stream just gives a smaller total.
            return -1;
        }
    }

    private void readFully(byte[] buffer) {
        read(buffer, 0, buffer.length);
    }

    private void readShorts(short[] values) {
        for (int i = 0; i < values.length; i++)
            values[i] = readShort();
    }

    private void readInts(int[] values) {
        for (int i = 0; i < values.length; i++)
            values[i] = readInt();
    }

    // Entries of "/19" are located through a table of 16-bit offsets at the start of the file.
    private int[] loadInts(int entry) {
        // The offset counts from the entry's own slot: after reading it the stream is at
        // entry*2+2, so skipping offset-2 lands at entry*2+offset. Example: entry 3 storing 100
        // puts the data at byte 106, starting with a 16-bit count followed by that many ints.
        openResource("/19", entry * 2);
        skip((readShort() & 0xffff) - 2);
        int[] values = new int[readShort()];
        readInts(values);
        closeResource();
        return values;
    }

    private short[] loadShorts(int entry) {
        // Same layout as loadInts, with 16-bit values.
        openResource("/19", entry * 2);
        skip((readShort() & 0xffff) - 2);
        short[] values = new short[readShort()];
        readShorts(values);
        closeResource();
        return values;
    }

    private byte[] loadBytes(int entry) {
        // Same layout with raw bytes; loadSound builds its sounds from these blocks for entries
        // 0-7.
        openResource("/19", entry * 2);
        skip((readShort() & 0xffff) - 2);
        byte[] values = new byte[readShort()];
        read(values, 0, values.length);
        closeResource();
        return values;
    }

    private byte[] loadFile(String s) {
        // The file stores no length, so a first pass counts its bytes through an 8 KB scratch
        // buffer and a second pass reads them into an exactly sized array.
        openResource(s, 0);
        int size = 0;
        byte[] buffer = new byte[8192];
        int count;
        while ((count = read(buffer, 0, buffer.length)) > 0)
            size += count;
        closeResource();
        byte[] data = new byte[size];
        openResource(s, 0);
        read(data, 0, data.length);
        closeResource();
        System.gc();
        return data;
    }

    private static Image loadImage(String s) {
        // Collects garbage before and after decoding; any failure returns null.
        System.gc();
        try {
            Image image = Image.createImage(s);
            System.gc();
            return image;
        } catch (Exception exception) {
            return null;
        }
    }

    private void loadTexts() {
        // Layout: a 16-bit count, then per string a 16-bit length that includes one trailing byte,
        // the text bytes, and that trailing byte.
        openResource(this.textFiles[0], 0);
        this.textCount = readShort();
        this.texts = new String[this.textCount];
        for (int i = 0; i < this.textCount; i++) {
            // Length minus one, because the trailing byte is read and dropped separately below.
            short length = (short) (readShort() - 1);
            byte[] bytes = new byte[length];
            readFully(bytes);
            readByte();
            char[] chars = new char[length];
            for (int c = 0; c < length; c++) {
                // Byte value -73 is stored as 35, the '#' character; other bytes become chars
                // 0-255 through the mask below.
                if (bytes[c] == -73)
                    bytes[c] = 35;
                chars[c] = (char) bytes[c];
                // Masks off sign extension from the byte cast, so byte -23 becomes char 233 rather
                // than 0xFFE9.
                chars[c] &= 0xff;
            }
            this.texts[i] = new String(chars);
        }
        closeResource();
    }

    private String getText(int i) {
        // An out-of-range id returns a fixed message instead of throwing.
        try {
            return this.texts[i];
        } catch (Exception exception) {
            return "Invalid Text Pointer";
        }
    }

    private static boolean loadRecord(String name, byte[] data) {
        // Only record 1 is used. An empty store gives false so loadSettings writes defaults; any
        // exception also gives false after closing the store.
        boolean found = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            // data must be large enough for the stored record, or getRecord throws and the load
            // counts as failed.
            store.getRecord(1, data, 0);
            store.closeRecordStore();
            found = true;
        } catch (Exception exception) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
        return found;
    }

    private static void saveRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first save adds record 1; later saves overwrite it. Errors are ignored after
            // closing the store.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, length);
            else
                store.setRecord(1, data, 0, length);
            store.closeRecordStore();
        } catch (Exception exception) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        }
    }

    // A face with bit 31 set selects the bitmap font stored in the sprite frames.
    private void setFont(Graphics graphics, int face, int style, int size, int color, int outline) {
        // Bitmap case: style carries a set offset in its upper 16 bits and a glyph base in its
        // lower 16, and height and baseline come from the glyph frames 32 and 33 past that base.
        if ((face & 0x80000000) != 0) {
            int glyph = ((style & ~0xffff) >> 16) + (style & 0xffff);
            this.fontHeight = this.frameHeight[32 + glyph] + this.frameOffsetY[32 + glyph];
            this.fontBaseline = this.frameHeight[33 + glyph] + this.frameOffsetY[33 + glyph];
        } else {
            // System case: bit 31 and bit 15 of style mark outlines and bit 31 of size asks to fit
            // a height, so those bits are masked off before calling Font.getFont.
            int faceBits = face & 0x7fff7fff;
            int styleBits = style & 0x7fff7fff;
            int maxHeight = size & 0x7fff7fff;
            int sizeFlags = size & 0x80008000;
            // Tries Font.SIZE_LARGE (16), then SIZE_MEDIUM (0), keeping the first no taller than
            // maxHeight, else SIZE_SMALL (8). Example: size -2147483641 is bit 31 plus 7, so a
            // font at most 7 pixels tall is chosen, or SIZE_SMALL if neither fits.
            if ((size & 0x80000000) != 0) {
                int fitSize = 16;
                if (Font.getFont(faceBits, styleBits, 16).getHeight() > maxHeight) {
                    fitSize = 0;
                    if (Font.getFont(faceBits, styleBits, 0).getHeight() > maxHeight)
                        fitSize = 8;
                }
                // Keeps the flag bits so later calls see the chosen size together with the fit
                // marker.
                size = fitSize | sizeFlags;
            }
            Font newFont = Font.getFont(faceBits, styleBits, size & 0x7fff7fff);
            // graphics may be null when only measuring, as showMenu does.
            if (graphics != null)
                graphics.setFont(newFont);
            this.font = newFont;
        }
        // Both paths record colours and flags; drawText reads them on each call.
        this.textColor = color;
        this.outlineColor = outline;
        this.fontFace = face;
        this.fontStyle = style;
        this.fontSize = size;
    }

    private void setColors(int color, int outline) {
        this.textColor = color;
        this.outlineColor = outline;
    }

    private int getFontHeight() {
        // Bitmap fonts use the measured height; outlined system fonts add 2, one pixel above and
        // one below.
        if ((this.fontFace & 0x80000000) != 0)
            return this.fontHeight;
        return this.font.getHeight() + ((this.fontStyle & 0x80008000) != 0 ? 2 : 0);
    }

    private int stringWidth(String s) {
        // Bitmap width comes from a dry run of the drawing code; outlined system text adds 2
        // pixels.
        if ((this.fontFace & 0x80000000) != 0)
            return instance.measureString(s, getCharSpacing(), (this.fontStyle & ~0xffff) >> 16, this.fontStyle & 0xffff);
        return this.font.stringWidth(s) + ((this.fontStyle & 0x80008000) != 0 ? 2 : 0);
    }

    private int getCharSpacing() {
        // For bitmap fonts, face 32 sets bit 15, making fontSize a fixed cell width in
        // drawBitmapString; face 32768 adds the width of glyph 16 past the base (the glyph for
        // '0', since glyphs start at ' ') and also marks a fixed cell. Otherwise fontSize is the
        // gap after each glyph.
        int spacing = this.fontSize;
        if ((this.fontFace & 0x7fffffff) == 32)
            spacing |= 0x8000;
        if ((this.fontFace & 0x7fffffff) == 32768)
            spacing = (spacing + this.frameWidth[16 + ((this.fontStyle & ~0xffff) >> 16) + (this.fontStyle & 0xffff)]) | 0x8000;
        return spacing;
    }

    private String[] wrapText(String s, int width, int tabSize) {
        // Breaks s into lines no wider than width. Spaces end words, a newline ends the line, a
        // tab ends the word and starts the next with tabSize spaces, and '_' becomes a space that
        // never breaks. At most 50 lines fit in the scratch array.
        String[] buffer = new String[50];
        int count = 0;
        boolean wordEnd = false;
        boolean lineEnd = false;
        boolean tab = false;
        boolean forceBreak = false;
        String line = "";
        String word = "";
        int pos = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        // Width of one space as the font lays it out between two glyphs.
        int spaceWidth = stringWidth("a a") - stringWidth("aa");
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == ' ') {
                wordEnd = true;
            } else if (c == '\n') {
                wordEnd = true;
                lineEnd = true;
                forceBreak = true;
            } else if (c == '\t') {
                wordEnd = true;
                tab = true;
            } else if (c == '_') {
                word = word + " ";
            } else {
                word = word + c;
            }
            // The last character also ends the word and the line, so nothing is left unflushed.
            if (pos == s.length()) {
                wordEnd = true;
                lineEnd = true;
                forceBreak = true;
            }
            // Loops because a word that does not fit needs two passes: one to emit the current
            // line, one to place the word on the new, empty line.
            while (wordEnd || lineEnd) {
                if (wordEnd) {
                    wordEnd = false;
                    // Measured once per word and kept across the retry pass.
                    if (wordWidth == 0)
                        wordWidth = stringWidth(word);
                    // A word wider than the whole width cannot be split, so it is set as the
                    // line's content by itself.
                    if (wordWidth > width) {
                        line = word;
                        forceBreak = false;
                        word = "";
                        wordWidth = 0;
                    } else {
                        String candidate = line;
                        int candidateWidth = lineWidth;
                        if (candidate.length() > 0 && word.length() > 0) {
                            candidate = candidate + " ";
                            candidateWidth += spaceWidth;
                        }
                        String joined = candidate + word;
                        int newWidth = candidateWidth + wordWidth;
                        // Overflow emits the line and retries the same word. Example with width
                        // 60: line "go to" at 40, plus a 4-pixel space and "shop" at 30, gives 74,
                        // so "go to" is emitted and "shop" starts the next line at 30.
                        if (newWidth > width) {
                            lineEnd = true;
                            wordEnd = true;
                        } else {
                            line = joined;
                            lineWidth = newWidth;
                            forceBreak = false;
                            word = "";
                            wordWidth = 0;
                        }
                    }
                }
                if (lineEnd) {
                    lineEnd = false;
                    buffer[count++] = line;
                    line = "";
                    lineWidth = 0;
                }
                // forceBreak survives only when the word was deferred by an overflow; it then
                // emits the retried word as a line of its own, so a newline or the end of the text
                // is still honoured.
                if (forceBreak) {
                    forceBreak = false;
                    lineEnd = true;
                }
            }
            // Tab spaces are added after the word is flushed, so they lead the next word.
            if (tab) {
                tab = false;
                for (int n = 0; n < tabSize; n++)
                    word = word + " ";
            }
        }
        // Copies into an exactly sized array and clears the scratch entries.
        String[] lines = new String[count];
        while (--count >= 0) {
            lines[count] = buffer[count];
            buffer[count] = null;
        }
        return lines;
    }

    private void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        // Bitmap path: the Graphics anchor bits 1 HCENTER, 8 RIGHT, 0x20 BOTTOM, 2 VCENTER and
        // 0x40 BASELINE are applied by hand, since glyphs are drawn from their top-left.
        if ((this.fontFace & 0x80000000) != 0) {
            int spacing = getCharSpacing();
            int setInfo = (this.fontStyle & ~0xffff) >> 16;
            int glyphBase = this.fontStyle & 0xffff;
            int width = instance.measureString(s, spacing, setInfo, glyphBase);
            if ((anchor & 1) != 0)
                x -= width >> 1;
            if ((anchor & 8) != 0)
                x -= width - 1;
            if ((anchor & 0x20) != 0)
                y -= this.fontHeight - 1;
            if ((anchor & 2) != 0)
                y -= this.fontHeight >> 1;
            if ((anchor & 0x40) != 0)
                y -= this.fontBaseline - 1;
            instance.drawBitmapString(graphics, s, x, y, spacing, setInfo, glyphBase, instance.getPalette(this.textColor, this.outlineColor));
            return;
        }
        // System path: outlined text reaches one pixel further on each side, so anchored edges
        // move by that pixel.
        int outline = 0;
        if ((this.fontStyle & 0x80008000) != 0)
            outline = 1;
        if ((anchor & 4) != 0)
            x += outline;
        if ((anchor & 8) != 0)
            x -= outline - 1;
        // drawString does not accept VCENTER for text, so it becomes BOTTOM with y moved down by
        // about 0.41 of the font height. Example: a 12-pixel font moves y by 12*106>>8 = 4.
        if ((anchor & 2) != 0) {
            y += this.font.getHeight() * 106 >> 8;
            anchor = anchor & ~2 | 0x20;
        }
        if ((anchor & 0x20) != 0)
            y -= outline;
        if ((anchor & 0x10) != 0)
            y += outline;
        // Outline: style bit 15 draws four diagonal copies and bit 31 four orthogonal copies in
        // outlineColor, then the text itself goes on top in textColor.
        if ((this.fontStyle & 0x80008000) != 0) {
            graphics.setColor(this.outlineColor);
            if ((this.fontStyle & 0x8000) != 0) {
                graphics.drawString(s, x - 1, y + 1, anchor);
                graphics.drawString(s, x - 1, y - 1, anchor);
                graphics.drawString(s, x + 1, y + 1, anchor);
                graphics.drawString(s, x + 1, y - 1, anchor);
            }
            if ((this.fontStyle & 0x80000000) != 0) {
                graphics.drawString(s, x + 1, y, anchor);
                graphics.drawString(s, x - 1, y, anchor);
                graphics.drawString(s, x, y + 1, anchor);
                graphics.drawString(s, x, y - 1, anchor);
            }
        }
        graphics.setColor(this.textColor);
        graphics.drawString(s, x, y, anchor);
    }

    // %s inserts a string, %d an Integer, %S...% inserts the text up to the next % only if the argument is set.
    private static String format(String pattern, Object[] args) {
        // Each '%' code consumes one argument; once arguments run out, or a '%' ends the pattern,
        // it is copied literally. Example: format("v%s of %d", {"1", Integer 3}) gives "v1 of 3".
        String result = "";
        int pos = 0;
        int arg = 0;
        while (pos < pattern.length()) {
            char c = pattern.charAt(pos++);
            if (c == '%' && pos < pattern.length() && arg < args.length) {
                char type = pattern.charAt(pos++);
                if (type == 's') {
                    result = result + args[arg++];
                    continue;
                }
                if (type == 'S') {
                    int start = pos;
                    // The text up to the next '%' is a prefix; prefix and value are both dropped
                    // when the value is null, empty or the string "null".
                    while (pos < pattern.length() && pattern.charAt(pos++) != '%') {
                    }
                    String value = (String) args[arg++];
                    if (value != null && value.length() > 0 && value.compareTo("null") != 0)
                        result = result + pattern.substring(start, pos - 1) + value;
                    continue;
                }
                if (type == 'd') {
                    result = result + args[arg++];
                    continue;
                }
                // Any other letter after '%' is emitted as itself and consumes no argument.
                result = result + type;
                continue;
            }
            result = result + c;
        }
        return result;
    }

    private void resetSettings() {
        // Zeroes all 119 bytes, writes the check bytes that hasValidSettings tests, sets settings
        // 4 and 5 to 1 and settings 8 to 3.
        for (int i = 0; i < this.settings.length; i++)
            this.settings[i] = 0;
        this.settings[0] = 16;
        this.settings[1] = 16;
        this.settings[2] = 83;
        this.settings[3] = 70;
        instance.settings[4] = 1;
        instance.settings[5] = 1;
        instance.settings[6] = 0;
        instance.settings[7] = 0;
        instance.settings[8] = 3;
        // Default times from /19 entry 10 are scaled by each row's lap count, 3, 5 and 7. Example:
        // a default of 20000 ms gives 60000, 100000 and 140000.
        this.defaultTimes = loadInts(10);
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 7; j++)
                bestTimes[i][j] = this.defaultTimes[j] * (3 + i * 2);
        this.defaultTimes = null;
        // Each row of 7 ints takes 28 bytes, at offsets 10, 38 and 66.
        for (int i = 0; i < 3; i++)
            putInts(bestTimes[i], 10 + i * 4 * 7, 7);
        // Only the first track starts unlocked.
        this.unlockedTracks[0] = 1;
        for (int i = 1; i < 7; i++)
            this.unlockedTracks[i] = 0;
        putBytes(this.unlockedTracks, 94, 7);
        // Saves the persistent first 113 bytes.
        saveRecord("S", this.settings, 113);
    }

    private void loadSettings() {
        // A missing record writes defaults; init still checks the check bytes afterwards.
        if (!loadRecord("S", this.settings))
            resetSettings();
        // Rebuilds the in-memory tables from the byte image, whichever way it was filled.
        for (int i = 0; i < 3; i++)
            bestTimes[i] = getInts(10 + i * 4 * 7, 7);
        this.unlockedTracks = getBytes(94, 7);
        // Bytes from 113 on are session values and start at 0 after every load.
        for (int i = 113; i < this.settings.length; i++)
            this.settings[i] = 0;
    }

    private void saveSettings() {
        // Copies the tables back into the byte image before writing, so callers only update
        // bestTimes and unlockedTracks.
        for (int i = 0; i < 3; i++)
            putInts(bestTimes[i], 10 + i * 4 * 7, 7);
        putBytes(this.unlockedTracks, 94, 7);
        saveRecord("S", this.settings, 113);
    }

    private void putBytes(byte[] values, int offset, int length) {
        // Out-of-range copies are ignored.
        try {
            System.arraycopy(values, 0, this.settings, offset, length);
        } catch (Exception exception) {
        }
    }

    private byte[] getBytes(int offset, int length) {
        byte[] values = new byte[length];
        try {
            System.arraycopy(this.settings, offset, values, 0, length);
        } catch (Exception exception) {
        }
        return values;
    }

    private void putInts(int[] values, int offset, int count) {
        // Little-endian, four bytes per int. Example: 60000 is 0x0000EA60, stored as 0x60, 0xEA,
        // 0, 0.
        try {
            for (int i = 0; i < count; i++) {
                this.settings[offset + i * 4] = (byte) (values[i] & 0xff);
                this.settings[offset + i * 4 + 1] = (byte) (values[i] >> 8 & 0xff);
                this.settings[offset + i * 4 + 2] = (byte) (values[i] >> 16 & 0xff);
                this.settings[offset + i * 4 + 3] = (byte) (values[i] >> 24 & 0xff);
            }
        } catch (Exception exception) {
        }
    }

    private int[] getInts(int offset, int count) {
        // Inverse of putInts, masking each byte to avoid sign extension; an error leaves the
        // remaining values 0.
        int[] values = new int[count];
        try {
            for (int i = 0; i < count; i++)
                values[i] = this.settings[offset + i * 4] & 0xff | (this.settings[offset + i * 4 + 1] & 0xff) << 8
                        | (this.settings[offset + i * 4 + 2] & 0xff) << 16 | (this.settings[offset + i * 4 + 3] & 0xff) << 24;
        } catch (Exception exception) {
        }
        return values;
    }

    private static void gc() {
        System.gc();
    }

    private void clearSprites() {
        // Resets the registry to room for 10 sets and 10 palette files and drops all loaded sprite
        // data; register sets and palettes next, then call loadPalettes and loadSprites.
        this.spriteSetIndex = new int[10];
        this.spriteSetCount = 0;
        this.frameTotal = 0;
        this.animationTotal = 0;
        this.animFrameTotal = 0;
        this.moduleTotal = 0;
        this.paletteFiles = new String[10];
        this.paletteOffsets = new int[10];
        this.paletteTotal = 0;
        this.paletteFileCount = 0;
        this.frameFormat = null;
        if (this.frameImages != null) {
            for (int i = 0; i < this.frameImages.length; i++) {
                this.frameImages[i] = null;
                System.gc();
            }
        }
        this.frameImages = null;
        this.palettes = null;
        this.framePixels = null;
        this.animFlags = null;
        this.animLastFrame = null;
        this.animFirstFrame = null;
        this.animFrameTimes = null;
        this.animFrameModules = null;
        this.modules = null;
        this.frameWidth = null;
        this.frameHeight = null;
        this.frameOffsetX = null;
        this.frameOffsetY = null;
        this.spriteSetFrameCounts = new int[10];
        System.gc();
    }

    private void readSpriteHeaders() {
        // Reads only the first 32 bytes of each file: big-endian 16-bit counts of frames (bytes
        // 6-7), animations (8-9), animation frames (10-11) and modules (12-13).
        for (int i = 0; i < this.spriteFiles.length; i++) {
            openResource(this.spriteFiles[i], 0);
            byte[] header = new byte[32];
            read(header, 0, header.length);
            closeResource();
            this.setFrameCounts[i] = (short) ((header[6] & 0xff) << 8 | header[7] & 0xff);
            this.setAnimCounts[i] = (short) ((header[8] & 0xff) << 8 | header[9] & 0xff);
            this.setAnimFrameCounts[i] = (short) ((header[10] & 0xff) << 8 | header[11] & 0xff);
            this.setModuleCounts[i] = (short) ((header[12] & 0xff) << 8 | header[13] & 0xff);
        }
    }

    // The returned handle holds the first frame index in its upper 16 bits.
    private int addSpriteSet(String s) {
        // Bits 12-15 hold the set number and bits 0-11 the first animation. Example: a second set
        // added after one with 40 frames and 3 animations gets (40 << 16) | (1 << 12) | 3.
        int handle = this.spriteSetCount << 12 & 0xf000 | this.animationTotal & 0xfff | this.frameTotal << 16 & ~0xffff;
        int set;
        // s must be one of spriteFiles; the search finds its index there.
        for (set = 0; set < this.spriteFiles.length && this.spriteFiles[set].compareTo(s) != 0; set++) {
        }
        this.frameTotal += this.setFrameCounts[set];
        this.animationTotal += this.setAnimCounts[set];
        this.animFrameTotal += this.setAnimFrameCounts[set];
        this.moduleTotal += this.setModuleCounts[set];
        this.spriteSetFrameCounts[this.spriteSetCount] = this.setFrameCounts[set];
        this.spriteSetIndex[this.spriteSetCount] = set;
        this.spriteSetCount++;
        return handle;
    }

    private void loadSprites() {
        // Uses the totals from addSpriteSet, so no set may be added after this. Each file has a
        // big-endian header (format at byte 4, frame count at 6, animation count at 8) and records
        // from byte 20: frames first, then animations.
        int anim = 0;
        int animFrame = 0;
        short frame = 0;
        System.gc();
        this.animFlags = new int[this.animationTotal];
        this.animLastFrame = new short[this.animationTotal];
        this.animFirstFrame = new short[this.animationTotal];
        this.animFrameModules = new short[this.animFrameTotal];
        this.animFrameTimes = new short[this.animFrameTotal];
        this.modules = new short[4 * this.moduleTotal];
        this.moduleCount = 0;
        this.frameWidth = new short[this.frameTotal];
        this.frameHeight = new short[this.frameTotal];
        this.frameOffsetX = new short[this.frameTotal];
        this.frameOffsetY = new short[this.frameTotal];
        this.frameFormat = new byte[this.frameTotal];
        this.framePixels = new short[this.frameTotal][];
        this.frameImages = new Image[this.frameTotal];
        for (int set = 0; set < this.spriteSetCount; set++) {
            byte[] data = loadFile(this.spriteFiles[this.spriteSetIndex[set]]);
            int format = (data[4] & 0xff) << 8 | data[5] & 0xff;
            int frameCount = (data[6] & 0xff) << 8 | data[7] & 0xff;
            int animCount = (data[8] & 0xff) << 8 | data[9] & 0xff;
            int pos = 20;
            short firstFrame = frame;
            // Frame record: a 16-bit header; with bit 14 set the rest of it names an earlier frame
            // of the same set to copy, otherwise it is the number of pixel words.
            for (int n = 0; n < frameCount; n++) {
                int header = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                if ((header & 0x4000) == 16384) {
                    // Copies the metrics and shares the pixel array.
                    short source = (short) ((header & ~0x4000) + firstFrame);
                    this.frameWidth[frame] = this.frameWidth[source];
                    this.frameHeight[frame] = this.frameHeight[source];
                    this.frameOffsetX[frame] = this.frameOffsetX[source];
                    this.frameOffsetY[frame] = this.frameOffsetY[source];
                    this.framePixels[frame] = this.framePixels[source];
                } else {
                    // Width and height take one byte each, followed by signed 16-bit x and y
                    // offsets and the pixel words.
                    int size = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    this.frameWidth[frame] = (short) ((size & 0xff00) >> 8);
                    this.frameHeight[frame] = (short) (size & 0xff);
                    this.frameOffsetX[frame] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    this.frameOffsetY[frame] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                    this.framePixels[frame] = new short[header];
                    for (int p = 0; p < header; p++)
                        this.framePixels[frame][p] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                }
                this.frameFormat[frame] = (byte) (format & 0xff);
                frame++;
                System.gc();
            }
            // Animation record: length in the high byte, type in the low four bits, then one
            // record per animation frame.
            for (int n = 0; n < animCount; n++) {
                int header = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                int length = (header & 0xff00) >> 8;
                int type = header & 0xf;
                this.animFlags[anim] = 0;
                if (type == 1)
                    this.animFlags[anim] |= 1;
                this.animFirstFrame[anim] = (short) (animFrame & 0xffff);
                this.animLastFrame[anim] = (short) (this.animFirstFrame[anim] + length - 1 & 0xffff);
                for (int f = 0; f < length; f++) {
                    int frameHeader = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                    // Frame record: module count in the top four bits and time in the low four
                    // bits, stored shifted left 8, then six bytes per module.
                    int count = (frameHeader & 0xf000) >> 12;
                    this.animFrameTimes[animFrame] = (short) ((frameHeader & 0xf) << 8);
                    // Modules are addressed by their short index into modules, which must stay
                    // under 4096 to fit 12 bits.
                    this.animFrameModules[animFrame] = (short) (this.moduleCount & 0xfff | (count & 0xf) << 12);
                    for (int m = 0; m < count; m++) {
                        this.modules[this.moduleCount + 0] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        this.modules[this.moduleCount + 1] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        int reference = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        // Frame references are relative to the set and made absolute with
                        // firstFrame; the top two bits become flags.
                        this.modules[this.moduleCount + 2] = (short) ((reference & 0x3fff) + firstFrame);
                        this.modules[this.moduleCount + 3] = (short) ((reference & 0xc000) >> 14);
                        this.moduleCount += 4;
                    }
                    animFrame++;
                    System.gc();
                }
                anim++;
                System.gc();
            }
            System.gc();
        }
    }

    private int addPalette(String file, int offset) {
        // Each file reserves 18 slots; the returned handle is the first, and getPalette adds an
        // index to it.
        int handle = this.paletteTotal;
        this.paletteTotal += 18;
        this.paletteFiles[this.paletteFileCount] = file;
        this.paletteOffsets[this.paletteFileCount] = offset;
        this.paletteFileCount++;
        return handle;
    }

    private void loadPalettes() {
        // At each registered offset: a 16-bit palette size, a 16-bit count (up to 18), then count
        // palettes of 16-bit colours.
        int base = 0;
        this.palettes = new short[this.paletteTotal][];
        for (int n = 0; n < this.paletteFileCount; n++) {
            openResource(this.paletteFiles[n], this.paletteOffsets[n]);
            short size = readShort();
            short count = readShort();
            for (int p = 0; p < count; p++) {
                this.palettes[p + base] = new short[size];
                readShorts(this.palettes[base + p]);
            }
            base += 18;
            closeResource();
        }
    }

    final short[] getPalette(int set, int index) {
        // set is a handle from addPalette.
        return this.palettes[set + index];
    }

    final void drawAnimFrame(Graphics graphics, int x, int y, int animFrame, int flags, short[] palette) {
        // The frame's modules are drawn in stored order, each at its own offset.
        int module = this.animFrameModules[animFrame] & 0xfff;
        int count = (this.animFrameModules[animFrame] & 0xf000) >> 12;
        int transform = 0;
        boolean mirrored = false;
        // Flag 0x40000 mirrors horizontally with DirectGraphics.FLIP_HORIZONTAL (8192).
        if ((flags & 0x40000) != 0) {
            transform = 8192;
            mirrored = true;
        }
        while (count > 0) {
            count--;
            short frame = this.modules[module + 2];
            int offsetX = this.modules[module + 0];
            short offsetY = this.modules[module + 1];
            // Mirrors the module about x. Example: offsetX 3, frame offset 1 and width 10 normally
            // cover x+4 to x+14; mirrored, offsetX becomes -15 and drawFrame adds 1, covering x-14
            // to x-4.
            if (mirrored)
                offsetX = -offsetX + (-this.frameWidth[frame] - this.frameOffsetX[frame] - this.frameOffsetX[frame]);
            drawFrame(graphics, x + offsetX, y + offsetY, frame, transform, palette);
            module += 4;
        }
    }

    private int measureString(String s, int spacing, int setInfo, int glyphBase) {
        // A dry run with null graphics; starting at x 0, the right edge in the upper 16 bits is
        // the width.
        return drawBitmapString(null, s, 0, 0, spacing, setInfo, glyphBase, null) >> 16;
    }

    // Returns the right edge in the upper 16 bits and the bottom edge in the lower 16 bits.
    private int drawBitmapString(Graphics graphics, String s, int x, int y, int spacing, int setInfo, int glyphBase, short[] palette) {
        // Tracks the furthest right edge and bottom edge reached.
        int maxX = -1;
        short maxY = -1;
        if (s.length() == 0)
            return 0;
        int lineHeight = 0;
        boolean newLine = true;
        boolean lineBreak = false;
        int fixedWidth = 0;
        // Bit 15 alone marks a fixed cell width (see getCharSpacing); otherwise spacing is the gap
        // after each glyph.
        if ((spacing & 0x80008000) == 32768)
            spacing = fixedWidth = spacing & ~0x8000;
        // Glyph index is base + (c - 32) + bank, so printable ASCII maps to consecutive frames.
        int base = glyphBase + ((setInfo & ~0xffff) >> 16);
        int startX = x;
        int length = s.length();
        int bank = 0;
        int index = 0;
        do {
            char c = s.charAt(index);
            switch (c) {
                // Backspace toggles a second bank 128 glyphs further on.
                case '\b':
                    bank ^= 0x80;
                    break;
                // Tab and newline start a new line, applied lazily when the next printable
                // character arrives.
                case '\t':
                    lineBreak = true;
                    newLine = true;
                    break;
                case '\n':
                    lineBreak = true;
                    newLine = true;
                    break;
                // Carriage return makes the current x the column that later lines return to.
                case '\r':
                    startX = x;
                    newLine = true;
                    break;
                default: {
                    int glyph = base + (c - 32) + bank;
                    // Line height comes from the first non-space glyph of each line, plus one
                    // pixel.
                    if (c != ' ' && newLine) {
                        lineHeight = this.frameHeight[glyph];
                        lineHeight++;
                        newLine = false;
                    }
                    if (lineBreak) {
                        y += lineHeight;
                        x = startX;
                        lineBreak = false;
                    }
                    if (c != ' ') {
                        int drawX = x;
                        // Fixed cells centre the glyph. Example: cell 8, glyph width 5 and offset
                        // 0 shift it right by 1.
                        if (fixedWidth != 0)
                            drawX += (fixedWidth - (this.frameWidth[glyph] + this.frameOffsetX[glyph])) >> 1;
                        if (graphics != null)
                            drawFrame(graphics, drawX, y, glyph, 0, palette);
                        if (fixedWidth != 0)
                            x += fixedWidth;
                        else
                            x += this.frameWidth[glyph] + this.frameOffsetX[glyph];
                        short bottom = (short) (this.frameHeight[glyph] + (y + this.frameOffsetY[glyph]));
                        if (x > maxX)
                            maxX = x;
                        if (bottom > maxY)
                            maxY = bottom;
                        if (fixedWidth == 0)
                            x += spacing;
                        break;
                    }
                    // Spaces advance one cell, or 3 pixels in proportional text.
                    if (fixedWidth != 0) {
                        x += fixedWidth;
                        break;
                    }
                    x += 3;
                    break;
                }
            }
        } while (++index < length);
        // A string of only spaces leaves both maxima at -1, so the packed result is -1.
        return maxX << 16 | maxY & 0xffff;
    }

    private void drawFrame(Graphics graphics, int x, int y, int frame, int transform, short[] palette) {
        // Applies the frame's offsets, then skips frames lying wholly outside the 128x128 screen.
        int drawX = x + this.frameOffsetX[frame];
        int drawY = y + this.frameOffsetY[frame];
        if (drawX < 128 && drawY < 128 && drawX + this.frameWidth[frame] > 0 && drawY + this.frameHeight[frame] > 0) {
            // Format 0 draws the prebuilt Image, going through DirectGraphics only when a
            // transform is needed.
            if (this.frameFormat[frame] == 0) {
                if (transform == 0) {
                    graphics.drawImage(this.frameImages[frame], drawX, drawY, 0);
                    return;
                }
                DirectUtils.getDirectGraphics(graphics).drawImage(this.frameImages[frame], drawX, drawY, 0, transform);
                return;
            }
            // Other formats are decoded on every draw into ARGB4444 pixels with the given palette.
            // The 32 spare entries absorb decoders writing whole words: a 5x5 frame stored as 7
            // words of 4-bit pixels gets 28 pixels written.
            short[] pixels = new short[this.frameWidth[frame] * this.frameHeight[frame] + 32];
            DirectUtils.getDirectGraphics(graphics).drawPixels(decodeFrame(frame, palette, pixels), true, 0,
                    this.frameWidth[frame], drawX, drawY, this.frameWidth[frame], this.frameHeight[frame], transform, 4444);
        }
    }

    private short[] decodeFrame(int frame, short[] palette, short[] pixels) {
        // Formats 2 and 4 give bits per pixel; any other returns null.
        switch (this.frameFormat[frame]) {
            case 2:
                decode2Bit(pixels, this.framePixels[frame], palette);
                return pixels;
            case 4:
                decode4Bit(pixels, this.framePixels[frame], palette);
                return pixels;
            default:
                return null;
        }
    }

    private static void decode4Bit(short[] target, short[] packed, short[] palette) {
        // Four pixels per word, lowest nibble first. Example: 0x1234 yields palette[4],
        // palette[3], palette[2], palette[1].
        int source = 0;
        int pos = 0;
        int length;
        if ((length = packed.length) != 0) {
            do {
                short value = packed[source++];
                target[pos++] = palette[value & 0xf];
                target[pos++] = palette[value >> 4 & 0xf];
                target[pos++] = palette[value >> 8 & 0xf];
                target[pos++] = palette[value >> 12 & 0xf];
            } while (--length != 0);
        }
    }

    private static void decode2Bit(short[] target, short[] packed, short[] palette) {
        // Eight pixels per word, lowest two bits first.
        int source = 0;
        int pos = 0;
        int length;
        if ((length = packed.length) != 0) {
            do {
                short value = packed[source++];
                target[pos++] = palette[value & 3];
                target[pos++] = palette[value >> 2 & 3];
                target[pos++] = palette[value >> 4 & 3];
                target[pos++] = palette[value >> 6 & 3];
                target[pos++] = palette[value >> 8 & 3];
                target[pos++] = palette[value >> 10 & 3];
                target[pos++] = palette[value >> 12 & 3];
                target[pos++] = palette[value >> 14 & 3];
            } while (--length != 0);
        }
    }

    private static void clip(Graphics graphics, int x, int y, int width, int height) {
        // The clip ends up exactly the given rectangle, whatever it was before.
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    private void loadMenuData() {
        // Menu definitions come from /19 entry 8 and action scripts from entry 9; the first of the
        // four initSteps also builds the Bezier weights and angle tables.
        this.menuDefs = loadInts(8);
        this.menuActions = loadInts(9);
        this.initSteps = 4;
        while (this.initSteps != 0)
            initStep();
    }

    private void openMenu() {
        // Order matters: the sprite set and palette are registered after clearSprites, palettes
        // and sprites are then loaded, and only then do the soft keys refer to their frames.
        this.dirtyFlags = 0;
        this.menuVisible = false;
        this.menuReady = false;
        gc();
        clearSprites();
        this.menuSprites = addSpriteSet("/13");
        this.menuPalette = addPalette("/17", 144);
        loadPalettes();
        loadSprites();
        // Soft key frames start at the menu set's first frame.
        setSoftKeySprites(this.menuSprites, this.menuSprites, 0, (this.menuSprites & ~0xffff) >> 16);
        this.itemX = new short[50];
        this.itemY = new short[50];
        this.itemState = new short[50];
        this.itemAction = new short[50];
        this.itemText = new String[50];
        this.lineCount = 0;
        this.itemCount = 0;
        // Items, stack and saved selections are sized for 50 items, 30 levels and 20 menu ids.
        this.menuStack = new int[30];
        if (!this.menuLoaded)
            this.savedSelections = new int[20];
        this.menuBackground = loadImage("/15");
        loadMenuData();
        this.menuLoaded = true;
        gc();
        System.gc();
        // The first menu shown has id Integer.MIN_VALUE and opens with navigation 0, which empties
        // the stack.
        this.startMenu = Integer.MIN_VALUE;
        this.menuDepth = 0;
        // settings[7] set to 1 lets paintMenu treat any submenu as non-root when choosing the back
        // key icon.
        this.settings[7] = 1;
        if (this.startMenu == Integer.MIN_VALUE)
            showMenu(Integer.MIN_VALUE, 0);
        else
            showMenu(this.startMenu, -1);
        System.gc();
    }

    private void closeMenu() {
        // Frees the menu's images, sound 1, item arrays and sprites; openMenu must run again
        // before the menu is used.
        this.menuVisible = false;
        this.menuBackground = null;
        this.menuPreview = null;
        stopSounds();
        releaseSound(1);
        clearItems();
        this.itemAction = null;
        this.itemState = null;
        this.itemY = null;
        this.itemX = null;
        this.itemText = null;
        this.menuStack = null;
        this.menuDefs = null;
        this.menuActions = null;
        gc();
        clearSprites();
        System.gc();
    }

    private byte updateMenu() {
        // Returns 0 to stay, 1 to quit and 3 to start the game; nothing happens while input is
        // blocked.
        if (!this.inputEnabled)
            return 0;
        this.menuVisible = true;
        // The first call after a menu change only clears keys, so the press that opened it is not
        // reused, and plays sound 1 at the root.
        if (!this.menuReady) {
            this.menuReady = true;
            this.keysHeld = 0;
            this.keysPressed = 0;
            if (this.menuDepth == 0 || this.menuDepth != 0 && this.startMenu == -2147483642) {
                queueSound(1);
                this.startMenu = Integer.MIN_VALUE;
            }
            return 0;
        }
        // Flag 0x100 starts a race: input is blocked for 3 seconds, game mode, qualifying and
        // stage come from session settings 113-115, and the loading state takes over with target
        // 2.
        if ((this.menuFlags & 0x100) != 0) {
            blockInput(3000);
            gameMode = this.settings[113];
            qualifying = this.settings[114];
            championshipStage = this.settings[115];
            if (gameMode == 2)
                selectedTrack = this.settings[9];
            createBorders();
            state = 11;
            nextState = 0;
            loadTarget = 2;
            return 3;
        }
        if ((this.menuFlags & 2) != 0) {
            // Text scrolling runs from 0 down to -(lineCount - visible lines), where visible lines
            // is 92 divided by the font height. Example: 12-pixel lines give 7 visible, so 10
            // lines allow scroll down to -3.
            if ((this.keysPressed & 2) != 0 && this.scroll > -(this.lineCount - 92 / (getFontHeight() * 256 >> 8))) {
                this.scroll--;
                this.dirtyFlags |= 0xffff;
            }
            if ((this.keysPressed & 1) != 0 && this.scroll < 0) {
                this.scroll++;
                this.dirtyFlags |= 0xffff;
            }
        }
        // Right and left turn pages; on track pages selectedTrack follows and the page items are
        // rebuilt.
        if ((this.menuFlags & 4) != 0) {
            if ((this.keysPressed & 8) != 0 && this.page < this.lastPage) {
                this.page++;
                this.dirtyFlags |= 0xffff;
                if (this.pageMode == 1) {
                    selectedTrack = (byte) (this.page & 0x7f);
                    showTrackPage();
                }
            }
            if ((this.keysPressed & 4) != 0 && this.page > 0) {
                this.page--;
                this.dirtyFlags |= 0xffff;
                if (this.pageMode == 1) {
                    selectedTrack = (byte) (this.page & 0x7f);
                    showTrackPage();
                }
            }
        }
        // Flag 1: down and up move the highlight with wrap-around.
        if ((this.menuFlags & 1) != 0) {
            if ((this.keysPressed & 2) != 0) {
                setHighlight(0, this.selection);
                this.selection++;
                if (this.selection >= this.itemCount)
                    this.selection = 0;
                setHighlight(1, this.selection);
            }
            if ((this.keysPressed & 1) != 0) {
                setHighlight(0, this.selection);
                this.selection--;
                if (this.selection < 0)
                    this.selection = this.itemCount - 1;
                setHighlight(1, this.selection);
            }
        }
        // Flag 8: the highlight stays within the last two items. Example: with 5 items it toggles
        // between 3 and 4.
        if ((this.menuFlags & 8) != 0) {
            if ((this.keysPressed & 2) != 0) {
                setHighlight(0, this.selection);
                this.selection++;
                if (this.selection >= this.itemCount)
                    this.selection = this.itemCount - 2;
                setHighlight(1, this.selection);
            }
            if ((this.keysPressed & 1) != 0) {
                setHighlight(0, this.selection);
                this.selection--;
                if (this.selection < this.itemCount - 2)
                    this.selection = this.itemCount - 1;
                setHighlight(1, this.selection);
            }
        }
        // Left soft key, select or 5 run the item's action; an action that leaves session byte 118
        // at 6 makes this return 1, quitting.
        if ((this.menuFlags & 0x4000) != 0 && (this.keysPressed & 0x10000030) != 0) {
            this.settings[118] = 0;
            runAction(this.itemAction[this.selection], this.menuActions);
            if (this.settings[118] == 6)
                return 1;
        }
        // Right soft key pops a level, or at the root opens menu -2147483637 as a submenu.
        if ((this.menuFlags & 0x8000) != 0 && (this.keysPressed & 0x20000000) != 0) {
            if (this.menuDepth != 0) {
                showMenu(0, 2);
                return 0;
            }
            showMenu(-2147483637, 1);
            return 0;
        }
        return 0;
    }

    private void showMenu(int menu, int navigation) {
        // Navigation 0 resets the stack, 1 pushes the current menu and remembers its selection, 2
        // pops and ignores menu, and any other value keeps the stack.
        clearItems();
        switch (navigation) {
            case 0:
                this.menuDepth = 0;
                break;
            case 1:
                this.savedSelections[this.menuId] = this.selection;
                this.menuStack[this.menuDepth++] = this.menuId | 0x80000000;
                break;
            case 2:
                this.savedSelections[this.menuId] = this.selection;
                menu = this.menuStack[--this.menuDepth];
                break;
            default:
                break;
        }
        // menuDefs holds, per menu, its id, a header word and item words up to -1; this finds the
        // word after the id. Header bits 0-15 are flags, 16-19 an initial selection or page count,
        // 20-23 a settings index or page mode.
        int pos = 0;
        while (pos < this.menuDefs.length && this.menuDefs[pos++] != menu) {
        }
        int header = this.menuDefs[pos++];
        this.menuFlags = header & 0xffff;
        // Both choices are proportional system fonts with the outline flag; 0x800 raises the
        // height limit from 7 to 12 pixels.
        if ((this.menuFlags & 0x800) != 0)
            setFont(null, 64, Integer.MIN_VALUE, -2147483636, 16777215, 0);
        else
            setFont(null, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        int item;
        // Item words: action in bits 0-9, text id in 10-18, setting id in 19-25 and type in 26-28.
        // addItem may add several lines or none.
        while ((item = this.menuDefs[pos++]) != -1) {
            this.itemAction[this.itemCount] = (short) (item & 0x3ff);
            this.itemState[this.itemCount] = 0;
            addItem(this.itemCount, item);
            this.itemCount++;
        }
        this.menuId = menu & 0x7fffffff;
        this.scroll = 0;
        this.selection = 0;
        // List items are spaced 1.375 font heights apart and centred in the 92-pixel area below y
        // 24. Example: 16-pixel spacing and 5 items give scroll (92 - 80) / 2 + 24 = 30.
        if ((this.menuFlags & 9) != 0) {
            this.scroll = (92 - (getFontHeight() * 352 >> 8) * this.itemCount) / 2 + 24;
            for (int n = 0; n < this.itemCount; n++)
                this.itemY[n] = (short) ((getFontHeight() * 352 >> 8) * n);
            // 15 restores the saved selection, 14 reads it from the settings byte named by bits
            // 20-23, and other values are used directly.
            int initial = (header & 0xf0000) >> 16;
            if ((this.menuFlags & 1) != 0) {
                if (initial == 15)
                    this.selection = this.savedSelections[this.menuId];
                else if (initial == 14)
                    this.selection = this.settings[(header & 0xf00000) >> 20];
                else
                    this.selection = (header & 0xf0000) >> 16;
            }
            if ((this.menuFlags & 8) != 0)
                this.selection = this.itemCount - 2;
            setHighlight(1, this.selection);
        }
        // Short texts are pushed down by about 0.44 of the unused lines. Example: 7 visible lines
        // and 3 text lines give (7 - 3) * 112 >> 8 = 1.
        if ((this.menuFlags & 2) != 0 && this.lineCount < 92 / (getFontHeight() * 256 >> 8))
            this.scroll = (92 / (getFontHeight() * 256 >> 8) - this.lineCount) * 112 >> 8;
        this.menuPreview = null;
        if ((this.menuFlags & 4) != 0) {
            // lastPage is one less than the page count in bits 16-19; page mode comes from bits
            // 20-23.
            this.lastPage = ((header & 0xf0000) >> 16) - 1;
            this.pageMode = (header & 0xf00000) >> 20;
            // Entering afresh starts at the selected track on track pages, else at page 0; other
            // navigations keep the page.
            if (navigation == 1) {
                if (this.pageMode == 1)
                    this.page = selectedTrack;
                else
                    this.page = 0;
            }
            if (this.pageMode == 1) {
                // The last track's page stays hidden until that track is unlocked.
                if (this.unlockedTracks[this.unlockedTracks.length - 1] == 0)
                    this.lastPage--;
                showTrackPage();
            }
        }
        // The whole menu repaints.
        this.dirtyFlags |= 0xffff;
    }

    private void clearItems() {
        while (this.itemCount > 0) {
            this.itemCount--;
            this.itemAction[this.itemCount] = 0;
            this.itemState[this.itemCount] = 0;
            this.itemText[this.itemCount] = null;
        }
        this.lineCount = 0;
    }

    private void showTrackPage() {
        // Rebuilds three items for the current page: heading, track name (text 61 onward) and best
        // time or locked text.
        clearItems();
        this.menuPreview = null;
        if (this.page < this.trackImageFiles[this.pageMode].length)
            this.menuPreview = loadImage(this.trackImageFiles[this.pageMode][this.page]);
        this.previewY = 47;
        addItem(this.itemCount, 12288);
        this.itemY[this.itemCount] = 12;
        this.itemCount++;
        // (61 + page) << 10 puts the text id in bits 10-18.
        addItem(this.itemCount, 61 + this.page << 10);
        this.itemY[this.itemCount] = 83;
        this.itemCount++;
        // Locked tracks drop flag 0x4000, removing the select soft key and action.
        if (this.unlockedTracks[this.page] == 0) {
            this.menuFlags &= ~0x4000;
            this.itemText[this.itemCount] = getText(7);
        } else {
            this.menuFlags |= 0x4000;
            // Example: 83456 ms shows as 1'23''4, one minute, 23 seconds and 4 tenths, with a
            // leading 0 added when the seconds are under 10.
            int time = bestTimes[(instance.settings[8] >> 1) - 1][this.page];
            this.itemText[this.itemCount] = Integer.toString(time / 60000) + "'" + (time % 60000 < 10000 ? "0" : "")
                    + Integer.toString(time % 60000 / 1000) + "''" + Integer.toString(time % 1000 / 100);
        }
        this.itemX[this.itemCount] = (short) alignX(this.itemText[this.itemCount]);
        this.itemY[this.itemCount] = 102;
        this.itemCount++;
        this.selection = 0;
        // Selecting runs action 24 from the script table.
        this.itemAction[this.selection] = 24;
    }

    private void addItem(int index, int item) {
        // Fields of an item word, as laid out in showMenu.
        int textId = (item & 0x7fc00) >> 10;
        int settingId = (item & 0x3f80000) >> 19;
        // Type 1 items are hidden while their session setting (113 + id) is 0; the decrement
        // cancels the caller's increment.
        if ((item & 0x1c000000) == 67108864 && this.settings[113 + settingId] == 0) {
            this.itemCount--;
            return;
        }
        // Text menus split the text into lines, one item per line; the final decrement cancels the
        // caller's increment.
        if ((this.menuFlags & 0xe) != 0) {
            int width = 124;
            if ((this.menuFlags & 0x10) != 0)
                width = 125;
            String s = getText(textId);
            // Text 49 is filled with four strings, the last being the MIDlet's Support property.
            if (textId == 49)
                s = format(s, new Object[] { "PedrosaGP 2007", "1.0.0", "Example Games TM",
                        instance.midlet.getAppProperty("Support") });
            String[] lines = wrapText(s, width, 4);
            for (int n = 0; n < lines.length; n++) {
                this.itemText[this.itemCount] = lines[n];
                this.itemX[this.itemCount] = (short) alignX(this.itemText[this.itemCount]);
                // Lines are one font height apart, below y 24 plus half the spare space. Example:
                // 12-pixel lines fit 7 in 92, leaving 8, so line n sits at 12n + 40.
                this.itemY[this.itemCount] = (short) (this.lineCount * (getFontHeight() * 256 >> 8)
                        + (24 + (92 - 92 / (getFontHeight() * 256 >> 8) * (getFontHeight() * 256 >> 8)) / 2 + (getFontHeight() * 256 >> 8)));
                this.itemCount++;
                this.lineCount++;
            }
            this.itemCount--;
        }
        if ((this.menuFlags & 1) != 0) {
            // Type 2 appends option text 43 + the setting's value; type 3 appends the value as a
            // number.
            switch (item & 0x1c000000) {
                case 134217728:
                    this.itemText[index] = getText(textId) + "  " + getText(43 + this.settings[settingId]);
                    break;
                case 201326592:
                    this.itemText[index] = getText(textId) + "  " + Integer.toString(this.settings[settingId]);
                    break;
                default:
                    this.itemText[index] = getText(textId);
                    break;
            }
            this.itemX[index] = (short) alignX(this.itemText[index]);
        }
        this.dirtyFlags |= 0xffff;
    }

    private int alignX(String s) {
        // 0x10 centres on the 128-pixel screen, 0x20 aligns left at 2, otherwise text is
        // right-aligned to 126.
        if ((this.menuFlags & 0x10) != 0)
            return 128 - stringWidth(s) >> 1;
        if ((this.menuFlags & 0x20) != 0)
            return 2;
        return 126 - stringWidth(s);
    }

    // Runs the script entry for an action; the top four bits of each word are the opcode.
    private byte runAction(int action, int[] script) {
        // conditions is a stack of the active state outside each open condition, at most 10 deep.
        int depth = 0;
        boolean[] conditions = new boolean[10];
        for (int n = 0; n < 10; n++)
            conditions[n] = true;
        boolean active = true;
        // A script starts with a word equal to its action and runs to -1; that first word decodes
        // as opcode 0, which does nothing. Returns -1 when no script matches.
        for (int pos = 0; pos < script.length; pos++) {
            if (script[pos] == action) {
                for (; script[pos] != -1; pos++) {
                    // Lower fields: index in bits 8-15, value in bits 0-7, argument in bits 0-27.
                    int argument = script[pos] & 0xfffffff;
                    int index = (script[pos] & 0xff00) >> 8;
                    byte value = (byte) (script[pos] & 0xff);
                    int opcode = script[pos] & 0xf0000000;
                    switch (opcode) {
                        // Opcodes 1-3 are if (settings[index] == value), else and end-if; they run
                        // even when inactive so nesting stays balanced.
                        case 268435456:
                            conditions[depth++] = active;
                            if (active)
                                active = this.settings[index] == value;
                            break;
                        case 536870912:
                            // else flips only when the enclosing block is active.
                            if (conditions[depth - 1])
                                active = !active;
                            break;
                        case 805306368:
                            depth--;
                            active = conditions[depth];
                            break;
                        default:
                            break;
                    }
                    if (active) {
                        switch (opcode) {
                            // Opcode 8 goes back a menu, 9 drops argument levels, 10 adds item
                            // text to the selected item, 11 plays sound 1, 12 stops sounds, 13
                            // vibrates and 4 returns.
                            case -2147483648:
                                showMenu(0, 2);
                                break;
                            case -1879048192:
                                this.menuDepth -= argument;
                                if (this.menuDepth < 0)
                                    this.menuDepth = 0;
                                break;
                            case -1610612736:
                                addItem(this.selection, argument << 10);
                                break;
                            case -1342177280:
                                queueSound(1);
                                break;
                            case -1073741824:
                                stopSounds();
                                break;
                            case -805306368:
                                vibrate(333);
                                break;
                            case 1073741824:
                                return 0;
                            case 1342177280:
                                // Opcode 5 stores value, saving at once for bytes below 113;
                                // opcode 6 copies settings[value] into settings[index]; opcode 7
                                // opens menu index as a submenu.
                                this.settings[index] = value;
                                if (index < 113)
                                    saveRecord("S", this.settings, 113);
                                break;
                            case 1610612736:
                                this.settings[index] = this.settings[value];
                                break;
                            case 1879048192:
                                showMenu(index | 0x80000000, 1);
                                break;
                            default:
                                break;
                        }
                    }
                }
                return 0;
            }
        }
        return -1;
    }

    private void setHighlight(int on, int item) {
        // Bit 7 of itemState marks the highlight; any change repaints the whole menu.
        if (on == 0) {
            this.itemState[item] &= ~0x80;
            this.dirtyFlags |= 0xffff;
            return;
        }
        if (on == 1) {
            this.itemState[item] |= 0x80;
            this.dirtyFlags |= 0xffff;
            return;
        }
    }

    private void drawItems(Graphics graphics) {
        // Same font choice as showMenu, now applied to graphics.
        if ((this.menuFlags & 0x800) != 0)
            setFont(graphics, 64, Integer.MIN_VALUE, -2147483636, 16777215, 0);
        else
            setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        for (int n = 0; n < this.itemCount; n++) {
            // Text lines are drawn only inside the visible window, with scroll counted in lines.
            if ((this.menuFlags & 2) != 0
                    && this.itemY[n] + this.scroll * (getFontHeight() * 256 >> 8) < 92 / (getFontHeight() * 256 >> 8) * (getFontHeight() * 256 >> 8)
                            + (24 + (92 - 92 / (getFontHeight() * 256 >> 8) * (getFontHeight() * 256 >> 8)) / 2 + (getFontHeight() * 256 >> 8)) - 1
                    && this.itemY[n] + this.scroll * (getFontHeight() * 256 >> 8)
                            >= 24 + (92 - 92 / (getFontHeight() * 256 >> 8) * (getFontHeight() * 256 >> 8)) / 2 + (getFontHeight() * 256 >> 8) - 1) {
                drawText(graphics, this.itemText[n], this.itemX[n],
                        this.itemY[n] + this.scroll * (getFontHeight() * 256 >> 8) - (getFontHeight() * 256 >> 8), 6);
            }
            // Lists and pages: a highlighted item gets two overlapping bevelled bars in different
            // colours, centred on its line, before its text.
            if ((this.menuFlags & 0xd) != 0) {
                String text = this.itemText[n];
                short x = this.itemX[n];
                if ((this.itemState[n] & 0x80) != 0) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(6836992);
                    fillBevel(graphics, 2, this.itemY[n] + this.scroll - ((getFontHeight() * 352 >> 8) * 128 >> 8), 124,
                            getFontHeight() * 352 >> 8, 2);
                    graphics.setColor(8524805);
                    fillBevel(graphics, 2, this.itemY[n] + this.scroll - ((getFontHeight() * 352 >> 8) * 128 >> 8), 123,
                            (getFontHeight() * 352 >> 8) - 1, 2);
                }
                drawText(graphics, text, x, this.itemY[n] + this.scroll, 6);
            }
        }
        // The track preview is centred horizontally at previewY and clipped to its own size.
        if ((this.menuFlags & 4) != 0 && this.menuPreview != null) {
            graphics.setClip((128 - this.menuPreview.getWidth()) >> 1, this.previewY - (this.menuPreview.getHeight() >> 1),
                    this.menuPreview.getWidth(), this.menuPreview.getHeight());
            graphics.drawImage(this.menuPreview, (128 - this.menuPreview.getWidth()) >> 1,
                    this.previewY - (this.menuPreview.getHeight() >> 1), 0);
            graphics.setClip(0, 0, 128, 128);
        }
    }

    private void paintMenu(Graphics graphics) {
        // Draws nothing until updateMenu has run once after a change.
        if (!this.menuVisible)
            return;
        if (this.menuReady) {
            clip(graphics, 0, 0, 128, 128);
            // A full repaint marks every dirty bit.
            if (this.fullRepaint)
                this.dirtyFlags = 65535;
            // With settings[7] set, any depth above 0 counts as not root, which picks the other
            // back key icon.
            boolean atRoot = !(this.menuDepth != 0 && this.settings[7] != 0);
            graphics.setClip(0, 0, 128, 128);
            if ((this.dirtyFlags & 1) == 1) {
                this.dirtyFlags &= ~1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(this.menuBackground, 0, 0, 0);
            }
            if ((this.dirtyFlags & 4) == 4) {
                this.dirtyFlags &= ~4;
                drawItems(graphics);
            }
            if ((this.dirtyFlags & 2) == 2) {
                this.dirtyFlags &= ~2;
                int left = 0;
                int right = 0;
                if ((this.menuFlags & 2) != 0) {
                    // Arrows at y 118 show whether scrolling or paging is possible in each
                    // direction, using menu frames 3-6.
                    if (this.scroll < 0)
                        drawFrame(graphics, 54, 118, ((this.menuSprites & ~0xffff) >> 16) + 3, 0, instance.getPalette(this.menuPalette, 0));
                    if (this.scroll > -(this.lineCount - 92 / (getFontHeight() * 256 >> 8)))
                        drawFrame(graphics, 64, 118, ((this.menuSprites & ~0xffff) >> 16) + 4, 0, instance.getPalette(this.menuPalette, 0));
                }
                if ((this.menuFlags & 4) != 0) {
                    if (this.page > 0)
                        drawFrame(graphics, 54, 118, ((this.menuSprites & ~0xffff) >> 16) + 5, 0, instance.getPalette(this.menuPalette, 0));
                    if (this.page < this.lastPage)
                        drawFrame(graphics, 64, 118, ((this.menuSprites & ~0xffff) >> 16) + 6, 0, instance.getPalette(this.menuPalette, 0));
                }
                if ((this.menuFlags & 0x4000) != 0)
                    left = 1;
                if ((this.menuFlags & 0x8000) != 0) {
                    right = 2;
                    if (atRoot)
                        right = 3;
                }
                // Soft key kinds: 1 on the left for select, 2 or 3 on the right for back.
                setSoftKeys(this.softKeyFrames[left], this.softKeyFrames[right]);
                drawSoftKeys(graphics);
            }
        }
    }

    private static void fillBevel(Graphics graphics, int x, int y, int width, int height, int steps) {
        // Draws steps rectangles, each one row lower, 2 pixels shorter and 2 wider, giving
        // bevelled corners. Example: x 2, width 124, height 16, steps 2 draw (3, y, 122, 16) then
        // (2, y+1, 124, 14).
        x--;
        width += 2;
        int left = x + steps;
        int span = width - (steps << 1);
        for (int n = 0; n < steps; n++) {
            graphics.fillRect(left, y, span, height);
            height -= 2;
            span += 2;
            left--;
            y++;
        }
    }

    private void setSoftKeySprites(int sprite, int palette, int paletteIndex, int frameBase) {
        // Changing sprites also hides both keys until setSoftKeys runs.
        this.leftSoftKey = -1;
        this.rightSoftKey = -1;
        this.softKeySprite = sprite;
        this.softKeyPalette = palette;
        this.softKeyPaletteIndex = paletteIndex;
        this.softKeyFrameBase = frameBase;
    }

    private void setSoftKeys(int left, int right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    private void drawSoftKeys(Graphics graphics) {
        // Left key at (0, 116), right key at (94, 116); the frame is the set's first frame plus
        // base plus kind.
        if (this.leftSoftKey >= 0) {
            graphics.setClip(0, 0, 128, 128);
            drawFrame(graphics, 0, 116, ((this.softKeySprite & ~0xffff) >> 16) + (this.softKeyFrameBase + this.leftSoftKey), 0,
                    instance.getPalette(this.softKeyPalette, this.softKeyPaletteIndex));
        }
        if (this.rightSoftKey >= 0)
            drawFrame(graphics, 94, 116, ((this.softKeySprite & ~0xffff) >> 16) + (this.softKeyFrameBase + this.rightSoftKey), 0,
                    instance.getPalette(this.softKeyPalette, this.softKeyPaletteIndex));
    }

    private void paintRace(Graphics graphics) {
        // Order: map, cars clipped to the 112x88 view at (8, 28), black borders over anything
        // outside it, then sign, lights, texts, HUD and pause box.
        drawMap(graphics);
        clip(graphics, 8, 28, 112, 88);
        graphics.setClip(8, 28, 112, 88);
        for (int n = 0; n < RaceCar.carCount; n++)
            cars[n].draw();
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(this.borderLeft, 0, 28, 20);
        graphics.drawImage(this.borderRight, 120, 28, 20);
        graphics.drawImage(this.borderTop, 0, 17, 20);
        graphics.drawImage(this.borderBottom, 0, 116, 20);
        // The sign shows once the race runs, car 0 is not stalled and signTimer is set.
        if (RaceCar.countdown == 0 && cars[0].stallTimer == 0 && signTimer != 0) {
            int color = 35071;
            // The warning colour puts 255 - 25 * signTimer in the green byte with full red.
            // Example: at 4 the green is 155.
            if (signWarning != 0)
                color = 0xff0000 | 255 - 25 * signTimer << 8;
            graphics.setColor(color);
            graphics.setClip(55, 69, 17, 17);
            graphics.fillRect(55, 69, 17, 17);
            // Sign frames start at HUD frame 15, one per four sign indices; signTransforms gives
            // each index its transform.
            drawFrame(screen, 52, 66, ((this.hudSprites & ~0xffff) >> 16) + (15 + (signIndex >> 2)),
                    this.signTransforms[signIndex], instance.getPalette(this.hudPalette, 0));
            signTimer++;
            if (signTimer > 10)
                signTimer = 10;
        }
        // Starting lights for the first 34 frames: of four lamps, the number using frame 0 drops
        // from 3 at frame 4 by one every 6 frames to 0 at frames 22-27; outside frames 4-27 all
        // four use frame 0.
        if (frameCounter < 34) {
            byte lightsOn = 4;
            if (frameCounter >= 4 && frameCounter <= 27)
                lightsOn = (byte) (4 - ((frameCounter - 4) / 6 + 1));
            for (int n = 0; n < 4; n++)
                drawFrame(screen, 48 + n * 8, 28, ((instance.hudSprites & ~0xffff) >> 16) + (n < lightsOn ? 0 : 1), 0,
                        instance.getPalette(instance.hudPalette, 0));
        } else if (RaceCar.countdown > 50) {
            // While countdown is above 50 the finish texts show; from 31 to 50, outside
            // qualifying, the best lap shows.
            if (qualifying == 1)
                drawShadowText(getText(22), graphics, 16768256, (short) (72 - getFontHeight() / 2));
            else
                drawShadowText(getText(10) + " " + getText(11), graphics, 16768256, (short) (72 - getFontHeight() / 2));
        } else if (RaceCar.countdown > 30 && RaceCar.countdown <= 50 && qualifying == 0) {
            drawShadowText(getText(30), graphics, 16768256, (short) (61 - getFontHeight() / 2));
            String pad = cars[0].bestLap % 60000 < 10000 ? "0" : "";
            drawShadowText(Integer.toString(cars[0].bestLap / 60000) + "'" + pad + Integer.toString(cars[0].bestLap % 60000 / 1000)
                    + "''" + Integer.toString(cars[0].bestLap % 1000 / 100), graphics, 16777215, (short) (83 - getFontHeight() / 2));
        }
        // The HUD is redrawn only when hudDirty, set every 4 frames and on full repaints.
        if (this.hudDirty) {
            drawHudFrame(graphics);
            drawHud(graphics);
            this.hudDirty = false;
        }
        if (pauseState != 0)
            paintPause(graphics);
    }

    private void drawHudFrame(Graphics graphics) {
        // Draws the bar image and the fixed digits (lap count and car count), then resets the
        // digit cache so drawHud redraws every digit.
        graphics.setClip(0, 0, 128, 17);
        clip(graphics, 0, 0, 128, 17);
        graphics.drawImage(this.hudBar, 0, 0, 0);
        drawDigit(lapCount, (short) 62, (short) 8);
        drawDigit(RaceCar.carCount, (short) 28, (short) 8);
        this.lastTenths = -1;
        this.lastTenSeconds = -1;
        this.lastSeconds = -1;
        this.lastMinutes = -1;
        this.lastPosition = -1;
    }

    private void drawHud(Graphics graphics) {
        clip(graphics, 0, 0, 128, 128);
        // Speeds below 1024 count as 1024, the bottom of the bar.
        int speed = cars[0].speed;
        if (speed < 1024)
            speed = 1024;
        if (pauseState == 0) {
            // Target level is (speed - 1024) * 50 / (maxSpeed - 1024), approached by at most 2
            // levels per frame. Example: level 10 with target 25 becomes 12. Frozen while paused.
            byte step = (byte) ((speed - 1024) * 50 / (cars[0].maxSpeed - 1024) - this.speedBarLevel);
            int direction = 1;
            if (step < 0) {
                step = (byte) -step;
                direction = -1;
            }
            if (step > 2)
                step = 2;
            this.speedBarLevel += step * direction;
        }
        if (frameCounter < 34)
            this.speedBarLevel = 0;
        // Lap shown is progress, at least 1 and at most lapCount.
        byte lap = cars[0].progress == 0 ? 1 : cars[0].progress;
        if (lap > lapCount)
            lap = lapCount;
        drawDigit(lap, (short) 49, (short) 8);
        byte position;
        // Player's place is the index of car 0 in the race order.
        for (position = 0; position < RaceCar.carCount && RaceCar.order[position] != 0; position++) {
        }
        if (position != this.lastPosition) {
            drawDigit((byte) (position + 1), (short) 15, (short) 8);
            this.lastPosition = position;
        }
        // Shows lap time while racing and total time once the countdown runs.
        int time = cars[0].lapTime;
        if (RaceCar.countdown != 0)
            time = cars[0].totalTime;
        // Gap display in modes 1 and 2: state 0 counts down showing total time, then shows the gap
        // to the car ahead (digit frame 11) or, for the leader, to the next car on the same lap
        // (frame 10); state 1 later switches to the car behind; state 2 ends after 12 frames. Gaps
        // are absolute finish time differences.
        if (gapTimer != 0) {
            if (gameMode != 0) {
                if (gapState == 0) {
                    gapTimer--;
                    gapTime = cars[0].totalTime;
                    if (gapTimer == 0) {
                        if (this.lastPosition != 0) {
                            gapTime = cars[RaceCar.order[this.lastPosition - 1]].finishTime - cars[RaceCar.order[this.lastPosition]].finishTime;
                            if (gapTime < 0)
                                gapTime = -gapTime;
                            drawDigit((byte) 11, (short) 86, (short) 8);
                            gapState = 1;
                            gapTimer = 12;
                        } else if (this.lastPosition != RaceCar.carCount - 1
                                && cars[RaceCar.order[this.lastPosition]].progress == cars[RaceCar.order[this.lastPosition + 1]].progress) {
                            gapTime = cars[RaceCar.order[this.lastPosition]].finishTime - cars[RaceCar.order[this.lastPosition + 1]].finishTime;
                            if (gapTime < 0)
                                gapTime = -gapTime;
                            drawDigit((byte) 10, (short) 86, (short) 8);
                            gapState = 2;
                            gapTimer = 12;
                        }
                    }
                } else if (gapState == 1) {
                    gapTimer--;
                    if (gapTimer == 0) {
                        if (this.lastPosition != RaceCar.carCount - 1
                                && cars[RaceCar.order[this.lastPosition]].progress == cars[RaceCar.order[this.lastPosition + 1]].progress) {
                            gapTime = cars[RaceCar.order[this.lastPosition]].finishTime - cars[RaceCar.order[this.lastPosition + 1]].finishTime;
                            if (gapTime < 0)
                                gapTime = -gapTime;
                            drawDigit((byte) 10, (short) 86, (short) 8);
                            gapState = 2;
                            gapTimer = 12;
                        } else {
                            drawDigit((byte) 12, (short) 86, (short) 8);
                        }
                    }
                } else if (gapState == 2) {
                    gapTimer--;
                    if (gapTimer == 0)
                        drawDigit((byte) 12, (short) 86, (short) 8);
                }
                time = gapTime;
                // The gap blinks during the first 6 of its 12 frames by hiding on even frames.
                if (gapState != 0 && gapTimer > 6 && frameCounter % 2 == 0)
                    time = -1;
            } else if (qualifying != 0) {
                // Otherwise total time shows, and gapTimer counts down only until the player
                // finishes.
                time = cars[0].totalTime;
                if (cars[0].finished == 0)
                    gapTimer--;
            }
        }
        // A negative time blanks all four time digits with frame 12.
        if (time < 0) {
            drawDigit((byte) 12, (short) 93, (short) 8);
            this.lastMinutes = -1;
            drawDigit((byte) 12, (short) 102, (short) 8);
            this.lastTenSeconds = -1;
            drawDigit((byte) 12, (short) 109, (short) 8);
            this.lastSeconds = -1;
            drawDigit((byte) 12, (short) 120, (short) 8);
            this.lastTenths = -1;
        } else {
            // Digits are minutes, tens of seconds, seconds and tenths at x 93, 102, 109 and 120,
            // each drawn only when changed.
            byte minutes = (byte) (time / 60000);
            if (minutes != this.lastMinutes)
                drawDigit(minutes, (short) 93, (short) 8);
            this.lastMinutes = minutes;
            byte tenSeconds = (byte) (time % 60000 / 10000);
            if (tenSeconds != this.lastTenSeconds)
                drawDigit(tenSeconds, (short) 102, (short) 8);
            this.lastTenSeconds = tenSeconds;
            byte seconds = (byte) (time % 60000 % 10000 / 1000);
            if (seconds != this.lastSeconds)
                drawDigit(seconds, (short) 109, (short) 8);
            this.lastSeconds = seconds;
            byte tenths = (byte) (time % 1000 / 100);
            if (tenths != this.lastTenths)
                drawDigit(tenths, (short) 120, (short) 8);
            this.lastTenths = tenths;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(this.speedBar, 53, 2, 0);
        graphics.setColor(0);
        // A black bar hides the unfilled part of the 67-pixel speed bar. Example: level 25 fills
        // 50 * 67 / 100 = 33 pixels, so black starts at x 86 for 34 pixels.
        graphics.fillRect(53 + (this.speedBarLevel << 1) * 67 / 100, 2, 67 - (this.speedBarLevel << 1) * 67 / 100, 2);
    }

    private void drawDigit(byte digit, short x, short y) {
        // HUD frames 2-11 are digits 0-9, so values 10-12 select the frames after them.
        drawFrame(screen, x, y, ((instance.hudSprites & ~0xffff) >> 16) + (2 + digit), 0, instance.getPalette(instance.hudPalette, 0));
    }

    private void paintUnlocked(Graphics graphics) {
        String line1;
        String line2;
        // Track index 5 shows the other pair of texts.
        if (track + 1 == 6) {
            line1 = getText(15);
            line2 = getText(16);
        } else {
            line1 = getText(13);
            line2 = getText(14);
        }
        paintMessage(graphics, null, getText(24), null, line1, line2, null);
    }

    private void paintMessage(Graphics graphics, String title, String blinking, String subtitle, String line1, String line2, String footer) {
        // Yellow title at y 18, white lines at y 54, 73, 91 and 109, and the blinking line at y 36
        // shown when frameCounter % 8 is 5, 6 or 7.
        setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        setColors(16776960, 0);
        graphics.setClip(0, 0, 128, 128);
        clip(graphics, 0, 0, 128, 128);
        graphics.drawImage(this.screenBackground, 0, 0, 0);
        if (title != null)
            drawText(graphics, title, 64, 18, 3);
        setColors(16777215, 0);
        if (subtitle != null)
            drawText(graphics, subtitle, 64, 54, 3);
        drawText(graphics, line1, 64, 73, 3);
        drawText(graphics, line2, 64, 91, 3);
        if (footer != null)
            drawText(graphics, footer, 64, 109, 3);
        if (frameCounter % 8 > 4) {
            this.textColor = 16777215;
            drawText(graphics, blinking, 64, 36, 3);
        }
    }

    private void paintResults(Graphics graphics) {
        // checkRecord runs on every results paint and may store the time.
        this.newRecord = checkRecord();
        // The background is redrawn only on full repaints and the first two frames; the standings
        // follow the same rule unless a record blinks.
        if (this.fullRepaint || frameCounter <= 1) {
            graphics.setClip(0, 0, 128, 128);
            clip(graphics, 0, 0, 128, 128);
            graphics.drawImage(this.screenBackground, 0, 0, 0);
        }
        int title;
        int table;
        // Mode 0 uses title 31, mode 1 and championship stage 0 use 19, qualifying 18, and stage 1
        // shows the points table under title 20.
        if (gameMode == 0) {
            title = 31;
            table = 0;
        } else if (gameMode == 1) {
            title = 19;
            table = 0;
        } else if (qualifying == 1) {
            title = 18;
            table = 0;
        } else if (championshipStage == 0) {
            title = 19;
            table = 0;
        } else {
            title = 20;
            table = 1;
        }
        setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        setColors(16776960, 0);
        if (gameMode == 2 && qualifying == 0 && championshipStage == 1)
            setColors(16777215, 0);
        drawText(graphics, getText(title), 64, 18, 3);
        if (this.fullRepaint || frameCounter <= 1 || this.newRecord)
            drawStandings(graphics, (byte) table, 40, (byte) 1);
        // A record in mode 1 or championship stage 0 redraws only the player's row so it can
        // blink.
        if (this.newRecord && (gameMode == 1 || gameMode == 2 && championshipStage == 0))
            drawStandings(graphics, (byte) 0, 40, (byte) 0);
        // Select on the left, right key hidden.
        setSoftKeys(this.softKeyFrames[1], this.softKeyFrames[0]);
    }

    private void drawStandings(Graphics graphics, byte table, int y, byte full) {
        // full = 1 draws every rival's row first; the player's row is then drawn highlighted on
        // top. Rows are 13 pixels apart from y.
        setColors(16777215, 0);
        if (full == 1) {
            for (int n = 0; n < RaceCar.carCount; n++) {
                byte rider;
                int value;
                if (table == 0) {
                    rider = RaceCar.order[n];
                    // Mode 0 ranks by best lap, others by finish time; table 1 shows points.
                    value = gameMode == 0 ? cars[rider].bestLap : cars[rider].finishTime;
                } else {
                    rider = RaceCar.pointsOrder[n];
                    value = cars[rider].points;
                }
                String prefix = Integer.toString(n + 1) + "  ";
                if (gameMode == 0)
                    prefix = "";
                if (rider != 0) {
                    setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
                    drawText(graphics, prefix + riderName(rider), 4, y + n * 13, 6);
                    setFont(graphics, 32, Integer.MIN_VALUE, -2147483641, 16777215, 0);
                    setColors(16777215, 0);
                    drawTime((short) 113, (short) (y + n * 13), value, graphics, table, 10);
                } else {
                    // The player's row is skipped in the loop and its place kept in playerRank.
                    this.playerRank = (byte) (n & 0xf);
                }
            }
        }
        // Mode 0 highlights the first row, since only the player races.
        byte rank = gameMode == 0 ? 0 : this.playerRank;
        String prefix = Integer.toString(rank + 1) + "  ";
        graphics.setColor(4460817);
        fillBevel(graphics, 5, y + rank * 13 - 5 + 1, 119, 11, 2);
        graphics.setColor(16750848);
        fillBevel(graphics, 4, y + rank * 13 - 5, 119, 11, 2);
        setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        setColors(8947967, 187);
        // With a new record, text 9 replaces the player's name and time for 4 of every 8 frames.
        if (this.newRecord && frameCounter % 8 < 4 && table == 0) {
            drawText(graphics, prefix + getText(9), 4, y + rank * 13, 6);
            return;
        }
        int value;
        if (table == 0)
            value = gameMode == 0 ? cars[0].bestLap : cars[0].finishTime;
        else
            value = cars[0].points;
        drawText(graphics, prefix + riderName((byte) 0), 4, y + rank * 13, 6);
        setFont(graphics, 32, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        setColors(8947967, 187);
        drawTime((short) 113, (short) (y + rank * 13), value, graphics, table, 10);
    }

    private void drawTime(short x, short y, int value, Graphics graphics, byte table, int anchor) {
        if (table == 0) {
            // 268435455 is shown as dashes instead of a time.
            if (value == 268435455) {
                drawText(graphics, "-----", x, y, anchor);
                return;
            }
            // Formats minutes'seconds''tenths, padding seconds under 10.
            String pad = value % 60000 < 10000 ? "0" : "";
            drawText(graphics, Integer.toString(value / 60000) + "'" + pad + Integer.toString(value % 60000 / 1000) + "''"
                    + Integer.toString(value % 1000 / 100), x, y, anchor);
            return;
        }
        // Points are followed by text 21.
        drawText(graphics, Integer.toString(value) + " " + getText(21), x, y, anchor);
    }

    private String riderName(byte rider) {
        // Rider names are texts 55 to 60, the player's at 55.
        return getText(55 + rider);
    }

    // Scrolls the map view by reusing the previous frame's pixels and drawing only the uncovered tiles.
    private void drawMap(Graphics graphics) {
        // Map coordinates wrap at 1024 horizontally and 2048 vertically.
        this.viewX = cameraX & 0x3ff;
        this.viewY = cameraY & 0x7ff;
        // Full redraw: 15 by 12 tiles cover the 112x88 view plus partial tiles at its edges,
        // starting at the tile boundary at or before the view corner.
        if (redrawMap) {
            screen.setClip(8, 28, 112, 88);
            screen.clipRect(8, 28, 112, 88);
            drawTileRows(this.viewX - this.viewX % 8, this.viewY - this.viewY % 8, 15, 12, -this.viewX % 8, -this.viewY % 8, graphics);
            screen.setClip(0, 0, 128, 128);
            screen.clipRect(0, 0, 128, 128);
            // Captures the view so the next frame can scroll it.
            directGraphics.getPixels(workBuffer, 0, 112, 8, 28, 112, 88, 4444);
            redrawMap = false;
        } else {
            // The retained area shrinks by the movement on each axis.
            this.blitWidth = 112 - Math.abs(this.scrollDX);
            this.blitHeight = 88 - Math.abs(this.scrollDY);
            // Moving left or not at all, and up or not at all: keep the shifted old pixels, redraw
            // the exposed columns over the full height, then the exposed rows to their right.
            if (this.scrollDX <= 0) {
                prepareColumnsLeft();
                if (this.scrollDY <= 0) {
                    prepareRowsTop();
                    blitPrevious();
                    drawTileColumns(this.colStart, this.rowStart, this.colCount, 12, this.colOffset, this.rowOffset, graphics);
                    drawTileRows(wrapAddX(this.colStart, this.colCount * 8), this.rowStart, 15 - this.colCount, this.rowCount,
                            this.colOffset + this.colCount * 8, this.rowOffset, graphics);
                } else if (this.scrollDY > 0) {
                    // Moving down: the exposed rows lie at the bottom.
                    prepareRowsBottom();
                    blitPrevious();
                    drawTileColumns(this.colStart, this.viewY - this.viewY % 8, this.colCount, 12, this.colOffset, -this.viewY % 8, graphics);
                    drawTileRows(wrapAddX(this.colStart, this.colCount * 8), this.rowStart, 15 - this.colCount, this.rowCount,
                            this.colOffset + this.colCount * 8, this.rowOffset, graphics);
                }
            } else if (this.scrollDX > 0) {
                // Moving right: exposed columns are at the right edge, so exposed rows start at
                // the view's left.
                prepareColumnsRight();
                if (this.scrollDY < 0) {
                    prepareRowsTop();
                    blitPrevious();
                    drawTileColumns(this.colStart, this.rowStart, this.colCount, 12, this.colOffset, this.rowOffset, graphics);
                    drawTileRows(this.viewX - this.viewX % 8, this.rowStart, 15 - this.colCount, this.rowCount, -this.viewX % 8,
                            this.rowOffset, graphics);
                } else if (this.scrollDY > 0) {
                    prepareRowsBottom();
                    blitPrevious();
                    drawTileColumns(this.colStart, this.viewY - this.viewY % 8, this.colCount, 12, this.colOffset, -this.viewY % 8, graphics);
                    drawTileRows(this.viewX - this.viewX % 8, this.rowStart, 15 - this.colCount, this.rowCount, -this.viewX % 8,
                            this.rowOffset, graphics);
                } else {
                    // Purely rightward movement exposes no rows.
                    this.blitSourceY = 0;
                    this.blitY = 0;
                    blitPrevious();
                    drawTileColumns(this.colStart, this.viewY - this.viewY % 8, this.colCount, 12, this.colOffset, -this.viewY % 8, graphics);
                }
            }
            screen.setClip(0, 0, 128, 128);
            screen.clipRect(0, 0, 128, 128);
            directGraphics.getPixels(workBuffer, 0, 112, 8, 28, 112, 88, 4444);
        }
        // Deltas are consumed; updateRace sets them again.
        this.scrollDX = 0;
        this.scrollDY = 0;
    }

    private void drawTileRows(int mapX, int mapY, int columns, int rows, int offsetX, int offsetY, Graphics graphics) {
        // Draws rows of tiles left to right, returning to the starting column for each row;
        // coordinates wrap around the map.
        int x = mapX;
        int y = mapY;
        int screenX = offsetX + 8;
        int screenY = offsetY + 28;
        DirectGraphics tileGraphics = DirectUtils.getDirectGraphics(graphics);
        for (int row = 0; row < rows; row++) {
            int rowStartX = x;
            int rowScreenX = screenX;
            // rowInBlock is the row's first entry (0, 8, ..., 56) within its 8x8 block.
            int blockRow = y / 64;
            int rowInBlock = y % 64 / 8 * 8;
            for (int column = 0; column < columns; column++) {
                int tile = tileFromRow(x, rowInBlock, blockAtColumn(x, blockRow));
                // Each tile is 8x8 ARGB4444 pixels drawn with the transform tileFromRow just set.
                tileGraphics.drawPixels(this.tiles[tile], false, 0, 8, screenX, screenY, 8, 8, this.tileTransforms[this.tileTransform], 4444);
                screenX += 8;
                x = wrapAddX(x, 8);
            }
            screenY += 8;
            y = wrapAddY(y, 8);
            screenX = rowScreenX;
            x = rowStartX;
        }
    }

    private void prepareColumnsLeft() {
        // Old pixels move right by -scrollDX and new columns start at the tile boundary left of
        // the view. Example: viewX % 8 = 3 and scrollDX = -5 give colOffset -3 and colCount (3 + 5
        // + 7) / 8 = 1, one tile covering screen x -3 to 4.
        this.blitSourceX = 0;
        this.blitX = -this.scrollDX;
        this.colOffset = -this.viewX % 8;
        this.colCount = (-this.colOffset - this.scrollDX + 7) / 8;
        this.colStart = wrapSubX(this.viewX, -this.colOffset);
    }

    private void prepareColumnsRight() {
        // Old pixels are copied from x = scrollDX to 0, and new columns begin at the last tile
        // boundary inside the kept area. Example: viewX % 8 = 3 and scrollDX = 5 give blitWidth
        // 107, colOffset 5 + 96 = 101 and colCount 2, tiles covering x 101 to 116.
        this.blitSourceX = this.scrollDX;
        this.blitX = 0;
        int firstWidth = 8 - this.viewX % 8;
        this.colOffset = firstWidth + (this.blitWidth - firstWidth) / 8 * 8;
        this.colCount = (112 - this.colOffset + 7) / 8;
        this.colStart = wrapAddX(this.viewX, this.colOffset);
    }

    private void prepareRowsTop() {
        // Vertical counterpart of prepareColumnsLeft for upward movement.
        this.blitSourceY = 0;
        this.blitY = -this.scrollDY;
        this.rowOffset = -this.viewY % 8;
        this.rowCount = (-this.rowOffset - this.scrollDY + 7) / 8;
        this.rowStart = wrapSubX(this.viewY, -this.rowOffset);
    }

    private void prepareRowsBottom() {
        // Vertical counterpart of prepareColumnsRight for downward movement.
        this.blitSourceY = this.scrollDY;
        this.blitY = 0;
        int firstHeight = 8 - this.viewY % 8;
        this.rowOffset = firstHeight + (this.blitHeight - firstHeight) / 8 * 8;
        this.rowCount = (88 - this.rowOffset + 7) / 8;
        this.rowStart = wrapAddY(this.viewY, this.rowOffset);
    }

    private void blitPrevious() {
        // Copies the saved view shifted by the prepared offsets; the clip keeps it inside the
        // view.
        screen.setClip(8, 28, 112, 88);
        screen.clipRect(8, 28, 112, 88);
        directGraphics.drawPixels(workBuffer, false, this.blitSourceX + this.blitSourceY * 112, 112, this.blitX + 8, this.blitY + 28,
                this.blitWidth, this.blitHeight, 0, 4444);
    }

    private void drawTileColumns(int mapX, int mapY, int columns, int rows, int offsetX, int offsetY, Graphics graphics) {
        // Draws tile columns top to bottom, returning to the starting row for each column.
        int x = mapX;
        int y = mapY;
        int screenX = offsetX + 8;
        int screenY = offsetY + 28;
        DirectGraphics tileGraphics = DirectUtils.getDirectGraphics(graphics);
        for (int column = 0; column < columns; column++) {
            int columnStartY = y;
            int columnScreenY = screenY;
            int blockColumn = x / 64;
            int columnInBlock = x % 64 / 8;
            for (int row = 0; row < rows; row++) {
                int tile = tileFromColumn(columnInBlock, y, blockAtRow(blockColumn, y));
                tileGraphics.drawPixels(this.tiles[tile], false, 0, 8, screenX, screenY, 8, 8, this.tileTransforms[this.tileTransform], 4444);
                screenY += 8;
                y = wrapAddY(y, 8);
            }
            screenX += 8;
            x = wrapAddX(x, 8);
            screenY = columnScreenY;
            y = columnStartY;
        }
    }

    private static int blockAtColumn(int x, int blockRow) {
        int block;
        // Block numbers are stored as bytes; negative values are mapped back to 128-255.
        if ((block = blockMap[blockRow * 16 + x / 64]) < 0)
            block += 256;
        return block;
    }

    private static int blockAtRow(int blockColumn, int y) {
        int block;
        if ((block = blockMap[y / 64 * 16 + blockColumn]) < 0)
            block += 256;
        return block;
    }

    // Block tile entries hold the tile index above bit 8 and the transform in bits 5-7.
    private int tileFromRow(int x, int rowInBlock, int block) {
        // Example: entry 0x1A40 shifted right 5 is 0xD2, giving transform 2 and tile 26. The low
        // five bits, the shape code used by the block rotation tables, play no part in drawing.
        int column = x % 64 / 8;
        short entry = (short) (blockTiles[block * 8 * 8 + rowInBlock + column] >> 5);
        this.tileTransform = (byte) (entry & 7);
        return entry >> 3 & 0xff;
    }

    private int tileFromColumn(int columnInBlock, int y, int block) {
        int row = y % 64 / 8 * 8;
        short entry = (short) (blockTiles[block * 8 * 8 + row + columnInBlock] >> 5);
        this.tileTransform = (byte) (entry & 7);
        return entry >> 3 & 0xff;
    }

    private static int wrapAddX(int value, int delta) {
        // Wraps only once, so deltas must be smaller than the map width.
        int result;
        if ((result = value + delta) >= 1024)
            result -= 1024;
        return result;
    }

    private static int wrapSubX(int value, int delta) {
        int result;
        if ((result = value - delta) < 0)
            result += 1024;
        return result;
    }

    private static int wrapAddY(int value, int delta) {
        int result;
        if ((result = value + delta) >= 2048)
            result -= 2048;
        return result;
    }

    /**
     * Public versions of the same wrap arithmetic.
     */
    public static int addMapX(int value, int delta) {
        int result;
        if ((result = value + delta) >= 1024)
            result -= 1024;
        return result;
    }

    public static int subMapX(int value, int delta) {
        int result;
        if ((result = value - delta) < 0)
            result += 1024;
        return result;
    }

    public static int addMapY(int value, int delta) {
        int result;
        if ((result = value + delta) >= 2048)
            result -= 2048;
        return result;
    }

    public static int subMapY(int value, int delta) {
        int result;
        if ((result = value - delta) < 0)
            result += 2048;
        return result;
    }

    private void paintTrackIntro(Graphics graphics) {
        // Background, track image at (29, 18), track name, then either the qualifying result (time
        // and place) for a championship race or the stored best for the lap setting.
        graphics.setClip(0, 0, 128, 128);
        clip(graphics, 0, 0, 128, 128);
        graphics.drawImage(this.screenBackground, 0, 0, 0);
        graphics.drawImage(this.trackImage, 29, 18, 0);
        setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        setColors(16777215, 0);
        drawText(graphics, getText(61 + track), 64, 14, 33);
        if (gameMode == 2 && qualifying != 1) {
            drawText(graphics, getText(19), 64, 77, 33);
            drawText(graphics, getText(18), 64, 104, 33);
        } else {
            drawText(graphics, getText(17), 64, 77, 33);
        }
        setColors(8947967, 187);
        // Championship races hide the right key, matching updateTrackIntro, which ignores back
        // there.
        int rightKey = 2;
        if (gameMode == 2 && qualifying != 1) {
            drawTime((short) 64, (short) 89, this.playerTime, graphics, (byte) 0, 33);
            drawText(graphics, "" + this.playerPosition, 64, 116, 33);
            rightKey = 0;
        } else {
            drawTime((short) 64, (short) 89, bestTimes[(instance.settings[8] >> 1) - 1][track], graphics, (byte) 0, 33);
        }
        setSoftKeys(this.softKeyFrames[1], this.softKeyFrames[rightKey]);
    }

    private void paintLoading(Graphics graphics) {
        // Loading text centred on a solid background.
        graphics.setColor(8784130);
        graphics.fillRect(0, 0, 128, 128);
        setFont(graphics, 64, Integer.MIN_VALUE, -2147483636, 16777215, 0);
        drawText(graphics, getText(6), 64, 64, 3);
    }

    private void paintPause(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        setFont(graphics, 64, Integer.MIN_VALUE, -2147483636, 16777215, 0);
        // Rows are 1.25 font heights and the box 1.25 times the wider of texts 4 and 5, centred
        // with a black edge; the selected row is highlighted.
        int rowHeight = getFontHeight() * 320 >> 8;
        int top = 72 - rowHeight;
        int resumeWidth = stringWidth(getText(4));
        int quitWidth = stringWidth(getText(5));
        int widest = resumeWidth > quitWidth ? resumeWidth : quitWidth;
        int boxWidth = widest * 320 >> 8;
        int left = 128 - boxWidth >> 1;
        graphics.setColor(0);
        graphics.fillRect(left - 1, top - 1, boxWidth + 2, rowHeight * 2 + 2);
        graphics.setColor(5592405);
        graphics.fillRect(left, top, boxWidth, rowHeight * 2);
        graphics.setColor(4420);
        graphics.fillRect(left, top + pauseSelection * rowHeight, boxWidth, rowHeight);
        drawText(graphics, getText(4), 64, top + (rowHeight >> 1), 3);
        drawText(graphics, getText(5), 64, top + (rowHeight >> 1) + rowHeight, 3);
    }

    private void loadRaceData() {
        // Race tables come from /19 entries 11-21; physics values follow from byte 510 of /22.
        loadBytes(11);
        this.pointsTable = loadBytes(12);
        loadBytes(13);
        loadShorts(17);
        loadShorts(16);
        this.trackLinks = loadBytes(20);
        this.signTransforms = loadShorts(14);
        this.courseData = loadShorts(15);
        this.courseTable = loadShorts(18);
        this.startCoords = loadShorts(19);
        this.gridOffsets = loadShorts(21);
        openResource("/22", 510);
        for (int i = 0; i < 22; i++)
            physicsParams[i] = readInt();
        closeResource();
        try {
            System.gc();
            // Cars and the start state are set up here once; initRace creates fresh cars for each
            // race.
            this.random = new Random();
            for (int i = 0; i < 6; i++)
                cars[i] = new RaceCar();
            frameCounter = 0;
            pauseState = 0;
            loaded = false;
            // State 7 leads, through 127 advances, to progress, track intro and race.
            setState((byte) 7);
            nextState = 0;
            selectedTrack = 0;
        } catch (Exception exception) {
        }
    }

    // 127 advances to the state that follows the current one.
    private void setState(byte newState) {
        // frameCounter restarts with every state change.
        System.gc();
        frameCounter = 0;
        if (newState != 127) {
            state = newState;
        } else if (state == 7) {
            state = 2;
        } else if (state == 2) {
            stopSounds();
            state = 3;
        } else if (state == 3) {
            // Entering the race: loads tiles, builds cars and grid, and restarts the HUD counter.
            setSoftKeys(this.softKeyFrames[0], this.softKeyFrames[0]);
            freeBackgrounds();
            loadGraphics();
            initRace();
            state = 4;
            this.hudCounter = 0;
        } else if (state == 9) {
            // After results, mode 0 returns to the menu; mode 1 stores a record and unlocks the
            // next track; championship stage 0 does the same or moves on to the points table;
            // stage 1 advances to the next track's qualifying, or to the end screen after track
            // index 5.
            if (gameMode == 0) {
                state = 11;
                loadTarget = 1;
            } else if (gameMode == 1) {
                if (this.newRecord && lapCount == 3 && track != 6) {
                    if (cars[0].finishTime < bestTimes[(instance.settings[8] >> 1) - 1][track]) {
                        bestTimes[(instance.settings[8] >> 1) - 1][track] = cars[0].finishTime;
                        saveSettings();
                    }
                    unlockNext();
                } else {
                    state = 11;
                    loadTarget = 1;
                }
            } else if (gameMode == 2) {
                if (championshipStage == 0) {
                    if (this.newRecord) {
                        if (cars[0].finishTime < bestTimes[(instance.settings[8] >> 1) - 1][track]) {
                            bestTimes[(instance.settings[8] >> 1) - 1][track] = cars[0].finishTime;
                            saveSettings();
                        }
                        unlockNext();
                    } else {
                        championshipStage = 1;
                    }
                } else {
                    track++;
                    this.settings[9] = track;
                    if (track == 6) {
                        frameCounter = 0;
                        state = 8;
                        this.settings[9] = 0;
                    } else {
                        qualifying = 1;
                        loadTrack(track);
                        this.trackImage = null;
                        this.trackImage = loadImage(this.trackImageFiles[1][track]);
                        state = 3;
                    }
                }
            }
        } else if (state == 8) {
            // The championship end goes back to the menu.
            stopSounds();
            state = 11;
            loadTarget = 1;
        } else if (state == 11) {
            state = 3;
        } else if (state == 5) {
            // After the unlock message, a championship continues to the points table; other modes
            // return to the menu.
            frameCounter = 0;
            if (gameMode == 2) {
                championshipStage = 1;
                state = 9;
            } else {
                state = 11;
                loadTarget = 1;
            }
        }
        // Entry actions: state 2 restarts the five initialization steps, state 11 hides soft keys,
        // state 3 loads backgrounds and, for a championship race, finds the player's qualifying
        // place and time.
        if (state == 2) {
            stopSounds();
            System.gc();
            this.initSteps = 5;
            return;
        }
        if (state == 11) {
            setSoftKeys(this.softKeyFrames[0], this.softKeyFrames[0]);
            return;
        }
        if (state == 3) {
            freeGraphics();
            loadBackgrounds(track);
            if (gameMode == 2 && qualifying == 0) {
                this.playerPosition = 0;
                // Finds car 0's place in the order and keeps it 1-based.
                while (RaceCar.order[this.playerPosition] != 0)
                    this.playerPosition++;
                this.playerTime = cars[RaceCar.order[this.playerPosition]].bestLap;
                this.playerPosition++;
            }
        }
    }

    private void updateTrackIntro() {
        // Select starts the race; back returns to the menu except in a championship race.
        if ((instance.keysPressed & 0x10000030) != 0) {
            setState((byte) 127);
            return;
        }
        if ((instance.keysPressed & 0x20000000) != 0 && (gameMode != 2 || qualifying == 1)) {
            nextState = 11;
            loadTarget = 1;
        }
    }

    private void updateLoading() {
        // Waits four frames so the loading screen is painted before the heavy work, then swaps
        // menu and race resources and clears all key state.
        if (frameCounter > 3) {
            if (loadTarget == 1) {
                this.keysHeld = 0;
                this.keysPressed = 0;
                unloadRace();
                freeBackgrounds();
                freeGraphics();
                openMenu();
                updateMenu();
                for (int i = 0; i < 5; i++)
                    this.keyStates[i] = 0;
                loaded = true;
                return;
            }
            if (loadTarget == 2) {
                this.keysHeld = 0;
                this.keysPressed = 0;
                closeMenu();
                loadRace();
                for (int i = 0; i < 5; i++)
                    this.keyStates[i] = 0;
                loaded = true;
            }
        }
    }

    private void updateRace() {
        // Order: move cars, update the sign, sort by race order, then shared updates; the
        // countdown ends the race.
        for (int i = 0; i < RaceCar.carCount; i++)
            cars[i].update();
        updateSign();
        RaceCar.sort((byte) 1);
        RaceCar.updateAll();
        if (RaceCar.countdown != 0) {
            RaceCar.countdown--;
            // At countdown 1, cars still racing get their current lap time plus 0 to 5000 ms, in
            // 100 ms steps, added to their finish time, followed by a final sort.
            if (RaceCar.countdown == 1) {
                for (byte n = 0; n < RaceCar.carCount; n++) {
                    if (cars[n].finished == 0)
                        cars[n].finishTime += cars[n].lapTime + randomInt(50) * 100;
                }
                RaceCar.sort((byte) 0);
                // Championship race: the winner gains a win, each place gets points from
                // pointsTable, and points and wins are saved to settings 107-112 and 101-106.
                if (gameMode == 2 && qualifying == 0) {
                    cars[RaceCar.order[0]].wins++;
                    for (byte n = 0; n < RaceCar.carCount; n++)
                        cars[RaceCar.order[n]].points += instance.pointsTable[n];
                    RaceCar.sortByPoints();
                    for (int i = 0; i < 6; i++) {
                        this.settings[107 + i] = (byte) (cars[i].points & 0xff);
                        this.settings[101 + i] = (byte) (cars[i].wins & 0xff);
                    }
                    saveSettings();
                }
                // After qualifying, the race proper on the same track starts at its intro;
                // otherwise results follow.
                if (gameMode == 2 && qualifying == 1) {
                    qualifying = 0;
                    championshipStage = 0;
                    setState((byte) 3);
                } else {
                    freeGraphics();
                    loadBackgrounds(-1);
                    setState((byte) 9);
                }
            }
        }
        updateCamera();
        // Scroll deltas for the next drawMap come from this frame's camera movement.
        this.scrollDX = cameraX - lastCameraX;
        this.scrollDY = cameraY - lastCameraY;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    private void createBorders() {
        // Black images: 8x88 for the sides, 128x11 above the view from y 17 and 128x12 below it
        // from y 116.
        this.borderLeft = Image.createImage(8, 88);
        this.borderRight = Image.createImage(8, 88);
        this.borderTop = Image.createImage(128, 11);
        this.borderBottom = Image.createImage(128, 12);
        Graphics leftGraphics = this.borderLeft.getGraphics();
        leftGraphics.setColor(0);
        leftGraphics.fillRect(0, 0, 128, 128);
        Graphics rightGraphics = this.borderRight.getGraphics();
        rightGraphics.setColor(0);
        rightGraphics.fillRect(0, 0, 128, 128);
        Graphics topGraphics = this.borderTop.getGraphics();
        topGraphics.setColor(0);
        topGraphics.fillRect(0, 0, 128, 128);
        Graphics bottomGraphics = this.borderBottom.getGraphics();
        bottomGraphics.setColor(0);
        bottomGraphics.fillRect(0, 0, 128, 128);
    }

    private void initRace() {
        // Championship races after the first track restore points and wins from the saved
        // settings.
        for (int i = 0; i < 6; i++) {
            short points = 0;
            byte wins = 0;
            if (gameMode == 2 && track != 0) {
                points = this.settings[107 + i];
                wins = this.settings[101 + i];
            }
            cars[i] = null;
            cars[i] = new RaceCar();
            cars[i].points = points;
            cars[i].wins = wins;
        }
        // Qualifying runs one lap, otherwise the lap setting; aiLevel is 8, or 4 and 2 for 5 and 7
        // laps.
        lapCount = gameMode == 2 && qualifying == 1 ? 1 : instance.settings[8];
        RaceCar.aiLevel = 8;
        if (lapCount == 5)
            RaceCar.aiLevel = 4;
        else if (lapCount == 7)
            RaceCar.aiLevel = 2;
        // Mode 0 races the player alone.
        if (gameMode == 0)
            RaceCar.carCount = 1;
        else
            RaceCar.carCount = 6;
        redrawMap = true;
        this.hudDirty = true;
        // Mode 1 fills order 1, 2, 3, 4, 5, 0, putting the player in the last slot; championship
        // races keep the order left by qualifying.
        for (byte n = 0; n < RaceCar.carCount; n++) {
            if (gameMode == 1)
                RaceCar.order[n] = (byte) (n == 5 ? 0 : n + 1);
            else if (gameMode != 2 || qualifying == 1)
                RaceCar.order[n] = n;
            // Races place each car at its grid slot; single-car runs and qualifying start every
            // car at slot 5's position.
            if (gameMode != 0 && (gameMode != 2 || qualifying != 1))
                cars[RaceCar.order[n]].setup(startCoord(track, n, (byte) 0), startCoord(track, n, (byte) 1), RaceCar.order[n], (byte) 24, n);
            else
                cars[n].setup(startCoord(track, 5, (byte) 0), startCoord(track, 5, (byte) 1), n, (byte) 24, (byte) 0);
        }
        updateCamera();
        // The camera starts settled with no scroll, and redrawMap forces a full first draw.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        this.scrollDX = 0;
        this.scrollDY = 0;
        gapTimer = 0;
        RaceCar.countdown = 0;
        this.speedBarLevel = 0;
        RaceCar.startTimer = 31;
        signTimer = 0;
        signFlags = 0;
    }

    private short startCoord(byte trackIndex, int gridSlot, byte axis) {
        // Grid slot 0 is the base position and later slots add offsets. Example: slot 2 on axis 1
        // adds gridOffsets[3].
        short value = this.startCoords[trackIndex * 2 + axis];
        if (gridSlot != 0)
            value += this.gridOffsets[(gridSlot - 1) * 2 + axis];
        return (short) (value * 8 / 8);
    }

    // Headings use 320 units per turn; the view heading follows the car heading by at most 6 per frame.
    private void updateCamera() {
        // Turns the view heading toward the car heading the short way round. Example: heading 10
        // and view 300 differ by 290, over half a turn, so the short way is 30 units up and the
        // view goes 306, 312, and on through 0.
        int difference = cars[0].heading - cars[0].viewHeading;
        byte clockwise = 0;
        if (difference < 0) {
            difference = -difference;
            clockwise = 1;
        }
        if (difference > 160)
            difference = 320 - difference;
        else
            clockwise ^= 1;
        if (difference < 6) {
            cars[0].viewHeading = cars[0].heading;
        } else if (clockwise != 0) {
            cars[0].viewHeading += 6;
            if (cars[0].viewHeading >= 320)
                cars[0].viewHeading -= 320;
        } else {
            cars[0].viewHeading -= 6;
            if (cars[0].viewHeading < 0)
                cars[0].viewHeading += 320;
        }
        updateLookAhead(cars[0].viewHeading);
        // The view's top-left is the car's position minus 24 and the look-ahead.
        int offsetX = 24 + this.lookAheadX;
        int offsetY = 24 + this.lookAheadY;
        cameraX = cars[0].posX >> 16;
        cameraY = cars[0].posY >> 16;
        cameraX = cameraX * 8 / 8 - offsetX;
        cameraY = cameraY * 8 / 8 - offsetY;
        for (int n = 0; n < RaceCar.carCount; n++) {
            int x = cars[n].posX >> 16;
            int y = cars[n].posY >> 16;
            // Between the track's two linked sectors, another car is shifted by whole map sizes
            // (trackLinks bytes 0 and 1) so it appears beside the player rather than across the
            // wrap.
            if (n != 0 && (cars[0].sector == this.trackLinks[track * 4 + 2] && cars[n].sector == this.trackLinks[track * 4 + 3]
                    || cars[0].sector == this.trackLinks[track * 4 + 3] && cars[n].sector == this.trackLinks[track * 4 + 2])) {
                if (cars[0].sector == this.trackLinks[track * 4 + 2]) {
                    x -= 1024 * this.trackLinks[track * 4];
                    y -= 2048 * this.trackLinks[track * 4 + 1];
                } else {
                    x += 1024 * this.trackLinks[track * 4];
                    y += 2048 * this.trackLinks[track * 4 + 1];
                }
            }
            int mapX = x * 8 / 8;
            int mapY = y * 8 / 8;
            // Screen positions are relative to the view's top-left.
            cars[n].screenX = (short) (mapX - cameraX);
            cars[n].screenY = (short) (mapY - cameraY);
        }
    }

    private void updateLookAhead(short heading) {
        int quarter;
        // Splits the 320-unit heading into quarters of 80 and interpolates the offset within each.
        // Example: heading 100 is quarter 1 at 20, giving x 0 and y 10.
        for (quarter = 0; quarter < 4 && heading >= (quarter + 1) * 80; quarter++) {
        }
        short inQuarter = (short) (heading % 80);
        if (quarter == 0) {
            // Quarter 0 runs x down from 64 with y 0; quarter 2 runs x up with y 39; quarter 3
            // holds x 63 with y running down from 40.
            this.lookAheadX = (short) ((80 - inQuarter) * 80 / 100);
            this.lookAheadY = 0;
            return;
        }
        if (quarter == 1) {
            this.lookAheadX = 0;
            this.lookAheadY = (short) (inQuarter * 50 / 100);
            return;
        }
        if (quarter == 2) {
            this.lookAheadX = (short) (inQuarter * 80 / 100);
            this.lookAheadY = 39;
            return;
        }
        this.lookAheadX = 63;
        this.lookAheadY = (short) ((80 - inQuarter) * 50 / 100);
    }

    private void paintGame(Graphics graphics) {
        // Screens: 2 progress, 3 track intro, 9 results, 8 championship end, 5 unlock message, 4
        // race, 11 loading.
        if (this.fullRepaint)
            this.hudDirty = true;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        screen = graphics;
        if (state == 2) {
            paintProgress(graphics);
            return;
        }
        if (state == 3) {
            paintTrackIntro(graphics);
            return;
        }
        if (state == 9) {
            paintResults(graphics);
            return;
        }
        if (state == 8) {
            // The end screen shows the player's final place, with text 29 for first place and 28
            // otherwise.
            paintMessage(graphics, getText(23), getText(24), getText(25) + " " + Integer.toString(this.playerRank + 1),
                    getText(26), getText(27), this.playerRank == 0 ? instance.getText(29) : instance.getText(28));
            return;
        }
        if (state == 5) {
            paintUnlocked(graphics);
            return;
        }
        if (state == 4) {
            paintRace(graphics);
            return;
        }
        if (state == 11)
            paintLoading(graphics);
    }

    private static void updateSign() {
        // Bit 0 hides the sign and clears itself; when only bit 1 remains and car 0 has passed
        // signThreshold, the sign appears.
        if ((signFlags & 1) == 1) {
            signTimer = 0;
            signFlags &= 0xfe;
        }
        if (signFlags >> 1 == 1 && signTimer == 0 && cars[0].distance > signThreshold)
            signTimer = 1;
    }

    private boolean checkRecord() {
        // Compares the finish time with the stored best for the lap setting in mode 1 or outside
        // qualifying; the time is stored here unless the lap setting is 3 on a track other than
        // index 6, which setState handles.
        boolean record = false;
        if ((gameMode == 1 || qualifying == 0) && cars[0].finishTime < bestTimes[(instance.settings[8] >> 1) - 1][track]) {
            record = true;
            if (instance.settings[8] != 3 || track == 6) {
                bestTimes[(instance.settings[8] >> 1) - 1][track] = cars[0].finishTime;
                saveSettings();
            }
        }
        return record;
    }

    private void initStep() {
        // Step 4 builds the Bezier weights and reads the angle tables; the other steps only count
        // down.
        if (this.initSteps == 4) {
            initBezier();
            loadTables();
        }
        this.initSteps--;
    }

    private void loadTrack(byte trackIndex) {
        // Path, block map and block contents of one track, in that order.
        System.gc();
        loadTrackPath(trackIndex);
        loadBlockMap(trackIndex);
        loadBlocks(trackIndex);
    }

    private void loadTrackPath(byte trackIndex) {
        openResource("/25", 0);
        // Skips earlier tracks, each a count, count × 4 path shorts and (count - 1) × 4 control
        // shorts. Example: a 10-point track takes 2 + 80 + 72 bytes.
        for (byte n = 0; n < trackIndex; n++) {
            trackPointCount = readShort();
            skip(trackPointCount * 4 * 2 + (trackPointCount - 1) * 2 * 2 * 2);
        }
        trackPointCount = readShort();
        for (int i = 0; i < trackPointCount * 4; i++)
            trackPoints[i] = readShort();
        for (int i = 0; i < (trackPointCount - 1) * 2 * 2; i++)
            trackControls[i] = readShort();
        closeResource();
    }

    // Cubic Bezier basis weights in 14-bit fixed point for 20 steps.
    private static void initBezier() {
        // t steps by 819, about 1/20 of 16384; each group holds (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and
        // t^3. The first group is 16384, 0, 0, 0.
        int t = 0;
        for (int i = 0; i < 80; i += 4) {
            bezierWeights[i] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
            bezierWeights[i + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
            bezierWeights[i + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
            bezierWeights[i + 3] = (t * t >> 14) * t >> 14;
            t += 819;
        }
    }

    private void loadTables() {
        // 129 angle bytes and 512 sine values read from /22 at byte 598.
        angleTable = new byte[129];
        sineTable = new short[512];
        openResource("/22", 598);
        readFully(angleTable);
        readShorts(sineTable);
        closeResource();
    }

    private void loadBlockMap(byte trackIndex) {
        // Each track takes 32 × 16 = 512 bytes.
        openResource("/23", trackIndex * 32 * 16);
        readFully(blockMap);
        closeResource();
    }

    private void unpackRow(byte[] packed, short[] pixels, int paletteIndex, int count, int sourceOffset, int targetOffset) {
        // Two pixels per byte, high nibble first, through one of the 16-colour palettes. Example:
        // byte 0x3A gives colours 3 and 10 of that palette.
        int paletteBase = paletteIndex * 16;
        int source = sourceOffset >> 1;
        int n = 0;
        int pos = 0;
        while (n < count) {
            int target = targetOffset + n;
            int value = packed[source + pos] & 0xff;
            pixels[target] = this.tilePalette[paletteBase + ((value & 0xff) >> 4)];
            pixels[target + 1] = this.tilePalette[paletteBase + (value & 0xf)];
            n += 2;
            pos++;
        }
    }

    private void loadTiles() {
        // /16 holds 128 colours (8 palettes of 16), /10 a palette number for each of 192 tiles,
        // and /1 the tiles at 4 bytes per 8-pixel row. Any error stops loading and is ignored.
        try {
            DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/16"));
            this.tilePalette = new short[128];
            for (int i = 0; i < 128; i++)
                this.tilePalette[i] = paletteStream.readShort();
            paletteStream.close();
            InputStream paletteIndexStream = getClass().getResourceAsStream("/10");
            byte[] tilePalettes = new byte[192];
            for (int i = 0; i < 192; i++)
                tilePalettes[i] = (byte) paletteIndexStream.read();
            paletteIndexStream.close();
            InputStream pixelStream = getClass().getResourceAsStream("/1");
            this.tiles = new short[192][];
            byte[] row = new byte[4];
            for (int i = 0; i < 192; i++) {
                this.tiles[i] = new short[64];
                byte paletteIndex = tilePalettes[i];
                for (int r = 0; r < 8; r++) {
                    pixelStream.read(row);
                    unpackRow(row, this.tiles[i], paletteIndex, 8, 0, 8 * r);
                }
            }
            pixelStream.close();
            this.tilePalette = null;
            System.gc();
        } catch (Exception exception) {
        }
    }

    private void freeTiles() {
        this.tilePalette = null;
        this.tiles = null;
        System.gc();
    }

    private void reloadTiles() {
        loadTiles();
    }

    // Builds the 77 blocks of a track from the tile layout in "/0", rotating or flipping them as flagged in "/24".
    private void loadBlocks(byte trackIndex) {
        // /0 holds 3200 layout entries, 64 per source block; /24 holds 77 descriptors per track,
        // read into the end of workBuffer.
        try {
            InputStream layoutStream = new Object().getClass().getResourceAsStream("/0");
            DataInputStream layoutData = new DataInputStream(layoutStream);
            for (int i = 0; i < 3200; i++)
                workBuffer[i] = layoutData.readShort();
            layoutData.close();
            InputStream blockStream = new Object().getClass().getResourceAsStream("/24");
            blockStream.skip(trackIndex * 77 * 2);
            DataInputStream blockData = new DataInputStream(blockStream);
            for (int i = 0; i < 77; i++)
                workBuffer[9779 + i] = blockData.readShort();
            blockData.close();
            System.gc();
            blockTiles = new short[4928];
        } catch (IOException exception) {
        }
        for (int i = 0; i < 77; i++) {
            // Descriptor: source block in the high byte, flags in the low byte: 0x80 rotate, 0x40
            // flip vertically, 0x20 flip horizontally, applied in that order.
            short source = (short) (workBuffer[9779 + i] >> 8 & 0xff);
            short flags = (short) (workBuffer[9779 + i] & 0xff);
            for (int n = 0; n < 64; n++)
                this.blockBuffer[n] = workBuffer[n + source * 8 * 8];
            if ((flags & 0x80) != 0)
                rotateBlock(source);
            if ((flags & 0x40) != 0)
                flipBlockVertical();
            if ((flags & 0x20) != 0)
                flipBlockHorizontal();
            for (int n = 0; n < 64; n++)
                blockTiles[i * 8 * 8 + n] = this.blockBuffer[n];
        }
    }

    private void rotateBlock(short source) {
        // Reads straight from the layout in workBuffer, so rotation starts from the unchanged
        // source block. Destination row r, column c takes source row c, column 7 - r; the tile
        // index byte is kept and the shape and transform bits are remapped.
        for (int i = 0; i < 64; i++) {
            short entry = workBuffer[rotateIndex(i) + source * 8 * 8];
            short shape = this.rotateMap[entry & 0x1f];
            short transform = (short) (this.rotateTransform[(entry & 0xe0) >> 5] << 5);
            this.blockBuffer[i] = (short) (entry & 0xff00 | shape | transform);
        }
    }

    private static int rotateIndex(int i) {
        // Example: i = 1 (row 0, column 1) reads 7 - 0 + 8 = 15, source row 1, column 7.
        return 7 - i / 8 + 8 * (i % 8);
    }

    private void flipBlockVertical() {
        // Writes to scratch in workBuffer first, since swapping rows in place would overwrite
        // entries still to be read; the 0x40 transform bit is toggled.
        for (int i = 0; i < 64; i++) {
            short entry = this.blockBuffer[flipVerticalIndex(i)];
            short shape = this.flipVerticalMap[entry & 0x1f];
            workBuffer[3200 + i] = (short) (entry & 0xff00 | shape | ((entry & 0xe0) ^ 0x40));
        }
        for (int i = 0; i < 64; i++)
            this.blockBuffer[i] = workBuffer[3200 + i];
    }

    private static int flipVerticalIndex(int i) {
        return (7 - i / 8) * 8 + i % 8;
    }

    private void flipBlockHorizontal() {
        // Same as the vertical flip but across columns, toggling the 0x20 bit.
        for (int i = 0; i < 64; i++) {
            short entry = this.blockBuffer[flipHorizontalIndex(i)];
            short shape = this.flipHorizontalMap[entry & 0x1f];
            workBuffer[3200 + i] = (short) (entry & 0xff00 | shape | ((entry & 0xe0) ^ 0x20));
        }
        for (int i = 0; i < 64; i++)
            this.blockBuffer[i] = workBuffer[3200 + i];
    }

    private static int flipHorizontalIndex(int i) {
        return i / 8 * 8 + 7 - i % 8;
    }

    private void paintProgress(Graphics graphics) {
        // Progress counts finished initialization steps: 5 - initSteps + 1 of 6.
        screen.drawImage(this.loadingImage, 0, 0, 20);
        drawProgress(graphics, instance.getText(6), 5 - this.initSteps + 1, 6);
    }

    private static void drawProgress(Graphics graphics, String text, int done, int total) {
        // Text anchored at its left bottom, with a bar after it filled done/total of its width.
        graphics.setColor(5592405);
        graphics.fillRect(0, 200, 128, -72);
        graphics.setColor(0);
        graphics.fillRect(0, 200, 128, 1);
        instance.drawText(graphics, text, 2, 170, 36);
        int barX = 2 + instance.stringWidth(text) + 2;
        int barWidth = 126 - barX;
        int fill = done * barWidth / total;
        graphics.setColor(0);
        graphics.fillRect(barX, 161, barWidth, 6);
        graphics.setColor(16711680);
        graphics.fillRect(barX + 1, 162, fill - 2, 4);
    }

    private static void drawShadowText(String text, Graphics graphics, int color, short y) {
        // A red copy 2 pixels right and down sits under the coloured text; anchor 17 is HCENTER |
        // TOP.
        instance.setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
        instance.textColor = 16711680;
        instance.drawText(graphics, text, 66, y + 9, 17);
        instance.textColor = color;
        instance.drawText(graphics, text, 64, y + 7, 17);
    }

    private void updatePause() {
        // The left soft key opens the pause box. While open, select, 5 or the left soft key
        // confirm, quitting to the menu when row 1 is selected; the right soft key resumes; up and
        // down pick the row.
        if (pauseState == 0) {
            if ((instance.keysPressed & 0x10000000) != 0) {
                pauseState = -1;
                pauseSelection = 0;
                stopSounds();
                return;
            }
        } else if ((instance.keysPressed & 0x10000030) != 0) {
            pauseState = 0;
            if (pauseSelection != 0) {
                nextState = 11;
                loadTarget = 1;
                return;
            }
        } else {
            if ((instance.keysPressed & 0x20000000) != 0) {
                pauseState = 0;
                return;
            }
            if ((instance.keysPressed & 1) != 0 && pauseSelection != 0) {
                pauseSelection = 0;
                return;
            }
            if ((instance.keysPressed & 2) != 0 && pauseSelection != 1)
                pauseSelection = 1;
        }
    }

    private void unlockNext() {
        // Unlocks the next track when it is still locked and shows the unlock message; otherwise a
        // championship goes to the points table and other modes to the menu.
        frameCounter = 0;
        if (track < 6 && this.unlockedTracks[track + 1] == 0) {
            this.unlockedTracks[track + 1] = 1;
            saveSettings();
            state = 5;
            return;
        }
        if (gameMode == 2) {
            championshipStage = 1;
            state = 9;
            return;
        }
        state = 11;
        loadTarget = 1;
    }

    private void loadGraphics() {
        reloadTiles();
    }

    private void loadBackgrounds(int trackIndex) {
        // Loads only when missing; the track image is loaded only alongside it and when trackIndex
        // names a track.
        if (this.screenBackground == null) {
            this.screenBackground = loadImage("/15");
            if (this.trackImage == null && trackIndex >= 0)
                this.trackImage = loadImage(this.trackImageFiles[1][trackIndex]);
        }
    }

    private void freeBackgrounds() {
        this.screenBackground = null;
        this.trackImage = null;
        System.gc();
    }

    private void freeGraphics() {
        freeTiles();
    }

    private void loadRace() {
        // Builds the race: track data, HUD and rider sprite sets, their palettes from /17 at
        // offsets 192 and 0, rider palette indices, soft keys from HUD frame 17 with palette index
        // 1, and bar images.
        track = selectedTrack;
        loadTrack(track);
        gc();
        clearSprites();
        this.hudSprites = addSpriteSet("/14");
        this.riderSprites = addSpriteSet("/12");
        loadSprites();
        this.hudPalette = addPalette("/17", 192);
        this.riderPalette = addPalette("/17", 0);
        loadPalettes();
        this.riderPalettes = new int[6];
        this.riderPalettes[0] = 0;
        this.riderPalettes[1] = 3;
        this.riderPalettes[2] = 2;
        this.riderPalettes[3] = 3;
        this.riderPalettes[4] = 2;
        this.riderPalettes[5] = 1;
        setSoftKeySprites(this.hudSprites, this.hudSprites, 1, 17);
        System.gc();
        this.hudBar = loadImage("/9");
        this.speedBar = loadImage("/11");
        System.gc();
        System.gc();
    }

    private void unloadRace() {
        // Drops sprites and HUD images; tiles and backgrounds are freed separately.
        gc();
        clearSprites();
        System.gc();
        this.hudBar = null;
        this.speedBar = null;
        this.riderPalettes = null;
        System.gc();
        System.gc();
    }

    private byte updateGame() {
        // A queued state change replaces this frame's counter increment.
        if (nextState != 0) {
            setState(nextState);
            nextState = 0;
        } else if (pauseState == 0) {
            frameCounter++;
            if (frameCounter == 0)
                frameCounter = 5000;
        }
        if (state == 4) {
            // Race logic starts after 30 frames, while the lights show; before that only a pause
            // from hideNotify is handled.
            if (frameCounter > 30) {
                updatePause();
                if (pauseState == 0) {
                    setSoftKeys(this.softKeyFrames[3], this.softKeyFrames[0]);
                    updateRace();
                } else {
                    setSoftKeys(this.softKeyFrames[1], this.softKeyFrames[2]);
                }
            } else if (pauseState != 0) {
                setSoftKeys(this.softKeyFrames[1], this.softKeyFrames[2]);
                updatePause();
            } else {
                setSoftKeys(this.softKeyFrames[3], this.softKeyFrames[0]);
            }
            // The HUD is marked for redraw every fourth frame.
            if (this.hudCounter == 0) {
                this.hudCounter = 4;
                this.hudDirty = true;
            }
            this.hudCounter--;
        } else if (state == 9) {
            // Results: select moves on.
            if ((instance.keysPressed & 0x10000030) != 0) {
                stopSounds();
                nextState = 127;
            }
        } else if (state == 3) {
            updateTrackIntro();
        } else if (state != 8 && state != 5 && state != 7 || frameCounter <= 3) {
            if (state == 11) {
                if (!loaded) {
                    updateLoading();
                } else {
                    loaded = false;
                    if (loadTarget == 1)
                        return 2;
                    nextState = 127;
                }
            }
        } else if ((instance.keysPressed & 0x10000030) != 0) {
            nextState = 127;
        }
        return 0;
    }

    // Slot 0 is a key press and slot 2 a key release; keyStates[slot + 1] latches presses until read.
    private void handleKey(int keyCode, int slot) {
        // Directions come from the arrow codes or the digits 2, 4, 6 and 8 (codes 50-56); -6 and
        // -7 are the soft keys and -5 select. Other keys are ignored.
        int bit;
        switch (keyCode) {
            case -7:
                bit = 536870912;
                break;
            case -6:
                bit = 268435456;
                break;
            case -5:
                bit = 16;
                break;
            case -4:
            case 54:
                bit = 8;
                break;
            case -3:
            case 52:
                bit = 4;
                break;
            case -2:
            case 56:
                bit = 2;
                break;
            case -1:
            case 50:
                bit = 1;
                break;
            case 53:
                bit = 32;
                break;
            case 55:
                bit = 64;
                break;
            case 57:
                bit = 128;
                break;
            default:
                return;
        }
        // A press sets the held and latched bits and cancels a pending release; a release sets the
        // release bit that readKeys applies. Runs under the lock shared with readKeys and the
        // notify methods.
        synchronized (this) {
            this.keyStates[slot] |= bit;
            this.keyStates[slot + 1] |= bit;
            this.keyStates[slot + 2] &= ~bit;
        }
    }

    private void initSplash() {
        // Shows the logo first, with input blocked for 9 seconds.
        this.logoImage = loadImage("/21");
        setSplashStep(3, 9000);
        this.splashReload = false;
        this.splashTicks = 0;
        System.gc();
    }

    private void setSplashStep(int step, int delay) {
        this.splashStep = step;
        blockInput(delay);
    }

    private void freeSplash() {
        gc();
        clearSprites();
        this.splashImage = null;
        this.logoImage = null;
        System.gc();
    }

    private byte updateSplash() {
        // Step 3 shows the logo; after 12 updates, once input is allowed or a key is pressed, it
        // moves to 4, which sets step 1 with input blocked 6 seconds. Step 1 opens the menu once,
        // then waits the same way before 2 and 0, which returns 2 to enter the menu.
        switch (this.splashStep) {
            case 0:
                this.inputEnabled = true;
                return 2;
            case 1:
            case 3:
                // The first two updates queue sound 0, then load all sounds and the splash image;
                // splashTicks keeps counting across steps, so step 1 acts on its first update.
                if (this.splashTicks == 0) {
                    queueSound(0);
                    break;
                }
                if (this.splashTicks == 1) {
                    instance.loadSounds();
                    this.splashImage = loadImage("/18");
                    break;
                }
                if (this.splashTicks > 12) {
                    if (this.splashReload) {
                        stopSounds();
                        clearSprites();
                        freeSplash();
                        openMenu();
                        this.splashReload = false;
                    }
                    // Advances when input is enabled, or when any direction, select, 5 or soft key
                    // is pressed.
                    if (!this.inputEnabled && (this.keysPressed & 0x3000003f) == 0)
                        break;
                    this.splashStep++;
                }
                break;
            case 2:
                setSplashStep(0, 0);
                break;
            case 4:
                setSplashStep(1, 6000);
                this.splashReload = true;
                break;
            default:
                break;
        }
        this.splashTicks++;
        return 0;
    }

    private void paintSplash(Graphics graphics) {
        // Steps 1-2 show the splash image bottom-centred with the loading text at the bottom right
        // (anchor 40 is RIGHT | BOTTOM); steps 3-4 show the logo.
        graphics.setClip(0, 0, 128, 128);
        switch (this.splashStep) {
            case 1:
            case 2:
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, 128 - this.splashImage.getWidth() >> 1, 128 - this.splashImage.getHeight(), 0);
                    setFont(graphics, 64, Integer.MIN_VALUE, -2147483641, 16777215, 0);
                    drawText(graphics, getText(6), 128, 119, 40);
                    return;
                }
                return;
            case 3:
            case 4:
                graphics.drawImage(this.logoImage, 128 - this.logoImage.getWidth() >> 1, 128 - this.logoImage.getHeight(), 0);
                return;
            default:
                return;
        }
    }

    final int randomInt(int max) {
        // Returns 0 to max inclusive, from the absolute value of a random int.
        int value;
        if ((value = this.random.nextInt()) < 0)
            value = -value;
        return value % (max + 1);
    }

    public RaceCanvas(CTmidlet midlet) {
        // settings has room for the 113 saved bytes plus six session bytes; keyStates holds the
        // key latches.
        this.settings = new byte[119];
        this.keyStates = new int[5];
        instance = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.repaintPending = false;
        this.fullRepaint = false;
        this.forcedRepaints = 0;
        this.quit = false;
        this.paused = false;
        this.initializing = true;
        // init does all startup here, since initializing is true; run's own init call then returns
        // at once.
        if (!init()) {
            instance = null;
            return;
        }
    }

    private boolean init() {
        // Order matters: settings before sound, since updateSound reads them; sprite headers
        // before any set is registered; texts before any screen text.
        if (this.initializing) {
            System.gc();
            this.inputEnabled = true;
            this.random = new Random(System.currentTimeMillis());
            loadSettings();
            if (!hasValidSettings())
                resetSettings();
            instance.initSound();
            readSpriteHeaders();
            loadTexts();
            // Frame times are milliseconds shifted left 16.
            this.nextFrameTime = System.currentTimeMillis() << 16;
            this.tick = 0;
            this.display.setCurrent(this);
            try {
                // Backlight on at full level.
                DeviceControl.setLights(0, 100);
            } catch (Exception exception) {
            }
            // Requests a first paint.
            this.repaintPending = true;
            repaint(0, 0, 128, 128);
            loadRaceData();
            initSplash();
            // Starts in splash mode.
            this.mode = 3;
            System.gc();
            this.initializing = false;
        }
        return true;
    }

    public final void run() {
        // Each pass: read keys, update the current mode, apply vibration and sound, repaint and
        // wait for paint, then wait for the frame time.
        if (!init())
            return;
        while (!this.quit) {
            readKeys();
            switch (this.mode) {
                case 1:
                    // Menu returns 1 to quit and 3 to enter the game.
                    switch (updateMenu()) {
                        case 1:
                            this.quit = true;
                            closeMenu();
                            break;
                        case 3:
                            this.mode = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (updateGame()) {
                        case 2:
                            this.mode = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Splash done: switch to the menu and queue a state advance for when game mode
                    // starts.
                    switch (updateSplash()) {
                        case 2:
                            this.mode = 1;
                            nextState = 127;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (this.vibraDuration != 0) {
                try {
                    DeviceControl.startVibra(100, this.vibraDuration);
                } catch (Exception exception) {
                }
                this.vibraDuration = 0;
            }
            instance.updateSound();
            instance.repaintPending = true;
            instance.repaint(0, 0, 128, 128);
            // Yields until paint clears repaintPending, or until the canvas is hidden, so logic
            // never runs ahead of drawing.
            do {
                Thread.yield();
            } while (instance.repaintPending && !instance.paused);
            this.tick++;
            // Ends an input block from blockInput once its time has passed.
            if (!this.inputEnabled && System.currentTimeMillis() >= this.inputBlockedUntil)
                this.inputEnabled = true;
            System.gc();
            try {
                Thread.sleep(1L);
            } catch (Exception exception) {
            }
            // Frame times are kept in milliseconds shifted left by 16 bits.
            long now;
            // Busy-waits until the frame's target time.
            do {
                now = System.currentTimeMillis() << 16;
            } while (this.nextFrameTime > now);
            long late;
            // Half of any lateness, capped at 1813162 (about 27.7 ms shifted), is added to an 83
            // ms frame (5439488 is 83 << 16). Example: a frame reached 10 ms late sets the next
            // target 88 ms after now.
            if ((late = now - this.nextFrameTime >> 1) > 1813162L)
                late = 1813162L;
            this.nextFrameTime = late + now + 5439488L;
        }
        // After quitting: stop sounds and switch the backlight off.
        stopSounds();
        try {
            DeviceControl.setLights(0, 0);
        } catch (Exception exception) {
        }
    }

    protected final void paint(Graphics graphics) {
        // Paints only when the loop asked; forcedRepaints left by showNotify turn the next paints
        // into full repaints.
        if (!this.initializing) {
            if (this.forcedRepaints > 0) {
                this.forcedRepaints--;
                this.repaintPending = true;
                this.fullRepaint = true;
            }
            if (this.repaintPending) {
                if (this.mode == 2) {
                    paintGame(graphics);
                    drawSoftKeys(graphics);
                }
                if (this.mode == 1)
                    paintMenu(graphics);
                if (this.mode == 3)
                    paintSplash(graphics);
            }
        }
        // Clearing these releases the run loop's wait.
        this.repaintPending = false;
        this.fullRepaint = false;
    }

    protected final synchronized void hideNotify() {
        // Pauses once: stops sound, clears keys, and during a race opens the pause box with
        // pauseState 127.
        if (!this.paused && !this.quit && !this.initializing) {
            this.paused = true;
            System.gc();
            pauseSound();
            this.keysHeld = 0;
            this.keysPressed = 0;
            for (int i = 0; i < 5; i++)
                this.keyStates[i] = 0;
            if (state == 4) {
                pauseState = 127;
                pauseSelection = 0;
            }
        }
    }

    protected final synchronized void showNotify() {
        // Resumes with three full repaints, and the frame clock restarts from now so the loop does
        // not try to catch up.
        if (this.paused && !this.quit && !this.initializing) {
            this.paused = false;
            System.gc();
            this.forcedRepaints = 3;
            this.nextFrameTime = System.currentTimeMillis() << 16;
            resumeSound();
        }
    }

    private void readKeys() {
        synchronized (this) {
            // keysPressed reports presses latched since the last read; keys released since then
            // leave keysHeld only after this read, so a tap within one frame still shows as held
            // once.
            this.keysPressed = this.keyStates[1];
            this.keysHeld = this.keyStates[0];
            this.keyStates[1] &= ~this.keyStates[0];
            this.keyStates[0] &= ~this.keyStates[2];
            this.keyStates[2] = 0;
        }
        // Opposite directions held together cancel.
        if ((this.keysHeld & 0xc) == 12)
            this.keysHeld &= ~0xc;
        if ((this.keysHeld & 3) == 3)
            this.keysHeld &= ~3;
    }

    protected final void keyPressed(int keyCode) {
        if (!this.paused && !this.quit && !this.initializing)
            handleKey(keyCode, 0);
    }

    protected final void keyReleased(int keyCode) {
        if (!this.paused && !this.quit && !this.initializing)
            handleKey(keyCode, 2);
    }

    private void blockInput(int milliseconds) {
        // Disables input; the run loop re-enables it once milliseconds have passed.
        this.inputBlockedUntil = System.currentTimeMillis() + milliseconds;
        this.inputEnabled = false;
    }

    final void vibrate(int duration) {
        // settings[5] must be nonzero; the run loop starts the vibration.
        if (instance.settings[5] != 0)
            this.vibraDuration = duration;
    }

    private boolean hasValidSettings() {
        // The first four settings bytes, read little-endian, must equal the check value written by
        // resetSettings.
        int magic = this.settings[0] & 0xff | (this.settings[1] & 0xff) << 8 | (this.settings[2] & 0xff) << 16 | (this.settings[3] & 0xff) << 24;
        if (magic == 1179848720)
            return true;
        return false;
    }
}
