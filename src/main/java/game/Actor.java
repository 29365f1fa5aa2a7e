package game;

/**
 * A body on the table: the 16 balls (typeId 0 cue ball, 8 the black, 1-7 and 9-15 the two groups),
 * the six pockets and the aim probe. Positions are in the board's fixed point (16384 = 1 pixel, y
 * up), vectors are unit vectors (16384 = 1.0). The statics run the motion of the balls and the
 * prediction of a shot that the aim guide draws.
 */
final class Actor {

    static final int RADIUS = 4 << 14;
    static final int POCKET_RADIUS = 8 << 14;
    static final int LEFT = 19 << 14;
    static final int RIGHT = 129 << 14;
    static final int TOP = -16 << 14;
    static final int BOTTOM = -242 << 14;
    // hit types: another ball, a side cushion, an end cushion, a pocket
    static final int BALL = 1;
    static final int SIDE = 8;
    static final int END = 16;
    static final int POCKET = 32;

    static Actor[] bodyPool = new Actor[24];
    static Actor[] effectPool = new Actor[12];
    static Actor spriteList;
    static Actor freeList;
    static Actor activeList;
    // the balls a prediction is tested against
    static Actor[] hitTable;
    // what the last prediction met (type)
    static Actor hitInfo = new Actor();
    static Actor found;
    static int pendingSearch;

    int x;
    int y;
    int[] vector = new int[2];
    Sprite sprite;
    Actor next;
    int typeId;
    Actor target;
    int velX;
    int velY;
    int accel;
    int[] offset = new int[2];
    int deflection;
    int colorIndex;
    int type;
    boolean potted;

    Actor() {
    }

    Actor(int typeId, int x, int y) {
        this.typeId = typeId;
        this.colorIndex = typeId;
        this.x = x;
        this.y = y;
    }

    static void resetState() {
        hitInfo.type = 0;
        found = null;
        pendingSearch = 0;
    }

    static int length(long dx, long dy) {
        return (int) sqrt(dx * dx + dy * dy);
    }

    static long sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt((double) v);
        while (r * r > v) {
            --r;
        }
        while ((r + 1) * (r + 1) <= v) {
            ++r;
        }
        return r;
    }

    /** Scales (dx, dy) to a unit vector (16384) into v; false when it has no length. */
    static boolean unit(int[] v, long dx, long dy) {
        int len = length(dx, dy);
        if (len == 0) {
            return false;
        }
        v[0] = (int) (dx * 16384 / len);
        v[1] = (int) (dy * 16384 / len);
        return true;
    }

    /**
     * Moves the probe (the aim's target) along its vector one pixel a step, at most `steps` steps,
     * until it meets a ball of the table, a cushion or a pocket. Returns the steps left, or -1 when
     * nothing was met. After a ball: found is that ball with its vector set to where it goes, the
     * probe stops touching it with its vector set to where the cue ball glances off. After a
     * cushion: the probe's vector is reflected.
     */
    static int findHit(Actor[] table, int steps, boolean stopAtFirst) {
        Actor probe = GameCanvas2.cueBall.target;
        found = null;
        hitInfo.type = 0;
        while (steps-- > 0) {
            probe.x += probe.vector[0];
            probe.y += probe.vector[1];
            for (int i = 0; table != null && i < table.length; ++i) {
                Actor ball = table[i];
                if (ball == null || ball.potted || ball == GameCanvas2.cueBall) {
                    continue;
                }
                long dx = ball.x - probe.x;
                long dy = ball.y - probe.y;
                if (dx * dx + dy * dy < 4L * RADIUS * RADIUS) {
                    found = ball;
                    hitInfo.type = BALL;
                    unit(ball.vector, dx, dy);
                    // the cue ball keeps the part of its motion across the line of centres
                    long along = ((long) probe.vector[0] * ball.vector[0] + (long) probe.vector[1] * ball.vector[1]) >> 14;
                    long tx = probe.vector[0] - (along * ball.vector[0] >> 14);
                    long ty = probe.vector[1] - (along * ball.vector[1] >> 14);
                    probe.deflection = length(tx, ty) > 1024 && unit(probe.vector, tx, ty) ? 1474560 : 0;
                    return steps;
                }
            }
            if (pocketAt(probe.x, probe.y) >= 0) {
                hitInfo.type = POCKET;
                return steps;
            }
            if (probe.x < LEFT + RADIUS || probe.x > RIGHT - RADIUS) {
                hitInfo.type = SIDE;
                probe.vector[0] = -probe.vector[0];
            } else if (probe.y > TOP - RADIUS || probe.y < BOTTOM + RADIUS) {
                hitInfo.type = END;
                probe.vector[1] = -probe.vector[1];
            }
            if (hitInfo.type != 0) {
                probe.deflection = 1474560;
                if (stopAtFirst) {
                    return steps;
                }
                hitInfo.type = 0;
            }
        }
        return -1;
    }

    /** The pocket whose mouth holds (x, y), or -1. */
    static int pocketAt(int x, int y) {
        Actor[] pockets = GameCanvas2.pockets;
        for (int p = 0; p < pockets.length; ++p) {
            long dx = pockets[p].x - x;
            long dy = pockets[p].y - y;
            if (dx * dx + dy * dy < (long) POCKET_RADIUS * POCKET_RADIUS) {
                return p;
            }
        }
        return -1;
    }

    /**
     * One frame of motion for the balls, in sub-steps of at most two pixels: pockets, cushions,
     * ball-ball collisions (equal masses), then rolling friction. Reports the first ball the cue
     * ball touches and each ball that drops to GameCanvas2. Returns true while a ball moves.
     */
    static boolean moveAll(Actor[] balls) {
        int fastest = 0;
        for (int i = 0; i < balls.length; ++i) {
            if (!balls[i].potted) {
                fastest = Math.max(fastest, Math.max(Math.abs(balls[i].velX), Math.abs(balls[i].velY)));
            }
        }
        if (fastest == 0) {
            return false;
        }
        int substeps = fastest / (2 << 14) + 1;
        for (int s = 0; s < substeps; ++s) {
            for (int i = 0; i < balls.length; ++i) {
                Actor ball = balls[i];
                if (ball.potted || (ball.velX == 0 && ball.velY == 0)) {
                    continue;
                }
                ball.x += ball.velX / substeps;
                ball.y += ball.velY / substeps;
                if (pocketAt(ball.x, ball.y) >= 0) {
                    ball.potted = true;
                    ball.velX = ball.velY = 0;
                    GameCanvas2.ballPotted(ball);
                    continue;
                }
                if (ball.x < LEFT + RADIUS || ball.x > RIGHT - RADIUS) {
                    ball.x = ball.x < LEFT + RADIUS ? LEFT + RADIUS : RIGHT - RADIUS;
                    ball.velX = -ball.velX * 4 / 5;
                }
                if (ball.y > TOP - RADIUS || ball.y < BOTTOM + RADIUS) {
                    ball.y = ball.y > TOP - RADIUS ? TOP - RADIUS : BOTTOM + RADIUS;
                    ball.velY = -ball.velY * 4 / 5;
                }
            }
            for (int i = 0; i < balls.length; ++i) {
                for (int j = i + 1; j < balls.length; ++j) {
                    collide(balls[i], balls[j]);
                }
            }
        }
        boolean moving = false;
        for (int i = 0; i < balls.length; ++i) {
            Actor ball = balls[i];
            ball.velX = ball.velX * 61 / 64;
            ball.velY = ball.velY * 61 / 64;
            if (Math.abs(ball.velX) + Math.abs(ball.velY) < 1638) {
                ball.velX = ball.velY = 0;
            } else {
                moving = true;
            }
        }
        return moving;
    }

    /** Elastic collision of two touching balls: they swap the parts of their motion along the line of centres. */
    static boolean collide(Actor a, Actor b) {
        if (a.potted || b.potted) {
            return false;
        }
        long dx = b.x - a.x;
        long dy = b.y - a.y;
        long dist2 = dx * dx + dy * dy;
        if (dist2 >= 4L * RADIUS * RADIUS) {
            return false;
        }
        int[] n = new int[2];
        if (!unit(n, dx, dy)) {
            n[0] = 16384;
        }
        int dist = length(dx, dy);
        long approach = ((long) (a.velX - b.velX) * n[0] + (long) (a.velY - b.velY) * n[1]) >> 14;
        // push the two apart so they only touch
        int push = (2 * RADIUS - dist) / 2 + 1;
        a.x -= (long) push * n[0] >> 14;
        a.y -= (long) push * n[1] >> 14;
        b.x += (long) push * n[0] >> 14;
        b.y += (long) push * n[1] >> 14;
        if (approach <= 0) {
            return false;
        }
        approach = approach * 15 / 16;
        a.velX -= approach * n[0] >> 14;
        a.velY -= approach * n[1] >> 14;
        b.velX += approach * n[0] >> 14;
        b.velY += approach * n[1] >> 14;
        GameCanvas2.ballsMet(a, b);
        return true;
    }
}
