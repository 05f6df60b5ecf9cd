// Stand-in for Minecraft's ComponentPath: a chain of containers down to one listener, focused or unfocused in one go.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {
    GuiEventListener component();

    void applyFocus(boolean focused);

    static ComponentPath leaf(GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(ContainerEventHandler component, ComponentPath childPath) {
        return new Path(component, childPath);
    }

    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            component.setFocused(focused);
        }
    }

    record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            if (focused) {
                component.setFocused(childPath.component());
            } else {
                component.setFocused(null);
            }
            childPath.applyFocus(focused);
        }
    }
}
