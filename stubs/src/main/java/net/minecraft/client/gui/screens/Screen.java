// Stand-in for Minecraft's Screen: holds its widgets, passes input to them (through ContainerEventHandler) and tracks focus.
// Opened with init(width, height); Fabric's init hook (BEFORE_INIT, AFTER_INIT) runs around each init and resize.
package net.minecraft.client.gui.screens;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.impl.client.screen.ScreenExtensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return getTitle();
    }

    /** Opens the screen at this GUI size: {@link #init()} the first time, {@link #repositionElements()} after. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        ScreenExtensions.init(minecraft, this, width, height, () -> {
            if (!initialized) {
                init();
            } else {
                repositionElements();
            }
            initialized = true;
        });
    }

    /** The window changed size. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        ScreenExtensions.init(minecraft, this, width, height, this::repositionElements);
    }

    protected void init() {
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        clearFocus();
        init();
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** A widget that takes input and is drawn by {@link #extractRenderState}. */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /**
     * The drawn widgets as Fabric's {@code Screens.getWidgets} hands them out (the real Fabric adds this view to Screen by
     * mixin): adding a widget here adds it to the children too, removing one removes it from both.
     */
    public List<AbstractWidget> fabricWidgets() {
        return new AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return renderables.get(index);
            }

            @Override
            public int size() {
                return renderables.size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                renderables.add(index, widget);
                children.add(widget);
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = renderables.remove(index);
                children.remove(widget);
                return widget;
            }
        };
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void clearFocus() {
        setFocused(null);
    }

    /** Escape closes the screen when {@link #shouldCloseOnEsc()}; other keys go to the focused child. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void tick() {
    }

    /** Called when the screen becomes the open screen, before init. */
    public void added() {
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }

    /** The menu background: nothing to draw here. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Draws the widgets added with {@link #addRenderableWidget}. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** The title centred at this height, as the vanilla menus draw it. */
    protected void drawCenteredTitle(GuiGraphicsExtractor g, int y) {
        g.text(font, title.getString(), (width - font.width(title)) / 2, y, 0xFFFFFFFF, true);
    }
}
