/*
 * Stand-in sound device, for machines without one (MicroEmulator plays sampled audio through
 * Java Sound, which finds no mixer there). It is not the game's code: it offers Java Sound one
 * mixer whose clips accept the data, play silence in real time and report when they have
 * finished, so the emulator's players start, end and close as they would on a sound card.
 */
package silentsound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stand-in", "Plays silence", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(INFO)) {
            throw new IllegalArgumentException("not this mixer: " + info);
        }
        return new SilentMixer();
    }
}
