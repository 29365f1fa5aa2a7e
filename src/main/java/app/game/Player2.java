package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A car of the racing game, by kind: 0 the player, 1 the racer nearest the player (the other
 * racers run as positions in racerProgress), 2 a chaser, 3 an ally, 4 traffic, 5 the boss flying
 * over the road, 6 a pickup on the road. A car stands on the track by segment, segmentPos (0 to
 * 1023 units along it) and lateral (units from the road's middle, the road edge at bandWidth);
 * lapCount counts the times it crossed the line at segment 0. Speeds are m/s with 4096 = 1, and a unit
 * of the track is a centimetre.
 */
final class Player2 {
    static int lap;
    static int finishCount;
    static int leaderIndex;
    static int scaleX;
    static int scaleY;
    /** Per racer: speed now and base speed in m/s. */
    static int[][] racerSpeeds = new int[7][2];
    static int collisionCount;
    static int crashCount;
    /** Boost time left. */
    static int boostTime;
    static int rollTimer;
    static int lastTrapAt;
    /** [0][0] hits taken, [0][1] takedowns made. */
    static int[][] contactCounts = new int[1][2];
    static int[] frameTable;
    static byte[][] colorRamps;
    /** Per racer not on screen: total distance and a finished flag; rebuilt by every level load. */
    static int[][] racerProgress;
    static SpriteSheet markerSprite;
    static SpriteSheet carSprite;
    static SpriteSheet effectSprite;
    static SpriteSheet flashSprite;
    static SpriteSheet dustSprite;
    static SpriteSheet shadowSprite;
    static SpriteSheet itemSprite;
    static SpriteSheet driverSprite;
    static SpriteSheet medalSheet;
    static SpriteSheet iconSprites;
    static Object frameCache;
    static Object offsetCache;
    static Object scaleCache;
    static Object colorCache;
    static Object sizeCache;
    static Object widthCache;
    static Object heightCache;
    static Object spriteCache;
    static Object imageCache;
    static Object modelData;
    static Object[] pathTables;
    /** Index in racerProgress of the racer shown as the kind 1 car, -1 for none. */
    private static int shown = -1;
    private static int spawnTimer;

    int kind;
    int subtype;
    boolean active;
    boolean visible;
    int state;
    int prevState;
    int segment;
    int segmentPos;
    int lateral;
    int lapCount;
    int speed;
    int steer;
    int drift;
    int throttle;
    int trapSpeed;
    int tilt;
    int gear = 1;
    int[] gearSpeeds = {0, 40960};
    int height;
    boolean stopped;
    boolean moving;
    boolean braking;
    int damage;
    int depth;
    int screenX;
    int screenY;
    int lean;
    int effectLevel;
    int racersAhead;
    int hudLap;
    boolean finished;
    int progress;
    byte colorCount = 1;
    boolean hasBuiltInDriver = true;
    short[] params = new short[12];
    int maxParam;
    int scale;
    int bitWidth;
    int[] weights = {40960, 30720, 20480, 10240};
    int grip = 4096;
    int drag = 4096;
    int timer;
    private int drawScale;

    Player2(int kind) {
        this.kind = kind;
    }

    /** The car's hit box is not kept: its width is params[6]. */
    void setBounds(int left, int top, int right, int bottom) {
    }

    void copyFrom(Player2 car) {
        params = new short[12];
        System.arraycopy(car.params, 0, params, 0, 12);
        gearSpeeds = car.gearSpeeds;
        weights = car.weights;
        grip = car.grip;
        drag = car.drag;
        colorCount = car.colorCount;
        hasBuiltInDriver = car.hasBuiltInDriver;
    }

    void placeAt(int laps, int segment, int offset, int ahead) {
        lapCount = laps;
        this.segment = segment;
        segmentPos = offset;
        lateral = 0;
        advance(ahead);
    }

    void placeRelativeTo(Player2 car, int ahead) {
        placeAt(car.lapCount, car.segment, car.segmentPos, ahead);
        lateral = car.lateral > 0 ? -GameScreen.bandWidth / 2 : GameScreen.bandWidth / 2;
        speed = car.speed;
        active = true;
        if (kind == 1) {
            // Only the duel places the rival this way, and its one racer is row 0.
            shown = 0;
        }
    }

    /** Moves the car along the track; crossing segment 0 counts a lap. */
    void advance(int units) {
        segmentPos += units;
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            if (++segment >= GameScreen.trackLength) {
                segment = 0;
                lapCount++;
                if (kind == 0) {
                    lap = Math.max(1, Math.min(lapCount, GameScreen.raceLaps));
                    hudLap = lap;
                    GameScreen.dirtyFlags |= 0x8;
                }
            }
        }
        while (segmentPos < 0) {
            segmentPos += 1024;
            if (--segment < 0) {
                segment = GameScreen.trackLength - 1;
                lapCount--;
            }
        }
        progress = segment;
    }

    /** Distance along the whole race, in units. */
    int total() {
        return (lapCount * GameScreen.trackLength + segment) * 1024 + segmentPos;
    }

    int distanceTo(Player2 car) {
        return total() - car.total();
    }

    /** Segments between the player and the nearest racer ahead of it, 0 or less when none is. */
    int remaining() {
        int best = Integer.MIN_VALUE;
        int player = GameScreen.playerCar.total();
        for (int i = 0; i < racers(); i++) {
            if (i != shown && racerProgress[i][0] - player > 0 && (best == Integer.MIN_VALUE || racerProgress[i][0] - player < best)) {
                best = racerProgress[i][0] - player;
            }
        }
        return best == Integer.MIN_VALUE ? 0 : best >> 10;
    }

    void move(int dt) {
        if (!active && kind != 0) {
            return;
        }
        advance((int) ((long) speed * dt * 100 >> 24));
    }

    /** The start: the car rolls towards speedCap at rate while moving, else it stands. */
    void move(int dt, int speedCap, int rate, boolean moving) {
        int target = moving ? speedCap : 0;
        speed += Math.min(dt * rate, 4096) * (target - speed) >> 12;
        move(dt);
    }

    /** Revving on the start line shakes the car. */
    void drift(int dt) {
        drift += dt;
        lean = (drift >> 8 & 1) == 0 ? -1 : 1;
    }

    int topSpeed() {
        int top = gearSpeeds[gearSpeeds.length - 1];
        if (boostTime > 0) {
            top += top / 5;
        }
        if (Math.abs(lateral) > GameScreen.bandWidth) {
            top /= 2;
        }
        return top;
    }

    void updatePlayer(int dt) {
        prevState = state;
        if (state == 1 && GameScreen.difficulty == 1) {
            state = 2;
        }
        byte[] keys = GameScreen.keyStates;
        stopped = GameScreen.crashed || GameScreen.finished;
        moving = !stopped && state > 0 && (keys[1] > 0 || keys[5] > 0);
        braking = !stopped && keys[2] > 0;
        int oldSpeed = speed;
        if (stopped) {
            speed -= Math.min(speed, 40960 * dt >> 12);
        } else if (moving) {
            int power = weights[Math.min(gear - 1, 3)];
            speed += (power * params[0] >> 12) * dt >> 12;
            if (boostTime <= 0 && GameScreen.energy >= 4096) {
                boostTime = 12288;
                GameScreen.dirtyFlags |= 0x40000;
            }
        } else {
            speed -= (braking ? 81920 : 8192 * drag >> 12) * dt >> 12;
        }
        if (boostTime > 0) {
            boostTime -= dt;
            GameScreen.energy = Math.max(0, boostTime / 3);
        }
        speed = Math.max(0, speed);
        if (speed > topSpeed()) {
            speed -= Math.min(speed - topSpeed(), 40960 * dt >> 12);
        }
        gear = 1;
        while (gear < gearSpeeds.length - 1 && speed > gearSpeeds[gear]) {
            gear++;
        }
        steer = stopped ? 0 : keys[3] > 0 ? -1 : keys[4] > 0 ? 1 : 0;
        int rate = Math.min(30, (speed >> 12) * (params[1] > 0 ? params[1] : 4096) >> 12);
        lateral += steer * (rate * 40 * grip >> 12) * dt >> 12;
        lateral -= GameScreen.angleX[segment] * (speed >> 12) * dt >> 12;
        lean = steer;
        int newTilt = state == 0 ? tilt : boostTime > 0 ? 3 : speed > topSpeed() * 3 / 4 ? 2 : 1;
        if (newTilt != tilt) {
            tilt = newTilt;
            GameScreen.easeTimer = 6144;
        }
        effectLevel = boostTime > 0 ? 3 : speed > gearSpeeds[gearSpeeds.length - 1] * 9 / 10 ? 2 : 0;
        if (oldSpeed >> 12 != speed >> 12) {
            GameScreen.dirtyFlags |= 0x10000;
        }
        if (trapSpeed > 0 && (timer -= dt) <= 0) {
            trapSpeed = 0;
        }
        int along = total() >> 10;
        if ((GameScreen.laneCurve[segment] & 0xF000) == 0x4000 && speed > 170666 && trapSpeed == 0 && lastTrapAt != along) {
            lastTrapAt = along;
            trapSpeed = speed;
            timer = 8192;
            GameScreen.handleEvent(5);
        }
    }

    /**
     * Keeps the car within the road and its verges; the barrier takes speed above 10 m/s, so a car
     * along it can always steer back.
     */
    void clampToRoad() {
        int limit = GameScreen.bandWidth + 600;
        if (lateral > limit || lateral < -limit) {
            lateral = lateral > 0 ? limit : -limit;
            speed -= Math.max(0, speed - 40960) >> 3;
            damage++;
            if (kind == 0) {
                GameScreen.startShake(2048, 3, 2, 1);
            }
        }
    }

    /** Contact of this car with the player. */
    void checkCollision() {
        Player2 player = GameScreen.playerCar;
        int gap = distanceTo(player);
        int side = lateral - player.lateral;
        int width = ((params[6] > 0 ? params[6] : 180) + (player.params[6] > 0 ? player.params[6] : 180)) / 2;
        if (gap > -300 && gap < 300 && side > -width && side < width) {
            int closing = player.speed - speed;
            contactCounts[0][0]++;
            if (kind == 4) {
                if (gap > 0 && closing > 81920) {
                    GameScreen.startCrash();
                    return;
                }
                player.speed -= player.speed >> 2;
                GameScreen.handleEvent(6);
            } else if (closing > 40960 || side * player.steer > 0 && player.speed > 122880) {
                contactCounts[0][1]++;
                GameScreen.handleCollision(this, 0);
                GameScreen.startSlowMotion();
                GameScreen.startShake(4096, 4, 3, 2);
                takeDown();
                return;
            } else {
                GameScreen.handleCollision(this, gap > 0 ? 3 : 1);
                speed += closing / 2;
                player.speed -= closing / 2;
            }
            lateral += side > 0 ? 150 : -150;
            GameScreen.startShake(2048, 2, 1, 1);
        } else if (kind == 4 && gap > -300 && gap < 0 && side > -2 * width && side < 2 * width && timer == 0) {
            timer = 1;
            GameScreen.handleEvent(player.speed > 227555 ? 3 : player.speed > 170666 ? 1 : 0);
        }
    }

    /** A car taken down leaves the road; a racer drops back behind the player. */
    private void takeDown() {
        active = false;
        visible = false;
        if (kind == 1 && shown >= 0) {
            racerProgress[shown][0] = GameScreen.playerCar.total() - 12 * 1024;
            shown = -1;
        }
    }

    void updateRival(int dt) {
        if (!active) {
            shown = -1;
        }
        if (shown >= 0) {
            racerProgress[shown][0] = total();
        }
        int player = GameScreen.playerCar.total();
        racersAhead = 0;
        for (int i = 0; i < racers(); i++) {
            if (i != shown && GameScreen.playerCar.state > 0 && !GameScreen.finished) {
                int base = racerSpeeds[i][0] << 12;
                racerProgress[i][0] += (int) ((long) base * dt * 100 >> 24);
            }
            if (i != shown && racerProgress[i][0] > player) {
                racersAhead++;
            }
            if (racerProgress[i][0] >= (GameScreen.raceLaps + 1) * GameScreen.trackLength * 1024 && racerProgress[i][1] == 0) {
                racerProgress[i][1] = 1;
            }
        }
        if (active) {
            int gap = total() - player;
            if (gap > 10 * 1024 || gap < -3 * 1024) {
                active = false;
                visible = false;
                shown = -1;
            } else {
                throttle = speed < (racerSpeeds[shown][0] << 12) + (gap < 0 ? 20480 : 0) ? 1 : 0;
                speed += throttle == 1 ? 8192 * dt >> 12 : -(4096 * dt >> 12);
                int target = ResourceLoader.sinTable[(GameScreen.blinkTick * 4 + shown * 300) & 2047] * (GameScreen.bandWidth / 2) >> 12;
                lateral += (target - lateral) * Math.min(dt, 4096) >> 13;
            }
            return;
        }
        for (int i = 0; i < racers() && shown < 0; i++) {
            int gap = racerProgress[i][0] - player;
            if (racerProgress[i][1] == 0 && gap < 8 * 1024 && gap > -2 * 1024) {
                shown = i;
                int at = racerProgress[i][0];
                placeAt(at / 1024 / GameScreen.trackLength, at / 1024 % GameScreen.trackLength, at % 1024, 0);
                lateral = (i & 1) == 0 ? -GameScreen.bandWidth / 2 : GameScreen.bandWidth / 2;
                speed = racerSpeeds[i][0] << 12;
                active = true;
                visible = true;
                racersAhead--;
            }
        }
    }

    private static int racers() {
        return GameScreen.difficulty == 1 ? 1 : racerSpeeds.length;
    }

    /** The chaser closes in from behind and leaves once its time is up. */
    void updateChaser(int dt) {
        if (!active) {
            return;
        }
        Player2 player = GameScreen.playerCar;
        timer -= dt;
        int gap = distanceTo(player);
        speed = player.speed + (gap < -400 ? 24576 : timer > 0 ? 0 : -40960);
        speed = Math.max(speed, 0);
        lateral += (player.lateral - lateral) * Math.min(dt, 4096) >> 13;
        if (timer <= 0 && gap < -6 * 1024) {
            active = false;
            visible = false;
        }
    }

    /** The ally drives ahead at its own pace until the player leaves it behind. */
    void updateAlly(int dt) {
        if (!active) {
            return;
        }
        speed = (racerSpeeds[0][1] << 12) + 8192;
        if (distanceTo(GameScreen.playerCar) < -4 * 1024) {
            active = false;
            visible = false;
        }
    }

    /** The boss hovers over the road ahead of the player while its time runs. */
    void updateBoss(int dt) {
        if (!active) {
            return;
        }
        timer -= dt;
        placeRelativeTo(GameScreen.playerCar, 5 * 1024);
        if (timer <= 0) {
            active = false;
            visible = false;
        }
    }

    void updateTraffic(int dt) {
        Player2 player = GameScreen.playerCar;
        if (GameScreen.trackLength == 0) {
            return;
        }
        int gap = active ? distanceTo(player) : 0;
        if (!active || gap < -3 * 1024 || gap > 16 * 1024) {
            placeAt(player.lapCount, player.segment, player.segmentPos, (9 + ResourceLoader.random(0, 6)) * 1024);
            lateral = ResourceLoader.random(0, 2) == 0 ? -GameScreen.bandWidth / 2 : GameScreen.bandWidth / 2;
            subtype = ResourceLoader.random(0, 2);
            speed = (12 + ResourceLoader.random(0, 10)) << 12;
            timer = 0;
            active = true;
            visible = true;
        }
        move(dt);
    }

    /** A pickup waits on the road; driving through it pays out. */
    void updateBonus(int dt) {
        Player2 player = GameScreen.playerCar;
        if (!active) {
            if (player.state > 0 && (spawnTimer -= dt) <= 0) {
                spawnTimer = 40960;
                placeAt(player.lapCount, player.segment, player.segmentPos, 12 * 1024);
                lateral = ResourceLoader.random(-1, 2) * GameScreen.bandWidth / 2;
                active = true;
                visible = true;
            }
            return;
        }
        int gap = distanceTo(player);
        if (gap < 200 && gap > -200 && Math.abs(lateral - player.lateral) < 400 && !player.stopped) {
            active = false;
            visible = false;
            GameScreen.energy = Math.min(4096, GameScreen.energy + 1024);
            GameScreen.handleEvent(4);
        } else if (gap < -2 * 1024) {
            active = false;
            visible = false;
        }
    }

    /**
     * Places the car in the given depth slice ahead of the camera; false when it is behind the near
     * plane.
     */
    boolean project(int slice) {
        int t = segmentPos;
        int x = GameScreen.sliceX[slice] + (GameScreen.sliceDx[slice] * t >> 12) + lateral;
        int z = GameScreen.sliceZ[slice] + (GameScreen.sliceDz[slice] * t >> 12);
        int y = GameScreen.sliceY[slice] + (GameScreen.sliceDy[slice] * t >> 12) + height;
        if (kind == 5) {
            y += 900;
        }
        if (z < 500) {
            return false;
        }
        int s = (GameScreen.focalLength << 12) / z;
        depth = z;
        screenX = 120 + (x * s >> 12);
        screenY = GameScreen.horizonLine - (y * s >> 12);
        drawScale = Math.min(8192, (640 + GameScreen.viewOffset << 12) / z);
        return true;
    }

    void draw() {
        int slot = kind == 0 ? 1 : kind == 4 ? 2 + subtype : kind == 2 ? 4 : kind == 3 ? 6 : 0;
        if (kind == 6) {
            itemSprite.drawFrame(GameScreen.screenGraphics, 0, screenX, screenY, 0);
            return;
        }
        int x = screenX + (kind == 0 ? lean * 2 : 0);
        GameScreen.drawFrame(slot, drawScale * scaleX >> 12, x, screenY, steer > 0 && kind == 0 ? 1 : 0);
        if (kind == 0 && boostTime > 0 && flashSprite != null) {
            flashSprite.drawFrame(GameScreen.screenGraphics, 0, x, screenY, 0);
        }
        if (damage > 3 && dustSprite != null) {
            dustSprite.drawFrame(GameScreen.screenGraphics, 0, x, screenY - 10, 0);
        }
        if (kind == 0) {
            GameScreen.drawEffects(x, screenY - 40);
        }
    }

    void drawShadow() {
        GameScreen.drawFrame(5, drawScale * scaleY >> 12, screenX, screenY, 0);
    }

    /** The boss, drawn above the road. */
    void drawOverlay() {
        if (active && effectSprite != null) {
            effectSprite.drawFrame(GameScreen.screenGraphics, 0, screenX, screenY, 0);
        }
    }

    void release() {
        params = null;
        gearSpeeds = null;
        weights = null;
    }

    /** Draws frame t of period of an animation, spread evenly over the period. */
    static void drawPhased(SpriteSheet sheet, int animation, int x, int y, int t, int period) {
        int n = sheet.getFrameCount(animation);
        int i = period <= 0 ? 0 : Math.max(0, Math.min(n - 1, t * n / period));
        sheet.drawAnimation(GameScreen.screenGraphics, animation, i, x, y, 0);
    }

    /** The racers' speeds now: the base speed, give or take a tenth. */
    static void applySpeeds() {
        for (int i = 0; i < racerSpeeds.length; i++) {
            int base = racerSpeeds[i][1];
            racerSpeeds[i][0] = base + ResourceLoader.random(-base / 10, base / 10 + 1);
        }
    }

    /** The racers line up ahead of the player, one every 300 units. */
    static void resetStandings() {
        shown = -1;
        int start = GameScreen.playerCar.total();
        for (int i = 0; i < racerProgress.length; i++) {
            racerProgress[i][0] = start + (GameScreen.difficulty == 1 ? 20 * 1024 : (racerSpeeds.length - i) * 300);
            racerProgress[i][1] = 0;
        }
    }

    static void prepareRace() {
        Player2 player = GameScreen.playerCar;
        player.state = 0;
        player.prevState = 0;
        player.tilt = 0;
        player.gear = 1;
        player.trapSpeed = 0;
        player.damage = 0;
        player.lean = 0;
        player.visible = true;
        player.stopped = false;
        GameScreen.racerCar.subtype = 0;
        player.hudLap = lap;
        boostTime = 0;
        rollTimer = 0;
        lastTrapAt = -1;
        spawnTimer = 20480;
        contactCounts = new int[1][2];
        medalSheet = GameScreen.hudSprites;
        iconSprites = itemSprite;
        for (int i = 0; i < GameScreen.trafficCars.length; i++) {
            GameScreen.trafficCars[i].active = false;
        }
    }

    /** The start: the race is on, under the stage's message for four seconds. */
    static void startRace() {
        GameScreen.playerCar.state = 1;
        rollTimer = 0;
        GameScreen.stageIntroTimer = 16384;
    }

    /** The car stands still, its motion cleared. */
    void clearMotion() {
        speed = 0;
        steer = 0;
    }

    /** A crash starts: the player's car stops where it is and its boost ends. */
    static void stopForCrash() {
        Player2 player = GameScreen.playerCar;
        player.speed = 0;
        player.steer = 0;
        player.effectLevel = 0;
        boostTime = 0;
        GameScreen.energy = Math.min(GameScreen.energy, 2048);
    }

    /** The crash is over: the cars around the player leave the road. */
    static void clearRun() {
        for (int i = 0; i < GameScreen.trafficCars.length; i++) {
            GameScreen.trafficCars[i].active = false;
        }
        GameScreen.allyUnit.active = false;
        GameScreen.bossUnit.active = false;
    }

    static void resetRun() {
        Player2 player = GameScreen.playerCar;
        player.trapSpeed = 0;
        player.stopped = false;
        player.lateral = 0;
        player.tilt = 1;
    }

    /** Back on the road after a crash. */
    static void restart() {
        GameScreen.playerCar.speed = 0;
        GameScreen.playerCar.visible = true;
        spawnTimer = 20480;
    }

    /** The combo calls the ally onto the road ahead. */
    static void callAlly() {
        Player2 ally = GameScreen.allyUnit;
        if (!ally.active) {
            ally.placeRelativeTo(GameScreen.playerCar, 9 * 1024);
            ally.visible = true;
        }
    }

    /** The combo brings the boss, which doubles the points for a while. */
    static void callBoss() {
        Player2 boss = GameScreen.bossUnit;
        boss.active = true;
        boss.visible = true;
        boss.timer = 61440;
        GameScreen.startFade(19);
    }

    /** A warning of the chaser, which comes up from behind. */
    static void callChaser() {
        Player2 chaser = GameScreen.chaserCar;
        if (!chaser.active) {
            chaser.placeRelativeTo(GameScreen.playerCar, -4 * 1024);
            chaser.visible = true;
            chaser.timer = 61440;
            GameScreen.startFade(18);
        }
    }
}
