// Stand-in for Minecraft's SimpleSoundInstance: a sound with its source, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;

    public SimpleSoundInstance(Identifier id, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z,
            boolean relative) {
        // Only id is kept; the game stores the other arguments too.
        this.id = id;
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }
}
