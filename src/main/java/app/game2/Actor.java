/*
 * A multipurpose game object whose role is picked by the state byte given to the constructor: 1 is
 * a plain animated sprite, 2 a falling pickup, 3 a text popup, 5 an edge flash, 6 a drifting
 * coloured square and 7 a one-pixel dot. Positions are 8.8 fixed point, so every draw shifts x and
 * y right by 8. The constructor lays out params per state, and that layout lines up with a
 * matching update and draw pair, such as move with drawActor, decay with drawPopup, expire with
 * drawFlash, applyPhysics with drawBlock and updateFlight with drawDot. Setting state to 0 marks
 * the actor as finished.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;

final class Actor {
	byte state;
	int x;
	int y;
	/**
	 * Per-state data laid out by the constructor; for a pickup, index 0 is its kind, 1 and 2 the
	 * frame and sheet, 3 and 4 its size in pixels, and 5 and 6 its horizontal and vertical speed.
	 */
	int[] params;
	byte animation;
	byte frame;
	/**
	 * Ticks spent on the current frame; a negative value stops advanceFrame and makes draw fall
	 * back to a whole animation or a single frame.
	 */
	byte subFrame;
	/**
	 * The low four bits are the rotation passed to drawing; bit 65536 keeps the animation looping
	 * instead of ending the actor on its last frame.
	 */
	int flags;
	byte sheet;
	static String[] texts;

	Actor(byte state, int x, int y, int[] in, byte sheet)
	{
		this.state = state;
		this.x = x;
		this.y = y;
		this.sheet = sheet;
		switch (this.state) {
			case 1:
				setAnimation((byte) in[0]);
				params = new int[1];
				params[0] = in[1];
				// A nonzero third input makes the animation loop.
				if (in[2] != 0) this.flags |= 65536;
				break;
			case 2:
				params = new int[7];
				params[0] = in[0];
				// The default look is frame kind minus one on sheet 18; kind 5, for example, draws
				// frame 4.
				params[1] = params[0] - 1;
				params[2] = 18;
				params[6] = 512;
				if (params[0] >= 70 && params[0] <= 73) {
					params[1] = params[0] - 70;
					params[2] = 60;
				} else if (params[0] >= 74 && params[0] <= 77) {
					params[1] = params[0] - 74;
					params[2] = 63;
				} else if (params[0] == 16) {
					// The counter shows the level's last digit on a sheet picked by its tens;
					// level 23 draws frame 3 of sheet 32.
					params[1] = Assets.level % 10;
					params[2] = 30 + Assets.level / 10;
				} else if (params[0] == 100) {
					params[1] = 0;
					params[2] = 63;
					// The remainder keeps the sign of nextInt, so the horizontal speed lies
					// strictly between -2560 and 2560.
					params[5] = Assets.random.nextInt() % 2560;
					params[6] = 512 + Assets.randomInt(768);
				}
				// The frame size is what collidesWith and the wall test in move use.
				params[3] = Assets.sheets[params[2]].frameWidth(params[1]);
				params[4] = Assets.sheets[params[2]].frameHeight(params[1]);
				if (isLargeBonus() || params[0] == 100) {
					this.sheet = 63;
					if (params[0] == 100) {
						setAnimation((byte) 0);
					}
					else {
						setAnimation(getLargeIndex());
					}
					this.flags |= 65536;
				}
				break;
			case 3:
				params = new int[5];
				params[0] = in[0];
				params[1] = in[1];
				params[2] = 28;
				params[4] = 2;
				// measure leaves the text width in the shared SpriteSheet.areaWidth; if it exceeds
				// 209 the text is retried with spacing -1, then with sheet 1 at normal spacing.
				Assets.sheets[params[4]].measure(texts[params[0]].getBytes());
				params[3] = 0;
				if (SpriteSheet.areaWidth > 209) {
					params[3] = -1;
					SpriteSheet.spacing = -1;
					Assets.sheets[params[4]].measure(texts[params[0]].getBytes());
					SpriteSheet.spacing = 0;
					if (SpriteSheet.areaWidth > 209) {
						params[3] = 0;
						params[4] = 1;
						Assets.sheets[params[4]].measure(texts[params[0]].getBytes());
						// With the fallback sheet, colour 10 is replaced by 1.
						if (params[1] == 10) params[1] = 1;
					}
				}
				// text still too wide is centred, otherwise it is kept inside the playfield
				if (SpriteSheet.areaWidth > 209) this.x = 120 << 8;
				else {
					// Keeps the half-width inside 16 to 225 px; at x 20 with width 40 the left
					// edge is 0, so x becomes 36.
					if ((this.x >> 8) - SpriteSheet.areaWidth / 2 < 16) {
						this.x = (16 + SpriteSheet.areaWidth / 2) << 8;
					} else if ((this.x >> 8) + SpriteSheet.areaWidth / 2 > 225) this.x = (225 - SpriteSheet.areaWidth / 2) << 8;
				}
			break;
			case 5:
				params = new int[2];
				params[0] = 10;
				params[1] = in[0];
				if (params[1] == 1) {
					// A type 1 flash snaps to row 28 or 281 by which half it is in; any other
					// snaps to column 12 or 226.
					if (this.y < 160 << 8) this.y = 28 << 8;
					else this.y = 281 << 8;
				} else {
					if (this.x < 120 << 8) this.x = 12 << 8;
					else this.x = 226 << 8;
				}
			break;
			case 6:
				params = new int[5];
				params[0] = 15 + Assets.randomInt(8);
				params[1] = in[0];
				params[2] = in[1];
				params[3] = in[2];
				// The square's side is between 1 and in[3] pixels.
				params[4] = 1 + Assets.randomInt(in[3]);
			break;
			case 7: // dot
				params = new int[3];
				params[2] = in[0];
				params[0] = 0;
				params[1] = 0;
			break;
		}
	}
	/**
	 * Advances one tick; a non-looping actor ends once it reaches the last tick of its last frame,
	 * and a frame with 0 ticks holds still.
	 */
	final void advanceFrame() {
		if (sheet < 0) return;
		if (isLastFrame() && (flags & 65536) == 0) {
			state = 0;
			return;
		}
		int delay;
		if (subFrame < 0) return;
		if ((delay = Assets.sheets[sheet].frameTicks(animation, frame)) == 0) return;
		if (++subFrame < delay) return;
		subFrame = 0;
		frame++;
		if (frame >= Assets.sheets[sheet].frameCount(animation)) frame = 0;
	}
	final void draw(Graphics g)
	{
		if (sheet < 0) return;
		int rot = (flags & 15);
		Assets.sheets[sheet].setPalette(params[0]);
		if (subFrame >= 0) Assets.sheets[sheet].drawAnimation(g, animation, frame, x >> 8, y >> 8, rot);
		else if (animation >= 0) Assets.sheets[sheet].drawAnimation(g, animation, x >> 8, y >> 8, rot);
		else if (frame >= 0) Assets.sheets[sheet].drawFrame(g, frame, x >> 8, y >> 8, rot);
	}
	final void setAnimation(byte anim) {
		if (anim < 0 || sheet < 0) return;
		if (Assets.sheets[sheet].animations == null) return;
		if (anim >= Assets.sheets[sheet].animations.length) return;
		// Restarts only on a change, so calling it each tick with the same value keeps the
		// animation running.
		if (anim != this.animation) {
			animation = anim;
			frame = subFrame = 0;
		}
	}
	private boolean isLastFrame() {
		if (frame != Assets.sheets[sheet].frameCount(animation) - 1) return false;
		int len;
		// For a frame with 0 ticks, being on the last frame is enough.
		if ((len = Assets.sheets[sheet].frameTicks(animation, frame)) != 0) if (subFrame != len - 1) return false;
		return true;
	}
	final void setPosition(int X, int Y)
	{
		x = X;
		y = Y;
	}
	final void decay()
	{
		// The popup's lifetime counts down from 28.
		if (--params[2] <= 0) state = 0;
	}
	final void drawPopup(Graphics g)
	{
		int colour = params[1];
		// blinks while params[2] is between 11 and 18
		if (params[2] < 11 || params[2] > 18 || params[2] % 2 != 0) {
			if (params[4] == 1) Assets.sheets[params[4]].setPalette(colour);
			else if (params[2] >= 19) Assets.sheets[params[4]].setPalette(colour);
			else Assets.sheets[params[4]].setPalette(9 + colour - params[2] / 2);
			// spacing is shared by every sheet, so it is set for this draw and reset to 0
			// afterwards.
			SpriteSheet.spacing = (byte) params[3];
			Assets.sheets[params[4]].prepare();
			short[] wrap = Assets.sheets[params[4]].wrap(texts[params[0]].getBytes(), 209);
			// The offset shrinks with the count, so the text rises from 56 px below its anchor.
			Assets.sheets[params[4]].drawText(g, texts[params[0]].getBytes(), wrap, x >> 8, (y >> 8) + params[2] * 2, 0, -1, 33);
			SpriteSheet.spacing = 0;
		}
	}
	final void move()
	{
		if (Assets.gameState == 18) {
			// In game state 18 both speeds lose a quarter per tick and snap to zero when small.
			params[6] = (params[6] * 3) / 4;
			if (params[6] < 128) params[6] = 0;
			params[5] = (params[5] * 3) / 4;
			if (Math.abs(params[5]) < 64) params[5] = 0;
		}
		if (params[0] == 100) {
			y += params[6];
			x += params[5];
			// Reverses horizontal speed when the pickup's edge passes 16 or 225 px.
			if ((x - (params[3] << 8) / 2 < 16 << 8) || (x + (params[3] << 8) / 2 > 225 << 8)) params[5] *= -1;
			if (Assets.gameState != 18) {
				// Gravity adds 256 per tick up to 2560; horizontal speed drifts 64 per tick toward
				// zero.
				if (params[6] < 640 << 2) params[6] += 64 << 2;
				else params[6] = 640 << 2;
				if (params[5] != 0) {
					if (params[5] > 0) params[5] -= 16 << 2;
					else params[5] += 16 << 2;
				}
			}
		}
		else y += params[6];
		if (isLargeBonus() || params[0] == 100) this.advanceFrame();
	}
	final void drawActor(Graphics g)
	{
		if (this.isLargeBonus() || params[0] == 100) draw(g);
		else if (this.isCounter()) {
			Assets.sheets[30 + Assets.level / 10].drawFrame(Assets.level % 10, x >> 8, y >> 8, 0);
		}
		else {
			Assets.sheets[params[2]].drawFrame(g, params[1], x >> 8, y >> 8, 0);
		}
	}
	public final boolean collidesWith(Player2 paddle) {
		// Checks horizontal overlap of the centred width; vertically it only checks that the
		// bottom has reached the paddle's top.
		if (Math.max(x-(params[3]<<8>>1),paddle.getLeft())>=Math.min(x+(params[3]<<8>>1),paddle.getRight())) return false;
		if (y+(params[4]<<8)<paddle.y) return false;
		return true;
	}
	public final boolean isSmallBonus() { if (params[0]>=70 && params[0]<=73) return true; return false; }
	public final boolean isLargeBonus() { if (params[0]>=74 && params[0]<=77) return true; return false; }
	public final boolean isCounter() { if (params[0]==16) return true; return false; }
	public final byte getSmallIndex() { return (byte)(params[0]-70); }
	public final byte getLargeIndex() { return (byte)(params[0]-74); }
	final void collideTile()
	{
		// Below 42 px the point moves up 10 px and maps to a grid of 19 px columns from x 16 and
		// 10 px rows from y 32; higher up it just flashes and ends.
		if (y >= 42 << 8) {
			y -= 10 << 8;
			int c = (x - 0x1000) / 4864;
			int r = (y - 0x2000) / 2560;
			byte tile;
			if ((tile = Assets.tileAt(c,r)) > 0) {
				if (tile != 4) Assets.hitBrick(c,r,true,0,null);
				else Assets.hitBrick(c,r,false,0,null);
				this.state = 0;
			}
		}
		else {
			Assets.spawnFlash(x, y, true);
			this.state = 0;
		}
	}
	final void drawLayered(Graphics g)
	{
		// The overlay cycles through frames 0 to 2 with the frame counter.
		Assets.sheets[54].drawFrame(g, (Assets.frameCounter + 1) % 3, x >> 8, y >> 8, 0);
		Assets.sheets[53].drawFrame(g, 0, x >> 8, y >> 8, 0);
	}
	final void expire()
	{
		if (--params[0] <= 0) state = 0;
	}
	final void drawFlash(Graphics g)
	{
		// params[0] counts down from 10, so the bar grows; at 4 it is 36 px long and rg is 85.
		int rg = params[0] * 256 / 12;
		if (params[1] == 1) {
			Assets.drawBar(g, (x >> 8) - (10 - params[0]) * 3, y >> 8, 2 * (10 - params[0]) * 3, 3, false, rg, 238);
		} else {
			Assets.drawBar(g, (x >> 8), (y >> 8) - (10 - params[0]) * 3, 3, 2 * (10 - params[0]) * 3, true, rg, 238);
		}
	}
	final void applyPhysics() {
		// Moves by 1.5 times the velocity and then removes about 9.4 percent of it each tick.
		x += params[1] * 384 >> 8;
		y += params[2] * 384 >> 8;
		// velocities slow down over time
		params[1] -= params[1] * 384 >> 12;
		params[2] -= params[2] * 384 >> 12;
		// The age grows by 768 per tick, so the square lasts about 14 ticks.
		params[0] += 3 << 8;
		if (params[0] >= 40 << 8) { state = 0; }
	}
	final void drawBlock(Graphics g)
	{
		g.setColor(params[3]);
		g.fillRect(x >> 8, y >> 8, params[4], params[4]);
	}
	final void updateFlight()
	{
		// now and then a resting actor near the target point heads for it
		if (Assets.randomInt(3) == 1 && params[0] == 0 && params[1] == 0)
		if (Assets.inRange(x, y, 152 << 8, 161 << 8, Assets.pullRadius))
		{
			// The velocity covers a tenth of the distance to the point each tick.
			params[0] = ((152 << 8) - x) / 10;
			params[1] = ((161 << 8) - y) / 10;
			// On even frames the actor ends here instead of flying.
			if (Assets.frameCounter % 2 == 0) state=0;
		}
		x += params[0];
		y += params[1];
		if (Assets.inRange(x,y,152<<8,161<<8, 1<<8)) state=0;
	}
	final void drawDot( Graphics g )
	{
		g.setColor( params[2] );
		g.fillRect( x >> 8, y >> 8, 1, 1 );
	}
}
