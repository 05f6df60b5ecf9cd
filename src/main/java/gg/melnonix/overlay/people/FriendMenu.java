package gg.melnonix.overlay.people;

import gg.melnonix.overlay.voice.VoiceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The right-click menu on a friend, as one plan built from one {@link Input}: which rows
 *  are offered, in what order, and which of them are greyed out ({@link Row#disabled()}).
 *
 *  Whether an action asks for confirmation before it runs is decided by the action itself
 *  ({@link Action#asks}). */
public final class FriendMenu {
    /** Every action a row can take. */
    public enum Action {
        JOIN, INVITE, WORLD_INVITE, MESSAGE, DISCORD, ADD_FRIEND, FAVORITE, ALERT, MOVE,
        CREW_INVITE, MAKE_MODERATOR, UNMAKE_MODERATOR, MAKE_FOUNDER, REMOVE_MEMBER, REMOVE_FROM_WORLD,
        UNFRIEND, BLOCK, REPORT,
        /** The friend's volume on the call; opens a submenu. */
        VOLUME, MUTE_FOR_ME, VOICE_MUTE, VOICE_UNMUTE, VOICE_KICK, VOICE_MOD, VOICE_UNMOD,
        /** Call the friend. */
        CALL,
        /** Invite the friend onto the call. */
        CALL_INVITE,
        ACCEPT_REQUEST, DECLINE_REQUEST, CANCEL_REQUEST,
        /** Your own status. */
        STATUS_ONLINE, STATUS_DND, STATUS_INVISIBLE;

        /** Whether this action asks for confirmation before it runs. */
        public boolean asks() {
            // Only these seven actions ask for confirmation. Every other action, CALL_INVITE
            // included, runs at once.
            return this == MAKE_FOUNDER || this == REMOVE_MEMBER || this == REMOVE_FROM_WORLD
                    || this == UNFRIEND || this == BLOCK
                    || this == VOICE_KICK
                    || this == CALL;
        }

        /** Whether {@link #asks}' confirmation is shown as dangerous. */
        public boolean danger() { return this == BLOCK; }
    }

    /** One row in a plan.
     *
     *  {@code done} marks an action already taken (an invite sent), {@code on} a toggle that
     *  is set, {@code sub} a row that opens a submenu, and {@code accept} an add-friend row
     *  that answers a request of theirs. */
    public record Row(Action action, boolean disabled, boolean done, boolean on, boolean sub, boolean accept) {
        /**
         * Shorthand for a plain row that is not a set toggle, opens no submenu and accepts no
         * request.
         */
        public Row(Action action, boolean disabled, boolean done) { this(action, disabled, done, false, false, false); }
    }

    /** Where the friend stands against a team for a crew invite; {@link #best} picks among
     *  several. */
    public enum Team { NONE, INVITABLE, INVITED, FULL, MEMBER }

    /** State of the "Add friend" row: hidden, ready to send, sent, or answering their request. */
    public enum AddFriend { HIDDEN, READY, SENT, RECEIVED }

    /** What you may do in the crew being shown: {@code roles} whether moderator roles apply,
     *  {@code leader} whether you lead it, {@code moderator} whether the friend is a
     *  moderator, and {@code removable} whether the friend can be removed. */
    public record Crew(boolean roles, boolean leader, boolean moderator, boolean removable) {}

    /** What the call says about this friend (see {@link Input#voice}): the call offer,
     *  whether they are in the room, their mute states, whether they are a moderator, and
     *  which moderation actions you may take on them. */
    public record Voice(gg.melnonix.overlay.voice.VoiceState.Offer offer, boolean inRoom, boolean mutedForMe,
                        boolean mutedForAll, boolean moderator,
                        boolean canMute, boolean canKick, boolean canMod) {}

    /** The facts a menu is drawn from.
     *
     *  @param friend         they are your friend
     *  @param joinable       joining this friend's session would do something right now
     *  @param people         the people features are available at all
     *  @param online         they are online
     *  @param invite         invites are available at all
     *  @param inviteWaiting  an invite has already gone out to them
     *  @param world          where they stand against a world invite of ours (see {@link WorldInvites})
     *  @param guest          they are a guest in your world
     *  @param message        they can be messaged
     *  @param discord        the Discord row is offered
     *  @param people2        the extended people rows (add friend, favourite, alert, ...) are offered
     *  @param fav            they are a favourite
     *  @param alert          their changes make an alert
     *  @param categories     the player keeps categories at all
     *  @param team           where they stand for a crew invite
     *  @param teams          how many teams they could be invited to
     *  @param addFriend      state of the "Add friend" row
     *  @param crew           the crew being shown, or null
     *  @param voice          the call's offer and policy for them (see {@link Voice}); null
     *                        when there is no voice client behind the menu */
    public record Input(boolean friend, boolean joinable, boolean people, boolean online, boolean invite, boolean inviteWaiting,
                        WorldInvites.Offer world, boolean guest, boolean message, boolean discord,
                        boolean people2, boolean fav, boolean alert, boolean categories,
                        Team team, int teams, AddFriend addFriend, Crew crew, Voice voice) {
        /** Without a call. */
        public Input(boolean friend, boolean joinable, boolean people, boolean online, boolean invite, boolean inviteWaiting,
                     WorldInvites.Offer world, boolean guest, boolean message, boolean discord, boolean people2,
                     boolean fav, boolean alert, boolean categories, Team team, int teams, AddFriend addFriend, Crew crew) {
            this(friend, joinable, people, online, invite, inviteWaiting, world, guest, message, discord,
                    people2, fav, alert, categories, team, teams, addFriend, crew, null);
        }

        /** A friend with only the basic rows: no extended rows, team, crew or call. */
        public Input(boolean joinable, boolean people, boolean online, boolean invite, boolean inviteWaiting,
                     WorldInvites.Offer world, boolean guest, boolean message, boolean discord) {
            // Friend is fixed to true and people2 to false. With people set, this still yields
            // Unfriend, Block and Report, but never Favourite, Alert, Move or Crew invite.
            this(true, joinable, people, online, invite, inviteWaiting, world, guest, message, discord,
                    false, false, false, false, Team.NONE, 0, AddFriend.HIDDEN, null, null);
        }

        /** Without a crew or a call. */
        public Input(boolean friend, boolean joinable, boolean people, boolean online, boolean invite, boolean inviteWaiting,
                     WorldInvites.Offer world, boolean guest, boolean message, boolean discord, boolean people2,
                     boolean fav, boolean alert, boolean categories, Team team, int teams, AddFriend addFriend) {
            this(friend, joinable, people, online, invite, inviteWaiting, world, guest, message, discord,
                    people2, fav, alert, categories, team, teams, addFriend, null, null);
        }

        /**
         * Copies every other field and swaps only the call. Passing null drops all call rows.
         */
        public Input withVoice(Voice next) {
            return new Input(friend, joinable, people, online, invite, inviteWaiting, world, guest,
                    message, discord, people2, fav, alert, categories, team, teams, addFriend, crew, next);
        }
    }

    private FriendMenu() {}

    /** The longest category name, in code points. */
    public static final int CATEGORY_NAME_MAX = 24;

    /** Turns typed input into a category name: runs of whitespace collapse to one space,
     *  the ends are trimmed, and the length is capped at {@link #CATEGORY_NAME_MAX}. */
    public static String cleanCategoryName(String typed) {
        String folded = (typed == null ? "" : typed).replaceAll("(?U)\\s+", " ").strip();
        // Counted and cut in code points so a surrogate pair is never split.
        int[] points = folded.codePoints().limit(CATEGORY_NAME_MAX).toArray();
        return new String(points, 0, points.length);
    }

    /** The menu's rows in draw order, separators (null) included, visible ones only. */
    public static List<Row> plan(Input in) {
        List<Row> out = new ArrayList<>();
        boolean launcher = in.people();
        // Rows greyed by !live need both the people features and presence. Rows greyed by
        // !in.online() look at presence alone.
        boolean live = launcher && in.online();
        boolean more = in.people2() && launcher;
        // A null world counts as NONE, so the plain invite row can still be offered.
        gg.melnonix.overlay.people.WorldInvites.Offer world = in.world() == null
                ? gg.melnonix.overlay.people.WorldInvites.Offer.NONE : in.world();
        // The call rows come first; without a voice client there are none.
        Voice voice = in.voice();
        if (voice != null) {
            // This person is in the room: volume and personal mute, then the moderation
            // actions you are allowed to take on them.
            if (voice.inRoom()) {
                // VOLUME opens a submenu. These rows and the moderation rows stay listed while the
                // friend is offline, only greyed.
                out.add(new Row(Action.VOLUME, !in.online(), false, false, true, false));
                out.add(new Row(Action.MUTE_FOR_ME, !in.online(), false, voice.mutedForMe(), false, false));
                // Separators are added unconditionally. tidy later drops doubled, leading and
                // trailing ones, so an empty group leaves no gap.
                out.add(null);
                // One row flips between mute and unmute by the current state, so both never show
                // together.
                if (voice.canMute()) out.add(new Row(voice.mutedForAll() ? Action.VOICE_UNMUTE : Action.VOICE_MUTE, !in.online(), false));
                if (voice.canKick()) out.add(new Row(Action.VOICE_KICK, !in.online(), false));
                if (voice.canMod()) out.add(new Row(voice.moderator() ? Action.VOICE_UNMOD : Action.VOICE_MOD, !in.online(), false));
                out.add(null);
            }
            // Calling or inviting onto the call is only offered for friends.
            if (in.friend()) {
                // A missing offer counts as NONE, which adds no call row.
                VoiceState.Offer offer = voice != null && voice.offer() != null
                        ? voice.offer() : VoiceState.Offer.NONE;
                switch (offer) {
                    case INVITE -> out.add(new Row(Action.CALL_INVITE, !in.online(), false));
                    // Already ringing: shown as done and greyed.
                    case RINGING -> out.add(new Row(Action.CALL_INVITE, true, true));
                    // A full call keeps the row visible and greyed, but not marked done.
                    case FULL -> out.add(new Row(Action.CALL_INVITE, true, false));
                    case CALL -> out.add(new Row(Action.CALL, !in.online(), false));
                    default -> {}
                }
            }
        }
        // Join is never greyed and needs neither friendship nor the people features.
        if (in.joinable()) out.add(new Row(Action.JOIN, false, false));
        if (in.friend()) {
            if (world != gg.melnonix.overlay.people.WorldInvites.Offer.NONE) {
                // Only INVITED marks the row done. FULL and AWAY grey it without marking it done.
                boolean invited = world == gg.melnonix.overlay.people.WorldInvites.Offer.INVITED;
                // A world invite replaces the plain invite; it is only live when they are
                // online and ready to be invited.
                out.add(new Row(Action.WORLD_INVITE, !in.online() || world != gg.melnonix.overlay.people.WorldInvites.Offer.READY, invited));
            } else if (launcher && in.invite()) {
                // A pending invite both greys the row and marks it done.
                out.add(new Row(Action.INVITE, !in.online() || in.inviteWaiting(), in.inviteWaiting()));
            }
            if (in.message()) out.add(new Row(Action.MESSAGE, false, false));
        }
        // Discord is offered for non-friends too. It greys only on presence.
        if (launcher && in.discord()) out.add(new Row(Action.DISCORD, !in.online(), false));
        AddFriend add = in.addFriend() == null ? AddFriend.HIDDEN : in.addFriend();
        if (!in.friend()) {
            // A non-friend gets the add-friend row only with the extended rows shown. A null state
            // counts as HIDDEN.
            if (more && add != AddFriend.HIDDEN) {
                boolean sent = add == AddFriend.SENT;
                // A sent request shows as done; a received one marks the row as accepting it.
                out.add(new Row(Action.ADD_FRIEND, !live || sent, sent, false, false, add == AddFriend.RECEIVED));
            }
        }
        out.add(null);
        if (in.friend() && more) {
            out.add(new Row(Action.FAVORITE, !in.online(), false, in.fav(), false, false));
            out.add(new Row(Action.ALERT, !in.online(), false, in.alert(), false, false));
            if (in.categories()) out.add(new Row(Action.MOVE, !live, false, false, true, false));
            // Several qualifying teams make the row a submenu; with one, it is live only
            // while they can still be invited to it.
            Team team = in.team() == null ? Team.NONE : in.team();
            // NONE and MEMBER hide the crew-invite row. A null team counts as NONE.
            if (team != Team.NONE && team != Team.MEMBER) {
                boolean list = in.teams() > 1;
                // With teams = 3, the row is a submenu and live whenever live is true, whatever
                // team says. With teams = 1 and team FULL, it is greyed and not done. With teams =
                // 1 and INVITED, it is greyed and done.
                boolean soft = !live || (!list && team != Team.INVITABLE);
                out.add(new Row(Action.CREW_INVITE, soft, !list && team == Team.INVITED, false, list, false));
            }
        }
        out.add(null);
        // Role actions for the crew being shown.
        Crew crew = in.crew();
        // Crew rows need the people features, but not friendship.
        if (crew != null && launcher) {
            // The moderator toggle needs both leadership and a crew where roles apply.
            if (crew.leader() && crew.roles()) out.add(new Row(crew.moderator() ? Action.UNMAKE_MODERATOR : Action.MAKE_MODERATOR, !live, false));
            // Founder handover is the leader's alone.
            if (crew.leader()) out.add(new Row(Action.MAKE_FOUNDER, !live, false));
            if (crew.removable()) out.add(new Row(Action.REMOVE_MEMBER, !live, false));
        }
        out.add(null);
        // Remove from world depends only on guest and presence, not on friendship or the people
        // features.
        if (in.guest()) out.add(new Row(Action.REMOVE_FROM_WORLD, !in.online(), false));
        out.add(null);
        if (in.friend() && launcher) out.add(new Row(Action.UNFRIEND, !live, false));
        // Block and report stay available for non-friends shown with the extended rows.
        if (launcher && (in.friend() || more)) {
            out.add(new Row(Action.BLOCK, !live, false));
            out.add(new Row(Action.REPORT, !live, false));
        }
        // The returned list cannot be modified by callers.
        return tidy(out);
    }

    /** Whether at least one row of a plan is enabled; separators don't count. */
    public static boolean anyEnabled(List<Row> plan) {
        // An empty plan, or one of separators only, gives false.
        for (Row row : plan) if (row != null && !row.disabled()) return true;
        return false;
    }

    /** The best-ranked team in the list: INVITABLE, then INVITED, FULL and MEMBER;
     *  NONE when the list is empty. */
    public static Team best(List<Team> places) {
        Team best = Team.NONE;
        for (Team place : places) {
            // The first real entry replaces NONE. Ties keep the earlier entry, and a list holding
            // only NONE gives NONE.
            if (best == Team.NONE || rank(place) < rank(best)) best = place;
        }
        return best;
    }

    private static int rank(Team team) {
        return switch (team) {
            // NONE ranks last, so any real place beats it.
            case NONE -> 4;
            case INVITABLE -> 0;
            case INVITED -> 1;
            case FULL -> 2;
            case MEMBER -> 3;
        };
    }

    /** No two separators in a row, none leading, none trailing. */
    static List<Row> tidy(List<Row> plan) {
        List<Row> out = new ArrayList<>(plan.size());
        for (Row row : plan) {
            // Example: [null, A, null, null, B, null] becomes [A, null, B]. The trailing separator
            // is dropped below.
            if (row == null && (out.isEmpty() || out.get(out.size() - 1) == null)) continue;
            out.add(row);
        }
        if (!out.isEmpty() && out.get(out.size() - 1) == null) out.remove(out.size() - 1);
        return Collections.unmodifiableList(out);
    }
}
