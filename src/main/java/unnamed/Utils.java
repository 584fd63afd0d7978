/*
 * Holds the game's shared state in static fields and runs loading, racing, menus, storage and
 * sound over it. advanceLoadStep is called until it returns true; it builds the 256 tile images
 * and the thumbnail records. canvas and midlet must be set before that, and enterMenu must
 * allocate the widget slots before any show method runs. Menu screens are built by show methods
 * that fill menuLabels and menuActions and add animated widgets; key presses pass through
 * handleKeyEvent into handleCommand, and tick calls startRace once pendingAction is -12 and the
 * fade to black completes. A race runs updateRace and paint once per frame over the 64x64 mapTiles
 * grid, records the key mask with the run-length bit writer in modes 4 and 5, and ends through
 * finishRace, the closing wipe and endTransition back into the menus. RecordStore helpers keep
 * tracks, thumbnails, key bindings and settings, each in a store of its own with the data in
 * record 1.
 */
package unnamed;

import com.carbello.superbuggies.SuperBuggies;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Utils {
	/**
	 * Camera position in map pixels. paint uses cameraX & 15 as the scroll inside a tile and
	 * cameraX >> 4 as the tile column; updateRace eases both values toward buggy 0.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	/**
	 * Indexes into buggies, kept sorted by ascending y in updateRace. paint draws buggies in this
	 * order, so a buggy lower on screen covers one above it.
	 */
	public static byte[] drawOrder;
	/**
	 * One 16x16 image per tile value (a mapTiles byte & 255). updateRace swaps entries every frame
	 * to animate tiles, and isTileBlocked compares one entry against animFrames.
	 */
	public static Image[] tileImages;
	/**
	 * Frames cut from the anims strip, followed by three extra slots filled from tileImages 147,
	 * 163 and 179.
	 */
	public static Image[] animFrames;
	/**
	 * 64x64 tile map stored row by row, so a cell's index is row * 64 + column. loadThumbnails
	 * also uses it as a scratch buffer.
	 */
	public static byte[] mapTiles;
	/**
	 * Four image slots. Slot 0 holds the style preview, slot 1 the swatch strip in the style
	 * editor, and slots 1 to 3 the rival styles during race setup.
	 */
	public static Image[] thumbnails;
	public static Image shadowImage;
	public static Image digitsImage;
	public static Image hudImage;
	public static Image trackBackground;
	public static Image mapDotsImage;
	public static Image explosionImage;
	public static Buggy[] buggies;
	public static int boxCount;
	/**
	 * Five ints per box as loadTrack fills them: the first byte read, then x1, y1, x2, y2, where
	 * x2 = x + width and y2 = y + height.
	 */
	public static int[] boxes;
	public static int segmentCount;
	public static int lapLength;
	/**
	 * Used two ways. During load step 0 it holds 256 tile descriptors, which are then dropped.
	 * After loadTrack it holds triples of x, y and cumulative path distance, ending back at the
	 * start point.
	 */
	public static short[] trackData;
	public static int startSlot;
	/**
	 * Four start slots stored as x, y pixel pairs. A negated x marks a slot already taken;
	 * startRace makes all of them positive again when a track is reused.
	 */
	public static int[] startPositions;
	public static int startHeading;
	/**
	 * Progress of advanceLoadStep; it must start at 0 for loading to run all stages.
	 */
	public static int stepCounter = 0;
	/**
	 * Rises once per unpaused updateRace call and once per menu tick. The countdown, the tile
	 * animations and the rotation of the active buggy all derive from it; startRace resets it.
	 */
	public static int frameCounter;
	/**
	 * Race time in frames. It counts only while the race runs and the player has not finished;
	 * splitTime turns it into display digits through toPercent.
	 */
	public static int score;
	/**
	 * Result rank set by finishRace: 0 is a new record, and any value below 5 shows a rank and
	 * asks for a name. It is -1 during a race.
	 */
	public static int rank;
	public static boolean transitioning;
	/**
	 * 1 while the map tiles are being restored at race start, 2 during the closing wipe after a
	 * race.
	 */
	public static int transitionPhase;
	public static int transitionIndex;
	public static byte[] shuffledTiles;
	public static byte[] shuffleOrder;
	public static int gameMode;
	public static int lastGameMode;
	public static int menuIndex = 0;
	public static int selectedTrack;
	public static int selectedStyle = 0;
	public static int selectedChallenge = 0;
	public static Track challengeTrack;
	public static Track currentTrack;
	public static int recordTime;
	public static boolean raceStarted;
	public static boolean playerFinished;
	public static boolean raceEnded;
	public static boolean quitRequested;
	public static int previousScore;
	public static int bestLap;
	public static boolean hasRivals;
	public static boolean backdropDrawn;
	/**
	 * HUD digits as last drawn, 14 entries: 0 to 5 race time, 6 position, 7 lap, 8 to 13 best lap.
	 * displayBuffer holds the values for the current frame.
	 */
	public static byte[] lastDisplay;
	public static byte[] displayBuffer;
	/**
	 * Number of rivals with more progress than the player, so 0 means leading. paint changes it
	 * only after a delay.
	 */
	public static byte position;
	public static int positionTimer;
	/**
	 * Top-left corner of each buggy's 4x4 mini-map dot on the previous frame, kept so paint can
	 * erase it.
	 */
	public static int[] markerX;
	public static int[] markerY;
	/**
	 * Scale of the finish glyph after the player finishes. It starts at 1024; paint shrinks it,
	 * and updateRace ends the race once it is negative.
	 */
	public static int finishScale;
	public static int lastCountdown;
	public static int wrongWayTimer;
	public static boolean replayMode;
	public static SpriteRenderer renderer;
	public static final int[] frameOffsets = {
			0,
			1,
			2,
			1 };
	/**
	 * Thirty fixed slots allocated by enterMenu; a null entry marks a free slot.
	 */
	public static Widget[] widgets;
	/**
	 * Raised by addWidget and lowered by onWidgetDone. Key navigation and arrow actions wait while
	 * it is non-zero.
	 */
	public static int widgetCount = 0;
	/**
	 * Lowered by removeWidget. tick and key handling wait until it reaches zero.
	 */
	public static int pendingWidgets = 0;
	public static boolean widgetsDirty = false;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font largeFont;
	public static Font headerFont;
	public static Font captionFont;
	public static Font bodyFont;
	public static Font footerFont;
	public static int menuSelection = 0;
	public static Widget focusedWidget;
	public static Widget textWidget;
	/**
	 * Id of the current menu screen, always negative. Show methods set it last; several of them
	 * compare the old value first to decide whether to rebuild their widgets or only update them.
	 */
	public static int menuState = -1;
	/**
	 * Command the left soft key (code -6) sends to handleCommand; 0 means the key does nothing.
	 */
	public static int softkeyMode;
	/**
	 * Reused by each screen: the track id in the best-times list, the edited part in the style
	 * editor, the credits page, 1234 while waiting for a new key binding, and the screen that
	 * opened the challenge list.
	 */
	public static int lastAction;
	public static int keyEditSlot;
	public static Style selectedStyleObj;
	/**
	 * -12 queues a race start and -7 queues quitting. tick carries out the action after the fade
	 * to black.
	 */
	public static int pendingAction = 0;
	public static int unusedCounter = 0;
	public static Track[][][] trackTable;
	/**
	 * Parallel arrays of item labels and their command values, read by createMenuItemsAt.
	 */
	public static String[] menuLabels;
	public static int[] menuActions;
	public static String textInput;
	/**
	 * Multi-tap state: the last key, when it was pressed, which letter of its slice is showing,
	 * and whether the next press starts a new character.
	 */
	public static int lastKey;
	public static long lastKeyTime;
	public static int keyCycle;
	public static boolean keyFresh;
	/**
	 * 1 is letter entry by multi-tap, 2 is digit entry.
	 */
	public static int textMode;
	/**
	 * Current menu background colours, moved step by step by fadeBackground.
	 */
	public static int bgColor1 = 0;
	public static int bgColor2 = 0;
	/**
	 * In mode 6 each non-null entry joins the race as a rival; in startRace a count of opponents
	 * is taken only from entries marked finished.
	 */
	public static Buggy[] trackSlots;
	/**
	 * Resource path mapped to its full contents, filled by openResource.
	 */
	public static Hashtable resourceCache = null;
	public static Hashtable pendingCache = null;
	public static Random rng = new Random();
	/**
	 * Lookup table for isqrt. Index 0 is 0, which ends the digit loop; index k holds 100 to the
	 * power k - 1.
	 */
	public static final int[] powersOfTen = {
			0,
			1,
			100,
			10000,
			1000000 };
	/**
	 * Offset pairs returned by getTileShape. The arrays are shared, so a caller must not change
	 * them.
	 */
	public static final byte[] offsetDownRight = {
			16,
			16 };
	public static final byte[] offsetUpLeft = {
			-16,
			-16 };
	public static final byte[] offsetUpRight = {
			16,
			-16 };
	public static final byte[] offsetDownLeft = {
			-16,
			16 };
	public static final byte[] offsetRightUpSmall = {
			16,
			-8 };
	public static final byte[] offsetLeftUpSmall = {
			-16,
			-8 };
	public static final byte[] offsetUpLeftSmall = {
			-8,
			-16 };
	public static final byte[] offsetDownRightSmall = {
			8,
			16 };
	public static final byte[] offsetDownLeftSmall = {
			-8,
			16 };
	public static final byte[] offsetUpRightSmall = {
			8,
			-16 };
	public static final byte[] offsetLeftDownSmall = {
			-16,
			8 };
	public static final byte[] offsetRightDownSmall = {
			16,
			8 };
	public static final byte[] offsetUp = {
			0,
			-16 };
	public static final byte[] offsetDown = {
			0,
			16 };
	public static final byte[] offsetRight = {
			16,
			0 };
	public static final byte[] offsetLeft = {
			-16,
			0 };
	public static final byte[] offsetNone = {
			0,
			0 };
	/**
	 * Reader state: the bytes being decoded, the number of value bits per byte, repeats left of
	 * the current value, and the read position.
	 */
	public static byte[] bitSource;
	public static int bitShift;
	public static int bitsLeft;
	public static int bitIndex;
	public static int bitSourceLength;
	public static byte currentBits;
	public static byte bitMask;
	public static byte bitInverseMask;
	/**
	 * Writer state: the output buffer and the run being counted (value outBits, length
	 * outBitCount) until flushByte stores it.
	 */
	public static byte[] bitOutput;
	public static int bitOutShift;
	public static byte outBits;
	public static int outBitCount;
	public static int outBitMax;
	public static int outCapacity;
	public static int outLength;
	public static byte outBitInverseMask;
	/**
	 * Scratch digits for formatTime.
	 */
	public static final byte[] timeDigits = {
			0,
			0,
			0,
			0,
			0,
			0 };
	/**
	 * Place values splitTime subtracts in turn, largest first.
	 */
	public static final int[] timeDivisors = {
			60000,
			6000,
			1000,
			100,
			10,
			1 };
	/**
	 * Cached by getTrackIds and getTrackNames and never refreshed afterwards.
	 */
	private static int[] trackIds;
	private static String[] trackNames;
	/**
	 * Sound id (an Integer) mapped to its Sound object, filled by loadSounds.
	 */
	public static Hashtable soundCache = null;
	public static boolean firstRun = true;
	public static boolean soundOn;
	/**
	 * Key codes for turn left, turn right and brake. 9999 means the default key.
	 */
	public static int[] keyBindings;
	/**
	 * Each glyph is a list of rectangles, four bytes each: left, top, right, bottom, in units
	 * drawGlyph scales by scale/256. drawGlyph uses glyphs 0 to 3 for the countdown and glyph 4 at
	 * the finish.
	 */
	public static final byte[][] digitGlyphs = {
			{
					-34,
					-17,
					-4,
					-11,
					-34,
					-11,
					-22,
					13,
					-22,
					7,
					-4,
					13,
					-16,
					-5,
					-4,
					7,
					2,
					-17,
					32,
					-11,
					2,
					-11,
					14,
					7,
					20,
					-11,
					32,
					7,
					2,
					7,
					32,
					13 },
			{
					-19,
					-31,
					17,
					-19,
					-7,
					-19,
					17,
					29 },
			{
					-29,
					-31,
					31,
					-19,
					7,
					-19,
					31,
					5,
					-29,
					-7,
					7,
					5,
					-29,
					5,
					-5,
					29,
					-5,
					17,
					31,
					29 },
			{
					-29,
					-31,
					31,
					-19,
					7,
					-19,
					31,
					17,
					-17,
					-7,
					7,
					5,
					-29,
					17,
					31,
					29 },
			{
					-50,
					-8,
					-32,
					-5,
					-29,
					-8,
					-23,
					7,
					-20,
					-8,
					-2,
					-5,
					1,
					-8,
					7,
					7,
					10,
					-8,
					28,
					-5,
					31,
					-8,
					37,
					7,
					43,
					-8,
					49,
					7,
					-50,
					-5,
					-44,
					7,
					-20,
					-5,
					-14,
					7,
					-8,
					-5,
					-2,
					7,
					10,
					-5,
					16,
					1,
					-44,
					-2,
					-35,
					1,
					16,
					-2,
					28,
					1,
					37,
					-2,
					43,
					1,
					22,
					1,
					28,
					7,
					10,
					4,
					22,
					7 } };

	/**
	 * Evaluates to true. setTileAnim and the HUD position drawing test it.
	 */
	public static final boolean timeLabelEnabled = "Time to beat:"
			.equals("Time to beat:");

	public static final short[] circleVertices = {
			255,
			0,
			235,
			-97,
			180,
			-180,
			97,
			-235,
			0,
			-255,
			-97,
			-235,
			-180,
			-180,
			-235,
			-97,
			-255,
			0,
			-235,
			97,
			-180,
			180,
			-97,
			235,
			0,
			255,
			97,
			235,
			180,
			180,
			235,
			97 };
	public static final byte[] cornerOffsets = {
			-6,
			6,
			6,
			-6 };
	/**
	 * Both must be set before loading or any race or menu code runs; openResource and several
	 * screens read canvas.
	 */
	public static GameCanvas canvas;
	public static SuperBuggies midlet;

	/**
	 * Runs one loading stage per call and returns true only on the call after the last stage, so a
	 * caller loops until it gets true. Call 0 builds tileImages and animFrames; call 1 prepares
	 * buggy, style and track state and allocates mapTiles and the thumbnail slots; call 2 writes
	 * missing thumbnail records; the fourth call returns true. stepCounter rises on every call,
	 * and an exception in stage 0 is caught, so loading still moves on.
	 */
	public static boolean advanceLoadStep() {
		boolean z = false;
		switch (stepCounter) {
		case 0: {
			Image image = loadImage("tiles_4lined_crushed");
			try {
				// /tbd.bin holds 256 two-byte big-endian tile descriptors, one per tile value. The
				// low 8 bits pick a cell of the sheet, bits 256 and 512 become the last drawTile
				// argument, and bits 1024, 2048 and 4096 ask for one of the three base tiles to be
				// drawn underneath.
				InputStream stream = openResource("/tbd.bin");
				trackData = new short[256];
				for (int i4 = 0; i4 < 256; i4++) {
					trackData[i4] = (short) readInt(stream, 2);
				}
				stream.close();
				tileImages = new Image[256];
				createRenderer(Image.createImage(16, 16).getGraphics());
				// The three base tiles are the sheet cells named by descriptors 70, 86 and 100.
				// Each is drawn into a 16x16 image and then copied with Image.createImage(Image),
				// which gives an immutable image.
				int[] iArr = tileOffset(trackData[70]);
				Image createImage = Image.createImage(16, 16);
				createImage.getGraphics().drawImage(image, iArr[0], iArr[1], 0);
				Image createImage2 = Image.createImage(createImage);
				int[] iArr2 = tileOffset(trackData[86]);
				Image createImage3 = Image.createImage(16, 16);
				createImage3.getGraphics().drawImage(image, iArr2[0], iArr2[1], 0);
				Image createImage4 = Image.createImage(createImage3);
				int[] iArr3 = tileOffset(trackData[100]);
				Image createImage5 = Image.createImage(16, 16);
				createImage5.getGraphics().drawImage(image, iArr3[0], iArr3[1], 0);
				Image createImage6 = Image.createImage(createImage5);
				// Tiles are built in ascending order, and every copy branch reads a lower index (i
				// - 104, i - 1, i - 16, or 71 for tile 87), so the source image already exists
				// when it is copied. A tile whose descriptor equals one of the three base
				// descriptors shares that base image.
				for (int i15 = 0; i15 < 256; i15++) {
					short s = trackData[i15];
					if (tileImages[i15] == null) {
						if (s == trackData[70]) {
							tileImages[i15] = createImage2;
						}
						else if (s == trackData[86]) {
							tileImages[i15] = createImage4;
						}
						else if (s == trackData[100]) {
							tileImages[i15] = createImage6;
						}
						else if (i15 == 104 || i15 == 109 || i15 == 138
								|| i15 == 139 || i15 == 185 || i15 == 188
								|| i15 == 106 || i15 == 107) {
							// For example, tile 188 reuses tile 84's image and tile 104 reuses
							// tile 0's.
							tileImages[i15] = tileImages[i15 - 104];
						}
						else if (i15 == 86 || i15 == 14 || i15 == 15
								|| i15 == 232 || ((i15 & 15) > 13 && i15 < 80)) {
							tileImages[i15] = createImage4;
						}
						else if (i15 == 100 || i15 == 119) {
							tileImages[i15] = createImage6;
						}
						else if (i15 == 145 || i15 == 161 || i15 == 177
								|| i15 == 165 || i15 == 181) {
							tileImages[i15] = tileImages[i15 - 1];
						}
						else if (i15 == 208 || i15 == 209 || i15 == 210) {
							tileImages[i15] = tileImages[i15 - 16];
						}
						else {
							// Any other tile gets a fresh image with the requested base overlays,
							// then its sheet cell drawn through a SpriteRenderer with the two flag
							// bits. Descriptor 0x0305, for example, draws cell 5 with flags 3 and
							// no base.
							int[] iArr5 = tileOffset(s & 255);
							int i17 = iArr5[0];
							int i18 = iArr5[1];
							int i19 = 0;
							if ((s & 256) != 0) {
								i19 |= 1;
							}
							if ((s & 512) != 0) {
								i19 |= 2;
							}
							Image createImage7 = Image.createImage(16, 16);
							Graphics graphics = createImage7.getGraphics();
							SpriteRenderer tileRenderer = createRenderer(graphics);
							// overlay the shared base tiles before drawing the tile itself
							if ((s & 1024) != 0) {
								graphics.drawImage(createImage2, 0, 0, 0);
							}
							if ((s & 2048) != 0) {
								graphics.drawImage(createImage4, 0, 0, 0);
							}
							if ((s & 4096) != 0) {
								graphics.drawImage(createImage6, 0, 0, 0);
							}
							if (i15 == 87) {
								graphics.drawImage(tileImages[71], 0, 0, 0);
							}
							tileRenderer.drawTile(image, i17, i18, 0, i19);
							tileImages[i15] = Image.createImage(createImage7);
						}
					}
				}
				// The field only held descriptors here. Dropping it leaves it free for loadTrack
				// to store the path.
				trackData = null;
				// The anims strip is cut into 16-pixel-wide frames. Frames 0 to 17 are drawn over
				// the base of descriptor 86, frames 18 to 21 over the base of descriptor 70, and
				// later frames over nothing. If the strip is missing, only the three extra slots
				// exist.
				Image image5 = loadImage("anims");
				int i20;
				if (image5 != null) {
					int i21 = image5.getWidth() >> 4;
					animFrames = new Image[i21 + 3];
					for (i20 = 0; i20 < i21; i20++) {
						Image createImage8 = Image.createImage(16, 16);
						Graphics graphics4 = createImage8.getGraphics();
						if (i20 < 18) {
							graphics4.drawImage(createImage4, 0, 0, 0);
						}
						else if (i20 < 22) {
							graphics4.drawImage(createImage2, 0, 0, 0);
						}
						graphics4.drawImage(image5, -(i20 << 4), 0, 0);
						animFrames[i20] = Image.createImage(createImage8);
					}
				}
				else {
					animFrames = new Image[3];
					i20 = 0;
				}
				// the last three frames hold the spectator tiles
				animFrames[i20++] = tileImages[147];
				animFrames[i20++] = tileImages[163];
				animFrames[i20++] = tileImages[179];
				// Tile 255 is a solid fill. startShuffle writes -1 into mapTiles, which paint
				// reads as 255, so hidden cells show this fill until stepShuffle restores them.
				Image createImage9 = Image.createImage(16, 16);
				Graphics graphics5 = createImage9.getGraphics();
				graphics5.setColor(3026478);
				graphics5.fillRect(0, 0, 16, 16);
				tileImages[255] = Image.createImage(createImage9);
				break;
			} catch (Exception unused) {
				break;
			}
		}
		case 1: {
			// Stage 1 runs the Buggy, Style and Track calls before any race or menu uses those
			// classes, then allocates mapTiles and four thumbnail slots.
			Buggy.spinAngle(0);
			Style.invalidate();
			Track.resetAll();
			shadowImage = loadImage("shadow");
			allocateMapBuffer();
			thumbnails = new Image[4];
			break;
		}
		case 2:
			// Stage 2 needs mapTiles from stage 1, because loadThumbnails uses it as a scratch
			// buffer.
			loadThumbnails();
			break;
		default:
			z = true;
			break;
		}
		stepCounter++;
		return z;
	}

	/**
	 * 64 x 64 tiles, one byte each; paint, startShuffle and loadTrack all address it as row * 64 +
	 * column.
	 */
	public static void allocateMapBuffer() {
		mapTiles = new byte[4096];
	}

	/**
	 * Drops the images built by advanceLoadStep. They must be rebuilt before paint or
	 * isTileBlocked runs again.
	 */
	public static void clearImages() {
		tileImages = null;
		animFrames = null;
		shadowImage = null;
	}

	/**
	 * Returns the negated pixel offset of a cell in a sheet 21 cells wide, so drawing the sheet at
	 * that offset into a 16x16 image shows just that cell. For tileId 44: column 44 % 21 = 2, row
	 * 2, result (-32, -32).
	 */
	public static int[] tileOffset(int tileId) {
		int i = tileId % 21;
		int row = (tileId - i) / 21;
		return new int[] {
				-i << 4,
				-row << 4 };
	}

	/**
	 * Sets up a race for gameMode from the menu state and hands the screen to the race. The rival
	 * count depends on the mode: 3 in modes 1 and 2, 1 in mode 5, the number of finished
	 * trackSlots in mode 6, and none otherwise. Track data is loaded only when startPositions is
	 * null; otherwise the previous map is reused, which is how a retry keeps its track. It ends by
	 * starting the opening shuffle and resetting the timers that paint and updateRace read.
	 */
	public static void startRace() {
		clearCurrentTrack();
		canvas.state = 1;
		stopAllSounds();
		frameCounter = 0;
		startSlot = 0;
		hasRivals = false;
		playerFinished = false;
		raceEnded = false;
		raceStarted = false;
		canvas.setPaused(false);
		quitRequested = false;
		backdropDrawn = false;
		finishScale = 1024;
		wrongWayTimer = 0;
		lastDisplay = new byte[14];
		displayBuffer = new byte[lastDisplay.length];
		boolean withRivals = gameMode == 1 || gameMode == 2;
		int opponents = 0;
		if (withRivals) {
			opponents = 3;
			hasRivals = true;
		}
		if (gameMode == 5) {
			opponents = 1;
		}
		if (gameMode == 6) {
			opponents = 0;
			for (int i2 = 0; i2 < trackSlots.length; i2++) {
				Buggy buggy = trackSlots[i2];
				if (buggy != null && buggy.finished) {
					opponents++;
				}
			}
		}
		if (opponents > 0) {
			Style[] styles = new Style[opponents];
			// Rival styles are picked at random, never selectedStyle and never twice. The retry
			// loop only ends if Style.getAll() holds that many styles besides the selected one. In
			// replay mode nothing is re-picked.
			if (!replayMode && (withRivals || gameMode == 6)) {
				Style[] allStyles = Style.getAll();
				int i3 = 0;
				while (i3 < styles.length) {
					boolean z2;
					int randomInt2;
					do {
						randomInt2 = randomInt(allStyles.length);
						z2 = randomInt2 == selectedStyle;
						for (int i4 = 0; i4 < i3; i4++) {
							if (styles[i4] == allStyles[randomInt2]) {
								z2 = true;
							}
						}
					} while (z2);
					styles[i3] = allStyles[randomInt2];
					i3++;
				}
			}
			// A challenge race uses the recorded track and style. If the recording started in the
			// slot startSlot points to, startSlot moves to the next slot so the two do not share
			// a start.
			if (gameMode == 5) {
				selectedTrack = challengeTrack.id;
				if (challengeTrack.startSlot == startSlot) {
					startSlot++;
				}
				styles[0] = challengeTrack.style;
			}
			// Rival i is drawn from thumbnails[i + 1], leaving slot 0 for the player. A slot
			// already filled is not redrawn.
			for (int i5 = 0; i5 < styles.length; i5++) {
				if (thumbnails[i5 + 1] == null) {
					Style.fillPalette(mapTiles, styles[i5]);
					thumbnails[i5 + 1] = Style.getImage();
				}
			}
		}
		Style.releaseCrcTable();
		// Reused start slots still carry the negative marks of the last race; making them positive
		// frees all four again.
		if (startPositions != null) {
			for (int i6 = 0; i6 < startPositions.length; i6++) {
				if (startPositions[i6] < 0) {
					startPositions[i6] = -startPositions[i6];
				}
			}
		}
		else {
			loadTrack(selectedTrack);
		}
		// Slot 0 is the buggy built with type 1. Rivals fill slots 1 and up: new type 2 buggies in
		// modes 1 and 2, the stored trackSlots buggies in mode 6, and a type 3 buggy in mode 5.
		buggies = new Buggy[1 + opponents];
		Buggy buggy2 = new Buggy(1);
		buggies[0] = buggy2;
		// drawOrder starts as 0, 1, 2 and so on; updateRace re-sorts it by y.
		drawOrder = new byte[buggies.length];
		for (int i7 = 0; i7 < buggies.length; i7++) {
			drawOrder[i7] = (byte) i7;
		}
		if (withRivals) {
			for (int i8 = 0; i8 < opponents; i8++) {
				buggies[i8 + 1] = new Buggy(2);
			}
		}
		if (gameMode == 6) {
			int i9 = 0;
			for (int i10 = 0; i10 < trackSlots.length; i10++) {
				buggy2 = trackSlots[i10];
				if (buggy2 != null) {
					buggy2.finished = false;
					buggies[i9 + 1] = buggy2;
					i9++;
				}
			}
		}
		if (gameMode == 5) {
			buggies[1] = new Buggy(3);
		}
		// Start slots are stored as x, y pairs, so slot k begins at index 2k; startSlot picks the
		// slot here. A negated x marks the slot taken.
		int i11 = startSlot << 1;
		buggy2.place(startPositions[i11], startPositions[i11 + 1],
				startHeading, (byte) 0);
		startPositions[i11] = -startPositions[i11];
		// Rivals take the free slots in order. If slot 0 was taken first, the first rival skips it
		// and takes slot 1, marking it. The next rival's scan stops at slot 1 again, skips it and
		// takes slot 2, so each rival lands on the next free slot.
		int i12 = 0;
		for (int i13 = 0; i13 < opponents; i13++) {
			// negative entries are start slots already taken
			while (startPositions[i12 + i12] < 0) {
				i12++;
			}
			buggies[i13 + 1].place(startPositions[i12 + i12],
					startPositions[i12 + i12 + 1], startHeading,
					(byte) (i13 + 1));
			startPositions[i12 + i12] = -startPositions[i12 + i12];
		}
		// Modes 4 and 5 record the player's key mask into a 500-byte run-length buffer, with 3
		// value bits per entry. finishRace turns the buffer into replayData.
		if (gameMode == 4 || gameMode == 5) {
			initBitWriter(500, 3);
		}
		// Markers start off the mini-map, so the first erase in paint clips to nothing visible.
		markerX = new int[buggies.length];
		markerY = new int[buggies.length];
		for (int i14 = 0; i14 < markerX.length; i14++) {
			markerX[i14] = -10;
			markerY[i14] = -10;
		}
		transitioning = false;
		// startShuffle takes the visible 11x11 window from cameraX and cameraY. The camera is
		// therefore moved onto buggy 0 between two non-entity updates before the shuffle hides the
		// window.
		updateRace(false);
		cameraX = buggies[0].getX();
		cameraY = buggies[0].getY();
		updateRace(false);
		startShuffle();
		// The hud image is loaded here and released by paint after its first frame has copied the
		// pieces it needs.
		hudImage = loadImage("hud");
		explosionImage = loadImage("explotion32");
		midlet.setScreen(3);
		// rank -1 holds until finishRace sets it. lastCountdown -1 differs from every countdown
		// value, so the first number shown plays its sound.
		recordTime = 0;
		score = 0;
		rank = -1;
		lastCountdown = -1;
		position = 1;
		positionTimer = 0;
		previousScore = 0;
		bestLap = 0;
		runGc();
	}

	/**
	 * Forgets the current track, the challenge, the loaded track data and the thumbnails, so the
	 * next startRace loads its track afresh.
	 */
	public static void resetRaceState() {
		clearCurrentTrack();
		clearChallenge();
		clearTrackData();
		clearThumbnails();
	}

	public static void clearCurrentTrack() {
		currentTrack = null;
	}

	public static void clearChallenge() {
		challengeTrack = null;
	}

	public static void clearTrackData() {
		boxes = null;
		trackData = null;
		startPositions = null;
	}

	/**
	 * Needs thumbnails to exist; advanceLoadStep allocates it in stage 1.
	 */
	public static void clearThumbnails() {
		for (int i = 0; i < thumbnails.length; i++) {
			thumbnails[i] = null;
		}
	}

	/**
	 * Ends the race. HUD images and buggies are released, and Track.create builds the result whose
	 * rank drives the end screen. In modes 4 and 5 the recorded key runs become its replayData,
	 * which is why toBytes must run before clearBitWriter.
	 */
	public static void finishRace() {
		replayMode = false;
		raceEnded = true;
		digitsImage = null;
		hudImage = null;
		mapDotsImage = null;
		for (int i = 0; i < buggies.length; i++) {
			buggies[i].release();
			buggies[i] = null;
		}
		buggies = null;
		currentTrack = Track.create();
		rank = currentTrack.getRank();
		if (gameMode == 4 || gameMode == 5) {
			currentTrack.replayData = toBytes();
		}
		clearBitWriter();
		canvas.setPaused(false);
	}

	/**
	 * One race frame. With updateEntities false, buggies run their own update and tiles animate,
	 * which startRace uses to settle positions. The player finishing only starts the finishScale
	 * countdown kept in paint.
	 */
	public static void updateRace(boolean updateEntities) {
		// The whole block is skipped once the race has ended or while paused, so the camera,
		// buggies, score and tile animations freeze.
		if (!raceEnded && !canvas.paused) {
			int i2 = buggies[0].getX();
			int y = buggies[0].getY();
			// The camera closes a fifth of the gap each frame: a gap of 100 moves it 20 pixels.
			// Integer division leaves gaps from -4 to 4 unchanged.
			cameraX += (i2 - cameraX) / 5;
			cameraY += (y - cameraY) / 5;
			if (!transitioning) {
				int length = buggies.length;
				for (int i3 = 0; i3 < length; i3++) {
					buggies[i3].update(updateEntities);
				}
				if (raceStarted) {
					// Holds the wall-clock second at which the race started; 0 means the time has
					// not been taken yet.
					if (recordTime == 0) {
						recordTime = currentTimeSeconds();
					}
					// One key-mask entry per frame while the player races. Nothing is recorded
					// after the finish or when no writer was set up.
					if (!playerFinished && bitOutput != null) {
						writeBit((byte) canvas.keyMask);
					}
					// One buggy at a time is set active, in rotation: with 4 buggies, frame 9
					// activates buggy 1.
					int length2 = frameCounter % buggies.length;
					for (int i4 = 0; i4 < length; i4++) {
						if (buggies[i4] != null) {
							buggies[i4].setActive(i4 == length2);
						}
					}
				}
				else if (frameCounter > 130) {
					// Together with paint's countdown, this makes the race begin on the first
					// frame after frame 130, and effect 4 plays then.
					raceStarted = true;
					playEffect((byte) 4);
				}
				if (updateEntities) {
					// sort draw order by y so nearer buggies are drawn last
					boolean swapped;
					do {
						swapped = false;
						for (int i6 = 0; i6 < drawOrder.length - 1; i6++) {
							if (buggies[drawOrder[i6]].y > buggies[drawOrder[i6 + 1]].y) {
								byte b = drawOrder[i6];
								drawOrder[i6] = drawOrder[i6 + 1];
								drawOrder[i6 + 1] = b;
								swapped = true;
							}
						}
					} while (swapped);
				}
				if (gameMode == 6) {
				}
			}
			// Each animated tile takes its frame from a counter slowed to its own speed. Tile 14
			// changes every 7 frames and tile 15 every 4; tiles 46 and 30 change every 5; tiles 47
			// and 31 every 5 but two steps ahead; tiles 78 and 62 every 3. Tiles 30, 31 and 62
			// show their frame only on one step in four.
			int i7 = frameCounter / 7;
			tileImages[14] = getTileAnim(i7, 0);
			int i8 = frameCounter / 4;
			tileImages[15] = getTileAnim(i8, 3);
			int i9 = frameCounter / 5;
			tileImages[46] = getTileAnim(i9, 6);
			tileImages[30] = getSignalFrame(i9, 9);
			int i10 = 2 + (frameCounter / 5);
			tileImages[47] = getTileAnim(i10, 10);
			tileImages[31] = getSignalFrame(i10, 13);
			int i11 = 2 + (frameCounter / 3);
			tileImages[78] = getTileAnim(i11, 14);
			tileImages[62] = getSignalFrame(i11, 17);
			// Every 8 frames, tiles 247 to 250 trade images with animFrames 18 to 21, so each tile
			// flips between two pictures.
			if ((frameCounter & 7) == 0) {
				swapTiles(247, 18);
				swapTiles(248, 19);
				swapTiles(249, 20);
				swapTiles(250, 21);
			}
			setTileAnim(199, frameCounter, 22);
			setTileAnim(200, frameCounter + 2, 23);
			setTileAnim(201, frameCounter + 4, 24);
			setTileAnim(215, frameCounter + 6, 25);
			// The three spectator tiles run on a half-speed counter, offset by 40 and 80 so they
			// do not change together.
			int i12 = frameCounter >> 1;
			updateSpectatorFrame(147, i12);
			updateSpectatorFrame(163, i12 + 40);
			updateSpectatorFrame(179, i12 + 80);
			// On entity updates only. Once the player's buggy reports finished, playerFinished
			// starts the finish zoom in paint; finishRace waits until paint has driven finishScale
			// below 0.
			if (!transitioning && updateEntities) {
				Buggy buggy = buggies[0];
				if (playerFinished) {
					if (finishScale < 0) {
						finishRace();
					}
				}
				else if (buggy.finished) {
					ensureHeaderFont();
					playerFinished = true;
					if (gameMode == 6) {
					}
				}
				// score counts race frames from the start signal until the player finishes; it is
				// the time shown on the HUD.
				if (!playerFinished && raceStarted) {
					score++;
				}
			}
		}
		// The shuffle and the wipe advance even while paused or after the race has ended, since
		// the wipe is what leaves the end screen.
		if (transitioning) {
			stepShuffle();
		}
		if (!canvas.paused) {
			frameCounter++;
		}
		// A # press takes effect only on an entity update before the finish. The race is ended
		// without the end screen and the main menu is shown.
		if (quitRequested && updateEntities && !playerFinished) {
			finishRace();
			enterMenu();
			showMainMenu();
		}
	}

	/**
	 * frameOffsets gives a 0, 1, 2, 1 ping-pong over three frames starting at base.
	 */
	public static Image getTileAnim(int step, int base) {
		return animFrames[base + frameOffsets[step & 3]];
	}

	/**
	 * Shows animFrames[frame] on one step in four (step & 3 == 2) and the image of tileImages[86]
	 * on the other three.
	 */
	public static Image getSignalFrame(int step, int frame) {
		if ((step & 3) != 2) {
			return tileImages[86];
		}
		return animFrames[frame];
	}

	/**
	 * Exchanging rather than copying keeps both images, so a second call restores the original.
	 */
	public static void swapTiles(int tile, int frame) {
		Image image = tileImages[tile];
		tileImages[tile] = animFrames[frame];
		animFrames[frame] = image;
	}

	/**
	 * A 50-step cycle. Step 0 shows the second-to-last extra frame, step 1 the first extra frame
	 * (animFrames[length - 3], which isTileBlocked treats as solid), step 25 the second-to-last
	 * again and step 26 the last. Every other step keeps the image already set.
	 */
	public static void updateSpectatorFrame(int tileIndex, int frameOffset) {
		int frame = frameOffset % 50;
		int length = animFrames.length;
		if (frame == 0) {
			tileImages[tileIndex] = animFrames[length - 2];
		}
		if (frame == 1) {
			tileImages[tileIndex] = animFrames[length - 3];
		}
		if (frame == 25) {
			tileImages[tileIndex] = animFrames[length - 2];
		}
		if (frame == 26) {
			tileImages[tileIndex] = animFrames[length - 1];
		}
	}

	/**
	 * Over 100 steps the tile shows animFrames[animIndex] for the first 50 and
	 * animFrames[animIndex + 4] for the rest. Tile 200 at frameCounter 49 has offset 51 and so
	 * shows frame 27.
	 */
	public static void setTileAnim(int tileIndex, int frameOffset,
			int animIndex) {
		int animOffset;
		if (frameOffset % 100 < 50 && timeLabelEnabled) {
			animOffset = 0;
		}
		else {
			animOffset = 4;
		}
		tileImages[tileIndex] = animFrames[animIndex + animOffset];
	}

	/**
	 * After the race has ended, any key starts the closing wipe. During the race * toggles pause
	 * and # asks updateRace to quit. Keys pressed after the player finishes but before the race
	 * ends are ignored.
	 */
	public static void handleKey(int key) {
		if (raceEnded) {
			startTransitionOut();
		}
		else if (!playerFinished) {
			if (key == Canvas.KEY_STAR) {
				canvas.setPaused(!canvas.paused);
			}
			else if (key == Canvas.KEY_POUND) {
				quitRequested = true;
			}
		}
	}

	/**
	 * Draws the race. While the closing transition runs, drawTransitionOut returns false and
	 * nothing else is painted.
	 */
	public static void paint(Graphics g) {
		// Nothing is drawn unless the canvas is in state 1, the race screen.
		boolean paintEverything = canvas.state == 1;
		if (transitioning) {
			paintEverything = drawTransitionOut(g);
		}
		if (paintEverything) {
			if (!raceEnded) {
				// Runs once per race: it paints the frame, the mini-map background, the black play
				// area and the static HUD labels. Filling lastDisplay with -1 makes every HUD
				// digit differ from it, so all of them are drawn on this frame.
				if (!backdropDrawn) {
					for (int i = 0; i < lastDisplay.length; i++) {
						lastDisplay[i] = -1;
					}
					backdropDrawn = true;
					g.setColor(4013373);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(trackBackground, 3, -4, 0);
					g.setColor(0);
					g.fillRect(7, 39, 162, 162);
					// Each clip cuts one label out of the hud image, which is drawn at an offset
					// so that the label lands inside the clip.
					g.setClip(77, 30, 18, 6);
					g.drawImage(hudImage, 77, 30, 0);
					g.setClip(74, 21, 21, 6);
					g.drawImage(hudImage, 56, 21, 0);
					g.setClip(110, 3, 3, 6);
					g.drawImage(hudImage, 71, 3, 0);
					g.setClip(127, 3, 3, 6);
					g.drawImage(hudImage, 88, 3, 0);
					g.setClip(104, 21, 10, 6);
					g.drawImage(hudImage, -19, 21, 0);
					g.setClip(60, 3, 35, 6);
					g.drawImage(hudImage, 18, 3, 0);
					g.setClip(49, 12, 46, 6);
					g.drawImage(hudImage, -28, 12, 0);
					g.setClip(110, 12, 3, 6);
					g.drawImage(hudImage, 71, 12, 0);
					g.setClip(127, 12, 3, 6);
					g.drawImage(hudImage, 88, 12, 0);
					// The backdrop is not cleared again during the race, so the labels stay on
					// screen and the hud image can be let go.
					hudImage = null;
					if (digitsImage == null) {
						digitsImage = loadImage("digits_s60");
					}
					if (mapDotsImage == null) {
						mapDotsImage = loadImage("map_dots");
					}
					// A fixed digit 3, drawn once on the row where the lap digit goes.
					drawDigit(g, (byte) 3, 119, 21);
				}
				// The map view is 160x160 at (8, 40): an 11x11 block of tiles starting from the
				// tile under the camera, shifted left and up by the camera's position within that
				// tile. 11 * 16 = 176 pixels cover 160 plus any shift up to 15, so no edge is left
				// unpainted.
				g.setClip(8, 40, 160, 160);
				int i2 = 8 - (cameraX & 15);
				int i3 = 40 - (cameraY & 15);
				// The tile index is column + row * 64. For non-negative values, (cameraY << 2) &
				// -64 equals (cameraY >> 4) * 64; for cameraY 37 it gives 128, which is row 2.
				int i4 = (cameraX >> 4) + ((cameraY << 2) & -64);
				try {
					for (int i5 = 0; i5 < 11; i5++) {
						int i6 = i2;
						for (int i7 = 0; i7 < 11; i7++) {
							g.drawImage(tileImages[mapTiles[i4++] & 255], i6,
									i3, 0);
							i6 += 16;
						}
						// Adding 53 more reaches the same column on the next row (11 + 53 = 64).
						// Reading past the end of the map throws, and the catch stops drawing the
						// rest of the view.
						i4 += 53;
						i3 += 16;
					}
				} catch (Exception unused) {
				}
				renderer = createRenderer(g);
				int length = buggies.length;
				for (int i8 = 0; i8 < length; i8++) {
					buggies[drawOrder[i8]].draw(g);
				}
				for (int i9 = 0; i9 < length; i9++) {
					buggies[drawOrder[i9]].drawShadow(g, renderer);
				}
				if (!raceStarted) {
					g.setClip(8, 40, 160, 160);
					// Countdown, 20 frames per number from frame 50. Frames 51 to 69 show 3,
					// frames 70 to 89 show 2, frames 90 to 109 show 1, and from frame 110 glyph 0
					// shows. The scale grows from 0 to 511 within each number, and drawGlyph skips
					// scales of 40 or less.
					int i10 = frameCounter - 50;
					if (i10 > 0) {
						int i11 = 3 - (3 & (i10 / 20));
						int i12 = ((i10 << 9) / 20) & 511;
						// A sound plays when the number changes: effect 2 for 3, 2 and 1, and
						// effect 3 on reaching 0. After that, lastCountdown 0 stops further
						// sounds.
						if (lastCountdown != i11 && lastCountdown != 0) {
							if (i11 > 0) {
								playEffect((byte) 2);
							}
							if (i11 == 0) {
								playEffect((byte) 3);
							}
							lastCountdown = i11;
						}
						drawGlyph(g, i11, i12);
					}
				}
				// HUD while racing. displayBuffer slots 0 to 5 get the time digits, slot 6 the
				// position and slot 7 the lap, capped at 3; slots 8 to 13 keep the best lap
				// written by updateBestTime.
				if (!playerFinished) {
					splitTime(score, displayBuffer, 0);
					int i13 = 6;
					int i14 = 0;
					for (int i15 = 1; i15 < buggies.length; i15++) {
						if (buggies[i15].progress > buggies[0].progress) {
							i14++;
						}
					}
					// position changes only after the counted value has differed from it on six
					// frames in a row, so a brief overtake does not flicker the display.
					if (i14 != position) {
						positionTimer++;
						if (positionTimer > 5) {
							positionTimer = 0;
							position = (byte) i14;
						}
					}
					else {
						positionTimer = 0;
					}
					displayBuffer[i13++] = (byte) (position + 1);
					displayBuffer[i13++] = (byte) min(3, 1 + buggies[0].lap);
					// only redraw HUD digits that changed since the last frame
					int i17 = 0;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 97, 3);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 103, 3);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 114, 3);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 120, 3);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 131, 3);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 137, 3);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 97, 30);
						// Next to the position digit, an 11-pixel-wide piece of the digits image
						// is shown, chosen by position. The pieces lie 11 pixels apart, counted
						// leftward from x 43.
						if (timeLabelEnabled) {
							g.setClip(103, 30, 11, 6);
							g.drawImage(digitsImage, 43 - (11 * (displayBuffer[i17] - 1)),
									30, 0);
						}
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 97, 21);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 97, 12);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 103, 12);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 114, 12);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 120, 12);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 131, 12);
					}
					i17++;
					if (displayBuffer[i17] != lastDisplay[i17]) {
						drawDigit(g, displayBuffer[i17], 137, 12);
					}
					// Remembering what is on screen lets the next frame skip unchanged digits;
					// since the backdrop is not cleared, the skipped digits stay visible.
					System.arraycopy(displayBuffer, 0, lastDisplay, 0,
							lastDisplay.length);
				}
				else if (finishScale > 8) {
					// After the finish, finishScale is the scale of glyph 4. It closes a quarter of
					// the gap to 256, then to -100 once finishTimer reaches 100; from 1024 the
					// first step goes to 832. finishScale changes only here, and updateRace ends the
					// race once it is below 0.
					if (lastCountdown != 4) {
						playEffect((byte) 1);
						lastCountdown = 4;
					}
					g.setClip(8, 40, 160, 160);
					drawGlyph(g, 4, finishScale);
					int target;
					if (buggies[0].finishTimer < 100) {
						target = 256;
					}
					else {
						target = -100;
					}
					finishScale += (target - finishScale) >> 2;
				}
				// The dots from the last frame are first painted over with the mini-map
				// background, clipped to each 4x4 dot.
				for (int i33 = buggies.length - 1; i33 >= 0; i33--) {
					g.setClip(markerX[i33], markerY[i33], 4, 4);
					g.drawImage(trackBackground, 3, -4, 0);
				}
				// Map pixels are divided by 800 to place the dots on the mini-map, which sits at
				// (3, -4) as the backdrop drew it.
				for (int i34 = buggies.length - 1; i34 >= 0; i34--) {
					int x = 3 + (buggies[i34].x / 800);
					int y = -4 + (buggies[i34].y / 800);
					markerX[i34] = x;
					markerY[i34] = y;
					g.setClip(x, y, 4, 4);
					// Shifting the dots image 3 pixels left makes the 4x4 clip show a different
					// dot for buggy 0 than for the rivals.
					if (i34 == 0) {
						x -= 3;
					}
					g.drawImage(mapDotsImage, x, y, 0);
				}
				int i35 = 88;
				int i36 = 120;
				// The Paused and Wrong Way texts sit in the middle of the view; wrongWayTimer
				// counts down by one per painted frame while it shows.
				if (canvas.paused) {
					drawShadowText(g, "Paused", i35, i36);
				}
				if (wrongWayTimer != 0) {
					drawShadowText(g, "Wrong Way", i35, i36);
					wrongWayTimer--;
				}
				return;
			}
			// The end screen is a centered column with lines stacked by font height. It shows the
			// outcome in modes 2, 4 and 5, the place in mode 2, the time, a record or rank line
			// when rank is below 5, and then a key prompt.
			g.setClip(0, 0, 176, 208);
			int centerX = 88;
			int yPos = 48;
			g.setFont(headerFont);
			if (gameMode == 2 || gameMode == 4) {
				drawOutlinedText(g, "F I N I S H !", centerX, yPos);
			}
			else if (gameMode == 5) {
				if (position == 0) {
					drawOutlinedText(g, "YOU WON !", centerX, yPos);
				}
				else {
					drawOutlinedText(g, "YOU LOST !", centerX, yPos);
				}
			}
			yPos += headerFont.getHeight() + 2;
			if (gameMode == 2) {
				g.setFont(smallFont);
				drawOutlinedText(g, "in " + ordinalLabel(position) + " " + "place",
						centerX, yPos);
				yPos += smallFont.getHeight() + 3;
			}
			g.setFont(headerFont);
			drawOutlinedText(g, formatTime(score, " : "), centerX, yPos);
			yPos += headerFont.getHeight() + 3;
			g.setFont(headerFont);
			if (rank == 0) {
				drawOutlinedText(g, "NEW TRACK", centerX, yPos);
				yPos += headerFont.getHeight();
				drawOutlinedText(g, "RECORD!", centerX, yPos);
				yPos += headerFont.getHeight();
			}
			else if (rank < 5) {
				drawOutlinedText(g, "RANK:", centerX, yPos);
				yPos += headerFont.getHeight();
				drawOutlinedText(g, ordinalLabel(rank), centerX, yPos);
				yPos += headerFont.getHeight();
			}
			yPos += 3;
			g.setFont(smallFont);
			drawOutlinedText(g, "press any key", centerX, yPos);
			yPos += smallFont.getHeight();
		}
	}

	/**
	 * Draws white text centered on x, with black copies one pixel right, down and diagonal,
	 * clipped to the map view. Anchor 17 is TOP | HCENTER.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y) {
		g.setClip(8, 40, 160, 160);
		g.setFont(smallFont);
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, 17);
		g.drawString(text, x + 0, y + 1, 17);
		g.drawString(text, x + 1, y + 0, 17);
		g.setColor(16777215);
		g.drawString(text, x, y, 17);
	}

	/**
	 * The lap time is score minus score at the previous call. The first lap, or any faster lap,
	 * replaces bestLap and its digits in displayBuffer 8 to 13. previousScore moves on with every
	 * call.
	 */
	public static void updateBestTime() {
		int lap = score - previousScore;
		if (bestLap == 0 || bestLap > lap) {
			bestLap = lap;
			splitTime(lap, displayBuffer, 8);
		}
		previousScore = score;
	}

	/**
	 * The digits image holds 6-pixel cells side by side. Clipping to one cell and shifting the
	 * image left by digit * 6 shows that digit; digit 4 shifts it by 24.
	 */
	private static void drawDigit(Graphics g, byte digit, int xPos, int yPos) {
		g.setClip(xPos, yPos, 6, 6);
		g.drawImage(digitsImage, xPos - (digit * 6), yPos, 0);
	}

	/**
	 * Draws black copies on four sides plus two more to the lower right, then white text on top,
	 * centered on x.
	 */
	private static void drawOutlinedText(Graphics g, String text, int xPos,
			int yPos) {
		g.setColor(0);
		g.drawString(text, xPos - 1, yPos, 17);
		g.drawString(text, xPos + 1, yPos, 17);
		g.drawString(text, xPos, yPos - 1, 17);
		g.drawString(text, xPos, yPos + 1, 17);
		g.drawString(text, xPos + 2, yPos + 1, 17);
		g.drawString(text, xPos + 1, yPos + 2, 17);
		g.setColor(16777215);
		g.drawString(text, xPos, yPos, 17);
	}

	/**
	 * Draws digitGlyphs[glyph] as filled rectangles scaled by scale/256 around (88, 120), the
	 * centre of the map view. Each rectangle is four bytes: left, top, right and bottom, all
	 * inclusive.
	 */
	public static void drawGlyph(Graphics g, int glyph, int scale) {
		if (scale > 40) {
			// first pass draws the black shadow, second pass the white glyph
			for (int i = 1; i >= 0; i--) {
				int i2;
				int i3;
				if (i == 0) {
					g.setColor(16777215);
					i2 = 0;
					i3 = 0;
				}
				else {
					g.setColor(0);
					i2 = 2;
					i3 = 2;
				}
				byte[] bArr = digitGlyphs[glyph];
				int i4 = 0;
				do {
					int i5 = bArr[i4++] + i2;
					int i6 = bArr[i4++] + i3;
					int i7 = bArr[i4++] + i2;
					int i8 = bArr[i4++] + i3;
					// An edge at -10 with scale 512 lands at -20. Widths come from the scaled ends
					// plus one, so neighbouring rectangles still meet at any scale.
					int i9 = (i5 * scale) >> 8;
					int i10 = (i6 * scale) >> 8;
					g.fillRect(i9 + 8 + 80, i10 + 40 + 80, (((i7 * scale) >> 8) - i9) + 1,
							(((i8 * scale) >> 8) - i10) + 1);
				} while (i4 < bArr.length);
			}
		}
	}

	/**
	 * Track layout: 2 ignored bytes, a zero-terminated name, one byte of startHeading, a run-length
	 * coded 64x64 tile map, boxCount boxes, a start point and the path deltas. Any exception is
	 * printed and false is returned. startPositions has already been replaced by then.
	 */
	public static boolean loadTrack(int mapId) {
		// A fresh array is made for each load, so a slot whose marker tile is missing from the map
		// stays at (0, 0).
		startPositions = new int[8];
		try {
			InputStream openTrackStream = openTrackStream(mapId);
			openTrackStream.skip(2L);
			readString(openTrackStream);
			startHeading = readInt(openTrackStream, 1);
			int i = 0;
			// run-length encoded tile map: 255 is followed by count and tile
			while (i < 4096) {
				int read = openTrackStream.read() & 255;
				if (read == 255) {
					int read2 = openTrackStream.read() & 255;
					int read3 = openTrackStream.read() & 255;
					for (int i3 = 0; i3 < read2; i3++) {
						mapTiles[i++] = (byte) read3;
					}
				}
				else {
					// Start markers: tile values 126, 127, 142 and 143 set slots 0 to 3 from the
					// cell's column and row times 16. Cell 130 (column 2, row 2) gives (32, 32).
					// Only single-byte cells are checked, not tiles inside a 255 run.
					int i5 = -1;
					if (read == 126) {
						i5 = 0;
					}
					if (read == 127) {
						i5 = 2;
					}
					if (read == 142) {
						i5 = 4;
					}
					if (read == 143) {
						i5 = 6;
					}
					if (i5 != -1) {
						startPositions[i5] = (i & 63) << 4;
						startPositions[i5 + 1] = (i >> 6) << 4;
					}
					mapTiles[i++] = (byte) read;
				}
			}
			// boxCount is a single byte. Each box is one byte and four 2-byte numbers: x, y, width
			// and height.
			boxCount = openTrackStream.read();
			boxes = new int[boxCount * 5];
			int i7 = 0;
			for (int i8 = 0; i8 < boxCount; i8++) {
				boxes[i7++] = openTrackStream.read();
				int readInt = readInt(openTrackStream, 2);
				int readInt2 = readInt(openTrackStream, 2);
				int readInt3 = readInt(openTrackStream, 2);
				int readInt4 = readInt(openTrackStream, 2);
				boxes[i7++] = readInt;
				boxes[i7++] = readInt2;
				boxes[i7++] = readInt + readInt3;
				boxes[i7++] = readInt2 + readInt4;
			}
			// The path is a 2-byte start point, one byte holding segmentCount - 1, then that many
			// signed byte steps. Each step adds a point with its running distance, and a last
			// entry returns to the start to close the loop. Start (100, 100) with one step (30,
			// 40) gives (100, 100, 0), (130, 140, 50), (100, 100, 100) and lapLength 100.
			int readInt5 = readInt(openTrackStream, 2);
			int readInt6 = readInt(openTrackStream, 2);
			segmentCount = openTrackStream.read() + 1;
			trackData = new short[(segmentCount + 1) * 3];
			int i16 = 0;
			int i19 = readInt5;
			int i18 = readInt6;
			trackData[i16++] = (short) i19;
			trackData[i16++] = (short) i18;
			trackData[i16++] = 0;
			short i17 = 0;
			for (int i20 = 0; i20 < segmentCount - 1; i20++) {
				int readSignedByte = readSignedByte(openTrackStream, 1);
				int readSignedByte2 = readSignedByte(openTrackStream, 1);
				i19 += readSignedByte;
				i18 += readSignedByte2;
				i17 += distance(readSignedByte, readSignedByte2);
				trackData[i16++] = (short) i19;
				trackData[i16++] = (short) i18;
				trackData[i16++] = i17;
			}
			short distance = (short) (i17
					+ distance(readInt5 - i19, readInt6 - i18));
			trackData[i16++] = (short) readInt5;
			trackData[i16++] = (short) readInt6;
			trackData[i16++] = distance;
			lapLength = distance;
			openTrackStream.close();
			// The mini-map is 44x44, with path coordinates divided by 25 and offset by 2. Four
			// black lines, one pixel to each side, form an outline; a white line is then drawn
			// along the centre.
			Image createImage = Image.createImage(44, 44);
			Graphics graphics = createImage.getGraphics();
			graphics.setColor(4013373);
			graphics.fillRect(0, 0, createImage.getWidth(), createImage.getHeight());
			int i40 = 0;
			int i42 = trackData[i40++] / 25 + 2;
			int i41 = trackData[i40++] / 25 + 2;
			i40++;
			graphics.setColor(0);
			for (int i43 = 0; i43 < segmentCount; i43++) {
				int i48 = trackData[i40++] / 25 + 2;
				int i52 = trackData[i40++] / 25 + 2;
				i40++;
				graphics.drawLine(i42 - 1, i41, i48 - 1, i52);
				graphics.drawLine(i42 + 1, i41, i48 + 1, i52);
				graphics.drawLine(i42, i41 - 1, i48, i52 - 1);
				graphics.drawLine(i42, i41 + 1, i48, i52 + 1);
				i42 = i48;
				i41 = i52;
			}
			int i66 = 0;
			int i64 = trackData[i66++] / 25 + 2;
			int i63 = trackData[i66++] / 25 + 2;
			i66++;
			graphics.setColor(16777215);
			for (int i65 = 0; i65 < segmentCount; i65++) {
				int i71 = trackData[i66++] / 25 + 2;
				int i75 = trackData[i66++] / 25 + 2;
				i66++;
				graphics.drawLine(i64, i63, i71, i75);
				i64 = i71;
				i63 = i75;
			}
			trackBackground = Image.createImage(createImage);
			return true;
		} catch (Exception th) {
			th.printStackTrace();
			return false;
		}
	}

	/**
	 * Hides the visible 11x11 window by writing -1 (tile 255) into it, keeping the real tiles in
	 * shuffledTiles in the same row-by-row order. shuffleOrder then gets 100 random swaps, so
	 * stepShuffle brings the tiles back in random order.
	 */
	private static void startShuffle() {
		transitionPhase = 1;
		transitioning = true;
		transitionIndex = 0;
		shuffledTiles = new byte[121];
		shuffleOrder = new byte[121];
		int i2 = (cameraX >> 4) + ((cameraY << 2) & -64);
		int i = 0;
		for (int i3 = 0; i3 < 11; i3++) {
			for (int i4 = 0; i4 < 11; i4++) {
				shuffledTiles[i] = mapTiles[i2];
				shuffleOrder[i] = (byte) i;
				mapTiles[i2] = -1;
				i2++;
				i++;
			}
			i2 += 53;
		}
		for (int i5 = 0; i5 < 100; i5++) {
			int randomInt2 = randomInt(shuffledTiles.length);
			int randomInt3 = randomInt(shuffledTiles.length);
			int i6 = shuffleOrder[randomInt2] & 255;
			shuffleOrder[randomInt2] = shuffleOrder[randomInt3];
			shuffleOrder[randomInt3] = (byte) i6;
		}
	}

	/**
	 * Phase 1 restores five tiles per call, so the 121 tiles return over 25 calls; the next call
	 * finds nothing left and ends the transition.
	 */
	private static void stepShuffle() {
		boolean finished = true;
		if (transitionPhase == 1) {
			int i2 = 0;
			// restore up to five hidden tiles per frame in shuffled order
			while (transitionIndex < shuffledTiles.length && i2 < 5) {
				int i = shuffleOrder[transitionIndex] & 255;
				// Window position i maps back to the map at row i / 11 and column i % 11 from the
				// camera's current cell. i = 23 is row 2, column 1, which is 129 cells past the
				// corner.
				int i11 = (cameraX >> 4) + ((cameraY << 2) & -64)
						+ (((i / 11) << 6) + i % 11);
				mapTiles[i11] = shuffledTiles[i];
				transitionIndex++;
				i2++;
				finished = false;
			}
		}
		else if (transitionPhase == 2) {
			// The closing transition ends once drawTransitionOut has drawn 12 steps.
			finished = transitionIndex > 11;
		}
		if (finished) {
			endTransition();
		}
	}

	/**
	 * Starts the closing wipe. paint stops drawing the race while the wipe runs, and stepShuffle
	 * ends it after 12 frames.
	 */
	private static void startTransitionOut() {
		transitionPhase = 2;
		transitioning = true;
		transitionIndex = 0;
	}

	private static boolean drawTransitionOut(Graphics g) {
		if (transitionPhase == 2) {
			g.setColor(3026478);
			// Two diagonals of 16x16 squares run 13 rows down the screen and move 32 pixels per
			// frame, one to the right and one to the left. At step 0 they start at x 0 and x 144,
			// and each row lies 16 pixels further left or right respectively.
			int x1 = transitionIndex << 5;
			int x2 = (5 - transitionIndex << 5) - 16;
			int y = 0;
			for (int i = 0; i < 13; i++) {
				g.fillRect(x1, y, 16, 16);
				g.fillRect(x2, y, 16, 16);
				x1 -= 16;
				x2 += 16;
				y += 16;
			}
			transitionIndex++;
			return false;
		}
		return true;
	}

	/**
	 * The menu opens only after the wipe. A rank below 5 asks for a name; any other rank goes to
	 * the race-finished menu.
	 */
	private static void endTransition() {
		shuffledTiles = null;
		shuffleOrder = null;
		transitioning = false;
		if (transitionPhase == 2) {
			enterMenu();
			if (rank < 5) {
				showEnterName();
			}
			else {
				showRaceFinished();
			}
		}
	}

	/**
	 * For each track id with no thumb<id> record, reads the map and stores it as runs. Each byte
	 * holds the class (0, 1 or 2) in its top two bits and a run length of up to 63 in the low six,
	 * in row order over the 64x64 map. The runs are written into mapTiles first, so this must run
	 * before a race map is loaded there. A read error skips that track.
	 */
	public static void loadThumbnails() {
		int[] trackIds2 = getTrackIds();
		for (int i = 0; i < trackIds2.length; i++) {
			int i2 = trackIds2[i];
			String name = new StringBuffer().append("thumb").append(i2).toString();
			if (getRecordSize(name) == -1) {
				try {
					InputStream inputStream = openTrackStream(i2);
					int i6 = 0;
					int i5 = 0;
					int i7 = 0;
					int i8 = 0;
					if (inputStream != null) {
						inputStream.skip(2L);
						readString(inputStream);
						inputStream.skip(1L);
						// re-encode the map as runs of 0 (road), 1 and 2 (obstacles)
						while (i7 < 4096) {
							int read = inputStream.read() & 255;
							int i4;
							int i10;
							if (read == 255) {
								i4 = inputStream.read() & 255;
								i10 = inputStream.read() & 255;
							}
							else {
								i10 = read;
								i4 = 1;
							}
							int i11;
							// The two tile lists give classes 1 and 2, which set the thumbnail
							// colours. Every other value falls to class 0, which drawThumbnail
							// leaves as background.
							if (i10 == 70 || i10 == 116 || i10 == 117
									|| i10 == 118 || i10 == 101 || i10 == 129
									|| i10 == 126 || i10 == 127 || i10 == 142
									|| i10 == 143 || (i10 >= 247 && i10 <= 253)
									|| i10 == 237 || i10 == 38 || i10 == 39
									|| i10 == 54 || i10 == 55 || i10 == 147
									|| i10 == 163 || i10 == 179) {
								i11 = 1;
							}
							else if ((i10 >= 144 && i10 <= 146)
									|| (i10 >= 160 && i10 <= 162)
									|| (i10 >= 176 && i10 <= 178)
									|| (i10 >= 192 && i10 <= 194)
									|| (i10 >= 208 && i10 <= 210)
									|| (i10 >= 224 && i10 <= 226)
									|| (i10 >= 240 && i10 <= 242)
									|| i10 == 174 || i10 == 175 || i10 == 206
									|| i10 == 222) {
								i11 = 1;
							}
							else if (i10 == 71 || i10 == 87 || i10 == 128
									|| i10 == 130 || i10 == 131 || i10 == 158
									|| i10 == 159 || i10 == 190 || i10 == 191
									|| i10 == 205 || i10 == 207 || i10 == 221
									|| i10 == 223 || i10 == 119
									|| (i10 >= 195 && (i10 & 15) >= 3 && (i10 & 15) <= 6)
									|| (i10 <= 115
											&& (i10 & 15) < 8
											&& i10 != 86
											&& i10 != 100
											&& i10 != 6
											&& i10 != 7
											&& i10 != 22 && i10 != 23
											&& i10 != 102 && i10 != 103)) {
								i11 = 2;
							}
							else {
								i11 = 0;
							}
							// a run that reaches the map's end is stored at the next read
							if (i11 == i6 && i7 + i8 < 4096) {
								i8 += i4;
								continue;
							}
							int i12;
							// A run longer than 63 is split: 150 cells become 63, 63 and 24, all
							// with the same class. The very first flush may write a zero-length
							// class-0 run, which drawThumbnail passes over without drawing.
							for (i12 = i8; i12 > 63; i12 -= 63) {
								mapTiles[i5++] = (byte) (63 | (i6 << 6));
							}
							mapTiles[i5++] = (byte) ((i12 & 63) | (i6 << 6));
							// i7 counts cells already written and i8 the run being built; the new
							// run starts with the count just read.
							i7 += i8;
							i8 = i4;
							i6 = i11;
						}
						inputStream.close();
						saveRecordPart(name, mapTiles, i5);
					}
				} catch (Exception th) {
				}
			}
		}
	}

	/**
	 * Paints a 64x64 thumbnail from the thumb<id> record into the image at (2, 2), inside a
	 * one-pixel border. Class 2 and class 1 runs draw horizontal lines in two colours; class 0
	 * runs only advance. Runs wrap onto the next row after 64 cells, and reading stops after 64
	 * rows. An error prints a trace and leaves what was already drawn.
	 */
	public static void drawThumbnail(int i, Image image) {
		try {
			InputStream openRecordStream = openRecordStream(new StringBuffer().append("thumb").append(i).toString());
			int i2 = 64;
			Graphics graphics2 = image.getGraphics();
			graphics2.setColor(10996287);
			graphics2.fillRect(1, 1, i2 + 2, i2 + 2);
			graphics2.setColor(6587904);
			graphics2.drawRect(0, 0, i2 + 3, i2 + 3);
			int i3 = 0;
			int i4 = 0;
			while (i4 < i2) {
				int read = openRecordStream.read() & 255;
				int i6 = read >> 6;
				int i7 = read & 63;
				if (i6 != 0) {
					if (i6 == 2) {
						graphics2.setColor(5974794);
					}
					else {
						graphics2.setColor(12686711);
					}
					graphics2.drawLine(i3 + 2, i4 + 2, i3 + 2 + i7 - 1, i4 + 2);
				}
				i3 += i7;
				while (i3 >= i2) {
					i3 -= i2;
					i4++;
				}
			}
			openRecordStream.close();
		} catch (Exception th) {
			th.printStackTrace();
		}
	}

	/**
	 * Switches to menu mode. It makes the menu fonts, replaces any old widget array with 30 fresh
	 * slots, resets text entry, moves state 1 to 0, and plays the menu tune if the canvas is
	 * shown.
	 */
	public static void enterMenu() {
		playerFinished = false;
		ensureHeaderFont();
		captionFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		footerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		widgets = new Widget[30];
		resetKeyBuffer();
		if (canvas.state == 1) {
			canvas.state = 0;
		}
		stopAllSounds();
		if (canvas.visible) {
			playEffect((byte) 0);
		}
	}

	public static void ensureHeaderFont() {
		if (headerFont == null) {
			headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}
	}

	/**
	 * Frees the menu objects before a race. Because widgets becomes null, enterMenu must run again
	 * before any show method or widget lookup.
	 */
	public static void releaseMenu() {
		widgets = null;
		focusedWidget = null;
		selectedStyleObj = null;
		Style.invalidate();
		clearTextInput();
		menuLabels = null;
		menuActions = null;
		headerFont = null;
		captionFont = null;
		bodyFont = null;
		footerFont = null;
		stopAllSounds();
	}

	/**
	 * Handles a fired command in two steps. First, menuState decides whether the value means
	 * something on the current screen (a page, a slot, a list index, an option); those cases
	 * rebuild the screen and return true. Anything not consumed there clears all widgets and is
	 * read as a navigation id that opens the matching screen, and the method returns false.
	 */
	public static boolean handleCommand(int command) {
		switch (menuState) {
		// Instructions: the Next item carries page + 2, so command - 1 is the page that follows.
		case -40:
			if (command >= 0) {
				clearWidgets();
				showInstructionsPage(command - 1);
				return true;
			}
			break;
		case -39:
		case -33:
		case -32:
		case -26:
		case -25:
		case -20:
		case -9:
			// Values 1 to 3 wait for a new key for that slot. Value 4 resets all three bindings to
			// 9999, the default, and relabels them.
			if (command > 0) {
				if (command == 4) {
					for (int i = 0; i < 3; i++) {
						saveKeyBinding(i, 9999);
						showCustomControls(i + 1, 9999);
					}
					return true;
				}
				showCustomControls(command, 0);
				return true;
			}
			break;
		case -23:
			switch (command) {
			// Retry keeps startPositions and the map loaded, so startRace reuses them; replayMode
			// keeps the same rival styles.
			case 1:
				clearCurrentTrack();
				replayMode = true;
				clearWidgets();
				pendingAction = -12;
				return true;
			case 2:
				gameMode = lastGameMode;
				clearWidgets();
				showTrackInfo();
				return true;
			// Races the run just made: it becomes challengeTrack and mode 5 is set before a style
			// is chosen.
			case 3:
			case 4:
				replayMode = true;
				gameMode = 5;
				challengeTrack = currentTrack;
				clearWidgets();
				showStyleList();
				return true;
			default:
				break;
			}
			break;
		case -22:
			switch (command) {
			case 1:
				deleteTextChar();
				return true;
			case 2:
				if (!textInput.equals("")) {
					Track track = currentTrack;
					clearWidgets();
					if (track != null) {
						track.name = capitalize(textInput);
						// save is told whether this was a new record. Track.remove then runs for
						// the same kind and id before the best-times list is rebuilt.
						track.save(rank == 0);
						Track.remove(track.kind, track.id);
						showTrackList(track.id, track.kind, true);
					}
					else {
						showRaceFinished();
					}
				}
				return true;
			default:
				break;
			}
			break;
		// The outcome here depends on lastAction, the screen that opened the challenge list. With
		// -37, the challenge's best is cleared and the challenge menu returns.
		case -21:
			switch (lastAction) {
			case -38:
			case -21:
				if (command >= 0) {
					clearWidgets();
					showStyleList();
					return true;
				}
				break;
			case -37:
				if (command >= 0) {
					challengeTrack.clearBest();
					clearWidgets();
					showChallengeMenu();
					return true;
				}
				break;
			default:
				break;
			}
			break;
		case -19:
			switch (command) {
			case 1:
				deleteTextChar();
				return true;
			case 2:
				if (!textInput.equals("")) {
					// A style being edited is saved under the capitalised name and becomes the
					// selected style through its indexOf.
					if (selectedStyleObj != null) {
						selectedStyleObj.name = capitalize(textInput);
						selectedStyleObj.save();
						selectedStyle = selectedStyleObj.indexOf();
						selectedStyleObj = null;
					}
					clearWidgets();
					showStyleList();
				}
				return true;
			default:
				break;
			}
			break;
		// In the style editor, values 0 and 1 are the Change and Colour rows and do nothing when
		// fired, while 2 (Save) goes to naming. Any other value also drops the thumbnails; a
		// negative value then falls through to navigation.
		case -18:
			if (command != 0 && command != 1) {
				clearThumbnails();
			}
			if (command == 2) {
				clearWidgets();
				showNameStyle();
			}
			if (command >= 0) {
				return true;
			}
			break;
		// A list index chooses the style and queues the race start (-12), which tick carries out
		// after the fade. -35 deletes the style shown and then shows the one before it.
		case -17:
			if (command >= 0) {
				selectedStyle = command;
				clearWidgets();
				pendingAction = -12;
				return true;
			}
			if (command == -35 && selectedStyleObj != null) {
				int indexOf = selectedStyleObj.indexOf();
				if (selectedStyleObj.delete()) {
					showStyleAt(indexOf - 1, -1);
				}
				return true;
			}
			break;
		// Once a track is chosen, mode 5 opens its challenge list at the first entry; other modes
		// go to style selection.
		case -16:
			if (command >= 0) {
				clearWidgets();
				if (gameMode == 5) {
					selectedChallenge = 0;
					resumeChallenge();
				}
				else {
					showStyleList();
				}
				return true;
			}
			break;
		// Challenge menu: 4 and 5 become gameMode and lastGameMode, and the track browser opens at
		// menuIndex 0.
		case -15:
			if (command > 0) {
				gameMode = command;
				lastGameMode = command;
				clearWidgets();
				menuIndex = 0;
				showTrackInfo();
				return true;
			}
			break;
		// Single Race sends 2 and opens the track browser. Challenges sends -15, which is not
		// consumed here and reaches the challenge menu through navigation.
		case -14:
			if (command > 0) {
				clearWidgets();
				gameMode = command;
				lastGameMode = command;
				if (command == 1) {
					selectedTrack = 1;
					showStyleList();
				}
				else {
					showTrackInfo();
				}
				return true;
			}
			break;
		case -10:
			if (command >= 0) {
				return true;
			}
		// Text entry: 1 erases the last character. 2 saves a non-empty nickname and 3 a non-empty
		// email, each to its own record and to the canvas. Afterwards the main menu opens on the
		// first run, Options after that.
		case -13:
			switch (command) {
			case 1:
				deleteTextChar();
				return true;
			case 2:
				if (textInput.length() != 0) {
					String capitalize = capitalize(textInput);
					saveString("nick", capitalize);
					canvas.nick = capitalize;
					clearWidgets();
					if (firstRun) {
						showMainMenu();
					}
					else {
						showOptions();
					}
				}
				return true;
			case 3:
				if (textInput.length() != 0) {
					saveString("email", textInput);
					canvas.email = textInput;
					clearWidgets();
					if (firstRun) {
						showMainMenu();
					}
					else {
						showOptions();
					}
				}
				return true;
			default:
				break;
			}
			break;
		case -8:
			if (command > 0) {
				showBestTimesFor(command);
				return true;
			}
			break;
		// Credits: lastAction holds the page on show, so the same command leads to different
		// pages.
		case -6:
			if (command == 1) {
				clearWidgets();
				if (lastAction == 0) {
					showMainMenu();
				}
				else {
					showCreditsPage(0);
				}
				return true;
			}
			if (command == 2) {
				clearWidgets();
				if (lastAction == 1) {
					showCreditsPage(0);
				}
				else {
					showCreditsPage(1);
				}
				return true;
			}
			break;
		// Sound toggle: the new setting is stored in record "sound" as 1 or 0, and the label is
		// refreshed in place.
		case -5:
			if (command == 1) {
				soundOn = !soundOn;
				if (soundOn) {
					playEffect((byte) 0);
				}
				else {
					stopAllSounds();
				}
				if (soundOn) {
					saveInt("sound", 1);
				}
				else {
					saveInt("sound", 0);
				}
				showOptions();
				return true;
			}
			break;
		default:
			break;
		}
		clearWidgets();
		switch (command) {
		case -40:
			showInstructions();
			break;
		case -37:
		case -32:
		case -31:
		case -9:
			lastAction = command;
			showTrackList(0, 0, Track.hasEntries());
			break;
		case -25:
			showControls();
			break;
		case -24:
			showNameInput(true);
			break;
		case -23:
			showRaceFinished();
			break;
		case -21:
			resumeChallenge();
			break;
		case -20:
			noopAction();
			break;
		case -18:
			showStyleCreator();
			break;
		case -17:
			showStyleList();
			break;
		case -16:
			showTrackInfo();
			break;
		case -15:
			showChallengeMenu();
			break;
		case -14:
			showModeMenu();
			break;
		case -13:
			showNameInput(false);
			break;
		case -8:
			showBestTimes();
			break;
		// Exit only queues the action; tick quits once the fade to black completes.
		case -7:
			pendingAction = -7;
			break;
		case -6:
			showCredits();
			break;
		case -5:
			showOptions();
			break;
		case -4:
			noopLog("Connecting", -26);
			break;
		case -3:
			showSelectMenu();
			break;
		case -2:
			pendingAction = -12;
			break;
		case -1:
			showMainMenu();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Left and right arrive as -1 and 1 and pick the arrow widget with that tag. Its value is the
	 * neighbour index, or -1 at either end. The method acts only when no widget is animating, and
	 * then returns true even if nothing changed.
	 */
	public static boolean handleWidgetAction(int key) {
		if (widgetCount == 0 && pendingWidgets == 0) {
			switch (menuState) {
			case -33: {
				int value = findWidgetByTag(key).value;
				if (value >= 0) {
					scrollGlobalTimes(lastAction >> 3, value);
				}
				break;
			}
			case -21: {
				int value = findWidgetByTag(key).value;
				if (value >= 0) {
					showChallengeList(value, key);
				}
				break;
			}
			case -18:
				if (findWidgetByTag(key).value > 0) {
					showStyleEditor(key);
				}
				break;
			case -17: {
				int value = findWidgetByTag(key).value;
				if (value >= 0) {
					showStyleAt(value, key);
				}
				break;
			}
			case -16: {
				int value = findWidgetByTag(key).value;
				if (value >= 0) {
					showTrackAt(value, key);
				}
				break;
			}
			default:
				break;
			}
			return true;
		}
		return false;
	}

	public static void showMainMenu() {
		resetRaceState();
		clearTrackTable();
		menuLabels = new String[] {
				"Play",
				"Best Times",
				"Instructions",
				"Options",
				"Credits" };
		menuActions = new int[] {
				-14,
				-8,
				-40,
				-5,
				-6 };
		// Selects the item whose action equals the screen being left, so backing out of Options
		// lands on Options; indexOf falls back to 0.
		menuSelection = indexOf(menuActions, menuState);
		createTitle("SuperBuggies");
		createMenuItems();
		setSoftkeys(-7, "Exit");
		firstRun = false;
		menuState = -1;
	}

	public static void showSelectMenu() {
		menuLabels = new String[] {
				"Local",
				"Global",
				"Submit Local" };
		menuActions = new int[] {
				-8,
				-9,
				-31 };
		if (menuState == -1) {
			menuSelection = 0;
		}
		else {
			menuSelection = indexOf(menuActions, menuState);
		}
		createTitle("Select");
		createMenuItems();
		setBackSoftkeys(-1);
		menuState = -3;
	}

	/**
	 * One entry per track id, in getTrackIds order. The action is the id, which the -8 case of
	 * handleCommand turns into that track's list.
	 */
	public static void showBestTimes() {
		String[] names = getTrackNames();
		int[] ids = getTrackIds();
		int length = ids.length;
		menuLabels = new String[length];
		menuActions = new int[length];
		int k = 0;
		for (int i = 0; i < length; i++) {
			menuLabels[k] = names[i];
			menuActions[k++] = ids[i];
		}
		menuSelection = indexOf(menuActions, menuState);
		createTitle("Best Times");
		createMenuItems();
		setBackSoftkeys(-1);
		menuState = -8;
	}

	/**
	 * Kind 2 matches the Single Race entry of the list's own menu.
	 */
	public static void showBestTimesFor(int trackId) {
		showTrackList(trackId, 2, false);
	}

	public static void showBestTimesFor(int trackId, int kind) {
		showTrackList(trackId, kind, false);
	}

	/**
	 * Best-times list for a track: up to five entries from Track.forTrack, with default names
	 * filling the rest. With afterRace set, the row at rank is highlighted and only Done is offered.
	 */
	public static void showTrackList(int trackId, int kind, boolean afterRace) {
		lastAction = trackId;
		// Header, menu and soft keys are built only on entering. When this screen (-10) is already
		// showing, as when moveSelection changes the kind, only the rows are replaced.
		if (menuState != -10) {
			Widget chosen = findWidgetByValue(trackId);
			if (chosen != null) {
				chosen.animate((byte) 1);
				chosen.delay = 3;
			}
			clearWidgets();
			Widget createWidget = addWidget(17, 0, -40, 0, 10, 3);
			createWidget.setText(trackName(trackId), headerFont);
			createWidget.delay = 12;
			if (afterRace) {
				menuLabels = new String[] {
						"" };
				menuActions = new int[] {
						-23 };
			}
			else {
				menuLabels = new String[] {
						"Single Race",
						"Challenges" };
				menuActions = new int[] {
						2,
						3 };
			}
			createMenuItemsAt(60);
			if (afterRace) {
				setSoftkeys(0, null, "Done");
				menuSelection = 0;
			}
			else {
				setSoftkeys(-8, "Back", null);
				menuSelection = indexOf(menuActions, kind);
			}
		}
		for (int row = 0; row < 5; row++) {
			Widget nameRow = findWidgetByTag(100 + row);
			if (nameRow != null) {
				nameRow.dismiss();
			}
			Widget timeRow = findWidgetByTag(200 + row);
			if (timeRow != null) {
				timeRow.dismiss();
			}
		}
		Track[] entries = Track.forTrack(kind, trackId);
		int rowY = 60;
		int place;
		for (place = 0; place < entries.length; place++) {
			int color;
			if (afterRace && rank == place) {
				color = 54015;
			}
			else {
				color = 16777215;
			}
			// Names slide in from the left and times from the right, tagged 100 + place and 200 +
			// place so the next refresh can dismiss them. After a race, the row at rank gets the
			// highlight colour.
			Widget nameWidget = addWidget(20, -120, 104, 4, rowY, 0);
			nameWidget.setText(new StringBuffer().append(place + 1).append(
					".").append(entries[place].name).toString(), bodyFont);
			nameWidget.setText(new StringBuffer().append(place + 1).append(
					". ").append(entries[place].name).toString(), bodyFont);
			nameWidget.delay = 8 + place;
			nameWidget.tag = 100 + place;
			nameWidget.color = color;
			Widget timeWidget = addWidget(24, 120, 104, -6, rowY, 0);
			timeWidget.setText(formatTime(entries[place].bestTime, ":"), bodyFont);
			timeWidget.delay = 10 + place;
			timeWidget.tag = 200 + place;
			timeWidget.color = color;
			rowY += 16;
		}
		// fill the remaining places with default racer names
		int i = 0;
		String[] defaults = {
				"Louis",
				"Jack",
				"Tara",
				"Bonker",
				"Xerxes" };
		for (; place < 5; place++) {
			Widget defaultWidget = addWidget(20, -100, 104, 4, rowY, 0);
			defaultWidget.setText(new StringBuffer().append(place + 1).append(".")
					.append(defaults[i++]).toString(), bodyFont);
			defaultWidget.delay = 8 + place;
			defaultWidget.tag = 100 + place;
			rowY += 16;
		}
		menuState = -10;
	}

	public static void scrollGlobalTimes(int page, int index) {
	}

	/**
	 * Nickname or email entry, seeded with the stored value. With no stored value the title says
	 * Enter and there is no cancel; otherwise it says Change, with Cancel back to Options. Done
	 * sends 2 for the nickname and 3 for the email.
	 */
	public static void showNameInput(boolean useEmail) {
		String capitalize;
		String label;
		int action;
		if (useEmail) {
			capitalize = canvas.email;
			label = "Email";
			action = 3;
		}
		else {
			capitalize = canvas.nick;
			label = "Nickname";
			action = 2;
		}
		if (capitalize == "") {
			createTitle("Enter " + label + " " + " ");
			setSoftkeys(0, null);
		}
		else {
			createTitle("Change " + label + " " + " ");
			setSoftkeys(-5, "Cancel");
		}
		int itemY = 104 - headerFont.getHeight();
		Widget createWidget = addWidget(20, -200, itemY, 10, itemY, 3);
		createWidget.setText(capitalize, headerFont);
		textWidget = createWidget;
		setTextInput(capitalize);
		textMode = 1;
		menuLabels = new String[] {
				"Erase",
				"Done" };
		menuActions = new int[] {
				1,
				action };
		menuSelection = 1;
		createMenuItemsAt(30);
		menuState = -13;
	}

	public static void showModeMenu() {
		menuLabels = new String[] {
				"Single Race",
				"Challenges" };
		menuActions = new int[] {
				2,
				-15 };
		if (menuState == -1) {
			menuSelection = 0;
		}
		else {
			menuSelection = indexOf(menuActions, menuState);
		}
		createTitle("Select Game Mode");
		createMenuItems();
		setBackSoftkeys(-1);
		menuState = -14;
	}

	/**
	 * Clears track data and thumbnails, then reopens the browser at menuIndex.
	 */
	public static void showTrackInfo() {
		resetRaceState();
		showTrackAt(menuIndex, 0);
	}

	/**
	 * Track browser. On entry it adds the thumbnail (tag 999), the two arrows (tags -1 and 1) and
	 * a one-item menu (tag 998) whose value holds the index. Every call then redraws the
	 * thumbnail, swaps the title (tag 1000) and updates the arrows. In mode 5 the ids come from
	 * Track.listIds instead of the track list.
	 */
	public static void showTrackAt(int selected, int animation) {
		int[] ids;
		if (gameMode == 5) {
			ids = Track.listIds();
		}
		else {
			ids = getTrackIds();
		}
		int length = ids.length;
		int i = ids[selected];
		String name = trackName(i);
		menuLabels = new String[length + 1];
		menuActions = new int[length + 1];
		if (menuState != -16) {
			Image thumbImage = Image.createImage(68, 68);
			int i3 = 56;
			int i4 = 72;
			Widget createWidget = addWidget(20, -80, i4, i3, i4, 0);
			createWidget.setImage(thumbImage);
			createWidget.delay = 5;
			createWidget.tag = 999;
			i4 += 25;
			Widget createWidget2 = addWidget(20, -60, i4, -60, i4, 2);
			createWidget2.setDirection(-1);
			createWidget2.tag = -1;
			Widget createWidget3 = addWidget(24, 60, i4, 60, i4, 3);
			createWidget3.setDirection(1);
			createWidget3.tag = 1;
			menuSelection = 0;
			menuLabels = new String[] {
					"." };
			menuActions = new int[] {
					selected };
			createMenuItemsAt(40)[0].tag = 998;
			if (gameMode != 5 && gameMode != 4) {
				setBackSoftkeys(-14);
			}
			else {
				setBackSoftkeys(-15);
			}
		}
		findWidgetByTag(998).value = selected;
		drawThumbnail(i, findWidgetByTag(999).thumb);
		Widget findWidgetByTag2 = findWidgetByTag(1000);
		if (findWidgetByTag2 != null) {
			if (animation == -1) {
				findWidgetByTag2.animate((byte) 2);
			}
			findWidgetByTag2.dismiss();
		}
		Widget createWidget4 = createTitle(name);
		createWidget4.tag = 1000;
		// When moving left, the new title enters from the opposite side.
		if (animation == -1) {
			createWidget4.posX = (short) (-createWidget4.posX);
		}
		Widget findWidgetByTag3 = findWidgetByTag(-1);
		if (selected > 0) {
			findWidgetByTag3.value = selected - 1;
			findWidgetByTag3.slide(5);
		}
		else {
			findWidgetByTag3.value = -1;
			findWidgetByTag3.slide(-60);
		}
		Widget findWidgetByTag4 = findWidgetByTag(1);
		if (selected < ids.length - 1) {
			findWidgetByTag4.value = selected + 1;
			findWidgetByTag4.slide(-5);
		}
		else {
			findWidgetByTag4.value = -1;
			findWidgetByTag4.slide(60);
		}
		// menuIndex keeps the position for showTrackInfo; selectedTrack is the id startRace loads.
		menuIndex = selected;
		selectedTrack = ids[selected];
		menuState = -16;
	}

	/**
	 * Drops track data and thumbnails, so startRace loads the track again and rebuilds the rival
	 * images.
	 */
	public static void showStyleList() {
		clearTrackTable();
		clearTrackData();
		clearThumbnails();
		showStyleAt(selectedStyle, 0);
	}

	/**
	 * Style picker, built like the track browser, with a spinning preview (tag 555) that
	 * paintMenuScreen draws from thumbnails[0]. selected is clamped to the last style.
	 */
	public static void showStyleAt(int selected, int animation) {
		thumbnails[0] = null;
		if (menuState != -17) {
			Style.loadImage();
			Style.initCrcTable();
			menuLabels = new String[] {
					"Race",
					"New Style",
					"Delete Style" };
			menuActions = new int[] {
					-2,
					-18,
					-35 };
			createMenuItemsAt(46)[0].tag = 998;
			int i = 78;
			int i2 = 94;
			Widget createWidget = addWidget(20, -60, i2, -60, i2, 2);
			createWidget.setDirection(-1);
			createWidget.tag = -1;
			Widget createWidget2 = addWidget(24, 60, i2, 60, i2, 3);
			createWidget2.setDirection(1);
			createWidget2.tag = 1;
			Widget createWidget3 = addWidget(20, -60, i2, i, i2, 0);
			createWidget3.setImage(null);
			createWidget3.delay = 5;
			createWidget3.tag = 555;
			createWidget3.focusable = false;
			switch (menuState) {
			case -23:
				setBackSoftkeys(-23);
				break;
			default:
				setBackSoftkeys(-16);
				break;
			}
			createTitle("Select Style");
		}
		Style[] allStyles = Style.getAll();
		int min = min(allStyles.length - 1, selected);
		selectedStyleObj = allStyles[min];
		findWidgetByTag(998).value = min;
		Widget findWidgetByTag = findWidgetByTag(1000);
		if (findWidgetByTag != null) {
			if (animation == -1) {
				findWidgetByTag.animate((byte) 2);
			}
			findWidgetByTag.dismiss();
		}
		Widget createWidget4 = createTitleAt(selectedStyleObj.name, 30);
		createWidget4.tag = 1000;
		if (animation == -1) {
			createWidget4.posX = (short) (-createWidget4.posX);
		}
		Widget findWidgetByTag2 = findWidgetByTag(-1);
		if (min > 0) {
			findWidgetByTag2.value = min - 1;
			findWidgetByTag2.slide(5);
		}
		else {
			findWidgetByTag2.value = -1;
			findWidgetByTag2.slide(-60);
		}
		Widget findWidgetByTag3 = findWidgetByTag(1);
		if (min < allStyles.length - 1) {
			findWidgetByTag3.value = min + 1;
			findWidgetByTag3.slide(-5);
		}
		else {
			findWidgetByTag3.value = -1;
			findWidgetByTag3.slide(60);
		}
		// The preview image is rebuilt for the style shown by Style.fillPalette over mapTiles.
		Style.fillPalette(mapTiles, selectedStyleObj);
		refreshStyleThumb();
		menuSelection = 0;
		menuState = -17;
	}

	public static void refreshStyleThumb() {
		thumbnails[0] = null;
		thumbnails[0] = Style.getImage();
	}

	public static void showStyleCreator() {
		showStyleEditor(0);
	}

	/**
	 * lastAction is the part being edited, an index into parts. Colour values are clamped to 0..8
	 * and shown as nine 8-pixel swatches in a 73x9 image (9 * 8 + 1) held in thumbnails[1].
	 */
	public static void showStyleEditor(int direction) {
		String[] parts = new String[] {
				"Base",
				"Stripe A",
				"Stripe B",
				"Stripe A+B",
				"Face",
				"Hair",
				"Clothes" };
		// Entering the editor resets to part 0 and starts from a new style named New, whose seven
		// colours are 0 to 6.
		boolean refresh = menuState != -18;
		if (refresh) {
			lastAction = 0;
			Style.loadImage();
			Style.initCrcTable();
			int i2 = 78;
			int i3 = 94;
			menuLabels = new String[] {
					"Change:",
					"Colour:",
					"Save" };
			menuActions = new int[] {
					0,
					1,
					2 };
			Widget[] createMenuItems = createMenuItems();
			setSoftkeys(-17, "Cancel");
			createMenuItems[0].setPosY(i3 - 48);
			createMenuItems[1].setPosY(i3 - 16);
			createMenuItems[2].setPosY(i3 + 30 + 20);
			for (int i4 = 0; i4 < createMenuItems.length; i4++) {
				createMenuItems[i4].tag = 20 + i4;
			}
			menuSelection = 1;
			Widget createWidget = addWidget(20, -60, i3, -60, i3, 2);
			createWidget.setDirection(-1);
			createWidget.tag = -1;
			Widget createWidget2 = addWidget(24, 60, i3, 60, i3, 3);
			createWidget2.setDirection(1);
			createWidget2.tag = 1;
			i3 += 20;
			Widget createWidget3 = addWidget(20, -40, i3, i2, i3, 3);
			createWidget3.setImage(null);
			createWidget3.delay = 5;
			createWidget3.tag = 555;
			createWidget3.focusable = false;
			i3 -= 20;
			Widget createWidget4 = addWidget(20, -128, i3, 52, i3, 3);
			createWidget4.setImage(null);
			createWidget4.delay = 5;
			createWidget4.tag = 556;
			createWidget4.focusable = false;
			selectedStyleObj = new Style("New", new byte[] {
					0,
					1,
					2,
					3,
					4,
					5,
					6 }, (byte) 0, false);
		}
		boolean canGoLeft = false;
		int canGoRight = 0;
		int arrowY = -1;
		boolean redrawSwatches = refresh;
		// The part label (tag 10) is replaced on entry or when left or right is pressed on the
		// Change row. lastAction steps and is held within 0 to 6, so pressing left on part 0 keeps
		// part 0.
		if (refresh || (menuSelection == 0 && direction != 0)) {
			Widget findWidgetByTag = findWidgetByTag(10);
			if (findWidgetByTag != null) {
				if (direction == -1) {
					findWidgetByTag.animate((byte) 2);
				}
				findWidgetByTag.dismiss();
			}
			lastAction = max(0, min(parts.length - 1, lastAction + direction));
			int i9;
			if (direction == -1) {
				i9 = 200;
			}
			else {
				i9 = -200;
			}
			int labelY = findWidgetByTag(20).homeY;
			labelY += 16;
			Widget createWidget5 = addWidget(17, i9, labelY, 0, labelY, 3);
			createWidget5.setText(parts[lastAction], smallFont);
			createWidget5.tag = 10;
			redrawSwatches = true;
		}
		if (menuSelection == 0) {
			canGoLeft = lastAction > 0;
			canGoRight = lastAction < parts.length - 1 ? 1 : 0;
			arrowY = findWidgetByTag(10).homeY - 2;
		}
		// On the Colour row, left and right change the part's colour, held within 0 to 8, and the
		// arrow on that side is hidden at either limit. Any change rebuilds the preview.
		if (menuSelection == 1) {
			canGoLeft = true;
			canGoRight = 1;
			arrowY = findWidgetByTag(21).homeY + 16 + 3;
			selectedStyleObj.colors[lastAction] += direction;
			if (selectedStyleObj.colors[lastAction] <= 0) {
				selectedStyleObj.colors[lastAction] = 0;
				canGoLeft = false;
			}
			if (selectedStyleObj.colors[lastAction] >= 8) {
				selectedStyleObj.colors[lastAction] = 8;
				canGoRight = 0;
			}
			if (direction != 0) {
				redrawSwatches = true;
				refresh = true;
			}
		}
		if (refresh) {
			Style.fillPalette(mapTiles, selectedStyleObj);
			refreshStyleThumb();
		}
		if (redrawSwatches) {
			int i11 = 73;
			int i12 = 9;
			boolean newStrip = false;
			if (thumbnails[1] == null) {
				newStrip = true;
			}
			else if (thumbnails[1].getWidth() != i11) {
				newStrip = true;
			}
			Graphics graphics;
			if (newStrip) {
				thumbnails[1] = null;
				thumbnails[1] = Image.createImage(i11, i12);
				graphics = thumbnails[1].getGraphics();
				int[] swatches = Style.readSwatchColors();
				int i13 = 1;
				for (int i14 = 0; i14 < 9; i14++) {
					graphics.setColor(swatches[i14]);
					graphics.fillRect(i13, 1, 7, 7);
					i13 += 8;
				}
			}
			else {
				graphics = thumbnails[1].getGraphics();
			}
			// Every cell gets a black frame except the chosen one, which gets a white frame at 8 *
			// value; value 3 puts it at x 24.
			graphics.setColor(0);
			byte i15 = selectedStyleObj.colors[lastAction];
			int i16 = 0;
			for (int i17 = 0; i17 < 9; i17++) {
				if (i15 != i17) {
					graphics.drawRect(i16, 0, 8, 8);
				}
				i16 += 8;
			}
			graphics.setColor(16777215);
			graphics.drawRect(8 * i15, 0, 8, 8);
		}
		Widget findWidgetByTag2 = findWidgetByTag(-1);
		if (arrowY != -1) {
			findWidgetByTag2.setPosY(arrowY);
		}
		if (canGoLeft) {
			findWidgetByTag2.slide(5);
			findWidgetByTag2.value = 1;
		}
		else {
			findWidgetByTag2.slide(-60);
			findWidgetByTag2.value = 0;
		}
		Widget findWidgetByTag3 = findWidgetByTag(1);
		if (arrowY != -1) {
			findWidgetByTag3.setPosY(arrowY);
		}
		if (canGoRight != 0) {
			findWidgetByTag3.slide(-5);
			findWidgetByTag3.value = 1;
		}
		else {
			findWidgetByTag3.slide(60);
			findWidgetByTag3.value = 0;
		}
		menuState = -18;
	}

	public static void showNameStyle() {
		createTitle("Name your Style");
		int itemY = 104;
		Widget createWidget = addWidget(20, -200, itemY, 10, itemY, 3);
		createWidget.setText("", headerFont);
		textWidget = createWidget;
		setTextInput("");
		textMode = 1;
		menuLabels = new String[] {
				"Save",
				"Erase" };
		menuActions = new int[] {
				2,
				1 };
		menuSelection = 0;
		createMenuItemsAt(30);
		setBackSoftkeys(-18);
		menuState = -19;
	}

	/**
	 * Lists New Race, plus Race a Challenge when any challenge ids exist. With only one item the
	 * menu is skipped and the method returns false. Coming back from the track browser, that leads
	 * to the mode menu; otherwise mode 4 starts and the track browser opens.
	 */
	public static boolean showChallengeMenu() {
		boolean hasChallenges = Track.listIds().length != 0;
		boolean z2 = Track.listSaved().length != 0;
		boolean z3 = Track.listRaces().length != 0;
		boolean z4 = false;
		boolean canDelete = false;
		int i2 = 1;
		if (hasChallenges) {
			i2++;
		}
		if (z4) {
			i2++;
		}
		if (canDelete) {
			i2++;
		}
		if (i2 == 1) {
			if (menuState == -16) {
				showModeMenu();
			}
			else {
				gameMode = 4;
				lastGameMode = 4;
				showTrackInfo();
			}
			return false;
		}
		menuLabels = new String[i2];
		menuActions = new int[i2];
		int i3 = 0;
		menuLabels[i3] = "New Race";
		menuActions[i3] = 4;
		i3++;
		if (hasChallenges) {
			menuLabels[i3] = "Race a Challenge";
			menuActions[i3] = 5;
			i3++;
		}
		if (canDelete) {
			menuLabels[i3] = "Delete Challenge";
			menuActions[i3] = -37;
			i3++;
		}
		if (menuState == -14) {
			menuSelection = 0;
		}
		else {
			menuSelection = indexOf(menuActions, menuState);
		}
		createTitle("Challenges");
		createMenuItems();
		setBackSoftkeys(-14);
		menuState = -15;
		return true;
	}

	public static void resumeChallenge() {
		lastAction = 1;
		showChallengeList(selectedChallenge, 0);
	}

	/**
	 * Uses the challenges recorded for selectedTrack; index must lie within that list.
	 */
	public static void showChallengeList(int index, int direction) {
		lastAction = -21;
		showChallengeDetail(index, direction, Track.listFor(selectedTrack));
	}

	/**
	 * Shows one challenge: its name, author, date and time to beat, in widgets tagged 100 to 104.
	 * These are replaced on each call and slide in from the side given by direction. The chosen
	 * track becomes challengeTrack, and its style is shown in the preview.
	 */
	public static void showChallengeDetail(int index, int direction, Track[] tracks) {
		Track track = tracks[index];
		if (menuState != -21) {
			if (lastAction == -38) {
				createTitle("Challenger:");
			}
			else {
				createTitle("Select Challenge");
			}
			Style.loadImage();
			Style.initCrcTable();
			menuLabels = new String[] {
					"." };
			menuActions = new int[] {
					0 };
			createMenuItemsAt(34)[0].tag = 998;
			setBackSoftkeys(-15);
			int i = 78;
			int i2 = 94;
			Widget createWidget = addWidget(20, -60, i2, -60, i2, 2);
			createWidget.setDirection(-1);
			createWidget.tag = -1;
			Widget createWidget2 = addWidget(24, 60, i2, 60, i2, 3);
			createWidget2.setDirection(1);
			createWidget2.tag = 1;
			i -= 40;
			i2 -= 20;
			Widget createWidget3 = addWidget(20, -40, i2, i, i2, 3);
			createWidget3.setImage(null);
			createWidget3.delay = 5;
			createWidget3.tag = 555;
			createWidget3.focusable = false;
		}
		findWidgetByTag(998).value = index;
		for (int i5 = 100; i5 <= 104; i5++) {
			Widget findWidgetByTag = findWidgetByTag(i5);
			if (findWidgetByTag != null) {
				if (direction == -1) {
					findWidgetByTag.animate((byte) 2);
				}
				findWidgetByTag.dismiss();
			}
		}
		Widget findWidgetByTag2 = findWidgetByTag(555);
		int i6 = findWidgetByTag2.homeX;
		int i7 = findWidgetByTag2.homeY;
		int i8;
		if (direction == -1) {
			i8 = 200;
		}
		else {
			i8 = -200;
		}
		i6 += 25;
		i7 += 3;
		Widget createWidget4 = addWidget(20, i8, i7, i6, i7, 3);
		createWidget4.setText(track.name, headerFont);
		createWidget4.tag = 100;
		createWidget4.delay = 5;
		i7 += 20;
		Widget createWidget5 = addWidget(17, i8, i7, 0, i7, 3);
		createWidget5.setText(
				new StringBuffer().append("on ").append(track.getAuthor())
						.toString(), smallFont);
		createWidget5.tag = 101;
		createWidget5.delay = 5;
		int i13 = i7 + (smallFont.getHeight() + 2);
		Widget createWidget6 = addWidget(17, i8, i13, 0, i13, 3);
		createWidget6.setText(track.getDate(), smallFont);
		createWidget6.tag = 102;
		createWidget6.delay = 5;
		int i15 = i13 + (smallFont.getHeight() + 2);
		Widget createWidget7 = addWidget(17, i8, i15, 0, i15, 3);
		createWidget7.setText("Time to beat:", smallFont);
		createWidget7.tag = 103;
		createWidget7.delay = 5;
		int i17 = i15 + (smallFont.getHeight() + 2);
		Widget createWidget8 = addWidget(17, i8, i17, 0, i17, 3);
		createWidget8.setText(formatTime(track.bestTime, ":"), smallFont);
		createWidget8.tag = 104;
		createWidget8.delay = 5;
		Widget findWidgetByTag3 = findWidgetByTag(-1);
		if (index > 0) {
			findWidgetByTag3.value = index - 1;
			findWidgetByTag3.slide(5);
		}
		else {
			findWidgetByTag3.value = -1;
			findWidgetByTag3.slide(-60);
		}
		Widget findWidgetByTag4 = findWidgetByTag(1);
		if (index < tracks.length - 1) {
			findWidgetByTag4.value = index + 1;
			findWidgetByTag4.slide(-5);
		}
		else {
			findWidgetByTag4.value = -1;
			findWidgetByTag4.slide(60);
		}
		Style.fillPalette(mapTiles, track.style);
		thumbnails[0] = null;
		thumbnails[0] = Style.getImage();
		menuSelection = 0;
		selectedChallenge = index;
		challengeTrack = track;
		menuState = -21;
	}

	/**
	 * Menu after a result: Retry (1) and Change track (2) always, plus Challenge Race (4) when the
	 * finished track's kind is 3. The -23 case of handleCommand reads these values.
	 */
	public static void showRaceFinished() {
		createTitle("Race Finished");
		boolean canRetry = true;
		if (currentTrack.kind == 3) {
		}
		boolean canSend = false;
		boolean isChallenge = currentTrack.kind == 3;
		int i = 1;
		if (canRetry) {
			i++;
		}
		if (canSend) {
			i++;
		}
		if (isChallenge) {
			i++;
		}
		menuLabels = new String[i];
		menuActions = new int[i];
		int i2 = 0;
		if (canRetry) {
			menuLabels[i2] = "Retry";
			menuActions[i2] = 1;
			i2++;
		}
		menuLabels[i2] = "Change track";
		menuActions[i2] = 2;
		i2++;
		if (canSend) {
			menuLabels[i2] = "Send Challenge";
			menuActions[i2] = 3;
			i2++;
		}
		if (isChallenge) {
			menuLabels[i2] = "Challenge Race";
			menuActions[i2] = 4;
			i2++;
		}
		createMenuItems();
		menuSelection = 0;
		setSoftkeys(-1, "Main Menu");
		menuState = -23;
	}

	/**
	 * Name entry after a ranked time. Done sends 2, which the -22 case handles by saving the track
	 * under this name.
	 */
	public static void showEnterName() {
		createTitle("Enter your Name");
		int itemY = 104;
		Widget createWidget = addWidget(20, -200, itemY, 10, itemY, 3);
		createWidget.setText(canvas.nick, headerFont);
		textWidget = createWidget;
		setTextInput(canvas.nick);
		textMode = 1;
		menuLabels = new String[] {
				"Erase",
				"Done" };
		menuActions = new int[] {
				1,
				2 };
		menuSelection = 1;
		createMenuItemsAt(30);
		setSoftkeys(0, null);
		menuState = -22;
	}

	/**
	 * Options are built once. Later calls, such as the one after the sound toggle, only rewrite
	 * the text of the sound item.
	 */
	public static void showOptions() {
		if (menuState != -5) {
			createTitle("Options");
			setBackSoftkeys(-1);
			int i = 2;
			i++;
			menuLabels = new String[i];
			menuActions = new int[i];
			int i2 = 0;
			menuLabels[i2] = "";
			menuActions[i2] = 1;
			i2++;
			menuLabels[i2] = "Change Nickname";
			menuActions[i2] = -13;
			i2++;
			menuLabels[i2] = "Controls";
			menuActions[i2] = -25;
			Widget[] createMenuItems = createMenuItems();
			createMenuItems[0].tag = 123;
			createMenuItems[1].tag = 124;
			menuSelection = 0;
		}
		Widget findWidgetByTag = findWidgetByTag(123);
		if (soundOn) {
			findWidgetByTag.text = "Sound:On";
		}
		else {
			findWidgetByTag.text = "Sound:Off";
		}
		menuState = -5;
	}

	public static void noopAction() {
	}

	public static void showControls() {
		showCustomControls(0, 0);
	}

	/**
	 * Builds the three binding rows (labels tagged 201 to 203, key names tagged 101 to 103) plus
	 * Reset. For slot 1 to 3 with key 0, the key name is cleared and the screen waits for a key
	 * press; with a key code, the new name is shown.
	 */
	public static void showCustomControls(int slot, int key) {
		if (menuState != -25) {
			createTitle("Custom Controls");
			setBackSoftkeys(-5);
			menuLabels = new String[] {
					"Turn Left",
					"Turn Right",
					"Brake",
					"Reset to Default" };
			int i = 72;
			for (int i2 = 0; i2 < menuLabels.length; i2++) {
				Widget createWidget = addWidget(20, -200, i, 10, i, 2);
				createWidget.setLabel(menuLabels[i2], i2, i2 + 1);
				createWidget.tag = 200 + i2 + 1;
				if (i2 < 3) {
					Widget createWidget2 = addWidget(24, 200, i, -10, i, 3);
					createWidget2.setText(keyName(keyBindings[i2], i2), bodyFont);
					createWidget2.tag = 100 + i2 + 1;
				}
				if (i2 == 2) {
					i += 16;
				}
				i += 16;
			}
			menuSelection = 0;
		}
		if (slot != 0) {
			short posY = findWidgetByTag(200 + slot).posY;
			int i3 = 100 + slot;
			Widget findWidgetByTag = findWidgetByTag(i3);
			if (findWidgetByTag != null) {
				findWidgetByTag.dismiss();
			}
			if (key == 0) {
				// wait for the next key press to bind it to this slot
				lastAction = 1234;
				keyEditSlot = slot;
			}
			else {
				lastAction = 0;
				Widget createWidget3 = addWidget(24, 200, posY, -10, posY, 3);
				createWidget3.setText(keyName(key, slot - 1), bodyFont);
				createWidget3.tag = i3;
			}
		}
		menuState = -25;
	}

	/**
	 * Arrow codes -1 to -4 are named directly, number keys become Key 0 to Key 9, and 9999 names
	 * the default key for action 0, 1 or 2. Any other code is shown as a number.
	 */
	public static String keyName(int code, int action) {
		int i = 0;
		switch (code) {
		case -4:
			return "Right";
		case -3:
			return "Left";
		case -2:
			return "Down";
		case -1:
			return "Up";
		case Canvas.KEY_NUM0:
			i = 0;
			break;
		case Canvas.KEY_NUM1:
			i = 1;
			break;
		case Canvas.KEY_NUM2:
			i = 2;
			break;
		case Canvas.KEY_NUM3:
			i = 3;
			break;
		case Canvas.KEY_NUM4:
			i = 4;
			break;
		case Canvas.KEY_NUM5:
			i = 5;
			break;
		case Canvas.KEY_NUM6:
			i = 6;
			break;
		case Canvas.KEY_NUM7:
			i = 7;
			break;
		case Canvas.KEY_NUM8:
			i = 8;
			break;
		case Canvas.KEY_NUM9:
			i = 9;
			break;
		case 9999:
			if (action == 0) {
				return "Left";
			}
			if (action == 1) {
				return "Right";
			}
			if (action == 2) {
				return "Down";
			}
		default:
			return new StringBuffer().append("Key #").append(code).toString();
		}
		return new StringBuffer().append("Key ").append(i).toString();
	}

	public static void showCredits() {
		showCreditsPage(0);
	}

	/**
	 * Page 0 offers Next (command 2); page 1 offers only Back. Each page shows four entries
	 * starting at page * 4, with delays 6 ticks apart.
	 */
	public static void showCreditsPage(int page) {
		lastAction = page;
		createTitle("Credits");
		if (page == 0) {
			setSoftkeys(1, "Back", "Next");
			menuLabels = new String[] {
					"." };
			menuActions = new int[] {
					2 };
			createMenuItems();
		}
		else {
			setSoftkeys(1, "Back", null);
		}
		menuSelection = 0;
		String[] strArr = {
				"Alex Example",
				"Robin Sample",
				"Chris Demo",
				"Jamie Placeholder",
				"Morgan Tester",
				"Taylor Sample",
				"Jordan Demo",
				"Casey Example" };
		int i3 = 72;
		int i;
		for (i = 0; i < 4; i++) {
			Widget createWidget = addWidget(17, -200, i3 + 40, 0, i3, 0);
			createWidget.setText(strArr[i + (page << 2)], bodyFont);
			createWidget.delay = 6 * i;
			i3 += 16;
		}
		i3 += 5;
		Widget createWidget2 = addWidget(17, -200, i3 + 40, 0, i3, 0);
		createWidget2.setText("(c) 2003 Example Games Ltd.", bodyFont);
		createWidget2.delay = 6 * i;
		menuState = -6;
	}

	public static void showInstructions() {
		lastAction = 0;
		showInstructionsPage(0);
	}

	public static void showInstructionsPage(int page) {
		switch (page) {
		case 0:
			showInstructionPage(
					page,
					"Controls",
					new String[] {
							new StringBuffer().append(keyName(keyBindings[0], 0))
									.append(" - ").append("Turn Left")
									.toString(),
							new StringBuffer().append(keyName(keyBindings[1], 1))
									.append(" - ").append("Turn Right")
									.toString(),
							new StringBuffer().append(keyName(keyBindings[2], 2))
									.append(" - ").append("Brake").toString(),
							"Acceleration is",
							"automatic.",
							"* - Pause",
							"# - Quit to menu" });
			break;
		case 1:
			showInstructionPage(page, "How to play", new String[] {
					"Choose a buggy style", "or create your own.",
					"Then race against", "other buggies or",
					"against the clock", "to beat your", "best time." });
			break;
		case 2:
			showInstructionPage(page, "How to play", new String[] {
					"Watch out for", "obstacles and oil",
					"spills in your path,", "although the boosts",
					"will give you a quick", "burst of extra speed.", " " });
			break;
		default:
			break;
		}
	}

	public static void showInstructionPage(int page, String title, String[] text) {
		createTitleAt(title, 10);
		// The last of the three pages has no Next item.
		if (page == 3 - 1) {
			setSoftkeys(-1, "Main Menu", null);
		}
		else {
			setSoftkeys(-1, "Main Menu", "Next");
			menuLabels = new String[] {
					"." };
			menuActions = new int[] {
					page + 2 };
			createMenuItems();
		}
		menuSelection = 0;
		int i = 56;
		for (int i2 = 0; i2 < text.length; i2++) {
			int i3 = 100 + i2;
			Widget findWidgetByTag = findWidgetByTag(i3);
			if (findWidgetByTag != null) {
				findWidgetByTag.dismiss();
			}
			Widget createWidget = addWidget(17, -200, i + 40, 0, i, 0);
			createWidget.setText(text[i2], bodyFont);
			createWidget.tag = i3;
			createWidget.delay = 2 * i2;
			i += 16;
		}
		menuState = -40;
	}

	/**
	 * Only active widgets match; returns null if none does.
	 */
	public static Widget findWidgetByValue(int value) {
		for (int i = 0; i < widgets.length; i++) {
			Widget widget = widgets[i];
			if (widget != null && widget.isActive() && widget.value == value) {
				return widget;
			}
		}
		return null;
	}

	public static Widget findWidgetByKey(int key) {
		for (int i = 0; i < widgets.length; i++) {
			Widget widget = widgets[i];
			if (widget != null && widget.isActive() && widget.key == key) {
				return widget;
			}
		}
		return null;
	}

	/**
	 * Unlike the other finders, this also matches inactive widgets; it returns the first match in
	 * slot order.
	 */
	public static Widget findWidgetByTag(int tag) {
		for (int i = 0; i < widgets.length; i++) {
			Widget widget = widgets[i];
			if (widget != null && widget.tag == tag) {
				return widget;
			}
		}
		return null;
	}

	/**
	 * Returns 0 when target is absent, which selects the first menu item.
	 */
	public static int indexOf(int[] arr, int target) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == target) {
				return i;
			}
		}
		return 0;
	}

	public static Widget createTitle(String title) {
		return createTitleAt(title, 10);
	}

	public static Widget createTitleAt(String title, int y) {
		Widget createWidget = addWidget(17, -300, y, 0, y, 3);
		createWidget.setText(title, headerFont);
		createWidget.delay = 4;
		return createWidget;
	}

	public static Widget[] createMenuItems() {
		return createMenuItemsAt(0);
	}

	/**
	 * Stacks items 16 pixels apart, centered near y 110 plus offset: with 5 items the first sits
	 * at 70 and the last at 134. Items slide in from below with delays growing by 2, and a single
	 * item is made unselectable.
	 */
	public static Widget[] createMenuItemsAt(int offset) {
		Widget widget = null;
		Widget[] widgetArr = new Widget[menuLabels.length];
		for (int index = 0; index < menuLabels.length; index++) {
			int i3;
			if ((index & 1) == 0) {
				i3 = 2;
			}
			else {
				i3 = 3;
			}
			widget = addWidget(17, 0, 218, 0, 110 + 16 * index
					- ((menuActions.length * 16) >> 1) + offset, i3);
			widget.setLabel(menuLabels[index], index, menuActions[index]);
			widget.delay = 4 + (index * 2);
			widgetArr[index] = widget;
		}
		if (menuActions.length == 1 && widget != null) {
			widget.selectable = false;
		}
		return widgetArr;
	}

	public static void setBackSoftkeys(int command) {
		setSoftkeys(command, "Back", "Select");
	}

	public static void setSoftkeys(int mode, String leftLabel) {
		setSoftkeys(mode, leftLabel, "Select");
	}

	/**
	 * softkeyMode is the command the left soft key sends. A mode of 0 means none and also
	 * suppresses the left label.
	 */
	public static void setSoftkeys(int mode, String leftLabel, String rightLabel) {
		softkeyMode = mode;
		int softkeyY = -2;
		if (mode != 0 && leftLabel != null) {
			Widget createWidget = addWidget(36, -100, softkeyY, 2, softkeyY, 0);
			createWidget.setText(leftLabel, smallFont);
			createWidget.delay = 4;
		}
		if (rightLabel != null) {
			Widget createWidget2 = addWidget(40, 100, softkeyY, -2, softkeyY, 0);
			createWidget2.setText(rightLabel, smallFont);
			createWidget2.delay = 4;
		}
	}

	/**
	 * Takes the first free slot in widgets and counts the widget in widgetCount. Returns null when
	 * all slots are in use.
	 */
	public static Widget addWidget(int animType, int startX, int startY, int targetX,
			int targetY, int key) {
		int i = -1;
		for (int i2 = 0; i2 < widgets.length; i2++) {
			if (widgets[i2] == null) {
				i = i2;
				break;
			}
		}
		if (i == -1) {
			return null;
		}
		Widget createWidget = new Widget(animType, startX, startY, targetX,
				targetY, key);
		widgets[i] = createWidget;
		widgetCount++;
		return createWidget;
	}

	/**
	 * Moves each channel of color toward target by 1, steps times at most. From 0 toward 0x2E2E2E
	 * in steps of 10, the target is reached on the fifth call.
	 */
	public static int blendColor(int color, int target, int steps) {
		int red = (color >> 16) & 255;
		int targetRed = (target >> 16) & 255;
		int green = (color >> 8) & 255;
		int targetGreen = (target >> 8) & 255;
		int blue = color & 255;
		int targetBlue = target & 255;
		for (int step = 0; step < steps; step++) {
			red += sign(targetRed - red);
			green += sign(targetGreen - green);
			blue += sign(targetBlue - blue);
		}
		return (red << 16) | (green << 8) | blue;
	}

	/**
	 * Each call moves both menu colours up to 10 steps per channel toward the targets and reports
	 * whether both have arrived.
	 */
	public static boolean fadeBackground(int color1, int color2) {
		bgColor1 = blendColor(bgColor1, color1, 10);
		bgColor2 = blendColor(bgColor2, color2, 10);
		return bgColor1 == color1 && bgColor2 == color2;
	}

	/**
	 * Menu tick. With an action queued and no widget leaving, it fades to black, then starts the
	 * race or quits and clears the action. Otherwise it fades toward the menu colours, and only
	 * once they are reached do widgets animate and idle text entry get committed.
	 */
	public static synchronized void tick() {
		if (pendingAction != 0 && pendingWidgets == 0) {
			if (fadeBackground(0, 0)) {
				if (pendingAction == -12) {
					releaseMenu();
					startRace();
				}
				else if (pendingAction == -7) {
					canvas.quit();
				}
				pendingAction = 0;
			}
		}
		else if (fadeBackground(3026478, 6447714)) {
			widgetsDirty = false;
			for (int i3 = 0; i3 < widgets.length; i3++) {
				Widget widget = widgets[i3];
				if (widget != null) {
					widget.tick();
				}
			}
			flushTextInput();
		}
		frameCounter++;
	}

	public static boolean handleKeyEvent(int keyCode) {
		if (canvas.visible) {
			canvas.setPaused(false);
		}
		// While a binding is waiting (lastAction 1234), the next key is taken unless it is *, # or
		// one of -5, -6 and -7. Nothing else is done for that press.
		if (lastAction == 1234) {
			if (keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND && keyCode != -6
					&& keyCode != -7 && keyCode != -5) {
				saveKeyBinding(keyEditSlot - 1, keyCode);
				showCustomControls(keyEditSlot, keyCode);
			}
			return false;
		}
		boolean editingText = textWidget != null;
		// number keys navigate only while no text field is being edited
		boolean down = keyCode == -2 || (!editingText && keyCode == Canvas.KEY_NUM8);
		boolean up = keyCode == -1 || (!editingText && keyCode == Canvas.KEY_NUM2);
		boolean left = keyCode == -3 || (!editingText && keyCode == Canvas.KEY_NUM4);
		boolean right = keyCode == -4 || (!editingText && keyCode == Canvas.KEY_NUM6);
		boolean fire = keyCode == -10 || keyCode == -7 || keyCode == -5
				|| (!editingText && keyCode == Canvas.KEY_NUM5);
		boolean soft = keyCode == -6;
		// Text entry handles number keys first; arrows and select still navigate further down.
		if (editingText) {
			switch (textMode) {
			case 1: {
				int i = -1;
				byte b = -1;
				switch (keyCode) {
				case -8:
					deleteTextChar();
					break;
				case Canvas.KEY_NUM0:
					i = 0;
					b = 1;
					break;
				case Canvas.KEY_NUM1:
					i = 1;
					b = 6;
					break;
				case Canvas.KEY_NUM2:
					i = 6;
					break;
				case Canvas.KEY_NUM3:
					i = 9;
					break;
				case Canvas.KEY_NUM4:
					i = 12;
					break;
				case Canvas.KEY_NUM5:
					i = 15;
					b = 18;
					break;
				case Canvas.KEY_NUM6:
					i = 18;
					break;
				case Canvas.KEY_NUM7:
					i = 21;
					b = 25;
					break;
				case Canvas.KEY_NUM8:
					i = 25;
					break;
				case Canvas.KEY_NUM9:
					i = 28;
					b = 32;
					break;
				default:
					break;
				}
				// Multi-tap letters: each key maps to a slice of the character table, three
				// characters long unless b says otherwise. Key 0 gives a space, key 1 punctuation,
				// and keys 7 and 9 four letters each.
				if (i != -1) {
					if (b == -1) {
						b = (byte) (i + 3);
					}
					appendTextChar(keyCode, " .,-!?abcdefghijklmnopqrstuvwxyz"
							.substring(i, b));
				}
				break;
			}
			case 2: {
				int b2 = -1;
				switch (keyCode) {
				case -8:
					deleteTextChar();
					break;
				case Canvas.KEY_NUM0:
					b2 = 0;
					break;
				case Canvas.KEY_NUM1:
					b2 = 1;
					break;
				case Canvas.KEY_NUM2:
					b2 = 2;
					break;
				case Canvas.KEY_NUM3:
					b2 = 3;
					break;
				case Canvas.KEY_NUM4:
					b2 = 4;
					break;
				case Canvas.KEY_NUM5:
					b2 = 5;
					break;
				case Canvas.KEY_NUM6:
					b2 = 6;
					break;
				case Canvas.KEY_NUM7:
					b2 = 7;
					break;
				case Canvas.KEY_NUM8:
					b2 = 8;
					break;
				case Canvas.KEY_NUM9:
					b2 = 9;
					break;
				default:
					break;
				}
				if (b2 != -1) {
					setTextInput(new StringBuffer().append(textInput).append(
							b2).toString());
				}
				break;
			}
			default:
				break;
			}
		}
		// Navigation waits until no widget is animating and no action is queued. Select fires the
		// value of the focused item.
		if (widgetCount == 0 && pendingWidgets == 0 && pendingAction == 0) {
			if (fire && focusedWidget != null) {
				playEffect((byte) 8);
				handleCommand(focusedWidget.value);
			}
			if (soft && softkeyMode != 0) {
				handleCommand(softkeyMode);
			}
			if (up) {
				moveSelection(-1);
			}
			if (down) {
				moveSelection(1);
			}
			if (left) {
				handleWidgetAction(-1);
			}
			if (right) {
				handleWidgetAction(1);
			}
		}
		return true;
	}

	public static void resetKeyBuffer() {
		textInput = "";
		lastKey = 0;
		lastKeyTime = 0L;
		keyCycle = 0;
		keyFresh = true;
	}

	public static void clearTextInput() {
		textInput = null;
		textWidget = null;
	}

	/**
	 * A different key, or the same key after more than a second, starts a new character; the text
	 * is first cut to 7 characters so the result fits in 8. The same key within a second replaces
	 * the last character with the next one in its slice, so 2, 2, 2 gives a, then b, then c.
	 */
	public static void appendTextChar(int key, String chars) {
		keyFresh = false;
		// repeated presses of the same key within a second cycle its letters
		if (currentTimeMs() - lastKeyTime > 1000 || key != lastKey) {
			truncateText(7);
			textInput = new StringBuffer().append(textInput).append(
					chars.substring(0, 1)).toString();
			keyCycle = 0;
		}
		else {
			keyCycle++;
			keyCycle %= chars.length();
			textInput = new StringBuffer().append(
					textInput.substring(0, textInput.length() - 1)).append(
					chars.charAt(keyCycle)).toString();
		}
		lastKey = key;
		lastKeyTime = currentTimeMs();
		setTextInput(textInput);
	}

	/**
	 * After a second without keys the character is committed, so pressing the same key again
	 * starts a new one.
	 */
	public static void flushTextInput() {
		if (currentTimeMs() - lastKeyTime > 1000 && !keyFresh) {
			setTextInput(textInput);
			keyCycle = 0;
			keyFresh = true;
		}
	}

	/**
	 * lastKey 0 makes the next key start a new character instead of cycling the one just deleted.
	 */
	public static void deleteTextChar() {
		if (textInput.length() > 0) {
			textInput = textInput.substring(0, textInput.length() - 1);
			setTextInput(textInput);
			lastKey = 0;
		}
	}

	public static void truncateText(int maxLen) {
		if (textInput.length() > maxLen) {
			textInput = textInput.substring(0, maxLen);
		}
	}

	/**
	 * Text is capped at 8 characters.
	 */
	public static void setTextInput(String input) {
		textInput = input;
		truncateText(8);
		if (textWidget != null) {
			textWidget.setText(input);
		}
	}

	/**
	 * Moves menuSelection by direction, wrapping between the lowest and highest key of the active
	 * widgets: with keys 0 to 2, up from 0 gives 2. Two screens react right away: the style editor
	 * refreshes its arrows, and the best-times list reloads for the kind of the newly selected
	 * item.
	 */
	public static void moveSelection(int direction) {
		int maxSelectable = maxSelectable();
		int minSelectable = minSelectable();
		if (minSelectable != maxSelectable) {
			menuSelection += direction;
			if (menuSelection < minSelectable) {
				menuSelection = maxSelectable;
			}
			if (menuSelection > maxSelectable) {
				menuSelection = minSelectable;
			}
			Widget widget = findWidgetByKey(menuSelection);
			switch (menuState) {
			case -18:
				showStyleCreator();
				break;
			case -10:
				showBestTimesFor(lastAction, widget.value);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns -1 when no widget is active; minSelectable then returns 10000.
	 */
	public static int maxSelectable() {
		int i = -1;
		for (int i2 = 0; i2 < widgets.length; i2++) {
			Widget widget = widgets[i2];
			if (widget != null && widget.isActive()) {
				i = max(i, widget.key);
			}
		}
		return i;
	}

	public static int minSelectable() {
		int i = 10000;
		for (int i2 = 0; i2 < widgets.length; i2++) {
			Widget widget = widgets[i2];
			if (widget != null && widget.isActive()) {
				i = min(i, widget.key);
			}
		}
		return i;
	}

	/**
	 * Menu painting: the background colours, then a checkerboard that scrolls with the clock, the
	 * drop shadow of the track thumbnail, all widgets, the swatch strip at the widget tagged 556,
	 * and the spinning style preview at the widget tagged 555.
	 */
	public static synchronized void paintMenuScreen(Graphics g) {
		if (canvas.state == 0) {
			g.setClip(0, 0, 176, 208);
			g.setColor(bgColor1);
			g.fillRect(0, 0, 176, 208);
			g.setColor(bgColor2);
			// scrolling checkerboard background
			long j = System.currentTimeMillis() / 60L;
			// The pattern moves one pixel every 60 ms horizontally and a third as fast vertically,
			// repeating every 40 pixels. Odd rows are shifted by 20 so the squares alternate.
			int i = (int) -(j % 40L);
			int i3 = (int) (-j / 3L % 40L);
			for (int i4 = 0; i4 < 13; i4++) {
				int i5 = i - (i4 & 1) * 20;
				for (int i6 = 0; i6 < 6; i6++) {
					g.fillRect(i5, i3, 20, 20);
					i5 += 40;
				}
				i3 += 20;
			}
			if (menuState == -16) {
				Widget findWidgetByTag = findWidgetByTag(999);
				if (findWidgetByTag != null) {
					g.setColor(0);
					short s = findWidgetByTag.posX;
					short s2 = findWidgetByTag.posY;
					int width = findWidgetByTag.thumb.getWidth();
					int height = findWidgetByTag.thumb.getHeight();
					g.fillRect(s + width, s2 + 4, 2, height - 2);
					g.fillRect(s + 4, s2 + height, width - 4, 2);
				}
			}
			for (int i7 = 0; i7 < widgets.length; i7++) {
				Widget widget = widgets[i7];
				if (widget != null) {
					widget.paint(g);
				}
			}
			Image image = thumbnails[1];
			if (image != null) {
				Widget findWidgetByTag2 = findWidgetByTag(556);
				if (findWidgetByTag2 != null) {
					g.drawImage(image, findWidgetByTag2.posX,
							findWidgetByTag2.posY, 0);
				}
			}
			Image image2 = thumbnails[0];
			if (image2 != null) {
				Widget findWidgetByTag3 = findWidgetByTag(555);
				if (findWidgetByTag3 != null) {
					short s3 = findWidgetByTag3.posX;
					g.setClip(s3, findWidgetByTag3.posY, 20, 20);
					// The preview turns through 16 angles, one every 80 ms.
					SpriteRenderer createRenderer = createRenderer(g);
					int currentTimeMillis2 = ((int) (System.currentTimeMillis() / 80L)) & 15;
					int spinX = Buggy.spinX(s3, currentTimeMillis2, 20);
					int spinAngle = Buggy.spinAngle(currentTimeMillis2);
					createRenderer.drawTile(image2, spinX, findWidgetByTag3.posY,
							0, spinAngle);
				}
			}
		}
	}

	/**
	 * Dismisses every widget and ends text entry.
	 */
	public static void clearWidgets() {
		for (int i = 0; i < widgets.length; i++) {
			Widget widget = widgets[i];
			if (widget != null) {
				widget.dismiss();
			}
		}
		textWidget = null;
	}

	/**
	 * Frees the widget's slot for addWidget and counts it off pendingWidgets.
	 */
	public static void removeWidget(Widget removeWidget) {
		for (int i = 0; i < widgets.length; i++) {
			Widget widget = widgets[i];
			if (widget != null && widget == removeWidget) {
				widgets[i] = null;
			}
		}
		pendingWidgets--;
		widgetsDirty = true;
	}

	/**
	 * Counts off a widget that has finished arriving; input is handled again once the count is
	 * zero.
	 */
	public static void onWidgetDone(Widget widget) {
		widgetCount--;
		if (widgetCount == 0) {
			noopHook();
		}
	}

	public static void noopLog(String message, int code) {
	}

	public static void noopHook() {
	}

	public static void clearTrackTable() {
		trackTable = null;
	}

	public static long currentTimeMs() {
		return System.currentTimeMillis();
	}

	/**
	 * input must not be empty; callers check textInput first.
	 */
	public static String capitalize(String input) {
		return new StringBuffer().append(input.substring(0, 1).toUpperCase())
				.append(input.substring(1)).toString();
	}

	public static int currentTimeSeconds() {
		return (int) (new Date().getTime() / 1000L);
	}

	/**
	 * Formats seconds since the epoch as the day, a three-letter month and the year; day 5 of
	 * month index 2, for example, gives 5 Mar and then the year.
	 */
	public static String formatDate(int seconds) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(new Date(seconds * 1000L));
		String str = "";
		switch (instance.get(Calendar.MONTH)) {
		case 0:
			str = "Jan";
			break;
		case 1:
			str = "Feb";
			break;
		case 2:
			str = "Mar";
			break;
		case 3:
			str = "Apr";
			break;
		case 4:
			str = "May";
			break;
		case 5:
			str = "Jun";
			break;
		case 6:
			str = "Jul";
			break;
		case 7:
			str = "Aug";
			break;
		case 8:
			str = "Sep";
			break;
		case 9:
			str = "Oct";
			break;
		case 10:
			str = "Nov";
			break;
		case 11:
			str = "Dec";
			break;
		default:
			break;
		}
		return new StringBuffer().append(instance.get(Calendar.DAY_OF_MONTH)).append(" ")
				.append(str).append(" ").append(instance.get(Calendar.YEAR)).toString();
	}

	/**
	 * Reads a resource whole on first use and keeps the bytes by path. Every call returns a new
	 * stream over the cached bytes, so callers may close it freely. A missing resource returns
	 * null.
	 */
	public static InputStream openResource(String path) {
		if (resourceCache == null) {
			resourceCache = new Hashtable();
		}
		byte[] bArr = (byte[]) resourceCache.get(path);
		if (bArr == null) {
			try {
				Class cls = canvas.getClass();
				InputStream resourceAsStream = cls.getResourceAsStream(path);
				if (resourceAsStream == null) {
					return null;
				}
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int read;
				while ((read = resourceAsStream.read()) > -1) {
					byteArrayOutputStream.write(read);
				}
				resourceAsStream.close();
				resourceCache.put(new String(path), bArr = byteArrayOutputStream
						.toByteArray());
				byteArrayOutputStream.close();
			} catch (IOException th) {
			}
		}
		return new ByteArrayInputStream(bArr);
	}

	/**
	 * Collects bytes as characters until a 0 byte or the end of the stream.
	 */
	public static String readString(InputStream stream) {
		int read;
		String str = "";
		do {
			try {
				read = stream.read();
			} catch (Exception th) {
				read = 0;
				th.printStackTrace();
			}
			if (read > 0) {
				str = new StringBuffer().append(str).append((char) read)
						.toString();
			}
		} while (read > 0);
		return str;
	}

	/**
	 * Big-endian unsigned read of width bytes: 0x01, 0x02 with width 2 gives 258.
	 */
	public static int readInt(InputStream stream, int width) {
		int i = 0;
		int i2 = 1 << ((width - 1) * 8);
		while (width > 0) {
			try {
				i += (stream.read() & 255) * i2;
				i2 >>= 8;
				width--;
			} catch (Exception th) {
				th.printStackTrace();
				return -1;
			}
		}
		return i;
	}

	/**
	 * Reads one byte as a signed value, so 200 becomes -56; width is not used.
	 */
	public static int readSignedByte(InputStream stream, int width) {
		int read;
		try {
			read = stream.read();
		} catch (Exception th) {
			read = 0;
			th.printStackTrace();
		}
		if (read > 127) {
			read = -128 + (read & 127);
		}
		return read;
	}

	public static boolean readBoolean(InputStream src) {
		try {
			return src.read() != 0;
		} catch (Exception th) {
			return false;
		}
	}

	public static boolean writeBoolean(OutputStream dst, boolean b) {
		try {
			if (b) {
				dst.write(1);
			}
			else {
				dst.write(0);
			}
			return true;
		} catch (Exception th) {
			return false;
		}
	}

	/**
	 * Writes the low width bytes of value, most significant first, matching readInt.
	 */
	public static boolean writeInt(OutputStream dst, int value, int width) {
		try {
			int i = (width - 1) << 3;
			for (int i2 = 0; i2 < width; i2++) {
				dst.write((value >> i) & 255);
				i -= 8;
			}
			return true;
		} catch (Exception th) {
			return false;
		}
	}

	/**
	 * Writes the bytes followed by a 0 terminator, matching readString.
	 */
	public static boolean writeString(OutputStream dst, String data) {
		try {
			dst.write(data.getBytes());
			dst.write(0);
			return true;
		} catch (Exception th) {
			return false;
		}
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int sign(int value) {
		if (value > 0) {
			return 1;
		}
		if (value < 0) {
			return -1;
		}
		return 0;
	}

	/**
	 * The distance is rounded down: distance(30, 40) is 50 and distance(1, 1) is 1.
	 */
	public static int distance(int dx, int dy) {
		return isqrt((dx * dx) + (dy * dy));
	}

	public static int distanceSquared(int dx, int dy) {
		return (dx * dx) + (dy * dy);
	}

	/**
	 * Limits value to the range -limit to limit.
	 */
	public static int clamp(int value, int limit) {
		if (value > limit) {
			return limit;
		}
		if (value < (-limit)) {
			return -limit;
		}
		return value;
	}

	/**
	 * Loads /images/<name>.png, or returns null if the image cannot be created.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append(
					"/images/").append(name).append(".png").toString());
		} catch (Exception th) {
			return null;
		}
	}

	/**
	 * Treats nextInt as an unsigned 32-bit value and scales it into 0 to n - 1: 0x80000000 with n
	 * = 10 gives 5.
	 */
	public static int randomInt(int n) {
		return (int) (((rng.nextInt() & 4294967295L) * n) >> 32);
	}

	// integer square root computed one decimal digit at a time
	public static int isqrt(int value) {
		int index = 2;
		int divisor = 0;
		int next = 1;
		// Finds the largest power of 100 not above value, moving through powersOfTen one entry at
		// a time. It works for 0 to 999999, the range the table covers.
		for (int i2 = value; i2 != 0; i2 = value / next) {
			divisor = next;
			next = powersOfTen[index++];
		}
		index -= 3;
		int result = 0;
		// Each pass takes value / divisor and adds one decimal digit to result: the largest digit
		// whose square still fits, with squares grown by 2i + 1. For 50, divisor 1 lets squares up
		// to 49 fit, so the result is 7.
		while (divisor > 0) {
			int i3 = value / divisor;
			int i8 = 10 * result;
			int i4 = i8 + 10;
			int i5 = i8 * i8;
			for (int i6 = i8; i6 < i4 && i5 <= i3; i6++) {
				i5 += i6 + i6 + 1;
				result = i6;
			}
			divisor = powersOfTen[index--];
		}
		return result;
	}

	/**
	 * Whether offsets (subX, subY) inside the tile are solid. Open tiles return false. Sloped tiles
	 * compare the two coordinates against a line; tile 21, for example, is solid where subX > subY.
	 * Unlisted tiles are solid, and the 144..226 group is solid only for buggyType 2.
	 */
	public static boolean isTileBlocked(byte subX, byte subY, int tile, int buggyType) {
		if (tile == 70) {
			return false;
		}
		int column = tile & 15;
		if (column >= 6 && column <= 7 && tile <= 71) {
			return false;
		}
		if (tile >= 116 && tile <= 119) {
			return false;
		}
		if (tile >= 247 && tile <= 253) {
			return false;
		}
		switch (tile) {
		case 1:
			return 5 - subX < subY;
		case 4:
			return subX - 9 < subY;
		case 16:
			return 15 - subX > subY;
		case 17:
			return 21 - subX < subY;
		case 20:
			return subX + 6 < subY;
		case 21:
			return subX > subY;
		case 32:
		case 37:
		case 66:
		case 67:
		case 101:
		case 126:
		case 127:
		case 129:
		case 142:
		case 143:
		case 237:
			return false;
		case 33:
			return (subX >> 1) > 14 - subY;
		case 36:
			return (subX >> 1) < subY - 7;
		case 48:
			return (subX >> 1) > 6 - subY;
		case 49:
			return (subX >> 1) < 16 - subY;
		case 50:
			return (subX >> 1) < 8 - subY;
		case 51:
			return (subX >> 1) > subY - 1;
		case 52:
			return (subX >> 1) > subY - 9;
		case 53:
			return (subX >> 1) < subY + 1;
		case 64:
			return subX + 1 > (subY >> 1);
		case 65:
		case 98:
			return subX - 8 < (subY >> 1);
		case 68:
		case 99:
			return 6 - subX < (subY >> 1);
		case 69:
			return 15 - subX > (subY >> 1);
		case 80:
			return subX - 7 > (subY >> 1);
		case 82:
			return subX < (subY >> 1);
		case 83:
			return 14 - subX < (subY >> 1);
		case 85:
			return 7 - subX > (subY >> 1);
		case 87:
		case 112:
		case 113:
		case 190:
		case 191:
			return subY > 5;
		case 96:
		case 97:
			return subY < 15;
		case 144:
		case 146:
		case 160:
		case 162:
		case 176:
		case 178:
		case 192:
		case 193:
		case 194:
		case 224:
		case 225:
		case 226:
			return buggyType == 2;
		case 147:
		case 163:
		case 179:
			if (tileImages[tile] == animFrames[animFrames.length - 3]) {
				return subX >= 2 && subX <= 14 && subY >= 2 && subY <= 14;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * Returns one of the shared offset pairs for the tile, or null for unlisted tiles. Callers
	 * must not change the array.
	 */
	public static byte[] getTileShape(int tile) {
		switch (tile) {
		case 0:
		case 16:
		case 196:
		case 198:
		case 212:
		case 214:
			return offsetDownRight;
		case 1:
		case 3:
		case 17:
		case 227:
		case 229:
		case 243:
		case 245:
			return offsetUpLeft;
		case 2:
		case 4:
		case 20:
		case 228:
		case 230:
		case 244:
		case 246:
			return offsetUpRight;
		case 5:
		case 21:
		case 195:
		case 197:
		case 211:
		case 213:
			return offsetDownLeft;
		case 18:
		case 65:
		case 82:
		case 98:
			return offsetRightUpSmall;
		case 19:
		case 68:
		case 83:
		case 99:
			return offsetLeftUpSmall;
		case 33:
		case 48:
			return offsetUpLeftSmall;
		case 34:
		case 49:
		case 50:
			return offsetDownRightSmall;
		case 35:
		case 51:
		case 52:
			return offsetDownLeftSmall;
		case 36:
		case 53:
			return offsetUpRightSmall;
		case 64:
		case 80:
		case 81:
			return offsetLeftDownSmall;
		case 69:
		case 84:
		case 85:
			return offsetRightDownSmall;
		case 87:
		case 112:
		case 113:
		case 180:
		case 181:
		case 190:
		case 191:
		case 224:
		case 225:
		case 226:
			return offsetUp;
		case 96:
		case 97:
		case 158:
		case 159:
		case 164:
		case 165:
		case 192:
		case 193:
		case 194:
			return offsetDown;
		case 114:
		case 128:
		case 144:
		case 160:
		case 176:
		case 182:
		case 205:
		case 221:
			return offsetRight;
		case 115:
		case 130:
		case 146:
		case 162:
		case 178:
		case 183:
		case 207:
		case 223:
			return offsetLeft;
		case 147:
		case 163:
		case 179:
			return offsetNone;
		default:
			return null;
		}
	}

	public static boolean saveRecord(String name, byte[] data) {
		return saveRecordPart(name, data, data.length);
	}

	/**
	 * Overwrites record 1, or adds it when the store is empty. Returns false only when the store
	 * cannot be opened.
	 */
	public static boolean saveRecordPart(String name, byte[] data, int length) {
		RecordStore open;
		try {
			open = RecordStore.openRecordStore(name, true);
		} catch (Exception th) {
			return false;
		}
		try {
			open.setRecord(1, data, 0, length);
		} catch (Exception th2) {
			try {
				open.addRecord(data, 0, length);
			} catch (Exception th3) {
			}
		}
		try {
			open.closeRecordStore();
		} catch (Exception th4) {
		}
		return true;
	}

	/**
	 * Returns the store size in bytes, or -1 when the store does not exist.
	 */
	public static int getRecordSize(String name) {
		int i;
		RecordStore open;
		try {
			open = RecordStore.openRecordStore(name, false);
		} catch (Exception th) {
			return -1;
		}
		try {
			i = open.getSize();
		} catch (Exception th2) {
			i = -1;
		}
		try {
			open.closeRecordStore();
		} catch (Exception th3) {
		}
		return i;
	}

	public static InputStream openRecordStream(String name) {
		return new ByteArrayInputStream(readRecord(name));
	}

	/**
	 * Returns record 1, or null when the store or record is missing.
	 */
	public static byte[] readRecord(String name) {
		byte[] bArr;
		RecordStore open;
		try {
			open = RecordStore.openRecordStore(name, false);
		} catch (Exception th) {
			return null;
		}
		try {
			bArr = open.getRecord(1);
		} catch (Exception th2) {
			bArr = null;
		}
		try {
			open.closeRecordStore();
		} catch (Exception th3) {
		}
		return bArr;
	}

	public static String readRecordString(String name) {
		byte[] readRecord = readRecord(name);
		if (readRecord == null) {
			return "";
		}
		return new String(readRecord);
	}

	public static boolean saveString(String name, String text) {
		return saveRecord(name, text.getBytes());
	}

	/**
	 * Reads four bytes big-endian, matching saveInt; returns -1 when the record is missing.
	 */
	public static int readRecordInt(String name) {
		byte[] readRecord = readRecord(name);
		if (readRecord == null) {
			return -1;
		}
		return (readRecord[0] << 24) + (readRecord[1] << 16)
				+ (readRecord[2] << 8) + readRecord[3];
	}

	public static boolean saveInt(String name, int value) {
		byte[] bArr = new byte[4];
		bArr[0] = (byte) ((value >> 24) & 255);
		bArr[1] = (byte) ((value >> 16) & 255);
		bArr[2] = (byte) ((value >> 8) & 255);
		bArr[3] = (byte) (value & 255);
		return saveRecord(name, bArr);
	}

	public static String[] listRecordStores() {
		return RecordStore.listRecordStores();
	}

	/**
	 * Returns the number after the prefix for every store whose name starts with it, so track7
	 * gives 7. Each such name must end in digits.
	 */
	public static int[] listRecordIds(String prefix) {
		String[] listRecordStores = listRecordStores();
		if (listRecordStores == null) {
			return new int[0];
		}
		boolean[] zArr = new boolean[listRecordStores.length];
		int i2 = 0;
		for (int i3 = 0; i3 < listRecordStores.length; i3++) {
			boolean startsWith = listRecordStores[i3].startsWith(prefix);
			zArr[i3] = startsWith;
			if (startsWith) {
				i2++;
			}
		}
		int[] iArr = new int[i2];
		int i4 = 0;
		for (int i5 = 0; i5 < listRecordStores.length; i5++) {
			if (zArr[i5]) {
				iArr[i4++] = Integer.parseInt(listRecordStores[i5]
						.substring(prefix.length()));
			}
		}
		return iArr;
	}

	/**
	 * One more than the highest existing id, or 1 when there is none.
	 */
	public static int nextRecordId(String prefix) {
		int[] listRecordIds = listRecordIds(prefix);
		int i = 0;
		for (int i2 = 0; i2 < listRecordIds.length; i2++) {
			i = max(i, listRecordIds[i2]);
		}
		i++;
		return i;
	}

	public static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception th) {
			th.printStackTrace();
		}
	}

	/**
	 * mask is the number of value bits. Each byte holds the value in its low mask bits and a
	 * repeat count in the rest. The first byte is loaded here, before any readBit call.
	 */
	public static void initBitReader(byte[] source, int mask) {
		bitShift = mask;
		bitSource = source;
		bitSourceLength = source.length;
		currentBits = 0;
		bitIndex = 0;
		bitMask = (byte) (255 >> mask);
		bitInverseMask = (byte) ~(255 >> mask << mask);
		refillBits();
	}

	public static void clearBitReader() {
		bitSource = null;
	}

	// each byte holds a value in its low bits and a repeat count in its high bits
	public static void refillBits() {
		if (bitIndex >= bitSourceLength) {
			currentBits = 0;
		}
		else {
			byte b = bitSource[bitIndex++];
			currentBits = (byte) (b & bitInverseMask);
			bitsLeft = (byte) (b >> bitShift & bitMask);
		}
	}

	/**
	 * Returns the current value and moves to the next byte once its count is spent; after the data
	 * ends it returns 0. With the writer's bytes (0,1), (5,2), (2,1) for inputs 5, 5, 2: init
	 * loads (0,1), the first call spends it and loads (5,2), and the calls return 5, 5, then 2.
	 */
	public static byte readBit() {
		bitsLeft--;
		if (bitsLeft == 0) {
			refillBits();
		}
		return currentBits;
	}

	/**
	 * shift is the number of value bits. Runs longer than outBitMax (255 >> shift, which is 31 for
	 * shift 3) are split.
	 */
	public static void initBitWriter(int capacity, int shift) {
		bitOutShift = shift;
		outCapacity = capacity;
		bitOutput = new byte[capacity];
		outBits = 0;
		outBitCount = 0;
		outBitMax = 255 >> shift;
		outLength = 0;
		outBitInverseMask = (byte) ~(255 >> shift << shift);
	}

	public static void clearBitWriter() {
		bitOutput = null;
	}

	/**
	 * Run-length encodes the values: a byte is written when the value changes or the run reaches
	 * outBitMax. Inputs 5, 5, 2 write (0,1) and (5,2) as they arrive, and toBytes adds (2,1).
	 */
	public static void writeBit(byte bit) {
		byte b = (byte) (bit & outBitInverseMask);
		outBitCount++;
		if (b != outBits || outBitCount == outBitMax) {
			flushByte((byte) (outBits | (outBitCount << bitOutShift)));
			outBits = b;
			outBitCount = 0;
		}
	}

	/**
	 * Bytes beyond capacity are dropped.
	 */
	public static void flushByte(byte b) {
		if (outLength < outCapacity) {
			bitOutput[outLength++] = b;
		}
	}

	/**
	 * Flushes the run still being counted, then copies the bytes. writeBit counted the run's first
	 * frame with the byte before it, so one is added to its count.
	 */
	public static byte[] toBytes() {
		flushByte((byte) (outBits | (outBitCount + 1 << bitOutShift)));
		byte[] bArr = new byte[outLength];
		for (int i = 0; i < outLength; i++) {
			bArr[i] = bitOutput[i];
		}
		return bArr;
	}

	public static SpriteRenderer createRenderer(Graphics g) {
		return new SpriteRenderer(g);
	}

	/**
	 * Turns a 0-based place into its label; places beyond 4 get the number followed by th.
	 */
	public static String ordinalLabel(int place) {
		switch (place) {
		case 0:
			return "1st";
		case 1:
			return "2nd";
		case 2:
			return "3rd";
		case 3:
			return "4th";
		case 4:
			return "5th";
		default:
			return new StringBuffer().append(place).append("th").toString();
		}
	}

	/**
	 * Scales by 100/21, rounding down: 21 gives 100 and 10 gives 47.
	 */
	public static int toPercent(int value) {
		if (value == 0) {
			return 0;
		}
		return (value * 100) / 21;
	}

	/**
	 * Shows the first digit only when it is non-zero, then digit 1, the separator, digits 2 and 3,
	 * the separator, and digits 4 and 5. 2100 with ":" gives 1:40:00.
	 */
	public static String formatTime(int time, String separator) {
		splitTime(time, timeDigits, 0);
		String str = "";
		if (timeDigits[0] != 0) {
			str = new StringBuffer().append(str).append(timeDigits[0]).toString();
		}
		return str + timeDigits[1] + separator + timeDigits[2] + timeDigits[3] + separator
				+ timeDigits[4] + timeDigits[5];
	}

	/**
	 * Writes six digits into output starting at offset, using timeDivisors as place values.
	 * Because 6000 is taken first, the 1000 digit never exceeds 5. toPercent(2100) = 10000 gives
	 * 0, 1, 4, 0, 0, 0.
	 */
	public static void splitTime(int time, byte[] output, int offset) {
		int percent = toPercent(time);
		for (int i = 0; i < 6; i++) {
			int divisor = timeDivisors[i];
			int digit = 0;
			while (percent >= divisor) {
				percent -= divisor;
				digit++;
			}
			output[i + offset] = (byte) digit;
		}
	}

	public static void runGc() {
		System.gc();
	}

	/**
	 * Names are read from each track once and cached alongside the ids.
	 */
	public static String[] getTrackNames() {
		if (trackNames == null) {
			int[] ids = getTrackIds();
			trackNames = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				trackNames[i] = trackName(ids[i]);
			}
		}
		return trackNames;
	}

	/**
	 * Starts from built-in ids 1 to 4 and takes the ids of "track" records after them.
	 * Cached after the first call.
	 */
	public static int[] getTrackIds() {
		if (trackIds == null) {
			int[] listRecordIds = listRecordIds("track");
			int[] iArr = new int[listRecordIds.length + 4];
			iArr[0] = 1;
			iArr[1] = 2;
			iArr[2] = 3;
			iArr[3] = 4;
			for (int i = 0; i < listRecordIds.length; i++) {
				iArr[i + 4] = listRecordIds[i];
			}
			trackIds = iArr;
		}
		return trackIds;
	}

	/**
	 * The name follows two skipped bytes; X is returned when the track cannot be read.
	 */
	public static String trackName(int mapId) {
		InputStream openTrackStream = openTrackStream(mapId);
		String str = "X";
		try {
			openTrackStream.skip(2L);
			str = readString(openTrackStream);
			openTrackStream.close();
		} catch (Exception th) {
		}
		return str;
	}

	/**
	 * Ids up to 4 are bundled resources; larger ids come from the track<id> record store.
	 */
	public static InputStream openTrackStream(int mapId) {
		if (mapId <= 4) {
			return openResource(new StringBuffer().append("/tracks/map")
					.append(mapId).append(".bin").toString());
		}
		return new ByteArrayInputStream(readRecord(new StringBuffer().append(
				"track").append(mapId).toString()));
	}

	/**
	 * Loads the sounds under fixed ids that playEffect uses; id 0, the MIDI file, is the one
	 * enterMenu plays.
	 */
	public static void loadSounds() {
		soundCache = new Hashtable(10);
		try {
			loadSound(0, "meny.mid");
			loadSound(2, "start1.wav");
			loadSound(3, "start4.wav");
			loadSound(5, "zipper.wav");
			loadSound(6, "bump.wav");
			loadSound(7, "oil.wav");
			loadSound(9, "bump2.wav");
			loadSound(10, "blow.wav");
		} catch (Exception th) {
			logDebug(th.getMessage());
		}
	}

	/**
	 * Silent when sound is off or the game is paused. Id 0 plays with loop count 0 and every other
	 * id with 1; an id with nothing loaded plays nothing.
	 */
	public static void playEffect(byte id) {
		if (soundOn && !canvas.paused) {
			playSoundClip(id, 0 == id ? 0 : 1);
		}
	}

	public static void logDebug(String message) {
	}

	/**
	 * openResource fills the cache, and the Sound is then built from the cached bytes; MIDI files
	 * get gain 60. A failure is printed and the id stays unmapped.
	 */
	public static void loadSound(int soundId, String fileName) {
		try {
			String path = new StringBuffer().append("/sound_6600/").append(
					fileName).toString();
			openResource(path).close();
			byte[] data;
			if ((data = (byte[]) resourceCache.get(path)) == null) {
				logDebug("Warning: Sound file not found!");
			}
			logDebug("Creating sound!");
			Sound sound = new Sound(data, 5);
			if (sound == null) {
				logDebug("Warning: Sound is NULL!");
			}
			logDebug("Sound created!");
			soundCache.put(new Integer(soundId), sound);
			logDebug(new StringBuffer().append("name==null:")
					.append(path == null ? "true" : "false")
					.toString());
			if (sound == null) {
				logDebug("Warning: Sound is NULL now!");
			}
			logDebug(new StringBuffer().append("name:").append(path)
					.toString());
			if (path.toLowerCase().endsWith(".mid")) {
				sound.setGain(60);
			}
		} catch (Exception th) {
			System.err.println(new StringBuffer().append("Sound_init_player:")
					.append(th).toString());
		}
	}

	/**
	 * Ids with no loaded sound are ignored.
	 */
	public static void playSoundClip(int id, int loop) {
		try {
			Sound sound = (Sound) soundCache.get(new Integer(id));
			if (sound != null) {
				sound.play(loop);
			}
		} catch (Exception th) {
		}
	}

	/**
	 * Stops every cached sound, then yields so other threads get a turn.
	 */
	public static void stopAllSounds() {
		try {
			System.err.println("Stopping all sounds...");
			Enumeration elements = soundCache.elements();
			while (elements.hasMoreElements()) {
				((Sound) elements.nextElement()).stop();
			}
			Thread.yield();
			System.err.println("All sounds stopped...");
		} catch (Exception th) {
		}
	}

	public static void noopSound() {
	}

	/**
	 * A slot with no record reads as 9999, the default; otherwise the record holds the key code as
	 * decimal text.
	 */
	public static int readKeyBinding(int slot) {
		int i;
		String name = new StringBuffer().append("keyconfig").append(
				slot).toString();
		if (getRecordSize(name) == -1) {
			i = 9999;
		}
		else {
			i = Integer.parseInt(readRecordString(name));
		}
		return i;
	}

	/**
	 * Stores the key and updates keyBindings, so the control labels and the instructions page show
	 * the new key at once.
	 */
	public static void saveKeyBinding(int slot, int key) {
		saveString(new StringBuffer().append("keyconfig").append(slot)
				.toString(), new StringBuffer().append("").append(key)
				.toString());
		keyBindings[slot] = key;
	}
}
