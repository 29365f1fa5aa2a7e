package BRBO;

import javax.microedition.lcdui.Graphics;

/**
 * The timed rounds, scene id 14 + group * 3 + row, all on GameView's round framework: a countdown,
 * then questions until the time is up (left/right choose an answer, fire or 5 gives it; the
 * response time and the answer move the level), then the rank banner and the game's description,
 * and the queue moves on. The left soft key, or hiding the application, opens the pause menu (26).
 * The rules are the plainest the sprites allow:
 * 14 (balance): two pans of weights, pick the heavier one; more weights per pan as the level rises.
 * 15 (mystery): pick, of three coloured tiles, the one of the top tile's colour.
 * 18 (no sprites of its own): pick the largest of three numbers; larger numbers as the level rises.
 * 25 (shape reflection): pick, of three boards, the one identical to the top board; the others are
 * turned, mirrored, recoloured or changed copies of it (GameView.fillBoard), harder as the level
 * rises.
 * Steps as in Scenes: 0 set up, 1 update, 2 paint; release (3) and resume (6) need nothing, as
 * GameView.reset frees the round and the pause menu that hideNotify pushes takes the return. The
 * stage is GameView.stage, copied to hintCount on each update: 1 countdown, 2 question,
 * 3 answer shown, 4 rank banner, 5 description, 6 done. GameView.state holds the question: [0..8] the options' values, boards at 16 * option
 * and the top board at 68, [122] the right option, [123] the number of options, [124] 1 when the
 * last answer was right.
 */
public final class RoundScenes {

    public static void scene14(int step) {
        round(step);
    }

    public static void scene15(int step) {
        round(step);
    }

    public static void scene18(int step) {
        round(step);
    }

    public static void scene25(int step) {
        round(step);
    }

    private static void round(int step) {
        if (step == 0) {
            GameView.state = new int[128];
            GameView.initRound();
            GameView.stage = 1;
            GameView.resetFade();
            GameView.setSoftKeys(-5, -1);
        } else if (step == 1) {
            GameView.hintCount = GameView.stage;
            switch (GameView.hintCount) {
                case 1: {
                    GameView.updateTick();
                    if (GameView.updateCountdown()) {
                        ask();
                        GameView.stage = 2;
                    }
                    break;
                }
                case 2:
                case 3: {
                    if (GameView.updateTimer()) {
                        GameView.answerTime = -1;
                        GameView.saveLevelValue();
                        GameView.showBanner(1, null);
                        GameView.stage = 4;
                        break;
                    }
                    GameView.updateTick();
                    if (GameView.hintCount == 2) {
                        GameView.moveSelection(0, GameView.state[123]);
                        if ((GameView.keysDown & 0x40020) != 0) {
                            GameView.state[124] = GameView.isSelected(GameView.state[122]) ? 1 : 0;
                            GameView.stage = 3;
                        }
                    } else if (GameView.waitOrKey()) {
                        ask();
                        GameView.stage = 2;
                    }
                    break;
                }
                case 4: {
                    // keys count once the banner is fully in
                    if (GameView.fadeState < 3) {
                        GameView.stepFade();
                    } else if (GameView.bannerDismissed()) {
                        GameView.showResult(6, 5);
                    }
                    break;
                }
                case 5: {
                    if (GameView.keysDown != 0) {
                        GameView.stage = 6;
                    }
                    break;
                }
                case 6: {
                    GameView.advanceScene();
                    break;
                }
            }
        } else if (step == 2) {
            int scene = GameView.sceneQueue[GameView.sceneHead];
            GameView.drawStatus(GameView.graphics, GameView.strings[scene - 14]);
            GameView.drawTimer();
            GameView.drawLevel();
            switch (GameView.hintCount) {
                case 1: {
                    GameView.drawCountdown(GameView.countdownMs);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    paintQuestion(scene);
                    if (GameView.hintCount == 3) {
                        GameView.drawOverlay(GameView.state[124] == 1);
                    } else if (GameView.hintCount == 4) {
                        GameView.drawTimeUp();
                        GameView.drawFade();
                    }
                    break;
                }
                case 5:
                case 6: {
                    GameView.drawSummary(false);
                    break;
                }
            }
        }
    }

    /** Makes the next question of the current scene at the current level and starts its response time. */
    private static void ask() {
        int[] s = GameView.state;
        int level = GameView.currentValue;
        int scene = GameView.sceneQueue[GameView.sceneHead];
        if (scene == 14) {
            // 1 + s[8] weights a pan, 1 to 9 each, sums in s[6] and s[7]; the sums differ
            s[123] = 2;
            s[8] = level / 34;
            do {
                s[6] = 0;
                s[7] = 0;
                for (int i = 0; i < 6; i++) {
                    s[i] = i % 3 <= s[8] ? GameView.randomRange(1, 9) : 0;
                    s[6 + i / 3] += s[i];
                }
            } while (s[6] == s[7]);
            s[122] = s[6] > s[7] ? 0 : 1;
        } else if (scene == 25) {
            // the top board at 68, and per option an exact copy or a board that differs from it
            // and from the other wrong option
            s[123] = 3;
            GameView.generateBoard(s, 68, level);
            s[122] = GameView.randomRange(0, 2);
            int other = -1;
            for (int i = 0; i < 3; i++) {
                if (i == s[122]) {
                    GameView.transformBoard(s, 68, 16 * i, s[102], -1);
                } else {
                    GameView.fillBoard(s, 68, 16 * i, other, s[102], level);
                    other = 16 * i;
                }
            }
        } else {
            // three different values: colours (15) or numbers that grow with the level (18)
            s[123] = 3;
            int range = scene == 15 ? 5 : 10 + 10 * level;
            s[122] = 0;
            for (int i = 0; i < 3; i++) {
                do {
                    s[i] = GameView.randomRange(0, range - 1);
                } while (i > 0 && s[i] == s[0] || i == 2 && s[i] == s[1]);
                if (s[i] > s[s[122]]) {
                    s[122] = i;
                }
            }
            if (scene == 15) {
                s[122] = GameView.randomRange(0, 2);
            }
        }
        GameView.menuSelection = -1;
        GameView.answerTime = 0;
    }

    /** Paints the question, the options side by side and an arrow over the selected one. */
    private static void paintQuestion(int scene) {
        Graphics g = GameView.graphics;
        int[] s = GameView.state;
        GameView.sprites1[1].palette = 1;
        GameView.sprites1[1].drawText(g, GameView.strings[154 + scene - 14], 120, 32, 17);
        int arrowY = 134;
        if (scene == 15) {
            GameView.sprites3[0].palette = s[s[122]];
            GameView.sprites3[0].draw(g, 0, 120, 84, 0, 0, 0);
        } else if (scene == 25) {
            paintBoard(68, 120, 50);
        } else if (scene == 14) {
            GameView.sprites3[0].draw(g, 0, 120, 120, 0, 0, 0);
            arrowY = 90;
        } else {
            arrowY = 76;
        }
        for (int i = 0; i < s[123]; i++) {
            int x = 240 * (2 * i + 1) / (2 * s[123]);
            if (scene == 14) {
                // a pan with its weights, each a block with its number
                GameView.sprites3[0].draw(g, 1, x, 150, 0, 0, 0);
                GameView.sprites1[3].palette = 0;
                for (int k = 0, wx = x - 13 * s[8]; k < 3; k++, wx += 26) {
                    if (s[3 * i + k] > 0) {
                        GameView.sprites3[0].draw(g, 2, wx, 150, 0, 0, 0);
                        GameView.sprites1[3].drawNumber(g, s[3 * i + k], wx, 139, 3);
                    }
                }
            } else if (scene == 15) {
                GameView.sprites3[0].palette = s[i];
                GameView.sprites3[0].draw(g, 0, x, 170, 0, 0, 0);
            } else if (scene == 25) {
                paintBoard(16 * i, x, 150);
            } else {
                GameView.drawButton(x - 34, 90, 68, 30);
                GameView.sprites1[3].palette = 1;
                GameView.sprites1[3].drawNumber(g, s[i], x, 105, 3);
            }
            if (i == GameView.menuSelection) {
                GameView.drawSprite(GameView.sprites1[5], 1, x, arrowY, 0, 1, 8);
            }
        }
    }

    /** A board of GameView.state at offset, centred on x, from y down, on a plain panel. */
    private static void paintBoard(int offset, int x, int y) {
        int side = GameView.state[102] * 13;
        GameView.drawButton(x - side / 2 - 4, y - 4, side + 7, side + 7);
        GameView.drawBoard(GameView.state, offset, x - side / 2, y);
    }
}
