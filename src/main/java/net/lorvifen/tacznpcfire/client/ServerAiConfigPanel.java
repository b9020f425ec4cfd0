/*
 * Edits the server's AI feature policy in a two-column panel, with toggle and preset buttons on
 * the left and status and help rows on the right. refresh reads ServerAiClientState, asks the
 * server once for its policy, and reloads the local draft whenever the shared revision moves.
 * build and renderSummary share the same row and column arithmetic, so each summary row lines up
 * with its button. Buttons change only the draft, and save sends it only when the client knows the
 * policy and may edit it.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.Arrays;
import java.util.Locale;

import net.lorvifen.tacznpcfire.ServerAiPolicy;
import net.lorvifen.tacznpcfire.network.ServerAiPackets;
import net.lorvifen.warfare.api.client.DwConfigPanel;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public final class ServerAiConfigPanel implements DwConfigPanel {
    private static final int COLUMN_GAP = 18;
    private static final int FEATURE_ROW_STEP = 22;
    private static final int STATUS_DESCRIPTION_GAP = 10;
    private static final int SUMMARY_PADDING = 10;
    private static final int SUMMARY_MIN_WIDTH = 220;

    /**
     * Local edits not yet sent; refresh replaces them with the shared policy whenever it sees a
     * new revision, which drops unsaved toggles.
     */
    private ServerAiPolicy draft = ServerAiPolicy.BASIC;
    /**
     * Starts at -1 so the first refresh copies the shared policy, since the shared counter begins
     * at zero and only grows.
     */
    private long revision = -1;
    private boolean requested;
    private int contentHeight;

    @Override
    public boolean refresh() {
        ServerAiClientState.checkConnection();
        if (!requested && ServerAiClientState.connected()) {
            requested = true;
            ServerAiPackets.request();
        }
        // Returns false when nothing new arrived, and true when the draft was reloaded.
        if (revision == ServerAiClientState.revision) {
            return false;
        }
        revision = ServerAiClientState.revision;
        draft = ServerAiClientState.policy;
        return true;
    }

    @Override
    public void build(int x, int y, int width, Buttons buttons, Runnable rebuild) {
        // Because refresh runs here, a rebuild after a toggle keeps the edited draft unless the
        // server state changed in between.
        refresh();
        class_327 font = class_310.method_1551().field_1772;
        int required = requiredButtonWidth(font);
        int buttonWidth = buttonColumnWidth(width, required);
        int index = 0;
        for (ServerAiPolicy.Feature feature : visibleFeatures()) {
            boolean allowed = draft.allows(feature);
            String suffix = ": " + class_1074.method_4662(allowed
                    ? "screen.tacznpcfire.server_ai.on"
                    : "screen.tacznpcfire.server_ai.off");
            String label = class_1074.method_4662(feature.labelKey()) + suffix;
            // The action captures allowed from this build, so it flips the state shown and then
            // rebuilds to relabel every button.
            class_4185 button = buttons.add(x, featureRowY(y, index), buttonWidth, label, () -> {
                draft = draft.with(feature, !allowed);
                rebuild.run();
            });
            // Toggles work only once the policy is known and editable, and the suppression fire
            // toggle also needs combat memory allowed in the draft.
            button.field_22763 = ServerAiClientState.known && ServerAiClientState.editable
                    && (feature != ServerAiPolicy.Feature.SUPPRESSION_FIRE
                    || draft.allows(ServerAiPolicy.Feature.COMBAT_MEMORY));
            index++;
        }
        int presetsY = presetsY(y);
        class_4185 basic = buttons.add(x, presetsY, buttonWidth,
                class_1074.method_4662("screen.tacznpcfire.server_ai.basic"),
                () -> {
                    draft = ServerAiPolicy.BASIC;
                    rebuild.run();
                });
        class_4185 full = buttons.add(x, presetsY + FEATURE_ROW_STEP, buttonWidth,
                class_1074.method_4662("screen.tacznpcfire.server_ai.full"),
                () -> {
                    draft = ServerAiPolicy.FULL;
                    rebuild.run();
                });
        basic.field_22763 = full.field_22763 = ServerAiClientState.known && ServerAiClientState.editable;
        // Spans the feature rows, the gap and both preset rows: with N visible features this is
        // 22N + 8 + 22 + 20 = 22N + 50.
        contentHeight = presetsY - y + FEATURE_ROW_STEP + 20;
    }

    /**
     * VEHICLE_AI is filtered out, so build, width sizing, the summary and row positions all skip
     * it.
     */
    public static ServerAiPolicy.Feature[] visibleFeatures() {
        return Arrays.stream(ServerAiPolicy.Feature.values())
                .filter(feature -> feature != ServerAiPolicy.Feature.VEHICLE_AI)
                .toArray(ServerAiPolicy.Feature[]::new);
    }

    /**
     * Finds the widest label any visible feature row can show in either the on or off state, or
     * either preset, plus 12.
     */
    private static int requiredButtonWidth(class_327 font) {
        int required = 0;
        for (ServerAiPolicy.Feature feature : visibleFeatures()) {
            for (String state : new String[]{"on", "off"}) {
                required = Math.max(required, font.method_1727(
                        class_1074.method_4662(feature.labelKey()) + ": "
                                + class_1074.method_4662("screen.tacznpcfire.server_ai." + state)) + 12);
            }
        }
        required = Math.max(required,
                font.method_1727(class_1074.method_4662("screen.tacznpcfire.server_ai.basic")) + 12);
        required = Math.max(required,
                font.method_1727(class_1074.method_4662("screen.tacznpcfire.server_ai.full")) + 12);
        return required;
    }

    /**
     * Draws one status and help row beside each feature button and one beside each preset, using
     * the same column and row math as build so they align.
     */
    public void renderSummary(class_332 graphics, class_327 font, int x, int y, int width) {
        int buttonWidth = buttonColumnWidth(width, requiredButtonWidth(font));
        int summaryX = x + buttonWidth + COLUMN_GAP;
        int summaryWidth = Math.max(1, width - buttonWidth - COLUMN_GAP);
        int index = 0;
        for (ServerAiPolicy.Feature feature : visibleFeatures()) {
            int rowY = featureRowY(y, index++);
            // Suppression fire shows as disabled, in amber, with dependency help whenever combat
            // memory is off in the draft, whatever its own bit says.
            boolean dependencyLocked = feature == ServerAiPolicy.Feature.SUPPRESSION_FIRE
                    && !draft.allows(ServerAiPolicy.Feature.COMBAT_MEMORY);
            boolean allowed = draft.allows(feature);
            String stateKey = dependencyLocked
                    ? "screen.tacznpcfire.server_ai.row.disabled"
                    : allowed ? "screen.tacznpcfire.server_ai.row.enabled"
                    : "screen.tacznpcfire.server_ai.row.disabled";
            int stateColor = dependencyLocked ? 0xFFFFC56B : allowed
                    ? 0xFF8FD49A
                    : 0xFFE58A8A;
            // The help key comes from the feature's enum name in lower case, with .dependency
            // appended when the row is dependency-locked.
            String helpKey = "screen.tacznpcfire.server_ai.help." + feature.name().toLowerCase(Locale.ROOT);
            if (dependencyLocked) {
                helpKey += ".dependency";
            }
            drawStatusRow(graphics, font, summaryX, rowY, summaryWidth,
                    class_1074.method_4662(stateKey), stateColor,
                    class_1074.method_4662(helpKey), 0xFFC9DEFF);
        }
        int presetsY = presetsY(y);
        drawStatusRow(graphics, font, summaryX, presetsY, summaryWidth,
                class_1074.method_4662("screen.tacznpcfire.server_ai.row.preset"),
                0xFFC9DEFF,
                class_1074.method_4662("screen.tacznpcfire.server_ai.preset.basic.effect"),
                0xFFE8EEF8);
        drawStatusRow(graphics, font, summaryX, presetsY + FEATURE_ROW_STEP, summaryWidth,
                class_1074.method_4662("screen.tacznpcfire.server_ai.row.preset"),
                0xFFC9DEFF,
                class_1074.method_4662("screen.tacznpcfire.server_ai.preset.full.effect"),
                0xFFE8EEF8);
    }

    @Override
    public void render(class_332 graphics, class_327 font, int x, int y, int width) {
        renderSummary(graphics, font, x, y, width);
    }

    private static void drawStatusRow(class_332 graphics, class_327 font, int x, int y, int width,
                                      String statusText, int statusColor, String descriptionText, int descriptionColor) {
        // Splits the summary width into a status panel and a description panel, each 20 high, with
        // text drawn 10 in and 6 down.
        int statusWidth = statusColumnWidth(width);
        int descriptionX = x + statusWidth + STATUS_DESCRIPTION_GAP;
        int descriptionWidth = Math.max(1, width - statusWidth - STATUS_DESCRIPTION_GAP);
        TaczNpcFireUiTheme.drawPanel(graphics, x, y, statusWidth, 20);
        graphics.method_51433(font, statusText, x + SUMMARY_PADDING, y + 6, statusColor, false);
        TaczNpcFireUiTheme.drawPanel(graphics, descriptionX, y, descriptionWidth, 20);
        graphics.method_51433(font, descriptionText,
                descriptionX + SUMMARY_PADDING, y + 6, descriptionColor, false);
    }

    /**
     * Keeps at least 220 for the summary column. Width 500 with required 150 gives a maximum of
     * 262 and a preferred width of max(150, 215) = 215, so 215. At width 300 the maximum is 62, so
     * buttons shrink below their required width.
     */
    public static int buttonColumnWidth(int width, int requiredWidth) {
        int maximum = Math.max(1, width - COLUMN_GAP - SUMMARY_MIN_WIDTH);
        int preferred = Math.max(requiredWidth, Math.max(190, width * 43 / 100));
        return Math.min(preferred, maximum);
    }

    public static int summaryColumnX(int x, int width, int requiredWidth) {
        return x + buttonColumnWidth(width, requiredWidth) + COLUMN_GAP;
    }

    public static int statusColumnWidth(int combinedWidth) {
        // Clamps 28 percent of the width to the range 104 to 132: a width of 400 gives 112, and
        // 600 gives 132.
        return Math.min(132, Math.max(104, combinedWidth * 28 / 100));
    }

    public static int descriptionColumnX(int summaryX, int combinedWidth) {
        return summaryX + statusColumnWidth(combinedWidth) + STATUS_DESCRIPTION_GAP;
    }

    public static int featureRowY(int y, int index) {
        return y + index * FEATURE_ROW_STEP;
    }

    public static int presetsY(int y) {
        return y + visibleFeatures().length * FEATURE_ROW_STEP + 8;
    }

    @Override
    public int contentHeight() {
        return contentHeight;
    }

    @Override
    public void save() {
        // Does nothing when disconnected, still loading or read-only, so the draft is sent only
        // when the server allowed edits.
        if (ServerAiClientState.connected() && ServerAiClientState.known && ServerAiClientState.editable) {
            ServerAiPackets.save(draft);
        }
    }

    @Override
    public String status() {
        // Picks the message for the first unmet condition: not connected, not yet known, not
        // editable, and otherwise the normal notice.
        return class_1074.method_4662(!ServerAiClientState.connected() ? "screen.tacznpcfire.server_ai.connect"
                : !ServerAiClientState.known ? "screen.tacznpcfire.server_ai.loading"
                : !ServerAiClientState.editable ? "screen.tacznpcfire.server_ai.read_only"
                : "screen.tacznpcfire.server_ai.notice");
    }

    /**
     * Lets the host add a button and returns it, so build can set its active flag.
     */
    public interface Buttons {
        class_4185 add(int x, int y, int width, String label, Runnable action);
    }
}
