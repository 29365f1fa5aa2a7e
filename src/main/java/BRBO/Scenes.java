/*
 * Holds the step handlers for the game's screens. Each public static method takes a step: 0 sets
 * the screen up, 1 runs per-frame logic, 2 paints and 3 releases, and all of them work on shared
 * static state in GameView. Several handlers queue ids with GameView.enqueueScene and then call GameView.advanceScene.
 * Ids 14 to 25 encode a pick as 14 + levelIndex * 3 + subIndex, which pauseMenuScreen and
 * helpScreen turn back into a string index by subtracting 14 from a sceneQueue slot.
 * loadingScreen records lastLevel, and unloadScreen compares it to decide whether to free the menu
 * sprites. Confirmations go through messageScreen, which leaves 1 or 2 in dialogResult for the
 * calling menu's next update.
 */
package BRBO;

// Scene handlers: step 0 sets a scene up, 1 updates it, 2 paints it and 3 releases it.
public final class Scenes {

    /**
     * Id read from GameView.peekNextScene at step 0 of loadingScreen. States 5 and 7 to 11 get fixed colours,
     * and states 14 to 25 share one slot table.
     */
    public static int nextScene;
    /**
     * The levelIndex whose colours and sprites2 palettes were last applied. loadingScreen step 3
     * stores it, and both loadingScreen and unloadScreen compare it with GameView.levelIndex to decide
     * whether to rebuild or free them.
     */
    public static int lastLevel;
    /**
     * Two entries per level: entry levelIndex * 2 becomes GameView.bgColor and the next one
     * becomes GameView.secondColor, so level 1 reads entries 2 and 3.
     */
    public static int[] colorPalette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210};
    /**
     * Counts unloadScreen updates since its setup, which resets it to 0.
     */
    public static int unloadTicks;
    public static int MUSIC_SCENE = 0;
    public static int SOUND_SCENE = 2;
    /**
     * Set by pauseMenuScreen at step 0 and cleared at its step 3. helpScreen and
     * recordsScreen change their drawing, input and fade behaviour on it.
     */
    public static boolean inMenu;
    /**
     * The seven row labels of pauseMenuScreen, built at step 0 and dropped at step 3.
     */
    public static String[] menuLabels;
    /**
     * Alternates between 0 and 1 on each flipScreen setup to choose one of two fixed picks.
     */
    public static int toggleIndex = 0;
    /**
     * Offset passed to the about text box; advanced while painting and reset when the box reports
     * nothing more.
     */
    public static int scrollY;
    /**
     * The MIDlet version followed by '|', spliced into the about text in place of "x.x.x".
     */
    public static String versionText;
    /**
     * Accumulates GameView.frameDelta in noticeScreen until the total passes 4000.
     */
    public static int noticeMs;
    /**
     * 0 while noticeScreen paints its text band, 1 once the wait has passed.
     */
    public static int noticeOver;
    /**
     * noticeScreen sets this to 0 when jukebox.GameSettings.soundEnabled is true and to 1 otherwise;
     * titleScreen turns sound off when it is 1.
     */
    public static int soundOff;
    /**
     * helpScreen cursor: [0] group 0 to 3, [1] entry 0 to 2, [2] description scroll
     * offset, [3] focused row (0 for group, 1 for entry), [4] measured label width.
     */
    public static int[] cursorState;
    /**
     * 28 labels for helpScreen: 0 to 3 are group names, 4 to 15 are entries and 16 to
     * 27 are descriptions; the last two blocks are indexed by group * 3 + entry.
     */
    public static String[] helpLabels;
    /**
     * recordsScreen cursor, laid out like cursorState, except that [4] holds the measured label
     * width plus 14.
     */
    public static int[] recordsCursor;
    /**
     * 16 labels for recordsScreen: 0 to 3 are group names and 4 to 15 are entries in group * 3
     * + entry order.
     */
    public static String[] recordsLabels;
    /**
     * Outcome left by messageScreen: 0 none, 1 cancelled, 2 confirmed. mainMenuScreen,
     * pauseMenuScreen and settingsScreen each act on it once and then set it back to 0.
     */
    public static int dialogResult;
    /**
     * Index into GameView.strings of the body text messageScreen paints; its setup sets it to 0xb0.
     */
    public static int messageIndex;

    static {
        int[] buttonLayout = {34, 255, 137, 255, 34, 270, 137, 270};
        // Stays null until a Scenes instance is built, so aboutScreen step 0 must run after the
        // constructor; otherwise StringBuffer appends the word null in place of the version.
        versionText = null;
        int[] extraColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 0};
    }

    /**
     * Reads the MIDlet-Version application property of the running MIDlet and appends '|'. A
     * missing property comes back as null from getAppProperty, and StringBuffer turns that into
     * "null|".
     */
    public Scenes() {
        versionText = new StringBuffer().append(GameApp.midlet.getAppProperty("MIDlet-Version")).append("|").toString();
    }

    /**
     * At step 0 it sets GameView.sprites2Data and the two GameView colours, then per-state sprite pairs and
     * slot tables. Step 1 waits for GameView.loadNextChunk, step 2 paints through GameView.drawProgress,
     * and step 3 sets the sprites2 palettes to match and records lastLevel. sprites3Data always
     * holds sprites3Count pairs, so its length is 2 * sprites3Count, and objects3Data and
     * trackPriority are parallel arrays of length objects3Count.
     */
    public static void loadingScreen(int step) {
        if (step == 0) {
            nextScene = GameView.peekNextScene();

            // The palette is rebuilt only when the state is 5 or 7 to 11, or when the level
            // differs from the one recorded in lastLevel at the last step 3.
            if (nextScene != 5 && lastLevel == GameView.levelIndex && (nextScene < 7 || nextScene > 11)) {
                // same level as before: the palette stays
            } else if (nextScene == 5 || (nextScene >= 7 && nextScene <= 11)) {
                // States 5 and 7 to 11 ignore the level. State 7 differs from the others only in
                // its second sprites2Data mask (1 instead of 31) and its primary colour.
                if (nextScene == 7) {
                    GameView.sprites2Count = 3;
                    GameView.sprites2Data = new int[]{0xd, 2, 0xe, 1, 0xf, 1};
                    GameView.bgColor = 5328205;
                    GameView.secondColor = 6858447;
                } else {
                    GameView.sprites2Count = 3;
                    GameView.sprites2Data = new int[]{0xd, 2, 0xe, 0x1f, 0xf, 1};
                    GameView.bgColor = 16089387;
                    GameView.secondColor = 6858447;
                }
            } else {
                // Per-level tables exist only below level 5. mainMenuScreen sets levelIndex to 5,
                // which keeps whatever table and colours were in place.
                if (GameView.levelIndex < 5) {
                    // + binds tighter than <<, so this is 1 << (levelIndex + 1). Level 2 gives
                    // mask 8, sprites2Data {13, 8, 14, 8, 15, 8} and colours from palette entries 4
                    // and 5.
                    int mask = 1 << GameView.levelIndex + 1;
                    GameView.sprites2Count = 3;
                    GameView.sprites2Data = new int[]{0xd, mask, 0xe, mask, 0xf, mask};
                    GameView.bgColor = colorPalette[GameView.levelIndex << 1];
                    GameView.secondColor = colorPalette[(GameView.levelIndex << 1) + 1];
                }
            }

            // Cases that do not set objects3Count leave the previous slot arrays in place, except
            // states 14 to 25, which get the shared table after the switch.
            switch (nextScene) {
                case 2: {
                    GameView.sprites1Count = 9;
                    GameView.sprites1Data = new int[]{1, 1, 2, 0x1f, 3, 0xf, 4, 0x3f, 5, 1, 6, 3, 9, 1, 0xa, 1, -1, 0};
                    GameView.objects1Count = 3;
                    // readSaveByte's result is held in a signed byte, so the first hint coordinate
                    // can range from 35 - 128 up to 35 + 127.
                    byte h = GameView.readSaveByte(20);
                    GameView.objects1Data = new int[]{35 + h, 11, 40};
                    break;
                }
                case 3: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0, 1};
                    GameView.loaded = false;
                    break;
                }
                case 4: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x24, 1};
                    GameView.objects3Count = 1;
                    // Each id and its value sit at the same index of the two arrays, which are
                    // sized from objects3Count just before they are filled.
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data[0] = 0x13;
                    GameView.trackPriority[0] = 0;
                    GameView.loaded = false;
                    break;
                }
                case 5: {
                    GameView.sprites3Count = 2;
                    GameView.sprites3Data = new int[]{0x10, 1, 0x11, 0x1f};
                    GameView.objects3Count = 4;
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data[0] = 0x13;
                    GameView.trackPriority[0] = 3;
                    GameView.objects3Data[1] = 0x14;
                    GameView.trackPriority[1] = 0;
                    GameView.objects3Data[2] = 0x15;
                    GameView.trackPriority[2] = 1;
                    GameView.objects3Data[3] = 0x16;
                    GameView.trackPriority[3] = 2;
                    break;
                }
                case 7: {
                    GameView.sprites3Count = 2;
                    GameView.sprites3Data = new int[]{0x10, 1, 0x11, 0x1f};
                    GameView.objects3Count = 2;
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data[0] = 0x14;
                    GameView.trackPriority[0] = 0;
                    GameView.objects3Data[1] = 0x15;
                    GameView.trackPriority[1] = 1;
                    break;
                }
                case 8: {
                    GameView.sprites3Count = 2;
                    GameView.sprites3Data = new int[]{0x10, 1, 0x11, 0x1f};
                    GameView.objects3Count = 2;
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data[0] = 0x14;
                    GameView.trackPriority[0] = 0;
                    GameView.objects3Data[1] = 0x15;
                    GameView.trackPriority[1] = 1;
                    break;
                }
                case 9: {
                    GameView.sprites3Count = 2;
                    GameView.sprites3Data = new int[]{0x10, 1, 0x11, 0x1f};
                    GameView.objects3Count = 2;
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data[0] = 0x14;
                    GameView.trackPriority[0] = 0;
                    GameView.objects3Data[1] = 0x15;
                    GameView.trackPriority[1] = 1;
                    break;
                }
                case 12: {
                    GameView.sprites3Count = 2;
                    GameView.sprites3Data = new int[]{0x25, 1, 0x26, 3};
                    GameView.objects3Count = 5;
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data[0] = 0x31;
                    GameView.trackPriority[0] = 1;
                    GameView.objects3Data[1] = 0x32;
                    GameView.trackPriority[1] = 2;
                    GameView.objects3Data[2] = 0x33;
                    GameView.trackPriority[2] = 3;
                    GameView.objects3Data[3] = 0x34;
                    GameView.trackPriority[3] = 4;
                    GameView.objects3Data[4] = 0x35;
                    GameView.trackPriority[4] = 5;
                    break;
                }
                // sprites3Count 3 needs a six-entry sprite list; eight slots follow.
                case 13: {
                    GameView.sprites3Count = 3;
                    GameView.sprites3Data = new int[]{0x10, 1, 7, 1, 8, 1};
                    GameView.objects3Count = 8;
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data = new int[GameView.objects3Count];
                    GameView.trackPriority = new int[GameView.objects3Count];
                    GameView.objects3Data[0] = 0x14;
                    GameView.trackPriority[0] = 0;
                    GameView.objects3Data[1] = 0x15;
                    GameView.trackPriority[1] = 1;
                    GameView.objects3Data[2] = 0x31;
                    GameView.trackPriority[2] = 1;
                    GameView.objects3Data[3] = 0x3b;
                    GameView.trackPriority[3] = 4;
                    GameView.objects3Data[4] = 0x3c;
                    GameView.trackPriority[4] = 4;
                    GameView.objects3Data[5] = 0x3d;
                    GameView.trackPriority[5] = 4;
                    GameView.objects3Data[6] = 0x3e;
                    GameView.trackPriority[6] = 4;
                    GameView.objects3Data[7] = 0x3f;
                    GameView.trackPriority[7] = 4;
                    break;
                }
                case 14: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x1d, 1};
                    break;
                }
                case 15: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x1f, 0x1f};
                    break;
                }
                case 16: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x22, 3};
                    break;
                }
                // States 17 and 18 keep the previous sprites3Count and sprites3Data but still
                // receive the shared slot table below.
                case 17:
                case 18:
                    break;
                case 19: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x17, 1};
                    break;
                }
                case 20: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x1e, 3};
                    break;
                }
                case 21: {
                    GameView.sprites3Count = 2;
                    GameView.sprites3Data = new int[]{0x1b, 1, 0x1c, 0x1f};
                    break;
                }
                case 22: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x21, 0xf};
                    break;
                }
                case 23: {
                    GameView.sprites3Count = 2;
                    GameView.sprites3Data = new int[]{0x19, 0xff, 0x1a, 0xf};
                    break;
                }
                case 24: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x18, 1};
                    break;
                }
                case 25: {
                    GameView.sprites3Count = 1;
                    GameView.sprites3Data = new int[]{0x20, 0x1f};
                    break;
                }
                // Id 50, queued by startScreen, only clears loaded, the same as the default
                // case.
                case 50: {
                    GameView.loaded = false;
                    break;
                }
                default: {
                    GameView.loaded = false;
                    break;
                }
            }

            // shared slot table for states 14-25
            if (nextScene >= 14 && nextScene <= 25) {
                // Runs after the switch, so it overrides any slots set there. None of cases 14 to
                // 25 set slots themselves, so this is their only slot setup.
                GameView.objects3Count = 0xe;
                GameView.objects3Data = new int[GameView.objects3Count];
                GameView.trackPriority = new int[GameView.objects3Count];
                GameView.objects3Data[0] = 0x29;
                GameView.trackPriority[0] = 7;
                GameView.objects3Data[1] = 0x2a;
                GameView.trackPriority[1] = 6;
                GameView.objects3Data[2] = 0x2b;
                GameView.trackPriority[2] = 8;
                GameView.objects3Data[3] = 0x2c;
                GameView.trackPriority[3] = 4;
                GameView.objects3Data[4] = 0x2d;
                GameView.trackPriority[4] = 5;
                GameView.objects3Data[5] = 0x2e;
                GameView.trackPriority[5] = 2;
                GameView.objects3Data[6] = 0x2f;
                GameView.trackPriority[6] = 2;
                GameView.objects3Data[7] = 0x30;
                GameView.trackPriority[7] = 1;
                GameView.objects3Data[8] = 0x36;
                GameView.trackPriority[8] = 1;
                GameView.objects3Data[9] = 0x37;
                GameView.trackPriority[9] = 1;
                GameView.objects3Data[10] = 0x38;
                GameView.trackPriority[10] = 1;
                GameView.objects3Data[11] = 0x39;
                GameView.trackPriority[11] = 0;
                GameView.objects3Data[12] = 0x3a;
                GameView.trackPriority[12] = 0;
                GameView.objects3Data[13] = 0x40;
                GameView.trackPriority[13] = 1;
            }
        }

        // advanceScene is called only once GameView.loadNextChunk returns true; until then the step does
        // nothing and runs again on the next update.
        if (step == 1 && GameView.loadNextChunk()) {
            GameView.advanceScene();
        }

        if (step == 2) {
            GameView.setSoftKeys(-5, -5);
            GameView.drawProgress(GameView.graphics);
        }

        if (step == 3) {
            // This is the exact negation of the step 0 skip test, so the palettes set here match the
            // colours chosen then. lastLevel changes only inside, so a later setup of the same
            // level skips both.
            if (nextScene == 5 || lastLevel != GameView.levelIndex
                    || nextScene >= 7 && nextScene <= 11) {
                if (nextScene == 5 || nextScene >= 7 && nextScene <= 11) {
                    // Fixed-colour states use palette 1 for sprite 0 and palette 0 for sprite 1.
                    // Sprite 2 is changed only for state 7 and otherwise keeps its old palette.
                    GameView.sprites2[0].palette = 1;
                    GameView.sprites2[1].palette = 0;
                    if (nextScene == 7) {
                        GameView.sprites2[2].palette = 0;
                    }
                } else if (GameView.levelIndex < 5) {
                    GameView.sprites2[0].palette = GameView.levelIndex + 1;
                    GameView.sprites2[2].palette = GameView.levelIndex + 1;
                    GameView.sprites2[1].palette = GameView.levelIndex + 1;
                }
                lastLevel = GameView.levelIndex;
            }
            // Runs on every release, whether or not the palette changed.
            Sprite.clearAll();
        }
    }

    /**
     * Clears the round with GameView.reset at step 0. When state 5 is current or the level has
     * changed, it drops the image data of every sprite of sprites2 and the sprites2Data so that loadingScreen
     * rebuilds them. Step 1 waits a few updates before calling advanceScene.
     */
    public static void unloadScreen(int step) {
        if (step == 0) {
            GameView.reset();
            // Uses the nextScene and lastLevel left by loadingScreen; when neither condition
            // holds, the sprites stay loaded for reuse.
            if (nextScene == 5 || lastLevel != GameView.levelIndex) {
                // The null test on the array sits in the loop condition, so a missing array skips
                // the loop; null entries are skipped one at a time.
                for (int i = 0; GameView.sprites2 != null && i < GameView.sprites2.length; i++) {
                    if (GameView.sprites2[i] != null) {
                        GameView.sprites2[i].cache = null;
                    }
                }
                GameView.sprites2 = null;
                GameView.sprites2Data = null;
            }
            Sprite.clearAll();
            unloadTicks = 0;
        }

        if (step == 1) {
            // Post-increment: updates one to five see 0 to 4, so advanceScene is first called on the
            // sixth update and on every update after it.
            if (unloadTicks++ >= 5) {
                GameView.advanceScene();
            }
        }
    }

    /**
     * Acts only at step 0: it queues id 50 and then id 4, and calls advanceScene.
     */
    public static void startScreen(int step) {
        if (step == 0) {
            GameView.enqueueScene(50, true);
            GameView.enqueueScene(4, true);
            GameView.advanceScene();
        }
    }

    /**
     * Counts updates in GameView.state[0]; once the count passes 63 it queues id 2 and calls
     * advanceScene. Painting clears the 240 by 320 area to black and renders sprites3[0] at 120,
     * 160.
     */
    public static void logoScreen(int step) {
        if (step == 0) {
            // Replaces GameView.state with a new one-entry array, so nothing left there by the
            // previous screen carries over.
            GameView.state = new int[1];
            GameView.state[0] = 0;
            GameView.graphics.setClip(0, 0, 240, 320);
        }

        if (step == 1) {
            GameView.state[0]++;
            // The increment comes first, so the count reaches 64 on the 64th update; the test
            // passes from then on.
            if (GameView.state[0] > 0x3f) {
                GameView.enqueueScene(2, true);
                GameView.advanceScene();
            }
        }

        if (step == 2) {
            GameView.graphics.setColor(0);
            GameView.graphics.fillRect(0, 0, 240, 320);
            GameView.graphics.setClip(0, 0, 240, 320);
            GameView.sprites3[0].draw(GameView.graphics, 0, 120, 160, 0, 0, 0);
        }
    }

    /**
     * At setup it turns sound off when noticeScreen left soundOff at 1, then plays sound 0. During
     * updates any key stops the music, queues id 5 and calls advanceScene.
     */
    public static void titleScreen(int step) {
        if (step == 0) {
            if (soundOff == 1) {
                GameView.soundEnabled = false;
            }
            GameView.graphics.setClip(0, 0, 240, 320);
            GameView.sprites1[1].palette = 3;
            GameView.playSound(0);
            if (GameView.soundEnabled) {
                System.currentTimeMillis();
            }
        }

        if (step == 1) {
            // any key leaves the screen
            if ((GameView.keysDown | GameView.keysRepeat) != 0) {
                GameView.stopMusic();
                GameView.enqueueScene(5, true);
                GameView.advanceScene();
            }
        }

        if (step == 2) {
            GameView.graphics.setClip(0, 0, 240, 320);
            GameView.sprites3[0].draw(GameView.graphics, 0, 120, 160, 0, 0, 0);
            GameView.drawBlinking(GameView.sprites1[1], 120, 204, 17);
        }
    }

    /**
     * Runs a staged menu held in GameView.stage. Stage 0 builds the main list and moves to 1, or to 8
     * first for a one-off message. Stages 2 and 3 choose a group, 4 and 5 an unlocked entry in it,
     * and 6 and 7 a mode, after which the pick is queued. Step 1 handles the stage copied into
     * GameView.hintCount, and step 2 lays out the screen by hintCount.
     */
    public static void mainMenuScreen(int step) {

        if (step == 0) {
            // texts holds 13 strings: slots 0 to 3 for headers and the stage 8 message, and slots
            // 4 to 12 for up to nine list entries, the number stage 0 fills.
            GameView.state = new int[3];
            GameView.texts = new String[13];
            GameView.stage = 0;
            // levelIndex 5 is past the per-level palettes in loadingScreen. lastLevel is set to
            // match, so a later loadingScreen keeps the current colours until the level changes.
            GameView.levelIndex = 5;
            lastLevel = 5;
            GameView.updateDate();
            GameView.playSound(0);
            if (GameView.soundEnabled) {
                System.currentTimeMillis();
            }
            GameView.setSoftKeys(-5, -3);
        }

        if (step == 1) {
            // hintCount keeps the stage handled this update. The painter reads it rather than
            // stage, which the switch below may already have advanced.
            GameView.hintCount = GameView.stage;
            GameView.stepFade();
            GameView.isSoftKeyPressed();
            switch (GameView.hintCount) {
                case 0: {
                    GameView.setSoftKeys(-5, -3);
                    // Reads the fifth value of a five-entry save record starting at 391, chosen by
                    // saveData[0x1b4]; with 2 stored there, the index is 391 + 10 + 4 = 405.
                    GameView.bestScore = GameView.saveData[(391 + GameView.saveData[0x1b4] * 5) + 4];
                    GameView.setInput(0, 9, 0, 0x7ff);
                    // texts[0] is the header with GameView.musicVolume appended, texts[4] to [12] are
                    // the nine entries, and texts[2] is the text stage 4 shows for locked rows.
                    GameView.texts[0] = new StringBuffer().append(GameView.strings[0x11a]).append(GameView.musicVolume).toString();
                    GameView.texts[4] = GameView.strings[12];
                    GameView.texts[5] = GameView.strings[13];
                    GameView.texts[6] = GameView.strings[14];
                    GameView.texts[7] = GameView.strings[15];
                    GameView.texts[8] = GameView.strings[22];
                    GameView.texts[9] = GameView.strings[16];
                    GameView.texts[10] = GameView.strings[17];
                    GameView.texts[11] = GameView.strings[21];
                    GameView.texts[12] = GameView.strings[(0xaf)];
                    GameView.texts[2] = GameView.strings[(0xc9)];
                    // First visible index of the scrolling part of the list, which starts at entry
                    // 3.
                    GameView.state[0] = 3;
                    GameView.resetFade();
                    // The stage 8 message appears only when showGreeting is set and save value
                    // 0x1bb is 0. Clearing showGreeting keeps it from showing again while the flag
                    // stays false.
                    if (GameView.showGreeting && GameView.saveData[0x1bb] == 0) {
                        GameView.stage = 8;
                        GameView.texts[3] = GameView.getHintText();
                        GameView.state[1] = 0;
                        GameView.showGreeting = false;
                    } else {
                        GameView.stage = 1;
                    }
                    break;
                }
                case 1: {
                    int selected = GameView.cursorPos;

                    // A result left by messageScreen takes priority over new input this update.
                    // Confirming while entry 8 is selected clears bit 0 of stateFlags.
                    if (dialogResult > 0) {
                        if (dialogResult == 2 && selected == 8) {
                            GameView.stateFlags &= ~1;
                        }
                        dialogResult = 0;
                        GameView.setSoftKeys(-5, -3);
                    } else if (GameView.handleMenuInput() || GameView.softKey == 2) {
                        // Entries 2 to 4 play no sound here and have no case below.
                        if (selected != 2 && selected != 3 && selected != 4) {
                            GameView.playSound(3);
                        }
                        switch (selected) {
                            case 1: {
                                // Without credits, entry 1 clears bit 0 of stateFlags and returns
                                // before anything is queued.
                                if (GameView.musicVolume <= 0) {
                                    GameView.stateFlags &= ~1;
                                    return;
                                }
                                GameView.playMode = 0;
                                GameView.levelIndex = -1;
                                GameView.setMode(1, 60);
                                GameView.enqueueScene(6, false);
                                GameView.advanceScene();
                                break;
                            }
                            case 5: {
                                GameView.pushScene(0xb);
                                break;
                            }
                            case 6: {
                                GameView.pushScene(0xa);
                                break;
                            }
                            case 7: {
                                GameView.pushScene(0x9);
                                break;
                            }
                            case 8: {
                                GameView.pushScene(0x1b);
                                break;
                            }
                            case 0: {
                                GameApp.quit();
                                GameView.stateFlags &= ~1;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    // Five entries: the four group names in texts 4 to 7 and a last entry whose
                    // label is strings[59].
                    GameView.setInput(2, 5, 0, 255);
                    GameView.texts[4] = GameView.strings[47];
                    GameView.texts[5] = GameView.strings[48];
                    GameView.texts[6] = GameView.strings[49];
                    GameView.texts[7] = GameView.strings[50];
                    GameView.texts[8] = GameView.strings[59];
                    GameView.showBanner(0, GameView.strings[58]);
                    GameView.setSoftKeys(-2, -3);
                    GameView.stage = 3;
                    break;
                }
                case 3: {
                    // No selection this update: softKey 1 returns to stage 0, and anything else
                    // waits for the next update. Stages 5 and 7 follow the same pattern.
                    if (!GameView.handleMenuInput() && GameView.softKey != 2) {
                        if (GameView.softKey == 1) {
                            GameView.stage = 0;
                        }
                        break;
                    }
                    GameView.playSound(3);
                    int selected;
                    // Entry 4, the last one, picks at random; entries 0 to 3 select that group
                    // directly.
                    if ((selected = GameView.cursorPos) == 4) {
                        // random pick among the unlocked entries
                        GameView.levelIndex = (GameView.random.nextInt() & 0xffff) % 4;
                        // The save short at 441 holds three unlock bits per group. For group 2, >>
                        // 6 brings bits 6 to 8 down to 0 to 2, and & 7 keeps just those.
                        int bits = GameView.readSaveShort(441) >> GameView.levelIndex * 3 & 7;
                        // Retries until it lands on an unlocked entry, so at least one of the
                        // three bits must be set for the loop to end.
                        do {
                            GameView.subIndex = (GameView.random.nextInt() & 0xffff) % 3;
                        } while ((bits & 1 << GameView.subIndex) == 0);
                        GameView.texts[1] = GameView.strings[59];
                        // state[2] marks a random pick, so backing out of stage 7 returns to
                        // the group list (stage 2) rather than the entry list (stage 4).
                        GameView.state[2] = 1;
                        GameView.stage = 6;
                    } else {
                        GameView.levelIndex = selected;
                        GameView.state[2] = 0;
                        GameView.stage = 4;
                    }
                    // texts[4 + levelIndex] still holds the group names from stage 2, so
                    // texts[0] becomes the chosen group's name.
                    GameView.texts[0] = GameView.texts[4 + GameView.levelIndex];
                    break;
                }
                case 4: {
                    int bits = GameView.readSaveShort(441) >> GameView.levelIndex * 3 & 7;
                    // The unlock bits are passed as the last argument, where the other stages pass
                    // 255 or 0x7ff.
                    GameView.setInput(0, 3, 0, bits);
                    // Every row starts as the locked text and is replaced only when its bit is
                    // set. Row k of group g reads strings[g * 3 + k], so group 1 row 2 reads
                    // strings[5].
                    GameView.texts[4] = GameView.texts[2];
                    GameView.texts[5] = GameView.texts[2];
                    GameView.texts[6] = GameView.texts[2];
                    if ((bits & 1) != 0) {
                        GameView.texts[4] = GameView.strings[GameView.levelIndex * 3 + 0];
                    }
                    if ((bits & 2) != 0) {
                        GameView.texts[5] = GameView.strings[GameView.levelIndex * 3 + 0 + 1];
                    }
                    if ((bits & 4) != 0) {
                        GameView.texts[6] = GameView.strings[GameView.levelIndex * 3 + 0 + 2];
                    }
                    // The hint is strings[57] only when all three bits are set, and strings[141]
                    // otherwise.
                    GameView.showBanner(0, GameView.strings[(bits & 7) == 7 ? 57 : 141]);
                    GameView.setSoftKeys(-2, -3);
                    GameView.stage = 5;
                    break;
                }
                case 5: {
                    if (!GameView.handleMenuInput() && GameView.softKey != 2) {
                        if (GameView.softKey == 1) {
                            GameView.stage = 2;
                        }
                        break;
                    }
                    GameView.playSound(3);
                    GameView.subIndex = GameView.cursorPos;
                    // Saves the chosen row's label before stage 6 reuses texts 4 to 6 for the
                    // mode names.
                    GameView.texts[1] = GameView.texts[4 + GameView.subIndex];
                    GameView.stage = 6;
                    break;
                }
                case 6: {
                    GameView.setInput(0, 3, 0, 255);
                    GameView.texts[4] = GameView.strings[60];
                    GameView.texts[5] = GameView.strings[61];
                    GameView.texts[6] = GameView.strings[62];
                    GameView.resetFade();
                    GameView.setSoftKeys(-2, -3);
                    GameView.stage = 7;
                    break;
                }
                case 7: {
                    if (!GameView.handleMenuInput() && GameView.softKey != 2) {
                        if (GameView.softKey == 1) {
                            if (GameView.state[2] == 1) {
                                GameView.stage = 2;
                                break;
                            }
                            GameView.stage = 4;
                        }
                        break;
                    }
                    GameView.setMode(1, 90);
                    GameView.bucket = GameView.cursorPos;
                    // Queues the pick as 14 + levelIndex * 3 + subIndex, then ids 12 and 5. Group
                    // 1 row 2 gives 19, inside loadingScreen's 14 to 25 range.
                    GameView.enqueueScene(14 + GameView.levelIndex * 3 + GameView.subIndex, true);
                    GameView.enqueueScene(12, true);
                    GameView.enqueueScene(5, true);
                    GameView.advanceScene();
                    break;
                }
                case 8: {
                    // state[1] makes showBanner run only once on entering stage 8. Any key
                    // after that resets the fade and moves to stage 1.
                    if (GameView.state[1] == 0) {
                        GameView.showBanner(0, GameView.texts[3]);
                        GameView.state[1]++;
                    }
                    if ((GameView.keysDown | GameView.keysRepeat) != 0) {
                        GameView.resetFade();
                        GameView.stage = 1;
                    }
                    break;
                }
                default:
                    break;
            }

        }

        if (step == 2) {
            // Nothing is painted while GameView.spareAl is positive.
            if (GameView.spareAl > 0) {
                return;
            }
            int count = GameView.cursorCount;
            int selected = GameView.cursorPos;

            GameView.sprites3[0].draw(GameView.graphics, 0, 0, 0, 0, 0, 0);
            // The clip keeps sprites2[0] out of the strip above y 53, where the header and date
            // text are drawn.
            GameView.graphics.setClip(0, 53, 240, 267);
            GameView.sprites2[0].draw(GameView.graphics, 0, 120, 160, 0, 0, 0);
            GameView.graphics.setClip(0, 0, 240, 320);

            GameView.sprites1[1].palette = 3;
            GameView.sprites1[1].drawText(GameView.graphics, GameView.dateText, 238, 40, 24);

            GameView.sprites1[1].palette = 1;
            GameView.sprites1[1].drawText(GameView.graphics, GameView.texts[0], 2, 40, 20);
            switch (GameView.hintCount) {
                case 0:
                case 1:
                case 8: {
                    // rowY walks down the rows: 83 - 21 = 62 for entry 0, then + 31 + 18 = 111 for
                    // entry 1, + 67 = 178 for entry 2 and + 67 = 245 for the first scrolling row.
                    // The hard-coded rectangles use the same y values.
                    int rowY = 83;
                    GameView.sprites1[3].palette = 2;
                    GameView.sprites1[5].palette = 0;

                    rowY -= 21;
                    // The selected row gets the blended fill, a wider outline and an arrow. Other
                    // rows get sprites2[1] clipped to the row.
                    if (selected == 0) {
                        GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                        GameView.graphics.fillRect(12, 62, 216, 12);
                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(10, 60, 219, 15);

                        GameView.drawSprite(GameView.sprites1[5], 1, 120, 78, 0, 1, 8);
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[4], 120, 63, 17);
                    } else {
                        GameView.sprites2[1].palette = 0;
                        GameView.graphics.setClip(12, 62, 216, 12);
                        GameView.sprites2[1].draw(GameView.graphics, 0, 120, 62, 0, 0, 0);
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[4], 120, 63, 17);

                        // Resetting the clip to an area larger than the screen removes the row
                        // clip.
                        GameView.graphics.setClip(0, 0, 500, 500);
                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(12, 62, 216, 12);
                    }
                    GameView.sprites1[3].palette = 3;
                    rowY += 31;

                    rowY += 18;
                    if (selected == 1) {
                        GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                        GameView.graphics.fillRect(12, 111, 216, 40);
                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(10, 109, 219, 43);

                        GameView.drawSprite(GameView.sprites1[5], 1, 120, 155, 0, 1, 8);
                        GameView.drawSprite(GameView.sprites1[5], 0, 120, 107, 0, -1, 8);
                    } else {
                        GameView.sprites3[1].palette = 0;
                        GameView.sprites3[1].draw(GameView.graphics, 0, 120, 111, 0, 0, 0);
                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(12, 111, 216, 40);
                    }

                    // spareAz shifts entry 1's text by a few pixels; in mode 1, labels without a
                    // '|' are drawn 5 pixels lower than two-line ones.
                    if (GameView.spareAz == 5) {
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[5], 100, 124, 0);
                    } else if (GameView.spareAz == 1) {
                        // a '|' in the label means two lines
                        if (GameView.texts[5].indexOf(124) > 0) {
                            GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[5], 98, 120, 0);
                        } else {
                            GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[5], 98, 125, 0);
                        }
                    } else {
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[5], 100, 120, 0);
                    }

                    rowY += 67;
                    if (selected == 2) {
                        GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                        GameView.graphics.fillRect(12, 178, 216, 40);
                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(10, 176, 219, 43);

                        GameView.drawSprite(GameView.sprites1[5], 0, 120, 174, 0, -1, 8);
                        GameView.drawSprite(GameView.sprites1[5], 1, 120, 222, 0, 1, 8);

                    } else {
                        GameView.sprites3[1].palette = 0;
                        GameView.sprites3[1].draw(GameView.graphics, 0, 120, 178, 0, 0, 0);
                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(12, 178, 216, 40);
                    }

                    if (GameView.spareAz == 5) {
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[6], 148, 188, 24);
                    } else {
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[6], 148, 192, 24);
                    }

                    GameView.sprites3[0].draw(GameView.graphics, 4, 181, 198, 0, 0, 0);
                    GameView.drawLock(GameView.graphics, 15, 190, 0);
                    GameView.drawPercent(60, 131, GameView.bestScore);

                    // keep the cursor inside the three visible list rows
                    if (selected >= 3) {
                        // Example: with state[0] at 3, selecting 7 makes the window 5 to 7, and
                        // moving back to 4 makes it 4 to 6. Entries 0 to 2 never move the window.
                        if (selected >= GameView.state[0] + 3) {
                            GameView.state[0] = selected - 3 + 1;
                        } else if (selected < GameView.state[0]) {
                            GameView.state[0] = selected;
                        }
                    }

                    rowY += 67;
                    // Draws entries state[0] to state[0] + 2 at y 245, 263 and 281. An entry
                    // is highlighted only when it is selected and the selection is 3 or more.
                    int end = GameView.state[0] + 3;
                    for (int i = GameView.state[0]; i < end; i++) {
                        if (selected < 3 || i != selected) {
                            GameView.graphics.setClip(12, rowY, 216, 12);
                            GameView.sprites2[1].palette = 0;
                            GameView.sprites2[1].draw(GameView.graphics, 0, 120, rowY, 0, 0, 0);
                            GameView.graphics.setClip(0, 0, 240, 320);
                            GameView.graphics.setColor(0);
                            GameView.graphics.drawRect(12, rowY, 216, 12);
                        } else {
                            GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                            GameView.graphics.fillRect(12, rowY, 216, 12);
                            GameView.graphics.setColor(0);
                            GameView.graphics.drawRect(10, rowY - 2, 219, 15);
                        }
                        GameView.sprites1[3].palette = 3;
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[4 + i], 120, rowY + 0 + 1, 17);
                        // Entries 3 and 4 also get a lock icon.
                        if (i == 3) {
                            GameView.drawLock(GameView.graphics, 15, rowY + 5, 2);
                        }
                        if (i == 4) {
                            GameView.drawLock(GameView.graphics, 15, rowY + 5, 2);
                        }
                        rowY += 18;
                    }
                    // After the loop rowY is 299, so the up arrow lands at 299 - 54 - 4 + 1 = 242
                    // and the down arrow at 297, or at 296 when the selection is below the
                    // window's first row. No down arrow is drawn on the last entry.
                    if (selected == GameView.state[0]) {
                        GameView.drawSprite(GameView.sprites1[5], 0, 120, ((rowY - 54) - 4) + 1, 0, -1, 8);
                        if (selected < count - 1) {
                            GameView.drawSprite(GameView.sprites1[5], 1, 120, (rowY - 6) + 4, 0, 1, 8);
                        }
                    } else if (selected > GameView.state[0]) {
                        GameView.drawSprite(GameView.sprites1[5], 0, 120, ((rowY - 54) - 4) + 1, 0, -1, 8);
                        if (selected < count - 1) {
                            GameView.drawSprite(GameView.sprites1[5], 1, 120, ((rowY - 6) + 4) - 1, 0, 1, 8);
                        }
                    }

                    break;
                }
                case 2:
                case 3: {
                    GameView.sprites1[3].palette = 3;
                    GameView.sprites1[5].palette = 0;

                    // Example with count 5: entries 0 to 3 fill a 2 by 2 grid at x 70 and 170 on
                    // rows 78 and 140, and the last entry is a wide button at y 202.
                    int rowY = 78;
                    // two columns; a row is finished after each odd entry
                    for (int i = 0; i < count - 1; i++) {
                        int odd = (i & 1) != 0 ? 1 : 0;
                        int x = (odd != 0) ? (170) : (70);
                        if (i == selected) {

                            GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                            GameView.graphics.fillRect((x - 36), rowY, 72, 40);
                            GameView.graphics.setColor(0);
                            GameView.graphics.drawRect((x - 36) - 2, rowY - 2, 75, 40 + 3);

                            GameView.drawSprite(GameView.sprites1[5], 1, x, rowY + 40 + 4, 0, 1, 8);

                            // Only cells from the second grid row down get an up arrow. The side
                            // arrow points left from the right column and right from the left
                            // column.
                            if (i >= 2) {
                                GameView.drawSprite(GameView.sprites1[5], 0, x, rowY - 4, 0, -1, 8);
                            }
                            if (odd != 0) {
                                GameView.drawSprite(GameView.sprites1[5], 3, (x - 36) - 4, rowY + 20,
                                        -1, 0, 8);
                            } else {
                                GameView.drawSprite(GameView.sprites1[5], 2, ((x + 36) + 4), rowY + 20, 1, 0, 8);
                            }
                        } else {
                            // Unselected cells use sprites3[1] with palette i + 1, one palette
                            // per cell.
                            GameView.sprites3[1].palette = i + 1;
                            GameView.sprites3[1].draw(GameView.graphics, 2, x, rowY, 0, 0, 0);
                            GameView.graphics.setColor(0);
                            GameView.graphics.drawRect((x - 36), rowY, 71, 40 - 1);
                        }
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[4 + i], x, (rowY + 14) + 1, 17);
                        if (odd != 0) {
                            rowY = rowY + 62;
                        }
                    }

                    // The last entry is the wide button, and it never gets a down arrow.
                    if (selected == count - 1) {
                        GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                        GameView.graphics.fillRect(66, rowY, 108, 20);
                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(64, rowY - 2, 111, 20 + 3);

                        GameView.drawSprite(GameView.sprites1[5], 0, 120, (rowY - 4) + 0, 0, -1, 8);
                    } else {
                        GameView.graphics.setClip(0, rowY, 240, 20);
                        GameView.sprites3[1].palette = 0;
                        GameView.sprites3[1].draw(GameView.graphics, 1, 120, rowY, 0, 0, 0);
                        GameView.graphics.setClip(0, 0, 240, 320);

                        GameView.graphics.setColor(0);
                        GameView.graphics.drawRect(66, rowY, 107, 19);
                    }
                    GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[4 + count - 1], 120, rowY + 4, 17);

                    break;
                }

                case 4:
                case 5: {
                    // The same three unlock bits as stage 4, used below to hide the down arrow
                    // above a locked entry.
                    int bit = (GameView.readSaveShort(441) >> (GameView.levelIndex * 3)) & 7;
                    GameView.sprites1[3].palette = 3;
                    GameView.sprites1[5].palette = 0;

                    // The left box shows texts[0], the group name set in stage 3, over sprites3[1]
                    // in palette 1 + levelIndex. The rows on the right start at y 111 and step by 36.
                    int rowY = 133;
                    GameView.sprites3[1].palette = 1 + GameView.levelIndex;
                    GameView.sprites3[1].draw(GameView.graphics, 2, 46, rowY, 0, 0, 0);
                    GameView.graphics.setColor(0);
                    GameView.graphics.drawRect(10, rowY, 72, 40);
                    GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[0], 46, rowY + 14, 17);

                    rowY -= 22;
                    GameView.sprites2[1].palette = 1 + GameView.levelIndex;
                    for (int i = 0; i < count; i++) {
                        if (i == selected) {
                            GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                            GameView.graphics.fillRect(98, rowY, 142, 12);
                            GameView.graphics.setColor(0);
                            GameView.graphics.drawRect(96, rowY - 2, 145, 15);

                        } else {
                            GameView.graphics.setClip(98, rowY, 142, 12);
                            GameView.sprites2[1].draw(GameView.graphics, 0, 169, rowY, 0, 0, 0);
                            GameView.graphics.setClip(0, 0, 240, 320);
                            GameView.graphics.setColor(0);
                            GameView.graphics.drawRect(98, rowY, 142, 12);
                        }
                        GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[4 + i], (98 + 2), rowY + 0 + 1,
                                20);

                        rowY += 36;
                    }

                    // The up arrow appears whenever the selection is not the first row, without
                    // checking the bits.
                    if (selected > 0) {
                        GameView.drawSprite(GameView.sprites1[5], 0, 169, 104, 0, -1, 8);
                    }
                    // down arrow only when the next entry is unlocked
                    if ((selected < count - 1)
                            && ((bit & (1 << (selected + 1))) != 0)) {
                        GameView.drawSprite(GameView.sprites1[5], 1, 169, 203, 0, 1, 8);
                    }

                    break;
                }

                case 6:
                case 7: {
                    break;
                }
                default: {
                    // Fallback list centred on y 160: with count 3 it starts at 136, and with
                    // selected 1 the bar is at 136 + 16 - 2 = 150, because 8 * selected << 1
                    // equals 16 * selected, the row step.
                    int rowY = 160 - (count * 8);
                    GameView.graphics.setColor(65280);
                    GameView.graphics.fillRect(0, rowY + (8 * selected << 1) - 2, 240, 12);

                    for (int i = 0; i < count; i++) {
                        GameView.sprites1[1].drawText(GameView.graphics, GameView.texts[4 + i], 120, rowY, 17);
                        rowY += 16;
                    }
                    break;
                }
            }
            // Restores palette 1 on sprites2[1], which the cases above set to 0 or to a level
            // palette.
            GameView.sprites2[1].palette = 1;

            GameView.drawFade();
            GameView.drawSoftKeys();
        }
    }

    /**
     * A seven-entry menu that sets inMenu while open. Step 1 acts on a result from messageScreen
     * or on a new selection. Step 2 paints the in-game view named by the scene queue and then the
     * menu panel. Step 3 drops the labels and clears inMenu.
     */
    public static void pauseMenuScreen(int step) {
        if (step == 0) {
            GameView.stopMusic();
            GameView.setInput(0, 7, 0, 255);
            menuLabels = new String[7];
            menuLabels[0] = GameView.strings[18];
            menuLabels[1] = GameView.strings[12];
            menuLabels[2] = GameView.strings[20];
            menuLabels[3] = GameView.strings[19];
            menuLabels[4] = GameView.strings[27];
            menuLabels[5] = GameView.strings[21];
            menuLabels[6] = GameView.strings[(0xaf)];
            inMenu = true;
        } else if (step == 1) {
            GameView.setSoftKeys(-2, -3);
            GameView.isSoftKeyPressed();
            // resume starts true when softKey is 1, and entry 0 also forces it. When it is true
            // after input handling, the soft keys are set to (-5, -1) and the scene ends.
            boolean resume = GameView.softKey == 1;
            int selected = GameView.cursorPos;
            // A confirmed result is routed by the row still selected: 2 calls advanceScene, 6 clears bit
            // 0 of stateFlags, and 3 empties the queue, queues id 5 and calls advanceScene. A cancel
            // only clears dialogResult.
            if (dialogResult > 0) {
                if (dialogResult == 2) {
                    if (selected == 2) {
                        GameView.advanceScene();
                    } else if (selected == 6) {
                        GameView.stateFlags &= ~1;
                    } else if (selected == 3) {
                        GameView.clearPendingScenes();
                        GameView.enqueueScene(5, true);
                        GameView.advanceScene();
                    }
                    GameView.setSoftKeys(-5, -5);
                }
                dialogResult = 0;
            } else if ((GameView.handleMenuInput() || GameView.softKey == 2)) {
                switch (selected) {
                    case 0: {
                        // Entry 0 leaves inMenu false only when modeTime minus elapsedMs / 1000 is
                        // above 15. With modeTime 60 and elapsedMs 50000 the difference is 10, so
                        // inMenu stays true.
                        if (GameView.modeTime - GameView.elapsedMs / 1000 > 15) {
                            inMenu = false;
                            GameView.playSound(13);
                        }
                        resume = true;
                        break;
                    }
                    case 3: {
                        // inMenu is false only while playSound(13) runs and is set back right
                        // after; entries 4 to 6 repeat this pattern.
                        inMenu = false;
                        GameView.playSound(13);
                        inMenu = true;
                        GameView.pushScene(0x1b);
                        break;
                    }
                    case 1: {
                        GameApp.quit();
                        GameView.stateFlags &= ~1;
                        return;
                    }
                    case 4: {
                        // Turning sound on stops the music first and then plays sound 13; turning
                        // it off only stops the music.
                        GameView.soundEnabled = !GameView.soundEnabled;
                        if (!GameView.soundEnabled) {
                            GameView.stopMusic();
                        } else {
                            inMenu = false;
                            GameView.stopMusic();
                            GameView.playSound(13);
                            inMenu = true;
                        }
                        break;
                    }
                    case 5: {
                        inMenu = false;
                        GameView.playSound(13);
                        inMenu = true;
                        GameView.pushScene(9);
                        break;
                    }
                    case 6: {
                        inMenu = false;
                        GameView.playSound(13);
                        inMenu = true;
                        GameView.pushScene(0x1b);
                        break;
                    }
                }
            }
            if (resume) {
                GameView.setSoftKeys(-5, -1);
                GameView.releaseScene();
            }
        } else if (step == 2) {

            // Nothing is painted while GameView.peekNextScene returns 5.
            if (GameView.peekNextScene() == 5) {
                return;
            }
            // sceneQueue is a 32-slot ring. The id one slot past sceneHead, minus 14, is the pick
            // index, so id 19 shows strings[5], the label of group 1 row 2.
            GameView.drawStatus(GameView.graphics, GameView.strings[0 + GameView.sceneQueue[(GameView.sceneHead + 1) % 32] - 14]);
            GameView.drawTimer();
            GameView.drawLevel();
            GameView.drawButton(37, 53, 166, 214);

            if (!GameView.sceneDone) {
                GameView.drawSoftKeys();
            }

            int selected = GameView.cursorPos;
            if (selected > 0) {
                GameView.drawSprite(GameView.sprites1[5], 0, 120, 77, 0, -1, 8);
            }
            if (selected < 6) {
                GameView.drawSprite(GameView.sprites1[5], 1, 120, 238, 0, 1, 8);
            }
            // Rows sit every 24 pixels from y 80. The selected row gets an outline starting 2
            // pixels higher and the blended fill; the others get a fixed fill.
            for (int i = 0; i < 7; i++) {
                GameView.sprites1[3].palette = 3;
                int tcolor;
                if (i == selected) {
                    GameView.graphics.setColor(0);
                    GameView.graphics.drawRect(47, 78 + 24 * i, 145, 14);
                    tcolor = GameView.blendColor(16089387, 16777215);
                } else {
                    tcolor = 12632256;
                }
                GameView.graphics.setColor(tcolor);
                GameView.graphics.fillRect(49, 24 * i + 80, 142, 11);

                // Row 4 appends strings[28] or strings[29] according to soundEnabled, so its label
                // follows the toggle in step 1.
                if (i == 4) {
                    GameView.sprites1[3].drawText(GameView.graphics, new StringBuffer().append(menuLabels[0 + i]).append(
                            (GameView.soundEnabled) ? GameView.strings[28] : GameView.strings[29]).toString(),
                            120, 24 * i + 80 - 0, 17);
                } else {
                    if (i == 1) {
                        GameView.sprites1[3].palette = 2;
                    }
                    GameView.sprites1[3].drawText(GameView.graphics, menuLabels[0 + i],
                            120, 24 * i + 80 - 0, 17);
                }
                if (i == 2) {
                    GameView.drawLock(GameView.graphics, 52, 24 * i + 80 - 0 - 3, 0);
                }
            }
        } else if (step == 3) {
            menuLabels = null;
            inMenu = false;
        }
    }

    /**
     * Each setup alternates between two fixed picks: group 0 row 0 (id 14) and group 3 row 2 (id
     * 14 + 9 + 2 = 25). It queues that id followed by 6, and the next update calls advanceScene.
     */
    public static void flipScreen(int step) {
        if (step == 0) {
            switch (toggleIndex) {
                case 0: {
                    GameView.levelIndex = 0;
                    GameView.subIndex = 0;
                    break;
                }
                case 1: {
                    GameView.levelIndex = 3;
                    GameView.subIndex = 2;
                    break;
                }
            }
            toggleIndex++;
            toggleIndex %= 2;
            GameView.enqueueScene(14 + (GameView.levelIndex * 3) + GameView.subIndex, true);
            GameView.enqueueScene(6, true);
        } else if (step == 1) {
            GameView.advanceScene();
        }
    }

    /**
     * Shows the about text, with the version spliced in, in a scrolling text box. On update,
     * softKey 1 sets GameView.stage to 0 and ends the scene.
     */
    public static void aboutScreen(int step) {

        if (step == 0) {
            GameView.setSoftKeys(-2, -5);
            GameView.texts[0] = GameView.strings[(0x91)];
            // replace the version placeholder with the MIDlet version
            int index = GameView.texts[0].indexOf("x.x.x");
            scrollY = 0;
            // strings[0x91] must contain "x.x.x": indexOf returns -1 otherwise, and substring(0,
            // -1) throws. The five placeholder characters are skipped with index + 5.
            GameView.texts[0] = new StringBuffer().append(GameView.texts[0].substring(0, index)).append(versionText).append(GameView.texts[0].substring(index + 5, GameView.texts[0].length())).toString();
        } else if (step == 1) {
            GameView.isSoftKeyPressed();

            if (GameView.softKey == 1) {
                GameView.stage = 0;
                GameView.releaseScene();
            }
        } else if (step == 2) {
            GameView.sprites3[0].draw(GameView.graphics, 0, 0, 0, 0, 0, 0);
            GameView.graphics.setClip(0, 53, 240, 267);
            GameView.sprites2[0].draw(GameView.graphics, 0, 120, 160, 0, 0, 0);
            GameView.graphics.setClip(0, 0, 240, 320);

            GameView.sprites1[1].palette = 3;
            GameView.sprites1[1].drawText(GameView.graphics, GameView.dateText, 238, 40, 24);
            GameView.sprites1[1].palette = 1;
            // While drawPaged returns a positive value, scrollY grows by 2 per paint, or by 6
            // while a key in mask 0x40020 is down or repeating. Once it returns zero or less, the
            // text starts again from offset 0.
            if (GameView.sprites1[1].drawPaged(GameView.graphics, GameView.texts[0], 120, 178, 240, 234, scrollY, true)
                    > 0) {
                scrollY += 2;
                if (((GameView.keysDown | GameView.keysRepeat) & 0x40020) != 0) {
                    scrollY += 4;
                }
            } else {
                scrollY = 0;
            }
            GameView.drawSoftKeys();
        }
    }

    /**
     * A two-row picker over four groups of three entries, with a scrolling description: the first
     * row picks the group and the second picks the entry. One pair of key masks changes the
     * focused value and the other moves focus, both with wrap-around. With inMenu set it starts
     * from GameView.levelIndex and subIndex, ignores keys and paints over the in-game view.
     */
    public static void helpScreen(int step) {

        if (step == 0) {

            helpLabels = new String[28];
            cursorState = new int[5];
            GameView.setSoftKeys(-2, -5);
            // Outside the menu the picker starts at group 0, row 0.
            cursorState[0] = cursorState[1] = 0;

            if (inMenu) {
                cursorState[0] = GameView.levelIndex;
                cursorState[1] = GameView.subIndex;
            }
            helpLabels[0] = GameView.strings[(47)];
            helpLabels[1] = GameView.strings[(48)];
            helpLabels[2] = GameView.strings[(49)];
            helpLabels[3] = GameView.strings[(50)];
            // strings 0 to 11 are the entries and strings 128 to 139 their descriptions, both in
            // group * 3 + row order.
            for (int i = 0; i < 12; i++) {
                helpLabels[4 + i] = GameView.strings[(0) + i];
                helpLabels[16 + i] = GameView.strings[128 + i];
            }
            GameView.sprites1[3].palette = 4;
            GameView.sprites1[3].setLabel(helpLabels[0 + cursorState[0]]);
            cursorState[4] = Sprite.textWidth;
        } else if (step == 1) {
            GameView.isSoftKeyPressed();

            // Keys are ignored while inMenu; any handled key also sets Sprite.locked to false.
            if ((GameView.keysDown | GameView.keysRepeat) != 0 && !inMenu) {
                Sprite.locked = false;
                int sound = 2;
                // Masks 0x8010 and 0x10040 step the focused value down and up. On the group row
                // the entry resets to 0 and groups wrap over 0 to 3; on the entry row entries wrap
                // over 0 to 2. Both reset the description scroll.
                if ((GameView.keysDown & 0x8010) != 0) {
                    sound = 1;
                    if (cursorState[3] == 0) {
                        cursorState[1] = 0;
                        cursorState[0]--;
                        if (cursorState[0] < 0) {
                            cursorState[0] = 3;
                        }
                    } else {
                        cursorState[1]--;
                        if (cursorState[1] < 0) {
                            cursorState[1] = 2;
                        }
                    }
                    cursorState[2] = 0;
                } else if ((GameView.keysDown & 0x10040) != 0) {

                    sound = 1;

                    if (cursorState[3] == 0) {
                        cursorState[1] = 0;
                        cursorState[0]++;
                        if (cursorState[0] >= 4) {
                            cursorState[0] = 0;
                        }
                    } else {
                        cursorState[1]++;
                        if (cursorState[1] >= 3) {
                            cursorState[1] = 0;
                        }
                    }

                    cursorState[2] = 0;

                } else if ((GameView.keysDown & 0x4004) != 0) {
                    sound = 1;
                    cursorState[3]--;
                    if (cursorState[3] < 0) {
                        cursorState[3] = 1;
                    }
                } else if ((GameView.keysDown & 0x20100) != 0) {
                    sound = 1;
                    cursorState[3]++;
                    if (cursorState[3] >= 2) {
                        cursorState[3] = 0;
                    }
                }
                // sound is 1 when a mask matched and 2 otherwise, and it plays only when softKey
                // is 0.
                if (GameView.softKey == 0) {
                    GameView.playSound(sound);
                }

                // Remeasures the focused label in palette 4 so step 2 can place its arrows; for
                // group 2 row 1 that is helpLabels[4 + 6 + 1] = helpLabels[11].
                GameView.sprites1[3].palette = 4;
                if (cursorState[3] == 0) {
                    GameView.sprites1[3].setLabel(helpLabels[0 + cursorState[0]]);
                } else {
                    GameView.sprites1[3].setLabel(helpLabels[4 + (cursorState[0] * 3) + cursorState[1]]);
                }
                // width of the measured text, used to place the arrows
                cursorState[4] = Sprite.textWidth;
            }

            // softKey 1 leaves the picker; outside the menu it also sends stage back to 0.
            if (GameView.softKey == 1) {
                if (!inMenu) {
                    GameView.stage = 0;
                }
                GameView.releaseScene();
                GameView.setSoftKeys(-5, -3);
            }
        } else if (step == 2) {
            int inset = 0;
            if (inMenu) {
                GameView.drawStatus(GameView.graphics, GameView.strings[0 + GameView.sceneQueue[(GameView.sceneHead + 2) % 32] - 14]);
                GameView.drawTimer();
                GameView.drawLevel();
                GameView.drawButton(37, 53, 166, 214);
            } else {
                // Sets the shared colours to the ones loadingScreen uses for state 7 before the
                // header, and after the rows to the ones it uses for states 5 and 8 to 11.
                GameView.bgColor = 5328205;
                GameView.secondColor = 6858447;
                GameView.drawStatus(GameView.graphics, GameView.strings[21]);
            }

            if (!inMenu) {
                if (cursorState[3] == 0) {
                    GameView.sprites1[3].palette = 3;
                } else {
                    GameView.sprites1[3].palette = 4;
                }
                GameView.sprites1[3].drawText(GameView.graphics, helpLabels[0 + cursorState[0]],
                        210, 60, 24);
                GameView.sprites1[5].palette = 0;
                if (cursorState[3] == 0) {
                    // Labels are drawn at x 210 with anchor 24. The left arrow sits the measured
                    // width plus 2 pixels left of 210, and the right arrow sits at 212.
                    GameView.drawSprite(GameView.sprites1[5], 3, (210 - cursorState[4]) - 2, 65, -1, 0, 8);
                    GameView.drawSprite(GameView.sprites1[5], 2, 212, 65, 1, 0, 8);
                }
                GameView.sprites1[3].palette = 1;
                GameView.sprites1[3].drawText(GameView.graphics, GameView.strings[56], 30, 60, 20);

                if (cursorState[3] == 1) {
                    GameView.sprites1[3].palette = 3;
                } else {
                    GameView.sprites1[3].palette = 4;
                }
                GameView.sprites1[3].drawText(GameView.graphics, helpLabels[4 + (cursorState[0] * 3) + cursorState[1]],
                        210, 76, 24);
                if (cursorState[3] == 1) {
                    GameView.drawSprite(GameView.sprites1[5], 3, (210 - cursorState[4]) - 3, 81, -1, 0, 8);
                    GameView.drawSprite(GameView.sprites1[5], 2, 212, 81, 1, 0, 8);
                }
                GameView.sprites1[3].palette = 1;
                GameView.sprites1[3].drawText(GameView.graphics, GameView.strings[55], 30, 76, 20);

                inset = 0;
                GameView.bgColor = 16089387;
                GameView.secondColor = 6858447;
            } else {
                // inset is 62 inside the menu and 0 outside. With 0, the three box arguments after x
                // are 206, 216 and 228; with 62 they are 160, 186 and 166.
                inset = 31 * 2;
            }

            GameView.sprites1[1].palette = 1;
            // The description is at index 16 + group * 3 + row. A positive return advances
            // cursorState[2] by one per paint, and zero or less resets it.
            if (GameView.sprites1[1].drawPaged(GameView.graphics, helpLabels[16 + (cursorState[0] * 3) + cursorState[1]], 120,
                    160 + (inMenu ? 0 : (92 - inset) / 2), inMenu ? 186
                            : 216,
                    320 - inset - 92, cursorState[2], true)
                    > 0) {
                cursorState[2]++;
            } else {
                cursorState[2] = 0;
            }

            GameView.drawSoftKeys();
        } else if (step == 3) {
            // Release drops both arrays, so steps 1 and 2 must not run again before a new step 0.
            helpLabels = null;
            cursorState = null;
        }
    }

    /**
     * The same two-row group and entry picker as helpScreen, without descriptions. It
     * shows three saved values for the current pick, and the hint text changes with the focused
     * row.
     */
    public static void recordsScreen(int step) {

        if (step == 0) {
            recordsLabels = new String[16];
            recordsCursor = new int[13];
            GameView.setSoftKeys(-2, -5);
            GameView.showBanner(0, GameView.strings[(0x3a)]);

            recordsCursor[0] = recordsCursor[1] = 0;
            recordsLabels[0] = GameView.strings[(47)];
            recordsLabels[1] = GameView.strings[(48)];
            recordsLabels[2] = GameView.strings[(49)];
            recordsLabels[3] = GameView.strings[(50)];

            for (int i = 0; i < 12; i++) {
                recordsLabels[4 + i] = GameView.strings[(0) + i];
            }
            GameView.sprites1[3].palette = 4;
            GameView.sprites1[3].setLabel(recordsLabels[0 + recordsCursor[0]]);
            // The + 14 leaves room for the arrows drawn on each side of the label centred at x
            // 120.
            recordsCursor[4] = Sprite.textWidth + 14;
        } else if (step == 1) {
            // The fade steps only outside the menu.
            if (!inMenu) {
                GameView.stepFade();
            }
            GameView.isSoftKeyPressed();
            if (GameView.softKey == 1) {
                if (!inMenu) {
                    GameView.stage = 0;
                }
                GameView.releaseScene();
            }

            if ((GameView.keysDown | GameView.keysRepeat) != 0) {
                int sound = 2;
                if ((GameView.keysDown & 0x8010) != 0) {
                    sound = 1;
                    if (recordsCursor[3] == 0) {
                        recordsCursor[1] = 0;
                        recordsCursor[0]--;
                        if (recordsCursor[0] < 0) {
                            recordsCursor[0] = 3;
                        }
                    } else {
                        recordsCursor[1]--;
                        if (recordsCursor[1] < 0) {
                            recordsCursor[1] = 2;
                        }
                    }
                } else if ((GameView.keysDown & 0x10040) != 0) {
                    sound = 1;

                    if (recordsCursor[3] == 0) {
                        recordsCursor[1] = 0;
                        recordsCursor[0]++;
                        if (recordsCursor[0] >= 4) {
                            recordsCursor[0] = 0;
                        }
                    } else {
                        recordsCursor[1]++;
                        if (recordsCursor[1] >= 3) {
                            recordsCursor[1] = 0;
                        }
                    }
                } else if ((GameView.keysDown & 0x4004) != 0) {
                    sound = 1;
                    recordsCursor[3]--;
                    if (recordsCursor[3] < 0) {
                        recordsCursor[3] = 1;
                    }
                } else if ((GameView.keysDown & 0x20100) != 0) {
                    sound = 1;
                    recordsCursor[3]++;
                    if (recordsCursor[3] >= 2) {
                        recordsCursor[3] = 0;
                    }
                }
                if (sound != -1) {
                    if ((GameView.softKey == 0)) {
                        GameView.playSound(sound);
                    }
                }
                if (recordsCursor[3] == 0) {
                    GameView.sprites1[3].setLabel(recordsLabels[0 + recordsCursor[0]]);
                    // The group row shows hint strings[0x3a] and the entry row shows
                    // strings[0x39].
                    GameView.showBanner(0, GameView.strings[(0x3a)]);
                } else {
                    GameView.sprites1[3].setLabel(recordsLabels[4 + (recordsCursor[0] * 3) + recordsCursor[1]]);
                    GameView.showBanner(0, GameView.strings[(0x39)]);
                }
                recordsCursor[4] = Sprite.textWidth + 14;
            }

        } else if (step == 2) {
            if (inMenu) {
                GameView.drawButton(37, 53, 166, 214);
            } else {
                GameView.sprites3[0].draw(GameView.graphics, 0, 0, 0, 0, 0, 0);
                GameView.graphics.setClip(0, 53, 240, 267);
                GameView.sprites2[0].draw(GameView.graphics, 0, 120, 160, 0, 0, 0);
                GameView.graphics.setClip(0, 0, 240, 320);
                GameView.sprites1[1].palette = 3;
                GameView.sprites1[1].drawText(GameView.graphics, GameView.dateText, 238, 40, 24);
            }

            if (recordsCursor[3] == 0) {
                GameView.sprites1[3].palette = 3;
            } else {
                GameView.sprites1[3].palette = 4;
            }
            GameView.sprites1[3].drawText(GameView.graphics, recordsLabels[0 + recordsCursor[0]], 120, 64, 17);
            GameView.sprites1[5].palette = 0;
            if (recordsCursor[3] == 0) {
                // With stored width W, which already includes the 14, the arrows sit at 120 - W /
                // 2 - 2 and 120 + W / 2 + 2.
                GameView.drawSprite(GameView.sprites1[5], 3, (120 - recordsCursor[4] / 2) - 2, 69, -1, 0, 8);
                GameView.drawSprite(GameView.sprites1[5], 2, 120 + recordsCursor[4] / 2 + 2, 69, 1, 0, 8);
            }

            if (recordsCursor[3] == 1) {
                GameView.sprites1[3].palette = 3;
            } else {
                GameView.sprites1[3].palette = 4;
            }
            GameView.sprites1[3].drawText(GameView.graphics, recordsLabels[4 + (recordsCursor[0] * 3) + recordsCursor[1]], 120, 80, 17);
            if (recordsCursor[3] == 1) {
                GameView.drawSprite(GameView.sprites1[5], 3, (120 - recordsCursor[4] / 2) - 2, 85, -1, 0, 8);
                GameView.drawSprite(GameView.sprites1[5], 2, 120 + recordsCursor[4] / 2 + 2, 85, 1, 0, 8);
            }

            GameView.sprites1[3].palette = 1;
            GameView.sprites1[3].drawText(GameView.graphics, GameView.strings[(0x16)], 120, 102, 17);
            GameView.sprites1[3].palette = 3;
            for (int i = 0; i < 3; i++) {
                // Rows sit at 156 + i * 11 * 3 / 2, evaluated left to right as (i * 33) / 2, which
                // gives 156, 172 and 189.
                GameView.sprites1[3].drawText(GameView.graphics, GameView.strings[(0x3C) + i], 40, 156 + i * 11 * 3 / 2, 20);
            }
            GameView.sprites1[3].palette = 1;
            for (int i = 0; i < 3; i++) {
                // Three 4-byte values per pick from offset 0xf7 (247). Group 1 row 2 is pick 5, so
                // its values are at 247 + 60, 247 + 64 and 247 + 68.
                GameView.sprites1[3].drawNumber(GameView.graphics,
                        GameView.readSaveInt((0xf7) + ((recordsCursor[0] * 3 + recordsCursor[1]) * 3 + i) * 4), 200,
                        156 + i * 11 * 3 / 2, 24);
            }
            if (!inMenu) {
                GameView.sprites2[1].palette = 1;
                GameView.drawFade();
            }
            GameView.drawSoftKeys();
        } else if (step == 3) {
            // Release drops both arrays, so a new step 0 must run before this screen updates or
            // paints again.
            recordsLabels = null;
            recordsCursor = null;
        }
    }

    /**
     * A confirmation dialog over another screen. Setup clears dialogResult and chooses
     * strings[0xb0] as the body. Updates turn any non-zero softKey into result 1 or 2 and end
     * the scene. Painting draws the scene one queue slot on, then the dialog box and its two option
     * labels.
     */
    public static void messageScreen(int step) {
        if (step == 0) {
            dialogResult = 0;
            messageIndex = 0xb0;
            GameView.setSoftKeys(-2, -3);
        } else if (step == 1) {
            GameView.isSoftKeyPressed();

            // 1 = cancelled, 2 = confirmed
            if (GameView.softKey != 0) {
                dialogResult = 1;
                if (GameView.softKey == 2) {
                    dialogResult = 2;
                }
                GameView.releaseScene();
            }
        } else if (step == 2) {
            // paint the scene underneath first
            int savedHead = GameView.sceneHead;
            // sceneHead is advanced modulo 32 only for the GameView.runScene(2) call and restored right
            // after, so the queue is unchanged once painting ends.
            GameView.sceneHead = (GameView.sceneHead + 1) % 32;
            GameView.runScene(2);
            GameView.sceneHead = savedHead;
            GameView.drawButton(37, 53, 166, 214);
            GameView.sprites1[3].palette = 3;
            GameView.sprites1[3].drawPaged(GameView.graphics, GameView.strings[messageIndex], 120, 103, 145, 187, 0, true);
            GameView.sprites1[1].palette = 1;
            GameView.sprites1[1].drawText(GameView.graphics, GameView.strings[(0x93)], 40, 257, 20);
            GameView.sprites1[1].drawText(GameView.graphics, GameView.strings[(0x94)], 200, 257, 24);
            GameView.drawSoftKeys();
        }
    }

    /**
     * Shows strings[0x90] on a band until noticeMs, fed by GameView.frameDelta, passes 4000. On the
     * following update it records the sound setting in soundOff and calls advanceScene.
     */
    public static void noticeScreen(int step) {
        if (step == 0) {
            GameView.state = new int[1];
            soundOff = 0;
            GameView.state[0] = 0;
            noticeMs = 0;
            noticeOver = 0;
        } else if (step == 1) {
            if (noticeOver == 0) {
                // frameDelta is cast to int before it is added. Once the total passes 4000,
                // noticeOver switches and the band is no longer painted.
                noticeMs = (int) (noticeMs + GameView.frameDelta);
                if (noticeMs > 4000) {
                    noticeOver = 1;
                    Sprite.locked = false;
                    GameView.setSoftKeys(-5, -3);
                }
            } else {
                soundOff = jukebox.GameSettings.soundEnabled ? 0 : 1;
                GameView.advanceScene();
            }
        } else if (step == 2) {
            GameView.graphics.setClip(0, 0, 240, 320);
            GameView.graphics.setColor(0);
            GameView.graphics.fillRect(0, 0, 240, 320);
            if (noticeOver == 0) {
                GameView.graphics.setColor(16750848);
                // The band spans y 108 to 212, with dark lines at 109 and 210; the text box is
                // placed at x 120, y 160.
                GameView.graphics.fillRect(0, 108, 240, 104);
                GameView.graphics.setColor(0);
                GameView.graphics.drawLine(0, 108 + 1, 240, 108 + 1);
                GameView.graphics.drawLine(0, 108 + 102, 240, 108 + 102);
                GameView.sprites1[1].palette = 1;
                GameView.sprites1[1].drawPaged(GameView.graphics, GameView.strings[(0x90)], 120, 320 - 160, 240 - 30, 104, 0, true);
            }

        } else if (step == 3) {
            GameView.setSoftKeys(-5, -5);
        }
    }

    /**
     * A two-entry settings list. Entry 0 toggles sound and rewrites its label. Entry 1 calls
     * GameView.resetSettings(false) when messageScreen returns 2. The hint text follows the selected
     * entry.
     */
    public static void settingsScreen(int step) {
        if (step == 0) {
            GameView.state = new int[3];
            GameView.texts = new String[13];
            GameView.stage = 0;
        } else if (step == 1) {
            GameView.hintCount = GameView.stage;
            GameView.stepFade();
            GameView.isSoftKeyPressed();

            switch (GameView.hintCount) {
                case 0: {
                    GameView.setInput(0, 2, 0, 0xff);
                    GameView.texts[4] = new StringBuffer().append(GameView.strings[(0x1b)]).append(GameView.strings[(GameView.soundEnabled) ? (0x1c)
                                : (0x1d)]).toString();
                    GameView.texts[5] = GameView.strings[(0x28)];
                    GameView.texts[0] = GameView.strings[(0x10)];
                    GameView.showBanner(0, GameView.strings[(0x92)]);
                    GameView.setSoftKeys(-2, -3);
                    GameView.stage = 1;
                    break;
                }
                case 1: {
                    // softKey 1 sends the list back to stage 0, which rebuilds the labels on the
                    // next update.
                    if (GameView.softKey == 1) {
                        GameView.stage = 0;
                        GameView.releaseScene();
                    }
                    int selected = GameView.cursorPos;
                    // A confirmed result resets settings only when entry 1 is still selected; any
                    // result is cleared once seen.
                    if (dialogResult > 0) {
                        GameView.setSoftKeys(-2, -3);
                        if (dialogResult == 2 && selected == 1) {
                            GameView.resetSettings(false);
                        }
                        dialogResult = 0;
                    }
                    // Sound toggles only for entry 0. Turning it on plays sound 0, and turning it
                    // off stops the music.
                    if ((GameView.handleMenuInput() || GameView.softKey == 2) && selected == 0) {
                        GameView.soundEnabled = !GameView.soundEnabled;
                        if (GameView.soundEnabled) {
                            GameView.playSound(0);
                        } else {
                            GameView.stopMusic();
                        }
                        GameView.texts[4] = new StringBuffer().append(GameView.strings[(0x1b)]).append(GameView.strings[(GameView.soundEnabled)
                                    ? (0x1c) : (0x1d)]).toString();
                    }
                    if (selected == 0) {
                        // The wanted hint is compared with GameView.bannerText, so showBanner is
                        // called only when they differ rather than on every update.
                        if (!GameView.bannerText.equals(GameView.strings[(0x92)])) {
                            GameView.showBanner(0, GameView.strings[(0x92)]);
                        }
                    } else if (selected == 1) {
                        if (!GameView.bannerText.equals(GameView.strings[(0x2d)])) {
                            GameView.showBanner(0, GameView.strings[(0x2d)]);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (step == 2) {
            // Skips painting on an update where stage changed, so the next stage's labels are
            // built before they are drawn.
            if (GameView.hintCount != GameView.stage) {
                return;
            }
            GameView.sprites3[0].draw(GameView.graphics, 0, 0, 0, 0, 0, 0);
            GameView.graphics.setClip(0, 53, 240, 267);
            GameView.sprites2[0].draw(GameView.graphics, 0, 120, 160, 0, 0, 0);
            GameView.graphics.setClip(0, 0, 240, 320);

            GameView.sprites1[1].palette = 3;
            GameView.sprites1[1].drawText(GameView.graphics, GameView.dateText, 238, 40, 24);

            GameView.sprites1[3].palette = 3;
            GameView.sprites1[5].palette = 0;
            // Rows start at 133 - 34 = 99 and step by 24; with two entries the down arrow ends up
            // at 99 + 48 - 11 + 4 = 140.
            int top = 133;
            GameView.sprites3[1].palette = 0;
            GameView.sprites3[1].draw(GameView.graphics, 2, 46, top, 0, 0, 0);
            GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[0], 47, 152, 3);
            GameView.graphics.setColor(0);
            GameView.graphics.drawRect(10, top, 72, 40);
            top -= 34;
            if (GameView.cursorPos > 0) {
                GameView.drawSprite(GameView.sprites1[5], 0, 169, 95, 0, -1, 8);
            }
            GameView.sprites2[1].palette = 0;
            for (int i = 0; i < GameView.cursorCount; i++) {
                if (i == GameView.cursorPos) {
                    GameView.graphics.setColor(GameView.blendColor(16089387, 16777215));
                    GameView.graphics.fillRect(98, top, 142, 12);
                    GameView.graphics.setColor(0);
                    GameView.graphics.drawRect(96, (top - 2) + 0, 145, 15);

                } else {
                    GameView.graphics.setClip(98, top, 142, 12);
                    GameView.sprites2[1].draw(GameView.graphics, 0, 169, top, 0, 0, 0);
                    GameView.graphics.setClip(0, 0, 240, 320);
                    GameView.graphics.setColor(0);
                    GameView.graphics.drawRect(98, top, 142, 12);
                }
                GameView.sprites1[3].drawText(GameView.graphics, GameView.texts[4 + i], 98 + 2, top + 0 + 1,
                        20);
                // In stage 1, every row except the first gets a lock icon near the right edge.
                if (GameView.hintCount == 1) {
                    if (i != 0) {
                        GameView.drawLock(GameView.graphics, 238, top - 2, 8);
                    }
                }
                top += 24;
            }
            if (GameView.cursorPos < GameView.cursorCount - 1) {
                top -= 11;
                GameView.drawSprite(GameView.sprites1[5], 1, 169, top + 4, 0, 1, 8);
            }

            GameView.sprites2[1].palette = 1;

            GameView.drawFade();
            GameView.drawSoftKeys();
        }
    }
}
