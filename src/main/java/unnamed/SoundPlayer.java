/*
 * Plays sounds through MIDP Players. load reads a table that gives each sound a player slot and a
 * duration, and each slot a resource id and MIME type; load must run before any other call. Sounds
 * that share a slot share one Player, which createPlayer builds lazily through ResourceLoader.
 * Each start stops and releases every sound first, and playingIndex, activeIndex, looping and
 * kinds record the current sound. onTick must be called regularly to restart looping sounds when
 * their duration runs out and to resume after the device comes back. Players report to
 * playerUpdate, which takes the same class lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    /**
     * Cleared on DEVICE_UNAVAILABLE and set again on DEVICE_AVAILABLE; isPauseExpired reads it.
     */
    public static boolean deviceAvailable = true;

    /** Audio player instance. */
    private static SoundPlayer instance;

    /** Minimum interval between starts of the same sound in {@link #playThrottled(int, boolean)}. */
    public static int latency;

    /** Times to stop media in so many milliseconds. */
    private static long[] durations;

    /** Time a media would be stopped at. */
    private static long loopEnd = Long.MIN_VALUE;

    /** Player table indexes. */
    private static short[] playerSlots;

    /** Players, shared between sounds. */
    private static Player[] players;

    /** Resource id of each sound file. */
    private static int[] resourceIds;

    /** MIME type indexes for each file. */
    private static short[] mimeIndexes;

    /** Count of sounds. */
    private static short count;

    /** Are sounds of kind 1 muted. */
    private static boolean muted = false;

    /** Are sounds of kind 2 muted. */
    private static boolean suspended = false;

    /** Last times each sound was played. */
    private static long[] lastStart;

    /** Sound levels by kind. */
    private static int defaultLevel1 = 60;
    /**
     * Kind 2 sounds restart at this volume from onLevelChanged and onTick; kind 1 sounds use
     * defaultLevel1, which playThrottled also passes.
     */
    private static int defaultLevel2 = 60;

    /**
     * Level each kind was last started at, -1 before any start; startPlayback compares them to
     * decide whether a repeated call must restart the sound.
     */
    private static int level2 = -1;
    private static int level1 = -1;

    /** Are we waiting for interruption to end. */
    private static boolean resumePending;

    /** Time after which playback may resume once the device is available again. */
    private static long resumeTime;

    /** Is currently playing pattern being looped. */
    private static boolean[] looping;

    /** Current sound index. */
    private static int activeIndex = -1;

    /** Currently playing media index. */
    private static int playingIndex = -1;

    /** Kind of each sound. */
    private static byte[] kinds;

    /** MIME types. */
    private static final String[] MIME_TYPES =
    {
        "audio/x-wav",                      // 0 - Wave sound
        "audio/basic",                      // 1 - ULAW sound
        "audio/mpeg",                       // 2 - MP3 audio
        "audio/midi",                       // 3 - MIDI
        "audio/x-tone-seq",                 // 4 - Tone sequence
        "audio/amr",                        // 5 - AMR audio
        "audio/x-smaf",                     // 6 - SMAF format
        "audio/qcelp",                      // 7 - QCELP audio
        "audio/x-pmd",                      // 8 - PMD audio
    };

    private SoundPlayer()
    {
        // Only load creates an instance, and every Player gets it as its listener.
        instance = this;
    }

    /**
    * Mute or unmute sounds.
    */
    public static void setMuted(boolean set)
    {
        // An unchanged setting returns early, so the current sound is neither stopped nor
        // restarted.
        if(muted == set)
        {
            return;
        }

        muted = set;
        // This affects the current sound only if it was started as kind 1.
        onLevelChanged(set, (byte)1);
    }

    public static void playThrottled(int idx, boolean looping)
    {
        final long now = System.currentTimeMillis();

        // Example: with latency 100 and a start at 1000, a call at 1100 is dropped and one at 1101
        // plays; lastStart begins at 0, so the first call plays.
        if(lastStart[idx] + latency < now)
        {
            lastStart[idx] = now;
            // muted goes in as doMute, so while muted the sound is only recorded as active, and
            // setMuted(false) can then restart it if it loops.
            startPlayback(idx, looping, muted, (byte)1, false, defaultLevel1);
        }
    }

    public static void stopAll()
    {
        for(int i=0; i<count; i++)
        {
            // stopPlayer releases each sound's slot, closing its Player.
            stopPlayer(i, true);
        }

        // Both indexes are cleared even when no stopped sound was the playing one.
        activeIndex = playingIndex = -1;
    }

    public static void setSuspended(boolean set)
    {
        if(suspended == set)
        {
            return;
        }

        suspended = set;
        onLevelChanged(set, (byte)2);
    }

    /**
    * Is this player currently playing.
    */
    private static synchronized boolean isPlaying(int idx)
    {
        if(idx < 0)
        {
            return false;
        }

        final int slot = playerSlot(idx);

        if(players[slot] == null)
        {
            return false;
        }

        // Counts as playing only when it is the active sound and is flagged looping or its Player
        // is STARTED, so a looping sound counts even after its player stopped.
        if(activeIndex == idx && (looping[idx] || players[slot].getState() == Player.STARTED))
        {
            return true;
        }

        return false;
    }

    private static synchronized void stopAllAndPrefetch(int idx)
    {
        stopAll();
        // stopAll closed every Player, so the one for idx is rebuilt here; a prefetch failure is
        // ignored and surfaces when startPlayback calls start.
        createPlayer(idx);

        try
        {
            players[playerSlot(idx)].prefetch();
        }
        catch(Exception e)
        {
        }
    }

    private static synchronized void release(int idx)
    {
        final int slot = playerSlot(idx);
        // State is cleared before closing, and the listener is removed so a closed Player sends no
        // more events; releasing one sound closes the Player of every sound sharing its slot.
        clearIfCurrent(idx);

        if(players[slot] == null)
        {
            return;
        }

        try
        {
            players[slot].removePlayerListener(instance);
            players[slot].close();
        }
        catch(Exception e)
        {
        }

        // A null slot makes createPlayer build a new Player next time.
        players[slot] = null;
    }

    /**
    * Reads the sound table.
    */
    public static void load(DataInputStream dis) throws IOException
    {
        // Layout: an unsigned short sound count, one short slot per sound, one long duration per
        // sound, then an unsigned short slot count and per slot an unsigned short resource id and
        // an unsigned byte index into MIME_TYPES.
        count = (short)dis.readUnsignedShort();
        playerSlots = new short[count];
        lastStart = new long[count];

        for(int i=0; i<count; i++)
        {
            playerSlots[i] = dis.readShort();
            lastStart[i] = 0;
        }

        // A negative duration lets a looping sound loop endlessly; a non-negative one sets
        // loopEnd, when onTick restarts or stops the sound.
        durations = new long[count];

        for(int i=0; i<count; i++)
        {
            durations[i] = dis.readLong();
        }

        resourceIds = new int[dis.readUnsignedShort()];
        mimeIndexes = new short[resourceIds.length];

        for(int i=0; i<resourceIds.length; i++)
        {
            resourceIds[i] = dis.readUnsignedShort();
            mimeIndexes[i] = (short)dis.readUnsignedByte();
        }

        // Sized by the slot count, not the sound count.
        players = new Player[resourceIds.length];
        kinds = new byte[count];
        looping = new boolean[count];
        new SoundPlayer();
    }

    public static void resumeIfSingle()
    {
        // Only with a single slot: stops everything and prefetches the Player of sound 0 ahead of
        // use.
        if(players.length == 1)
        {
            stopAllAndPrefetch(0);
        }
    }

    public static void releaseAll()
    {
        for(int i=0; i<count; i++)
        {
            release(i);
        }
    }

    public static void reset()
    {
        stopAll();
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // The class lock, which startPlayback and stopPlayer take, so that playingIndex does not
        // change between the check below and its use.
        synchronized(SoundPlayer.class)
        {
            if(event.equals(PlayerListener.DEVICE_UNAVAILABLE))
            {
                onDeviceUnavailable();
                return;
            }

            if(event.equals(PlayerListener.DEVICE_AVAILABLE))
            {
                onDeviceAvailable();
                return;
            }

            // Only the device events are handled while nothing is playing.
            if(playingIndex < 0)
            {
                return;
            }

            if(event.equals(PlayerListener.END_OF_MEDIA))
            {
                final int slot = playerSlot(playingIndex);

                // End-of-media from a Player that is no longer the playing one is ignored, and
                // looping sounds are left running for onTick.
                if(player == players[slot] && !looping[playingIndex])
                {
                    stopPlayer(playingIndex, true);
                }
            }
        }
    }

    /**
    * Play a sound. Optionally loop it until something else is played.
    */
    private static synchronized void startPlayback(int sound, boolean doLoop, boolean doMute, byte slot,
    boolean forceReplay, int level)
    {
        // With music off nothing is played or recorded.
        if(!GameCanvas.musicOn)
        {
            return;
        }

        if(!doMute)
        {
            // Skipped only when the sound already plays the same way: not forced, isPlaying is
            // true, and no change of loop flag, kind or level. Example: sound 3 playing as kind 1
            // at level 60 is skipped when requested again at 60 and restarted at 40.
            final boolean skip =
                !forceReplay &&
                isPlaying(sound)
                && !(
                    playingIndex == sound
                    && (
                        looping[playingIndex] != doLoop
                        || kinds[playingIndex] != slot
                        || (slot == 2 && level2 != level)
                        || (slot == 1 && level1 != level)));

            if(!skip)
            {
                if(slot == 2)
                {
                    level2 = level;
                }
                else if(slot == 1)
                {
                    level1 = level;
                }

                // Stops the current sound, then stopAll releases every slot and the new sound's
                // Player is rebuilt and prefetched.
                stopPlayer(playingIndex, true);
                stopAllAndPrefetch(sound);
                final int playerIdx = playerSlot(sound);
                // Loops endlessly only with a negative duration and doLoop; otherwise it plays
                // once, and a duration of 3000 started at time T sets loopEnd to T+3000 for
                // onTick.
                final boolean infinite = (durations[sound] < 0 && doLoop);

                try
                {
                    playingIndex = sound;

                    // Levels outside 1..100, such as the 0 passed for a sound of neither kind,
                    // leave the Player's volume unchanged.
                    if(level > 0 && level <= 100)
                    {
                        setVolume(players[playerIdx], level);
                    }

                    players[playerIdx].setLoopCount(infinite ? -1 : 1);

                    if(durations[sound] >= 0)
                    {
                        loopEnd = System.currentTimeMillis() + durations[sound];
                    }

                    players[playerIdx].start();
                }
                catch(Exception e)
                {
                    // A sound whose player could not be created has none to release.
                    if(players[playerIdx] != null)
                    {
                        players[playerIdx].deallocate();
                    }
                }
            }
        }

        // Recorded even when muted or skipped, so isPlaying and onLevelChanged treat this sound as
        // active.
        looping[sound] = doLoop;
        kinds[sound] = slot;
        activeIndex = sound;
    }

    private static void setVolume(Player player, int level)
    {
        try
        {
            // A missing VolumeControl or any error leaves the volume unchanged.
            final VolumeControl control = (VolumeControl)player.getControl("VolumeControl");

            if(control != null)
            {
                control.setLevel(level);
            }
        }
        catch(Exception e)
        {
        }
    }

    private static synchronized void stopPlayer(int idx, boolean clearFirst)
    {
        if(idx < 0)
        {
            return;
        }

        if(clearFirst)
        {
            clearIfCurrent(idx);
        }

        final int slot = playerSlot(idx);

        try
        {
            if(players[slot] != null)
            {
                try
                {
                    // A failed stop is ignored and the sound is still released.
                    players[slot].stop();
                }
                catch(Exception e)
                {
                }
            }

            release(idx);
        }
        catch(Exception e)
        {
            players[slot].deallocate();
        }
    }

    private static void onDeviceUnavailable()
    {
        deviceAvailable = false;
        // Nothing restarts here; onTick resumes once the device is back and resumeTime has passed.
        resumePending = true;
    }

    private static void onDeviceAvailable()
    {
        // Gives the device one second after it returns before onTick may resume, and prefetches
        // the existing Players meanwhile.
        resumeTime = System.currentTimeMillis() + 1000;
        deviceAvailable = true;

        for(int i=0; i<count; i++)
        {
            final int slot = playerSlot(i);

            if(players[slot] != null)
            {
                try
                {
                    players[slot].prefetch();
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    private static void onLevelChanged(boolean mute, byte slot)
    {
        // Only a change to the active sound's kind matters: muting stops it, and unmuting restarts
        // it, forced at its kind's default level, only if it loops.
        if(activeIndex < 0 || slot != kinds[activeIndex])
        {
            return;
        }

        if(mute)
        {
            stopPlayer(activeIndex, true);
        }
        else if(looping[activeIndex])
        {
            startPlayback(activeIndex, true, false, slot, true,
                slot == 2 ? defaultLevel2 : slot == 1 ? defaultLevel1 : 0);
        }
    }

    private static boolean isPauseExpired()
    {
        if(!deviceAvailable)
        {
            return false;
        }

        if(System.currentTimeMillis() > resumeTime)
        {
            return true;
        }

        return false;
    }

    private static final void createPlayer(int idx)
    {
        final int slot = playerSlot(idx);

        // An existing Player is reused, which is how sounds sharing a slot share it.
        if(players[slot] != null)
        {
            return;
        }

        InputStream stream = null;

        try
        {
            // Unbundled resources are streamed straight to the Player; bundled ones are read whole
            // and wrapped in a byte stream.
            if(!ResourceLoader.isBundled())
            {
                players[slot] = Manager.createPlayer(stream = ResourceLoader.openStream(resourceIds[slot]), MIME_TYPES[mimeIndexes[slot]]);
            }
            else
            {
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readBytes(resourceIds[slot])), MIME_TYPES[mimeIndexes[slot]]);
            }

            players[slot].realize();
            // The listener is added only after realize succeeds.
            players[slot].addPlayerListener(instance);
        }
        catch(Exception e)
        {
            // A stream that no player took is closed here.
            if(players[slot] == null && stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(IOException closeError)
                {
                }
            }
        }
    }

    private static final void clearIfCurrent(int idx)
    {
        // Only the playing sound resets both indexes and the deadline; Long.MIN_VALUE keeps the
        // loopEnd > 0 test in onTick false.
        if(playingIndex == idx)
        {
            loopEnd = Long.MIN_VALUE;
            activeIndex = playingIndex = -1;
        }
    }

    private static final int playerSlot(int idx)
    {
        if(idx < 0)
        {
            // A negative index maps to slot -1.
            return -1;
        }

        return playerSlots[idx];
    }

    public static void onTick()
    {
        // A pending resume runs first and ends this tick: once the device is available and
        // resumeTime has passed, a looping playingIndex restarts, forced at its kind's default
        // level.
        if(resumePending && isPauseExpired())
        {
            resumePending = false;

            if(playingIndex >= 0 && looping[playingIndex])
            {
                final byte kind = kinds[playingIndex];
                startPlayback(playingIndex, looping[playingIndex], false, kind, true,
                    kind == 2 ? defaultLevel2 : kind == 1 ? defaultLevel1 : 0);
            }

            return;
        }

        // When loopEnd is due, a looping sound restarts, which sets a new loopEnd, and any other
        // sound is stopped.
        if(loopEnd > 0 && loopEnd <= System.currentTimeMillis() && playingIndex >= 0)
        {
            if(looping[playingIndex])
            {
                final byte kind = kinds[playingIndex];
                startPlayback(playingIndex, true, false, kind, true,
                    kind == 2 ? defaultLevel2 : kind == 1 ? defaultLevel1 : 0);
                return;
            }

            stopPlayer(playingIndex, false);
        }
    }
}
