// Stand-in for Minecraft's AbstractContainerEventHandler: holds the focused child and the drag flag.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Unfocuses the old child and focuses the new one; the child already focused stays as it is. */
    @Override
    public void setFocused(GuiEventListener listener) {
        if (listener == focused) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }
}
