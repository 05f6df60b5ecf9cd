/*
 * Runs a linking flow without codes between the server, the launcher and the screen. onAsk tells
 * the server a request is pending and asks the launcher for a permit for the name. onOffer,
 * onClear or a tick after LAUNCHER_WAIT_MS ends that wait with an intent or a none reply.
 * Separately, a server question waits until takeQuestion finds the screen free for SETTLE_MS, and
 * then it is answered once through answer(). All state sits in plain fields without locking.
 */
package gg.melnonix.overlay.link;

import com.google.gson.JsonObject;

import gg.melnonix.overlay.bridge.Protocol;

public final class CodelessLink {
    static final long LAUNCHER_WAIT_MS = 10000L;

    /**
     * An offer must have more than three minutes left to be accepted.
     */
    static final long PERMIT_MARGIN_MS = 3 * 60 * 1000L;

    static final long SHOW_WAIT_MS = 30000L;

    static final long SETTLE_MS = 400L;

    private final Out out;

    private boolean asking;
    private long askedAt;
    private String askedName;

    private LinkMessages.Question waiting;
    private long waitingSince;

    private boolean free;
    private long freeSince;

    private LinkMessages.Question shown;

    public interface Out {
        void toServer(String json);

        void toLauncher(JsonObject message);
    }

    public CodelessLink(Out out) {
        this.out = out;
    }

    public void onAsk(long now, boolean projects, String name, boolean vouches) {
        // While a request is out, further asks are ignored and get no reply.
        if (!projects || asking) return;
        if (!vouches || name == null || name.isBlank()) {
            out.toServer(LinkMessages.none());
            return;
        }
        out.toServer(LinkMessages.pending());
        asking = true;
        askedAt = now;
        askedName = name;
        out.toLauncher(Protocol.linkWant(name));
    }

    public void onOffer(String nonce, String name, long expiresAtSeconds, long wallMs) {
        if (!asking) return;
        String asked = askedName;
        // The request is cleared before the checks, so a second offer is ignored.
        asking = false;
        askedName = null;
        // The expiry is in seconds and wallMs is in milliseconds; for example, an expiry of 1000 s
        // at 820000 ms leaves 180000 ms, exactly the margin, so the offer is rejected.
        long leftMs = expiresAtSeconds * 1000L - wallMs;
        boolean good = LinkMessages.nonce(nonce) && name != null && name.equalsIgnoreCase(asked)
                && leftMs > PERMIT_MARGIN_MS;
        out.toServer(good ? LinkMessages.intent(nonce) : LinkMessages.none());
    }

    public void onClear() {
        if (!asking) return;
        asking = false;
        askedName = null;
        out.toServer(LinkMessages.none());
    }

    public void onQuestion(long now, LinkMessages.Question question, boolean projects) {
        if (!projects || question == null) return;
        // Only one question is handled at a time; new ones are dropped while another is waiting or
        // shown.
        if (shown != null || waiting != null) return;
        waiting = question;
        waitingSince = now;
        // Clearing free restarts the settle timer for the new question.
        free = false;
    }

    public void tick(long now) {
        if (asking) {
            if (now - askedAt >= LAUNCHER_WAIT_MS) onClear();
        }
        // A question not shown within SHOW_WAIT_MS is dropped without any reply to the server.
        if (waiting != null && now - waitingSince >= SHOW_WAIT_MS) waiting = null;
    }

    public LinkMessages.Question takeQuestion(long now, boolean screenFree) {
        if (!screenFree) {
            free = false;
            return null;
        }
        if (!free) {
            free = true;
            freeSince = now;
        }
        // The screen has to stay free for a moment before the question is shown
        if (waiting == null || now - freeSince < SETTLE_MS) return null;
        // Once a question is shown, later questions are ignored until it is answered or dismissed.
        shown = waiting;
        waiting = null;
        return shown;
    }

    public void answer(LinkMessages.Question question, boolean yes) {
        // Compared by identity, so only the exact shown object is answered, and only once.
        if (question == null || question != shown) return;
        shown = null;
        out.toServer(LinkMessages.answer(question.token(), yes));
    }

    public void dismissed(LinkMessages.Question question) {
        // Dismissing sends nothing to the server.
        if (question != null && question == shown) shown = null;
    }

    public boolean waitingForScreen() {
        return waiting != null;
    }

    public LinkMessages.Question shown() {
        return shown;
    }

    /**
     * Resets all state without sending none.
     */
    public void onLeave() {
        asking = false;
        askedName = null;
        waiting = null;
        shown = null;
        free = false;
    }
}
