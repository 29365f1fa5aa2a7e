/*
 * Background loop that polls Assets.playRequested and, when set, takes the track and loop count
 * and starts playback through the MIDP media API, reusing a ready player or building one from the
 * track's stream.
 */
package app.game2;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer implements Runnable {
	MusicPlayer()
	{
		(new Thread(this)).start();
		MusicPlayer.lastPlayTime = 0L;
	}
	public final void run()
	{
		MusicPlayer.running = true;
		// Loops until running is cleared, yielding while idle.
		while( MusicPlayer.running ) {
			if( Assets.playRequested ) {
				int track = Assets.musicTrack;
				int repeats = Assets.loopCount;
				Assets.playRequested = false;
				// The flag is cleared first, so a request made while music is off, with a negative
				// track, or within 800 ms of lastPlayTime is dropped.
				if( Assets.musicOn && track >= 0 && System.currentTimeMillis() - MusicPlayer.lastPlayTime >= 800L ) {
					if( Assets.playerReady && Assets.player != null) {
						try {
							Assets.player.stop();
						} catch (Exception e) {
							System.out.println( "exceptie stop()" );
						}
					} else { Assets.releaseMusic(); }

					try {
						int type=2;
						if (track>=0) type=2;
						else if(track >= 0) type = 1;
						else if(track >= 0) type = 0;
						if (!Assets.playerReady || Assets.player == null) {
							// The stream is reset so a new player reads it from the start.
							Assets.musicData[track].reset();
							Assets.player = Manager.createPlayer(Assets.musicData[track], Assets.musicTypes[type]);
							Assets.player.realize();
							Thread.yield();
							Assets.player.prefetch();
							Thread.yield();
						}
						VolumeControl control = (VolumeControl) Assets.player.getControl("VolumeControl");
						control.setLevel(100);
						Assets.player.setLoopCount(repeats);
						Thread.yield();
						Assets.player.start();
						Assets.playStartedAt = System.currentTimeMillis();
						if (track == 0) Assets.introDone = false;
					} catch (Exception e) {
					}
				}
			} else { Thread.yield(); }
		}
	}
	static boolean running;
	static long lastPlayTime;
}
