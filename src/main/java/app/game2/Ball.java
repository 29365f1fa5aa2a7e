/*
 * A ball in 8.8 fixed point, whose velocity clampSpeed rescales to the magnitude in speed after
 * each change. update runs every tick: it picks the sprite animation from paddle flags and mode,
 * follows the paddle while attached, homes toward the paddle when flag 8 and boost allow, moves,
 * and bounces off the playfield walls. bounceOff handles brick hits from a mask, launch handles
 * paddle hits and launchBall releases an attached ball. Type 1 balls use sheet 61, keep their
 * animation and are not counted in ballsInPlay.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

final class Ball {

	int x;
	int y;

	int dx;
	int dy;

	/**
	 * 3072 by default; 4096 and 4097 add 256 to the speed in clampSpeed, and 4097 passes through
	 * non-solid bricks.
	 */
	int mode;
	/**
	 * 1536, which is 6 px.
	 */
	int radius;
	int speed;

	Actor sprite;
	boolean paused=false;
	
	boolean active;
	int hitCooldown;

	/**
	 * Ticks left of the hit animation after a bounce.
	 */
	int cooldown=0;

	boolean sticky;

	int startX;
	int startY;

	byte type;
	
	boolean boosted;
	int boostTimer=0;
	int stunTimer=0;
	boolean shielded;
	
	boolean attached;

	Ball(int X, int Y, int DX, int DY, byte type)
	{
		this.type=type;
		x = X;
		startX = x;
		y = Y;
		startY = y;
		dx = DX;
		dy = DY;
		mode = 3072;
		radius = mode / 2;
		if (Assets.demoMode || Assets.tutorialMode)
		{
			speed = 30 * 64;
		}
		else
		{
			if (Assets.firstBallPending)
			{
				// The first ball's speed grows with the level; level 35 gives 1408 plus 128.
				speed = 22 * 64 + 4 * 64 * Assets.level / 70;
				Assets.firstBallPending = false;
			}
			else
			{
				speed = Assets.randomSpeed();
			}
		}
		
		boosted = false;
		sticky = false;
		shielded = false;
		attached = false;
		// A still ball skips this, since clampSpeed would give it a dy of 1408.
		if (dx != 0 || dy != 0) { clampSpeed(); }

		if (this.type == 0) sprite = new Actor((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (byte) 38);
		else if (this.type == 1) sprite = new Actor((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (byte) 61);
		Assets.ballsInPlay += (this.type==1) ? 0 : 1 ;
	}
	/**
	 * Copies position, velocity, mode and speed; the start point is the source's current position.
	 */
	Ball(Ball source) {
		type = source.type;
		x = source.x;
		y = source.y;
		startX = x;
		startY = y;
		dx = source.dx;
		dy = source.dy;
		mode = source.mode;
		radius = source.radius;
		speed = source.speed;
		sprite = new Actor((byte) 1, 0, 0, new int[] { 0, 0, 1 }, (byte) (type == 1 ? 61 : 38));
		Assets.ballsInPlay += (this.type==1) ? 0 : 1 ;
	}
	
	final void bounceOff(int mask, int pw, int ph, boolean solid)
	{
		if (mode == 4097 && !solid) return;

		// Direction codes: 1 right and down, 4 right and up, 2 left and down, 8 left and up.
		byte d = getDirection();
		// work in playfield-relative coordinates
		x-=0x1000;
		y-=0x2000;
		
		hitCooldown = 0;
		cooldown = 4;
		speed += 13 + Assets.level / 3;

		switch (mask) {
			case 1:
				if (d==1) {
					// On a corner hit, the offsets into the cell decide which axis flips.
					if (getLeft() % pw < getTop() % ph) { dy=-dy; } else { dx=-dx; }
				}
				else if (d==2) { dy=-dy; }
				else if (d==4) { dx=-dx; }
				break;
			case 2:
				if (d==1) { dy=-dy; }
				else if (d==2) {
					if (getRight() % pw < getTop() % ph) { dy=-dy; } else { dx=-dx; }
				}
				else if (d==8) { dx=-dx; }
				break;
			case 3: if (d==2 || d==1) { dy=-dy; } else if (d==4 || d==8) { dx=-dx; } break;
			case 4:
				if (d==1) { dx=-dx; }
				else if (d==4) {
					if (getLeft() % pw >= getBottom() % ph) { dx=-dx; } else { dy=-dy; }
				}
				else if (d==8) { dy=-dy; }
				break;
			case 5:
				if (d==4 || d==1) { dx=-dx; }
				else if (d==8 || d==2) { dy=-dy; }
				break;
			// These masks reverse both axes.
			case 6: case 7: case 9: case 11: case 13: case 14: case 15: dx=-dx; dy=-dy; break;
			case 8:
				if (d==2) { dx=-dx; }
				else if (d==4) { dy=-dy; }
				else if (d==8) {
					if (getRight() % pw >= getBottom() % ph) { dx=-dx; } else { dy=-dy; }
				}
				break;
			case 10:
				if (d==1 || d==4) { dy=-dy; }
				else if (d==2 || d==8) { dx=-dx; }
				break;
			case 12:
				if (d==1 || d==2) { dx=-dx; }
				else if (d==4 || d==8) { dy=-dy; }
				break;
			default: break;
		}

		clampSpeed();
		x+=0x1000;
		y+=0x2000;
	}
	final boolean launch(int power, boolean atBottom)
	{
		if (stunTimer == 0 && boosted) {
			stunTimer = 5;
		}

		// A hit is ignored when the ball is moving away from that side, so one contact can't flip
		// it twice.
		if (dy < 0 && atBottom) return false;
		if (dy > 0 && !atBottom) return false;

		// The paddle's power sets the new horizontal speed.
		dx = power * 5 / 4;
		dy = -dy;

		speed += 10 + Assets.level / 3;

		clampSpeed();
		Assets.bounceCount++;
		return true;
	}
	public final boolean hitsTarget(Player2 target)
	{
		final int minx = Math.max( this.getLeft(), target.getLeft() );
		final int miny = Math.max( this.getTop(), target.y );
		final int maxx = Math.min( this.getRight(), target.getRight() );
		final int maxy = Math.min( this.getBottom(), target.getBottom() );

		// Edge contact counts as overlap.
		if( minx > maxx || miny > maxy ) {
			return false;
		}

		Assets.addScore(9, 1);
		if (Player2.ghostHitsLeft > 0) Player2.ghostHitsLeft--;

		return true;
	}
	final void clampSpeed()
	{
		int dist;
		// Minimum speed is 1024 except in game state 18.
		if (speed < 1024 && Assets.gameState != 18) speed = 1024;
		if (dy == 0) { dy = 1408; }
		// limit the horizontal slope
		if (Math.abs((dx << 8) / dy) > 1024) dx = (Assets.sign(dx)) * ((Math.abs(dy) * 1024) >> 8);
		// Rescales to speed; dx 300, dy 400 and speed 2000 give 1200 and 1600.
		if ((dist = Assets.isqrt(dx * dx + dy * dy)) == 0) return;
		if ((mode == 4096 || mode == 4097) && Assets.gameState != 18) {
			dx = (speed + 256) * dx / dist;
			dy = (speed + 256) * dy / dist;
		} else {
			dx = speed * dx / dist;
			dy = speed * dy / dist;
		}
	}
	final void draw(Graphics g)
	{
		// With paddle flag 8, a dotted line links the ball to the paddle.
		if ((Assets.players[0].flags & 8) != 0 && type == 0) {
			g.setColor(0xFFFFFF);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(Assets.players[0].x >> 8, Assets.players[0].y >> 8, x >> 8, y >> 8);
			g.setStrokeStyle(Graphics.SOLID);
		}
		g.setClip(16, 32, 209, 250);
		sprite.setPosition(x, y);
		sprite.draw(g);
	}
	final void update()
	{
		sprite.advanceFrame();

		// Animation order: flag 16, then flag 8, then mode, sticky, and lastly the hit cooldown.
		if ((Assets.players[0].flags & 16) != 0) {
			if (shielded)
			  setAnimation((byte) 7);
			else
			  setAnimation((byte) 8);

			cooldown = 0;
		} else if ((Assets.players[0].flags & 8) != 0) {
			if (boosted) {
			  setAnimation((byte) 4);
			} else {
			  setAnimation((byte) 1);
			}

			cooldown = 0;
		} else if (mode == 4096 || mode == 4097) {
			if (mode == 4096) setAnimation((byte) 2); else setAnimation((byte) 5);
			cooldown = 0;
		} else if (sticky) {
			setAnimation((byte) 6);

			cooldown = 0;
		} else if (cooldown == 0) {
			setAnimation((byte) 0);
		} else {
			sprite.setAnimation((byte) 3);
			cooldown--;
		}

		if (attached) {
			// keep the ball on the paddle inside the playfield
			if (Assets.players[0].x + dx + radius >= 57600)
			dx = 57600 - Assets.players[0].x - radius - (1 << 8);
			if (Assets.players[0].x + dx - radius < 4096)
			dx = 4096 - Assets.players[0].x + radius;
			x = Assets.players[0].x + dx;
			y = Assets.players[0].y - radius;
		} else {
			if (!Assets.demoMode) {
				if (Assets.gameState != 18) {
					// A zero component is nudged and the move skipped, so play never stays on a
					// pure axis.
					if (dy == 0) {
					  dy += 10;
					  return;
					} else if (dx == 0) {
					  dx += 10;
					  return;
					}
				}
			}

			if ((Assets.players[0].flags & 8) != 0) {
				// Homes only when not stunned, boosted, and boostTimer isn't the 10 that
				// startBoost sets.
				if (stunTimer == 0 && boosted && (!boosted || boostTimer != 10)) {
				  // steer towards the paddle at the current velocity
				  long toX = (Assets.players[0].x - x);
				  long toY = (Assets.players[0].y - y);
				  long distance = (long) (Math.sqrt(toX * toX + toY * toY));
				  long velocity = (long) (Math.sqrt(dx * dx + dy * dy));
				  if (distance == 0) {
					  return;
				  } else {
					  dx = (int) (toX * velocity / distance);
					  dy = (int) (toY * velocity / distance);
				  }
				} else {
				  if (stunTimer > 0) {
				  	stunTimer--;
				  }
				  if (boostTimer > 0) {
				  	boostTimer--;
				  }
				}
			}
			// Speed is capped at 2560.
			if (speed > 2560 || (boostTimer > 0 && boosted)) speed = 5 << 9;
			if (boostTimer > 0 || boosted) {
				clampSpeed();
			}
			y += dy;
			x += dx;
	
			if (x - radius <= 0x1000) {
				x = 0x1000 + radius;
			  	dx = -dx;
			  	onBounce(true, false);
			} else if (x + radius >= (240 - 15) * 256) {
				x = (240 - 15) * 256 - radius;
				dx = -dx;
				onBounce(true, false);
			} else if (y - radius <= 0x2000 && Assets.players[2] == null) {
				y = 0x2000 + radius;
			  	dy = -dy;
			  	onBounce(true, true);
			} else if (y + radius >= 282 * 256 && type == 1) {
				y = 282 * 256 - radius;
			  	dy = -dy;
			  	onBounce(true, true);
			}
	
			if (Assets.frozen || Assets.stopped) {
			  // While frozen or stopped, the floor row acts as a ceiling.
			  if (y - radius <= Assets.floorRow << 8) {
				y = (Assets.floorRow << 8) + radius;
				dy = -dy;
			  }
			} else if (Assets.fireHeld) {
			  if (Assets.hitsBall(this, 0x3600, 0, 0x6400, (Assets.floorRow << 8) - 0x2000 + radius, true)) {
				for (int i = 0; i < 3; i++) {
				  // A hit clears the first of three ready slots.
				  if (Assets.ballReady[i]) {
					Assets.ballReady[i] = false;
					break;
				  }
				}
			  }
			}
		}
	}
	final void startBoost() {
		if (type == 1) {
			boosted = false;
		} else {
			boosted = true;
		}
		stunTimer = 0;
		boostTimer = 10;
	}
	private void onBounce(boolean flash, boolean horizontal) {
	  if (flash) {
	     Assets.spawnFlash(x, y, horizontal);
	  }
	  
	  cooldown = 4;

	  speed += 10 + Assets.level / 3;
	  clampSpeed();
	}
	private void setAnimation(byte anim) {
		if (type==1) return;
		sprite.setAnimation(anim);
	}
	private byte getDirection() {
		if (dx > 0) {
			if (dy > 0) {
			  return 1;
			}

			return 4;
		}
		
		if (dy > 0) {
			return 2;
		}
		
		return 8;
	}
	private int getLeft() {
		return x - radius;
	}

	private int getRight() {
		return x + radius;
	}

	private int getBottom() {
		return y + radius;
	}
  
	private int getTop() {
		return y - radius;
	}
	
	final void launchBall()
	{
		// dy points down so launch, told the ball is at the bottom, accepts it and turns it
		// upward.
		dy = speed;
		// Power grows with the offset from the paddle centre; at a half-width offset it equals
		// speed.
		launch((x - Assets.players[0].x) * 2 * speed / Assets.players[0].width, true);
		attached = false;
		Assets.ballsLeft--;
	}

}
