// Stand-in for Fabric API's HudElementRegistry: the HUD layers in drawing order, the game's
// own (the crosshair, which the stand-in draws as nothing) between the mods' first and last ones.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public interface HudElementRegistry {
    static void addFirst(Identifier id, HudElement element) {
        Layers.ALL.add(0, new Layers.Layer(id, element));
    }

    static void addLast(Identifier id, HudElement element) {
        Layers.ALL.add(new Layers.Layer(id, element));
    }

    static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        for (int i = 0; i < Layers.ALL.size(); i++) {
            Layers.Layer layer = Layers.ALL.get(i);
            if (layer.id().equals(id)) Layers.ALL.set(i, new Layers.Layer(id, replacer.apply(layer.element())));
        }
    }

    /** The stand-in game's frame: every layer in order. */
    static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layers.Layer layer : List.copyOf(Layers.ALL)) layer.element().extractRenderState(graphics, deltaTracker);
    }

    final class Layers {
        static final List<Layer> ALL = new ArrayList<>(List.of(new Layer(VanillaHudElements.CROSSHAIR, (g, d) -> { })));

        record Layer(Identifier id, HudElement element) {
        }

        private Layers() {
        }
    }
}
