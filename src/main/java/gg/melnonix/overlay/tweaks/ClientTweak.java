package gg.melnonix.overlay.tweaks;

/**
 * A tweak the player opted into. It attaches itself in {@link #install} and runs its work through a
 * {@link TweakGuard}, so an error stops the tweak instead of the game.
 */
public interface ClientTweak {

    /** The lowercase id the operator writes in the tweak list. */
    String id();

    /** Attaches the tweak to the running game; a throw retires it instead. */
    void install(TweakGuard guard);
}
