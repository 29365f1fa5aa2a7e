/*
 * Holds the static state and helpers behind one GameCanvas screen: race setup, a stack of menus,
 * menu and loading screens, and a few timed animations (a sliding scroller, falling particles, a
 * scrolling icon strip). Static screens are drawn once into bufferImage between pushGraphics and
 * popGraphics while menuOpen is set; every later frame copies that buffer with drawTitleImage and
 * draws only the moving parts on top. Menus move through menuItemTable, keeping their parents on
 * menuStack, and read input from keyStates, where a negative entry counts as pressed. Each
 * animation needs its init method before its update and draw methods, and it advances by the
 * elapsed time passed in.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import jukebox.GameSettings;

public final class GameScreen extends GameCanvas implements Runnable
{
	static final int[] valueTable;
	static final int[][] menuItemTable;
	static final int[] breakpoints;
	static final int[] stageTable;
	static final int[] trackTable;
	static final int[][] carTable;
	static final int[][] iconFrames;
	static final int[][] blockTable;
	static Graphics screenGraphics;
	/**
	 * An entry below zero is treated as a pressed key by every reader in this class.
	 */
	static byte[] keyStates;
	static byte[] keyBuffer;
	static boolean loopRunning;
	static long lastFrameTime;
	static int frameCounter2;
	static int frameDelay;
	static long appearanceTime;
	static byte gamePhase;
	static boolean menuOpen;
	static boolean hasMusic;
	static int currentState;
	static int nextState;
	static int elapsedMs;
	static Graphics bufferGraphics;
	static Image bufferImage;
	static Graphics savedGraphics;
	static int lockState;
	static int loadStep;
	static int loadTotal;
	static int loadProgress;
	static int loadTarget;
	static Image backgroundImage;
	static Image frameImage;
	static Image logoImage;
	static Image fontImage;
	static byte[] levelData;
	/**
	 * menuCursors, inputChanged and menuStack hold 10 entries each, so up to 10 cursors and 10
	 * stacked parent menus fit.
	 */
	static int[] menuCursors;
	static boolean exitRequested;
	static boolean debugFlag;
	static boolean[] inputChanged;
	static int[] menuStack;
	static int menuCount2;
	static int currentMenu;
	static byte[] introData;
	static int difficulty;
	static boolean isNewRecord;
	static boolean finished;
	static int[] scoreArray;
	static boolean isLastLevel;
	static int selectedLevel;
	static int cursorX;
	static int cursorY;
	static int cursorFrame;
	static int cursorTimer;
	static boolean scrollLeft;
	/**
	 * Per-entry start delays for the scroller, in pixels; -1 marks a slot not yet given one while
	 * initScroller runs.
	 */
	static int[] scrollOffsets;
	static int scrollPos;
	static int flashTimer;
	static int sceneFrame;
	static int cameraX;
	static boolean isMetric;
	static boolean pauseToggled;
	static int hudMode;
	static int collectedCount;
	static int bonusCount;
	static byte[] menuFlags;
	static int livesLeft;
	static int timeLimit;
	static int comboCount;
	static int ammo;
	static int energy;
	static int alertTimer;
	static int rankIndex;
	static long elapsedTicks;
	static int dirtyFlags;
	static int laneOffset;
	static int energyShown;
	static int energyTarget;
	static int oldScrollX;
	static int newScrollY;
	static int prevRank;
	static int radarEndX;
	static int radarEndY;
	static int radarPrevAngle;
	static int ambientFlags;
	static boolean alarmActive;
	static Sprite[] layers;
	static int flashTimer2;
	static int hoverTarget;
	static int selectedTarget;
	static int effectHead;
	static int[] effectTimers;
	static int shieldAmount;
	static int pendingDelay;
	static int ammoCount;
	static Sprite[] activeLayers;
	static int hitsRemaining;
	static int bounceTimer;
	static int boostTimer;
	static boolean gameOver;
	static byte[] creditsData;
	static byte[] quoteText;
	static Sprite currentSprite;
	static int cameraAngle;
	static int cameraHeight;
	static int fogStart;
	static int cameraSlope;
	static int cameraRoll;
	static int cameraSegment;
	static int cameraOffsetZ;
	static int cameraBob;
	static int bumpOffset;
	static int smoothedSpeed;
	static int mapOriginX;
	static int mapOriginY;
	static int easeTimer;
	static int horizonLine;
	static int minimapX;
	static int sprite1BaseY;
	static int groundScroll;
	static int groundOffset;
	static int sprite1BaseX;
	static int skyScroll;
	static int cameraY;
	static int trackLength;
	static int selectedIndex;
	static boolean hintShown;
	static int lapSpeed;
	static Player2 playerCar;
	static Player2 carB;
	static boolean bonusReady;
	static int brakeValue;
	static Player2 allyUnit;
	static Player2 bossUnit;
	static Player2 activeSprite;
	static Player2 bonusPickup;
	static Player2[] ambientCars;
	static int rankCounter;
	static int phaseClock;
	static int phaseStep;
	static boolean paused2;
	static int bonusBase2;
	static int levelThreshold;
	static boolean bossMode;
	static int blinkTick;
	static int spawnTimer;
	static int spawnIndex;
	static int spawnDuration;
	/**
	 * The particle arrays are read for 26 slots; a particle whose Y is at or below particleBottom
	 * is idle.
	 */
	static int[] particleX;
	static int[] particleY;
	static int[] particleVX;
	static int[] particleVY;
	static int[] particleAge;
	static int[] particleLife;
	static int particleTop;
	static int particleBottom;
	static int particleFall;
	static int iconIndex;
	static int iconOffset;
	static int iconCount;
	static int[] iconBounds;
	static Image lockImage;
	public static int pendingDelayMs;
	public static int pendingStage;

	/**
	 * Must run after trackLength, difficulty, lapSpeed and the Player2 objects are set, because
	 * the camera, the racer speeds and the difficulty extras are derived from them.
	 */
	private static void initGameState()
		throws Exception
	{
		cameraAngle = 128;
		cameraHeight = 1220;
		cameraY = 0;
		isNewRecord = false;
		finished = false;
		for (int idx = 0; idx < 2; idx++) {
			ambientCars[idx].active =false;
		}

		carB.active =false;
		activeSprite.active =false;
		allyUnit.active =false;
		bossUnit.active =false;
		bonusPickup.active = false;

		playerCar.setPosition(0, trackLength - 1, 1023, 0);
		playerCar.speed = 0;
		playerCar.steer = 0;
		playerCar.drift = 0;
		Player2.lap = 1;
		playerCar.active =true;
		Player2.finishCount = 0;
		Player2.leaderIndex = -1;
		cameraSlope = 0;
		cameraRoll = 0;
		cameraSegment = playerCar.segment;
		// Puts the camera 640 units behind the player; a negative result borrows 1024 from the
		// previous segment, e.g. offset 200 gives -440, which becomes 584 one segment back, and
		// segment 0 wraps to trackLength - 1.
		cameraOffsetZ = playerCar.segmentOffset - 640;
		cameraBob = playerCar.elevation;
		bumpOffset = 0;
		mapOriginX = 0;
		mapOriginY = 0;
		if (cameraOffsetZ < 0)
		{
			cameraOffsetZ += 1024;
			cameraSegment--;
			if (cameraSegment < 0)
			{
				cameraSegment += trackLength;
			}
		}
		minimapX = 0;
		groundOffset = 0;
		horizonLine = 190;
		comboCount = 0;

		Player2.scaleX = 4096;
		Player2.scaleY = 4096;

		energy = 1024;
		ammo = 0;
	
		phaseClock = 0;
		phaseStep = 0;

		paused2 = false;

		cameraBob = playerCar.elevation;

		hitsRemaining = 0;

		rankIndex = -1;
	
		alertTimer = 0;

		bonusReady = hintShown;

		
		brakeValue = 16384;
		selectedIndex = 7;

		// The first three racers get 30*lapSpeed>>7 and the other four 20*lapSpeed>>7 (lapSpeed
		// 128 gives 30 and 20); both columns get the same value before applySpeeds reads them.
		for (int idx = 0;idx<7;idx++) {
			if (idx < 3) {
				Player2.racerSpeeds[idx][1] = 30 * lapSpeed >> 7;
			} else {
				Player2.racerSpeeds[idx][1] = 20 * lapSpeed >> 7;
			}

			Player2.racerSpeeds[idx][0] = Player2.racerSpeeds[idx][1];
		} Player2.applySpeeds();

		// On difficulty 1 the starting rank is 1; otherwise it is selectedIndex, which is 7 here.
		if (difficulty == 1) {
			rankCounter = 1;
		} else {
			rankCounter = selectedIndex;
		}

		resetRanks();
		elapsedTicks = 0L;
		levelThreshold = 3;
		for (int idx = 0; idx < scoreArray.length; idx++) {
			scoreArray[idx] = 0;
		}
		// This runs after scoreArray is cleared, so on difficulty 3 the 30000 added to
		// scoreArray[13] is its whole value.
		if (difficulty == 1) {
			bonusBase2 = 20;
			levelThreshold = 2;
		} else if (difficulty == 3) {
			ammo = 30000;
			scoreArray[13] += 30000;
			energy = 4096;
		}
		alarmActive =false;
		ambientFlags = 0;
		flashTimer2 = 0;
		selectedTarget = -1;
		hoverTarget = -1;
		effectHead = 0;
		for (int idx = 0; idx < 1; idx++) {
			effectTimers[0] = 0;
		}
		shieldAmount = 0;
		pendingDelay = 0;
		ammoCount = 0;
		groundScroll = sprite1BaseY;
		skyScroll = sprite1BaseX;
		minimapX = 0;
		groundOffset = 0;
		Player2.resetStandings();
		bounceTimer = 0;
		boostTimer = 0;
		gameOver =false;
		dirtyFlags = 0;
		// These copies come after the difficulty branch, so they take the final energy, 4096 on
		// difficulty 3 and 1024 otherwise.
		laneOffset = energy;
		energyTarget = energy;
		energyShown = energy;
		oldScrollX = 0;
		newScrollY = 4096;
		prevRank = rankCounter;
		radarEndX = 172;
		radarEndY = 317;
		radarPrevAngle = 1024;
		fogStart = 0;
		// prepareRace and resetRaceView run last, after every field they may read has been reset.
		Player2.prepareRace();


		resetRaceView();

		blinkTick = 0;
		easeTimer = 0;
		smoothedSpeed = 0;

		Player2.collisionCount = 0;
		Player2.crashCount = 0;
		bossMode =false;
	}

	private static void initMenus()
	{
		menuCursors = new int[10];
		inputChanged = new boolean[10];
		menuStack = new int[10];
		exitRequested = true;
	}

	/**
	 * Clears all 10 cursors and the back stack and makes paramInt the current menu, with no parent
	 * to return to.
	 */
	private static void resetMenu(int paramInt)
	{
		for (int idx = 0; idx < 10; idx++)
		{
			menuCursors[idx] = 0;
			inputChanged[idx] = false;
		}
		menuCount2 = 0;
		currentMenu = paramInt;
		exitRequested = true;
	}

	/**
	 * Row layout used here: column 0 is the screen id, columns 1 and 2 are option labels, and
	 * column paramInt + 3 is the child menu for choice paramInt, with -1 meaning go back.
	 */
	private static void navigateMenu(int paramInt)
	{
		int next;
		if ((next =
				menuItemTable[currentMenu][paramInt + 3]) == -1)
		{
			popMenu();
			return;
		}
		int target = menuItemTable[next][0];
		// The current menu is saved before it is replaced, so popMenu can return to it.
		menuStack[menuCount2] = currentMenu;
		setScreen(target);
		currentMenu = next;
		menuCount2++;
	}

	private static void popMenu()
	{
		// At the root the call does nothing, so going back from the top menu keeps the current
		// screen.
		if (menuCount2 > 0)
		{
			menuCount2--;
			currentMenu = menuStack[menuCount2];
			exitRequested = true;
			setScreen(menuItemTable[currentMenu][0]);
		}
	}

	/**
	 * Arguments are the cursor slot, item count, up key, down key and wrap flag. Returns true only
	 * for a confirm key (5 or 13) while exitRequested is set; otherwise it moves the cursor and
	 * returns false.
	 */
	private static boolean handleMenuInput(int paramInt1, int paramInt2, int paramInt3, int paramInt4,
			boolean paramBoolean)
	{
		if ((exitRequested) && (keyStates[5] < 0 || keyStates[13] < 0))
		{
			if (debugFlag) 
				try
				{
					// The confirm sound starts only if channel 0 is idle, and any exception from
					// sound playback is ignored so it cannot block the confirm.
					if (!ResourceLoader.isPlaying(0)) {
						ResourceLoader.playSound(7, 0, 1);
					}
				}
				catch (Exception localException2){ }
			return true;
		}
		if (keyStates[paramInt3] < 0)
		{
			// With wrap on and 2 items, pressing up at 0 gives 1; with wrap off the cursor stays
			// at 0, but inputChanged is still set.
			if (menuCursors[paramInt1] == 0)
			{
				if (paramBoolean)
					menuCursors[paramInt1] = (paramInt2 - 1);
			}
			else {
				menuCursors[paramInt1] -= 1;
			}
			inputChanged[paramInt1] = true;
		}
		if (keyStates[paramInt4] < 0)
		{
			if (menuCursors[paramInt1] == paramInt2 - 1)
			{
				if (paramBoolean)
					menuCursors[paramInt1] = 0;
			}
			else {
				menuCursors[paramInt1] += 1;
			}
			inputChanged[paramInt1] = true;
		}
		return false;
	}

	private static void drawMenuSelection(boolean paramBoolean1, boolean paramBoolean2)
	{
		if (paramBoolean1) {
			drawMenuOption(menuItemTable[currentMenu][1], true);
		}
		if (paramBoolean2)
			drawMenuOption(menuItemTable[currentMenu][2], false);
	}

	/**
	 * Value 10 means no option. The flag picks one of two fixed sets of values for the layer-24
	 * frame and the label.
	 */
	private static void drawMenuOption(int paramInt, boolean paramBoolean)
	{
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		if (paramInt == 10)
		{
			return;
		}
		if (paramBoolean)
		{
			x = 54;
			y = 238;
			width = 40;
			height = 314;
		}
		else
		{
			x = 53;
			y = 1;
			width = 36;
			height = 314;
		}
		layers[24].drawFrame(screenGraphics, x, 240 >> 1, 320, 0);
		activeLayers[1].paletteIndex = 0;
		drawString(paramInt, 1, y, height, width);
	}

	private static void drawBackground(boolean paramBoolean)
	{
		// Clears the whole 240x320 area to black so nothing is left outside the background image.
		screenGraphics.setColor(0);
		fillClipped(0, 0,  240,320);
		screenGraphics.drawImage(backgroundImage, 0, 0, 0);
		if (paramBoolean)
		{
			screenGraphics.drawImage(frameImage, 0, 5, 0);
			// Anchor 40 is BOTTOM|RIGHT in MIDP, so the logo's bottom-right corner sits at the
			// background's width and height.
			screenGraphics.drawImage(logoImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
	
			if (fontImage != null)
			{
				// Anchor 33 is BOTTOM|HCENTER, which centers fontImage on the bottom edge.
				screenGraphics.drawImage(fontImage, 240 >> 1, 320, 33);
			}
		}
	}

	private static void setCursorPos(int paramInt1, int paramInt2)
	{
		cursorX = paramInt1;
		cursorY = paramInt2;
	}

	private static void updateCursor(int paramInt1, int paramInt2)
	{
		cursorX = paramInt1;
		cursorY = paramInt2;
	}

	/**
	 * Only takes effect when paramInt is 0; a confirm key flips pauseToggled and calls applyPause,
	 * and true tells the caller the key was used.
	 */
	private static boolean handlePauseToggle(int paramInt)
		throws Exception
	{
		boolean toggled = false;
		if ((paramInt == 0) && ((keyStates[5] < 0) || (keyStates[13] < 0)))
		{
			pauseToggled = !pauseToggled;
			applyPause();
			toggled = true;
		}
		return toggled;
	}

	/**
	 * Must be paired with popGraphics; a second push before a pop overwrites the saved target.
	 */
	private static void pushGraphics()
	{
		savedGraphics = screenGraphics;
		screenGraphics = bufferGraphics;
	}

	private static void popGraphics()
	{
		screenGraphics = savedGraphics;
		savedGraphics = null;
	}

	private static void drawTitleImage()
	{
		screenGraphics.drawImage(bufferImage, 0, 0, 0);
	}

	/**
	 * Requires paramInt > 0 and scrollOffsets holding at least paramInt entries. The animated
	 * branch gives one random entry (flashTimer) no delay and every other entry a distinct delay
	 * that is a multiple of 30.
	 */
	private static void initScroller(int paramInt, boolean paramBoolean)
	{
		sceneFrame = 6144;
		cameraX = paramInt;
		scrollLeft = ResourceLoader.random(0, 2) == 0;
		flashTimer = -1;
		if (paramBoolean)
		{
			sceneFrame = 6144;
			cameraX = paramInt;
			scrollLeft = ResourceLoader.random(0, 2) == 0;
			flashTimer = ResourceLoader.random(0, paramInt);
			for (int idx = 0; idx < paramInt; idx++)
				scrollOffsets[idx] = -1;
			scrollOffsets[flashTimer] = 0;
			// give every other entry a free random slot, staggered by 30 pixels
			for (int idx = 1; idx < paramInt; idx++)
			{
				int slot;
				// Linear probing from a random slot; there are exactly paramInt - 1 free slots for
				// the paramInt - 1 remaining entries, so the search always ends.
				for (slot = ResourceLoader.random(0, paramInt); scrollOffsets[slot] >= 0; slot = (slot + 1) % paramInt);
				scrollOffsets[slot] = (30 * idx);
			}


			scrollPos = 0;
		}
		else
		{
			// sceneFrame 0 makes drawScroller return at once and updateScroller finish on its
			// first call.
			sceneFrame = 0;
			cameraX = paramInt;
			scrollLeft = true;
			flashTimer = 0;
			for (int idx = 0; idx < paramInt; idx++)
				scrollOffsets[idx] = 0;
			scrollPos = 240;
		}
	}

	/**
	 * An entry's x is scrollPos minus its delay, mirrored as 240 - x when scrollLeft is set; e.g.
	 * scrollPos 180 and delay 30 give 150, or 90 mirrored. It is drawn inside a 50x20 clip
	 * centered on (x, paramInt2).
	 */
	private static void drawScroller(int paramInt1, int paramInt2)
	{
		if (sceneFrame <= 0)
			return;
		int x = scrollPos - scrollOffsets[paramInt1];
		if (scrollLeft)
		{
			x = 240 - x;
		}
		setClipRect(x - 25, paramInt2 - 10, 50, 20);

		layers[27].drawFrame(screenGraphics, paramInt1 == flashTimer ? 1 : 0, x, paramInt2, scrollLeft ? 1 : 0);
	}

	/**
	 * Clips to the part already passed by the entry: measured from the left edge, or from the
	 * right edge when the scroll is mirrored.
	 */
	private static void setScrollClip(int paramInt1, int paramInt2, int paramInt3)
	{
		int left;
		int width;
		if (scrollLeft)
		{
			width = scrollPos - scrollOffsets[paramInt1];
			left = 240 - width;
		}
		else
		{
			left = 0;
			width = scrollPos - scrollOffsets[paramInt1];
		}
		screenGraphics.setClip(left, paramInt2, width, paramInt3);
	}

	private static boolean updateScroller(int paramInt)
	{
		if (flashTimer == -1)
		{
			flashTimer = ResourceLoader.random(0, cameraX);
			return false;
		}
		// sceneFrame counts 6144 down to 0; scrollPos grows linearly to 240 + 30*cameraX, e.g.
		// cameraX 4 and sceneFrame 3072 give 360*3072/6144 = 180. Returns true once the count
		// reaches 0.
		sceneFrame -= paramInt;
		if (sceneFrame <= 0)
			sceneFrame = 0;
		scrollPos = (240 + cameraX * 30) * (6144 - sceneFrame) / 6144;
		if (sceneFrame == 0)
			return true;
		return false;
	}

	private static void drawLogo(int paramInt1, int paramInt2)
	{

		// The phase is the low 9 bits of appearanceTime, so the animation repeats every 512 ticks.
		Player2.drawPhased(layers[24], 2, paramInt1, paramInt2,

				(int) (appearanceTime & 0x1FF), 512);
	}

	private static void drawAnimated(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3)
	{
		// The flag picks sequence 0 or 1, and frameCounter2 modulo the frame count loops it; the
		// sequence needs at least one frame.
		int dir = paramBoolean ? 0 : 1;
		int count = layers[24].frameCount(dir);
		layers[24].drawAnimation(screenGraphics, dir, frameCounter2 % count, paramInt1, paramInt2, paramInt3);
	}

	private static void drawAnimatedAlt(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3)
	{
		int dir = paramBoolean ? 0 : 1;
		int count = layers[25].frameCount(dir);
		layers[25].drawAnimation(screenGraphics, dir, frameCounter2 % count, paramInt1, paramInt2, paramInt3);
	}

	/**
	 * The percentage is collectedCount*90 over the last breakpoint, capped at 90, plus count*10/4
	 * for set flags (0, 2, 5, 7 or 10); e.g. half collected with 3 flags gives 45 + 7 = 52.
	 */
	private static void drawScore()
	{
		drawNumber(collectedCount, 49, 0, 2, 2, 288, 20);
		activeLayers[1].paletteIndex = 0;


		int score = 0;
		int progress;
		if ((progress = (score = collectedCount * 90) / breakpoints[(breakpoints.length - 1)]) > 90) {
			progress = 90;
		}

		int count = 0;
		for (int idx = 0; idx < 4; idx++)
			if (menuFlags[idx] == 1) {
				count++;
			}
		int w;
		// show at least 1 percent once anything has been collected
		if ((w =

				progress + count * 10 / 4) == 0 && bonusCount > 0) {
			w = 1;
		}

		// drawNumber right-aligns the value at x 238 and returns a width, which is used to place
		// string 28 just left of the number.
		drawString(28, 1, 238 - drawNumber(w, 52, 0, 1, 238, 288, 24), 288, 24);
	}

	/**
	 * particleFall is the distance per 4096 units of age in Q12: top 0 and bottom 320 give
	 * (320<<12)/20480 = 64. Every slot starts at the bottom, meaning idle.
	 */
	private static void initParticles(int paramInt1, int paramInt2, int paramInt3)
	{
		spawnIndex = 0;
		spawnTimer = 0;
		spawnDuration = paramInt3;
		particleTop = paramInt1;
		particleBottom = paramInt2;
		particleFall = (paramInt2 - paramInt1 << 12) / 20480;
		for (int idx = 0; idx < 26; idx++)
			particleY[idx] = particleBottom;
	}

	private static void updateParticles(int paramInt)
	{
		if (spawnDuration > 0)
		{
			spawnTimer -= paramInt;
			spawnDuration -= paramInt;
			// One particle spawns every 819 time units while spawnDuration lasts, taking slots
			// round robin; a slot still in use skips the spawn until it falls out.
			if ((spawnTimer <= 0) && (particleY[spawnIndex] >= particleBottom))
			{
				particleX[spawnIndex] = ResourceLoader.random(0, 240);
				particleY[spawnIndex] = particleTop;
				particleAge[spawnIndex] = 0;
				spawnTimer = 819;
				spawnIndex = ((spawnIndex + 1) % 26);
			}
		}
		for (int idx = 0; idx < 26; idx++)
		{
			if (particleY[idx] < particleBottom)
			{
				particleAge[idx] += paramInt;
				// At the end of each life the drift done so far is added to the base position, so
				// the next cycle starts where the last one ended; vx has its low bit cleared and
				// is negated right of x 120, which turns the sway back toward the middle.
				if (particleAge[idx] > particleLife[idx])
				{
					particleX[idx] += particleVX[idx];
					particleY[idx] += (particleFall * particleLife[idx] >> 12);
					particleLife[idx] = ResourceLoader.random(4096, 12288);
					particleAge[idx] = 0;
					particleVX[idx] = ResourceLoader.random(24, 120);
					particleVX[idx] &= -2;
					particleVY[idx] = ResourceLoader.random(21, 45);
					if (particleX[idx] > 120) {
						particleVX[idx] = (-particleVX[idx]);
					}
				}
			}
		}
	}

	private static void drawParticles()
	{
		setClipRect(0, particleTop,  240,particleBottom - particleTop);
		for (int idx = 0; idx < 26; idx++)
		{
			if (particleY[idx] < particleBottom)
			{
				// Phase runs from 0 to 1024 over one life. The fall term particleFall*age>>12
				// equals the jump added in updateParticles when age reaches life, so the drawn
				// path has no jump between cycles.
				int phase = (((particleAge[idx] << 12) / particleLife[idx]) * 1024 >> 12);

				int px = particleX[idx] + ((4096 - ResourceLoader.sinTable[(phase & 0x7FF)] >> 1) * particleVX[idx]
						>> 12);
				int py = particleY[idx] + (ResourceLoader.sinTable[(512 - phase & 0x7FF)] * Math.abs(particleVY[idx]) >> 12)
						+ (particleFall * particleAge[idx] >> 12);

				int frame;
				// Particles moving right play their frames backward by counting from the end of
				// the life.
				if (particleVX[idx] > 0)
					frame = particleLife[idx] - particleAge[idx];
				else
					frame = particleAge[idx];
				Player2.drawPhased(layers[28], 0, px, py, frame, particleLife[idx]);
			}
		}
	}

	/**
	 * iconOffset starts at minus the first icon's width, so the strip begins fully left of the
	 * screen. Any exception here is ignored.
	 */
	private static void initIcons()
	{
		try
		{
			iconIndex = 0;
			iconBounds = new int[4];
			iconCount = 7;
			layers[26].getFrameBounds(iconBounds, iconFrames[iconIndex][4], 0, 0,
					0);

			iconOffset = (iconBounds[0] - iconBounds[2]);
		}
		catch (Exception localException) {}
	}

	private static void updateIcons(int paramInt)
	{
		// Steps larger than 819 are skipped, so a long pause does not jump the strip.
		if (paramInt > 819)
		{
			return;
		}
		// The strip moves 30 px per 4096 units (dt 4096 adds 30); past 10 px the previous icon,
		// wrapping from 0 to 6, is put in front, and the offset goes back by its width plus a 10
		// px gap.
		iconOffset += (30 * paramInt >> 12);
		if (iconOffset > 10)
		{
			iconIndex -= 1;
			if (iconIndex < 0)
			{
				iconIndex += 7;
			}
			layers[26].getFrameBounds(iconBounds, iconFrames[iconIndex][4], 0, 0,
					0);

			iconOffset -= iconBounds[2] - iconBounds[0] + 10;
			if (iconCount < 7)
				iconCount += 1;
		}
	}

	private static void drawIcons()
	{
		int offset = iconOffset;
		int index = iconIndex;
		// Draws left to right with 10 px gaps and stops after iconCount icons or once past x 240;
		// subtracting iconBounds[0] puts each frame's left edge at offset.
		for (int count = iconCount; (count > 0) && (offset < 240); index = (index + 1) % 7)
		{
			int frame = iconFrames[index][4];

			layers[26].getFrameBounds(iconBounds, frame, 0, 0, 0);

			layers[26].drawFrame(screenGraphics, frame, offset - iconBounds[0], 280, 0);

			offset += iconBounds[2] - iconBounds[0] + 10;
			count--;
		}
	}

	/**
	 * The static screen is drawn only on the first call after menuOpen is set; later calls redraw
	 * the cursor at row 158 + 24*cursor over the buffer. Key 14 resets the cursor and returns
	 * true, as does a confirm handled by handleMenuInput.
	 */
	private static boolean updateOptionsMenu(int paramInt)
	{
		if (menuOpen)
		{
			menuCursors[paramInt] = 0;
			menuOpen =false;
			pushGraphics();
			setClipRect(0, 0, 240, 320);
			setCursorPos(110, 158 + menuCursors[paramInt] * 24);
			drawBackground(true);
			drawString(104, 0, 65, 95, 6);
			drawString(102, 0, 110, 158, 6);
			drawString(103, 0, 110, 182, 6);
			drawMenuOption(107, false);
			drawMenuOption(109, true);
			popGraphics();
			setClipRect(0, 0, 240, 320);
		}
		updateCursor(110, 158 + menuCursors[paramInt] * 24);
		drawTitleImage();
		drawAnimatedAlt(cursorX, cursorY, true, 0);
		updateIcons(elapsedMs);
		drawIcons();
		if (keyStates[14] < 0)
		{
			menuCursors[paramInt] = 0;
			return true;
		}
		// Two entries that wrap, moved by keys 1 and 2.
		return handleMenuInput(paramInt, 2, 1, 2, true);
	}

	private static void loadPendingScreen()
		throws Exception
	{
		int layerIdx;
		// A negative introData[4] falls back to layer 23; a layer already in layers is reused
		// rather than loaded again.
		if (introData[4] >= 0)
		{
			layerIdx = blockTable[introData[4]][0];
		}
		else
			layerIdx = 23;
		if ((layers == null) || (layers[layerIdx] == null))
		{
			currentSprite = loadLayer(layerIdx, true,0, -1);
		}
		else {
			currentSprite = layers[layerIdx];
		}
	}

	/**
	 * currentSprite must be set by loadPendingScreen first, since its frame 0 is drawn at y 220.
	 */
	private static void drawResultScreen()
	{
		setClipRect(0, 0, 240, 320);
		screenGraphics.setColor(0);
		fillClipped(0, 0,  240,320);

		currentSprite.drawFrame(screenGraphics, 0, 0, 220, 0);

		if (quoteText != null)
		{
			activeLayers[1].paletteIndex = 0;
			drawTextShadow(quoteText, 1, 238, 160, 10);
		}

		drawProgressBar(240 >> 1, 70);
	}

	private static void drawLoadingScreen()
	{
		setClipRect(0, 0,  240,320);
		drawBackground(false);

		currentSprite.drawFrame(screenGraphics, 0, 0, 220, 0);

		activeLayers[1].paletteIndex = 0;
		drawTextShadow(creditsData, 1, 238, 160, 10);


		drawProgressBar(240 >> 1, 70);
	}

	/**
	 * Draws a 100 px bar centered on paramInt1 with an outline and a base fill, and levelData
	 * centered above it.
	 */
	private static void drawProgressBar(int paramInt1, int paramInt2)
	{
		paramInt1 -= 50;
		paramInt2 -= 1;
		screenGraphics.setColor(0);
		screenGraphics.drawRect(paramInt1 - 1, paramInt2 - 1, 100 + 1, 3);
		screenGraphics.setColor(4737096);
		fillClipped(paramInt1, paramInt2, 100, 2);

		activeLayers[0].paletteIndex = 0;
		drawText(levelData, 0, paramInt1 + 50, paramInt2 - 1 - 2,
				33);
	}

	/**
	 * Uses the same offsets as drawProgressBar so the fill lines up inside its frame; the width is
	 * value*100/max, e.g. 3 of 12 gives 25 px.
	 */
	private static void drawProgressFill(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		paramInt1 -= 50;
		paramInt2 -= 1;
		if (paramInt3 > 0)
		{
			screenGraphics.setColor(16711680);
			fillClipped(paramInt1, paramInt2, paramInt3 * 100 / paramInt4 / 1, 2);
		}
	}

	private static void loadQuoteImage()
	{
		// Picks a random text id from random(77, 83) and wraps it to 170 px.
		quoteText = wrapText(ResourceLoader.getText(ResourceLoader.random(77, 83)), 1, 170);
	}

	/**
	 * On the first call the static text is drawn into the buffer, and particles are reset only
	 * when hasMusic is set. A held key in phase 0 moves to phase 1, the next call to phase 2, and
	 * the call after that changes the screen.
	 */
	private static void updateLoading(int paramInt1, int paramInt2)
	{
		if (menuOpen)
		{
			if (hasMusic)
			{
				initParticles(0, 320, 5 << 14);
			}
			pushGraphics();
			setClipRect(0, 0,  240,320);
			drawBackground(true);

			activeLayers[1].paletteIndex = 0;
			drawTextShadow(wrapText(ResourceLoader.getText(paramInt1), 1, 240 - 30), 1, 99, 160, 3);
			popGraphics();
			menuOpen =false;
		}
		setClipRect(0, 0,  240,320);
		drawTitleImage();
		// blinking prompt during the first half of each 512-tick period
		if ((gamePhase == 0) && ((appearanceTime & 0x1FF) <= 255L))
		{
			activeLayers[1].paletteIndex = 0;
			drawString(0, 1, 99, 305, 33);
		}
		drawParticles();
		if (gamePhase == 0) {
			updateParticles(paramInt2);
		}
		if (gamePhase == 0)
		{
			if (anyKeyHeld())
			{
				gamePhase = 1;

				return; }
			return;
		}
		if (gamePhase == 1)
		{
			gamePhase = 2;
			return;
		}
		setScreen(isLastLevel ? 14 : 20);
	}

	private static void syncMetric()
	{
		// Any nonzero lockState counts as metric.
		isMetric = lockState != 0;
	}

	private static void drawLock(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
	{
		try
		{
			if (lockImage == null)
				lockImage = Image.createImage("/lock.png");
			// The anchor bits follow MIDP Graphics (1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM) and
			// are converted by hand to the top-left point used by drawImage with anchor 0.
			if ((paramInt3 & 0x1) != 0)
				paramInt1 -= (lockImage.getWidth() >> 1);
			if ((paramInt3 & 0x8) != 0)
				paramInt1 -= lockImage.getWidth();
			if ((paramInt3 & 0x2) != 0)
				paramInt2 -= (lockImage.getHeight() >> 1);
			if ((paramInt3 & 0x20) != 0)
				paramInt2 -= lockImage.getHeight();
			if (lockImage != null)
				paramGraphics.drawImage(lockImage, paramInt1, paramInt2, 0);
		}
		catch (Exception localException)
		{
			// Clearing the image after a failure makes the next call try to load it again.
			lockImage = null;
		}
	}

	/**
	 * Matches against the two public ids and checks pendingStage first if both are equal; any
	 * other id gives -1.
	 */
	private static byte readSetting(int paramInt)
	{
		if (paramInt == pendingStage)
			return GameSettings.savedSlot;
		if (paramInt == pendingDelayMs)
			return (byte) GameSettings.getSavedValue();
		return -1;
	}

	private static void writeSetting(int paramInt)
	{
		if (paramInt == pendingDelayMs)
			GameSettings.decrementCurrentRecord();
	}
}
