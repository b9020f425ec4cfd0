/*
 * Draws the vehicle crew tab of a configuration screen and the NPC source picker that opens over
 * it. renderCrew frames three sections from SuperbVehicleCrewUiLayout, then shows a loading line,
 * a no-seats note or the seat map, followed by the detail panel for the selected seat and an
 * optional status line. The map and the flyout read shared state: crewSnapshot, crewMapZoom,
 * selectedCrewSeat, crewSourceKind and crewSourceScroll. Seat positions come from
 * SuperbVehiclePreviewRenderer and are passed to both the projection and the marker layout, so
 * markers and model share one coordinate mapping.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.List;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleCrewSnapshot;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleNpcSourceOption;
import net.lorvifen.tacznpcfire.compat.superbwarfare.SuperbVehicleSeatSnapshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class SuperbVehicleAiConfigScreen extends Screen {
    /**
     * Id of the vehicle entity; the preview renderer uses it both to resolve seat world points and
     * to draw the model.
     */
    private final int entityId;

    /**
     * Starts empty, so the tab shows the no-seats or loading text until a snapshot with seats is
     * assigned.
     */
    private SuperbVehicleCrewSnapshot crewSnapshot = SuperbVehicleCrewSnapshot.empty();
    /**
     * Default filter for the source flyout; it also decides which of the two filter buttons is
     * drawn as active.
     */
    private SuperbVehicleNpcSourceOption.Kind crewSourceKind = SuperbVehicleNpcSourceOption.Kind.JSON_CLONE;
    /**
     * -1 until a seat is chosen. Markers compare it with seatIndex to draw the selection halo, and
     * the flyout title shows it plus one.
     */
    private int selectedCrewSeat = -1;
    /**
     * Scale factor for the seat map; the zoom label prints it as a rounded percentage, so 1.0
     * reads as 100.
     */
    private double crewMapZoom = 1.0D;
    /**
     * Only matters while the snapshot has no seats. Once seats exist, the map is drawn even if a
     * load is still pending.
     */
    private boolean crewLoading;
    /**
     * Index of the first visible source row. renderCrewSourceFlyout clamps it on every frame, so a
     * value set out of range elsewhere is corrected before it is used.
     */
    private int crewSourceScroll;
    /**
     * May be null; the flyout skips drawing it in that case.
     */
    private EditBox crewSourceSearchBox;
    /**
     * A blank string hides the status line entirely; crewStatusColor is the ARGB color used when
     * it is shown.
     */
    private String crewStatus = "";
    private int crewStatusColor = 0xFFC9DEFF;
    private void renderCrew(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs before anything reads crewLoading or the snapshot, so this frame's state is settled
        // before drawing.
        updateCrewRequestTimeout();
        SuperbVehicleCrewUiLayout.Layout layout = crewLayout();
        TaczNpcFireUiTheme.drawSection(
                graphics,
                f_96547_,
                layout.section().x(),
                layout.section().y(),
                layout.section().width(),
                layout.section().height(),
                tr("screen.tacznpcfire.vehicle_crew.section")
        );
        TaczNpcFireUiTheme.drawInsetSection(
                graphics,
                f_96547_,
                layout.map().x(),
                layout.map().y(),
                layout.map().width(),
                layout.map().height(),
                tr("screen.tacznpcfire.vehicle_crew.map_top")
        );
        TaczNpcFireUiTheme.drawInsetSection(
                graphics,
                f_96547_,
                layout.detail().x(),
                layout.detail().y(),
                layout.detail().width(),
                layout.detail().height(),
                tr("screen.tacznpcfire.vehicle_crew.details")
        );

        // The loading text wins only while there are no seats; an empty snapshot that is not
        // loading falls through to the wrapped no-seats note.
        if (crewLoading && crewSnapshot.seats().isEmpty()) {
            graphics.m_280056_(
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.loading"),
                    layout.map().x() + 14,
                    layout.map().y() + 34,
                    0xFFC9DEFF,
                    false
            );
        } else if (crewSnapshot.seats().isEmpty()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.no_seats"),
                    layout.map().x() + 14,
                    layout.map().y() + 34,
                    layout.map().width() - 28,
                    0xFFC9DEFF,
                    3
            );
        } else {
            renderCrewMap(graphics, layout.map(), mouseX, mouseY, partialTick);
        }

        renderCrewDetails(graphics, layout.detail());

        // The status sits 188 px in from each side of the section, so its width is the section
        // width minus 376. For a 600 px section that leaves 224 px, and the text is limited to one
        // line.
        if (!crewStatus.isBlank()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    crewStatus,
                    layout.section().x() + 188,
                    layout.section().y() + 6,
                    layout.section().width() - 376,
                    crewStatusColor,
                    1
            );
        }
    }

    private void renderCrewMap(
            GuiGraphics graphics,
            SuperbVehicleCrewUiLayout.Bounds bounds,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // Seat points are resolved once per frame and reused for both the projection and the
        // markers, so markers line up with the rendered model.
        List<SuperbVehicleSeatWorldPoint> worldPoints = SuperbVehiclePreviewRenderer.resolveSeatPoints(entityId, crewSnapshot);
        SuperbVehicleCrewUiLayout.Projection projection =
                SuperbVehicleCrewUiLayout.projection(bounds, crewSnapshot, worldPoints, crewMapZoom);
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        graphics.m_280509_(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0xFF18212A);
        // The return value tells whether a model was drawn; when it is false, a projected bounding
        // box is drawn instead.
        boolean renderedModel =
                SuperbVehiclePreviewRenderer.render(graphics, entityId, projection, partialTick, renderScale());
        // The state opened here stays open until after the marker loop. The 300 on the third axis
        // places the fallback body, tint, indicator and markers in front of the model drawn just
        // before.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 300.0D);
        if (!renderedModel) {
            renderCrewFallbackBody(graphics, projection);
        }
        // A translucent wash (alpha 0x70) over the whole viewport, drawn after the model or
        // fallback body so markers stand out against it.
        graphics.m_280509_(viewport.x(), viewport.y(), viewport.right(), viewport.bottom(), 0x70101820);

        renderCrewFrontIndicator(graphics, projection);
        List<SuperbVehicleCrewUiLayout.Marker> markers =
                SuperbVehicleCrewUiLayout.markers(projection, crewSnapshot, worldPoints);
        // The first pass draws leader lines and anchor dots only for displaced markers. It runs
        // before the squares so each square covers its line's end.
        for (SuperbVehicleCrewUiLayout.Marker marker : markers) {
            if (!marker.displaced()) {
                continue;
            }
            drawCrewLeaderLine(
                    graphics,
                    marker.anchorX(),
                    marker.anchorY(),
                    marker.centerX(),
                    marker.centerY(),
                    0xFFEDF4F8
            );
            // The anchor dot is a 5x5 dark square with a 3x3 white square centered on the same
            // anchor point.
            graphics.m_280509_(
                    marker.anchorX() - 2,
                    marker.anchorY() - 2,
                    marker.anchorX() + 3,
                    marker.anchorY() + 3,
                    0xFF0A0E12
            );
            graphics.m_280509_(
                    marker.anchorX() - 1,
                    marker.anchorY() - 1,
                    marker.anchorX() + 2,
                    marker.anchorY() + 2,
                    0xFFFFFFFF
            );
        }
        // Holds the last marker under the mouse. If markers overlap, the later one in the list
        // wins the tooltip.
        SuperbVehicleSeatSnapshot hovered = null;
        for (SuperbVehicleCrewUiLayout.Marker marker : markers) {
            // A marker whose seat index no longer resolves in the snapshot is skipped.
            SuperbVehicleSeatSnapshot seat = crewSeat(marker.seatIndex());
            if (seat == null) {
                continue;
            }
            boolean selected = seat.seatIndex() == selectedCrewSeat;
            boolean isHovered = marker.contains(mouseX, mouseY);
            // Green marks an empty seat, blue a seat held by a custom NPC occupant, and red any
            // other occupant.
            int fill = !seat.occupied()
                    ? 0xFF2E9251
                    : seat.customNpcOccupant()
                    ? 0xFF267DB8
                    : 0xFFAE4650;
            // Selection takes precedence over hover for the border color.
            int border = selected
                    ? 0xFFA7FF70
                    : isHovered
                    ? 0xFFFFFFFF
                    : 0xFFD7E1E8;
            // A selected marker gets a dark square 4 px larger on each side, with an outline 3 px
            // out, drawn under the normal frame.
            if (selected) {
                graphics.m_280509_(
                        marker.x() - 4,
                        marker.y() - 4,
                        marker.x() + marker.size() + 4,
                        marker.y() + marker.size() + 4,
                        0xFF10161B
                );
                graphics.m_280637_(
                        marker.x() - 3,
                        marker.y() - 3,
                        marker.size() + 6,
                        marker.size() + 6,
                        0xFFA7FF70
                );
            }
            // Every marker is then layered from the outside in: a dark frame 2 px out, the border
            // 1 px out, then the fill at the marker's own size.
            graphics.m_280509_(
                    marker.x() - 2,
                    marker.y() - 2,
                    marker.x() + marker.size() + 2,
                    marker.y() + marker.size() + 2,
                    0xFF080C10
            );
            graphics.m_280637_(
                    marker.x() - 1,
                    marker.y() - 1,
                    marker.size() + 2,
                    marker.size() + 2,
                    border
            );
            graphics.m_280509_(
                    marker.x(),
                    marker.y(),
                    marker.x() + marker.size(),
                    marker.y() + marker.size(),
                    fill
            );
            // Labels are one-based. Centering subtracts the text width from the marker size and
            // halves it: a 24 px marker with a 6 px label starts the label 9 px in.
            String label = Integer.toString(seat.seatIndex() + 1);
            int labelX = marker.x() + (marker.size() - f_96547_.m_92895_(label)) / 2;
            graphics.m_280056_(f_96547_, label, labelX, marker.y() + 8, 0xFFFFFFFF, true);
            if (isHovered) {
                hovered = seat;
            }
        }
        // Closes the state opened before the overlay, so the zoom label and tooltip are drawn
        // without that depth offset.
        graphics.m_280168_().m_85849_();

        // Zoom is shown as a whole percentage; for example, 1.25 becomes 125.
        String zoomLabel = tr("screen.tacznpcfire.vehicle_crew.zoom", Math.round(crewMapZoom * 100.0D));
        graphics.m_280056_(
                f_96547_,
                zoomLabel,
                bounds.right() - 10 - f_96547_.m_92895_(zoomLabel),
                bounds.y() + 9,
                0xFFC9DEFF,
                false
        );

        // The tooltip is drawn last, bounded by the editor size, so it appears above every marker.
        if (hovered != null) {
            String status = tr("screen.tacznpcfire.vehicle_crew.state") + ": "
                    + tr(hovered.occupied() ? "screen.tacznpcfire.vehicle_crew.occupied" : "screen.tacznpcfire.vehicle_crew.empty");
            String text = tr("screen.tacznpcfire.vehicle_crew.seat", hovered.seatIndex() + 1)
                    + " | " + tr("screen.tacznpcfire.vehicle_crew.role") + ": " + crewSeatRole(hovered)
                    + " | " + status;
            // The occupant part is appended only when the seat is occupied and the name is not
            // blank.
            if (hovered.occupied() && !hovered.occupantName().isBlank()) {
                text += " | " + tr("screen.tacznpcfire.vehicle_crew.occupant") + ": " + hovered.occupantName();
            }
            TaczNpcFireUiTheme.drawTextTooltip(graphics, f_96547_, text, mouseX, mouseY, editorWidth(), editorHeight());
        }
    }
    private void renderCrewFallbackBody(GuiGraphics graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        // The corners are projected per axis. X comes from the min and max corners, and Y from the
        // pairs (minX, maxY, maxZ) and (maxX, minY, minZ). Min and abs then normalize any flipped
        // axis.
        int x1 = (int) Math.round(projection.screenX(crewSnapshot.minX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int x2 = (int) Math.round(projection.screenX(crewSnapshot.maxX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int y1 = (int) Math.round(projection.screenY(crewSnapshot.minX(), crewSnapshot.maxY(), crewSnapshot.maxZ()));
        int y2 = (int) Math.round(projection.screenY(crewSnapshot.maxX(), crewSnapshot.minY(), crewSnapshot.minZ()));
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        // Width and height are forced to at least 1, so a flat or zero-size box still leaves a
        // visible mark.
        int width = Math.max(1, Math.abs(x2 - x1));
        int height = Math.max(1, Math.abs(y2 - y1));
        graphics.m_280509_(
                minX,
                minY,
                minX + width,
                minY + height,
                0x80526270
        );
        graphics.m_280637_(
                minX,
                minY,
                width,
                height,
                0x665F6B7A
        );
    }

    /**
     * Draws a short upward marker at the top center of the viewport: a 3 px stem 7 px tall and a 7
     * px crossbar 2 px tall. The centered title sits 9 px below the marker's top.
     */
    private void renderCrewFrontIndicator(GuiGraphics graphics, SuperbVehicleCrewUiLayout.Projection projection) {
        SuperbVehicleCrewUiLayout.Bounds viewport = projection.viewport();
        String title = tr("screen.tacznpcfire.vehicle_crew.front");
        int titleX = viewport.x() + (viewport.width() - f_96547_.m_92895_(title)) / 2;
        int centerX = viewport.x() + viewport.width() / 2;
        int y = viewport.y() + 4;
        graphics.m_280509_(centerX - 1, y, centerX + 2, y + 7, 0xFFFFFFFF);
        graphics.m_280509_(centerX - 3, y, centerX + 4, y + 2, 0xFFFFFFFF);
        graphics.m_280056_(f_96547_, title, titleX, y + 9, 0xFFFFFFFF, true);
    }

    /**
     * The line is L-shaped: horizontal along the start's y, then vertical at the end's x. The dark
     * 3 px pass runs first, and the 1 px colored pass over it leaves a dark outline on both sides.
     */
    private static void drawCrewLeaderLine(
            GuiGraphics graphics,
            int startX,
            int startY,
            int endX,
            int endY,
            int color
    ) {
        drawCrewLineSegment(graphics, startX, startY, endX, startY, 0xFF080C10, 3);
        drawCrewLineSegment(graphics, endX, startY, endX, endY, 0xFF080C10, 3);
        drawCrewLineSegment(graphics, startX, startY, endX, startY, color, 1);
        drawCrewLineSegment(graphics, endX, startY, endX, endY, color, 1);
    }

    private static void drawCrewLineSegment(
            GuiGraphics graphics,
            int startX,
            int startY,
            int endX,
            int endY,
            int color,
            int thickness
    ) {
        // Half the thickness (integer) centers the stroke: thickness 3 gives inset 1, covering
        // offsets -1 to +1, and thickness 1 gives inset 0. The +1 on the far end makes the end
        // point inclusive.
        int inset = thickness / 2;
        if (startY == endY) {
            graphics.m_280509_(
                    Math.min(startX, endX),
                    startY - inset,
                    Math.max(startX, endX) + 1,
                    startY - inset + thickness,
                    color
            );
            return;
        }
        // Any segment whose y values differ is drawn as vertical at startX. drawCrewLeaderLine
        // passes only axis-aligned segments.
        graphics.m_280509_(
                startX - inset,
                Math.min(startY, endY),
                startX - inset + thickness,
                Math.max(startY, endY) + 1,
                color
        );
    }

    /**
     * Content is laid out top-down from a running y that advances by fixed steps sized to each
     * entry's line count.
     */
    private void renderCrewDetails(GuiGraphics graphics, SuperbVehicleCrewUiLayout.Bounds bounds) {
        SuperbVehicleSeatSnapshot seat = selectedCrewSeat();
        int x = bounds.x() + 10;
        int y = bounds.y() + 28;
        int width = bounds.width() - 20;

        // With no resolved seat, only a hint of up to four lines is shown, and the method returns.
        if (seat == null) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.select_hint"),
                    x,
                    y,
                    width,
                    0xFFC9DEFF,
                    4
            );
            return;
        }

        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.seat", seat.seatIndex() + 1),
                0xFFA7FF70
        );
        y += 20;
        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.role") + ": " + crewSeatRole(seat),
                0xFFE8EEF8
        );
        y += 18;
        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.position", number(seat.localX()), number(seat.localY()), number(seat.localZ())),
                0xFFC9DEFF
        );
        y += 22;

        // State text is amber when the seat is occupied and green when it is empty.
        String state = seat.occupied()
                ? tr("screen.tacznpcfire.vehicle_crew.occupied")
                : tr("screen.tacznpcfire.vehicle_crew.empty");
        drawBoundedText(
                graphics,
                x,
                y,
                width,
                tr("screen.tacznpcfire.vehicle_crew.state") + ": " + state,
                seat.occupied() ? 0xFFFFC76E : 0xFF7DFF8E
        );
        y += 18;

        // An empty seat shows an assignment hint of up to three lines and reserves 34 px for it.
        if (!seat.occupied()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.assign_hint"),
                    x,
                    y,
                    width,
                    0xFFC9DEFF,
                    3
            );
            y += 34;
        } else {
            drawBoundedText(
                    graphics,
                    x,
                    y,
                    width,
                    tr("screen.tacznpcfire.vehicle_crew.occupant") + ": " + seat.occupantName(),
                    0xFFE8EEF8
            );
            y += 18;
            // An occupant that is not a custom NPC gets a two-line note and 26 px of space.
            if (!seat.customNpcOccupant()) {
                TaczNpcFireUiTheme.drawWrappedText(
                        graphics,
                        f_96547_,
                        tr("screen.tacznpcfire.vehicle_crew.occupant_locked"),
                        x,
                        y,
                        width,
                        0xFFC9DEFF,
                        2
                );
                y += 26;
            }
        }

        // Each seat flag adds one 18 px amber line, so later lines shift down only when a flag is
        // set.
        if (seat.hidePassenger()) {
            drawBoundedText(
                    graphics,
                    x,
                    y,
                    width,
                    tr("screen.tacznpcfire.vehicle_crew.hidden"),
                    0xFFFFC76E
            );
            y += 18;
        }

        if (seat.banHand()) {
            drawBoundedText(
                    graphics,
                    x,
                    y,
                    width,
                    tr("screen.tacznpcfire.vehicle_crew.ban_hand"),
                    0xFFFFC76E
            );
            y += 18;
        }

        // Weapons are wrapped to at most four lines. This is the last entry, so y is not advanced
        // afterwards.
        if (!seat.weapons().isEmpty()) {
            TaczNpcFireUiTheme.drawWrappedText(
                    graphics,
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.weapons") + ": " + String.join(", ", seat.weapons()),
                    x,
                    y,
                    width,
                    0xFFE8EEF8,
                    4
            );
        }
    }

    /**
     * The flyout is drawn in its own state with a 1600 offset on the third axis, which places it
     * in front of the crew tab and its 300-offset overlay.
     */
    private void renderCrewSourceFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SuperbVehicleCrewUiLayout.SourceFlyout layout =
                SuperbVehicleCrewUiLayout.sourceFlyout(editorWidth(), editorHeight());
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(0.0D, 0.0D, 1600.0D);
        // Darkens the whole editor area behind the panel.
        graphics.m_280509_(0, 0, editorWidth(), editorHeight(), 0xB0000000);
        TaczNpcFireUiTheme.drawPanel(
                graphics,
                layout.panel().x(),
                layout.panel().y(),
                layout.panel().width(),
                layout.panel().height()
        );
        graphics.m_280056_(
                f_96547_,
                tr("screen.tacznpcfire.vehicle_crew.sources", selectedCrewSeat + 1),
                layout.panel().x() + 14,
                layout.panel().y() + 14,
                0xFFA7FF70,
                false
        );

        // The final argument marks the filter that matches crewSourceKind as active; only one of
        // the two can be active at a time.
        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                f_96547_,
                layout.cloneFilter().x(),
                layout.cloneFilter().y(),
                layout.cloneFilter().width(),
                layout.cloneFilter().height(),
                tr("screen.tacznpcfire.vehicle_crew.source.clone"),
                layout.cloneFilter().contains(mouseX, mouseY),
                true,
                crewSourceKind == SuperbVehicleNpcSourceOption.Kind.JSON_CLONE
        );
        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                f_96547_,
                layout.soulstoneFilter().x(),
                layout.soulstoneFilter().y(),
                layout.soulstoneFilter().width(),
                layout.soulstoneFilter().height(),
                tr("screen.tacznpcfire.vehicle_crew.source.soulstone"),
                layout.soulstoneFilter().contains(mouseX, mouseY),
                true,
                crewSourceKind == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
        );
        graphics.m_280509_(
                layout.search().x(),
                layout.search().y(),
                layout.search().x() + layout.search().width(),
                layout.search().y() + layout.search().height(),
                0xFF20242C
        );
        if (crewSourceSearchBox != null) {
            crewSourceSearchBox.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        List<SuperbVehicleNpcSourceOption> options = filteredCrewSources();
        // Rows are 22 px tall, with at least one. A 200 px list shows 9 rows.
        int visibleRows = Math.max(1, layout.list().height() / 22);
        // Clamps the scroll to between 0 and options minus visible rows. With 15 options and 9
        // rows the maximum is 6. With fewer options than rows it is 0.
        crewSourceScroll = Math.max(0, Math.min(crewSourceScroll, Math.max(0, options.size() - visibleRows)));
        graphics.m_280509_(
                layout.list().x(),
                layout.list().y(),
                layout.list().x() + layout.list().width(),
                layout.list().y() + layout.list().height(),
                0xB5191F27
        );
        // The empty message is drawn over the list; the row loop below then stops on its first
        // pass.
        if (options.isEmpty()) {
            graphics.m_280056_(
                    f_96547_,
                    tr("screen.tacznpcfire.vehicle_crew.source.empty"),
                    layout.list().x() + 8,
                    layout.list().y() + 8,
                    0xFFC9DEFF,
                    false
            );
        }

        for (int row = 0; row < visibleRows; row++) {
            int index = crewSourceScroll + row;
            if (index >= options.size()) {
                break;
            }
            SuperbVehicleNpcSourceOption option = options.get(index);
            int rowY = layout.list().y() + row * 22;
            // The hover highlight is inset 1 px and stops 1 px short of the separator line.
            if (contains(layout.list().x(), rowY, layout.list().width(), 22, mouseX, mouseY)) {
                graphics.m_280509_(
                        layout.list().x() + 1,
                        rowY + 1,
                        layout.list().x() + layout.list().width() - 1,
                        rowY + 21,
                        0xFF2F3540
                );
            }
            // Soulstone entries show a one-based inventory slot; other kinds show their reference
            // string.
            String reference = option.kind() == SuperbVehicleNpcSourceOption.Kind.SOULSTONE
                    ? tr("screen.tacznpcfire.vehicle_crew.inventory_slot", option.inventorySlot() + 1)
                    : option.reference();
            drawBoundedText(
                    graphics,
                    layout.list().x() + 8,
                    rowY + 7,
                    layout.list().width() - 16,
                    option.displayName() + "  \u00b7  " + option.entityType() + "  \u00b7  " + reference,
                    0xFFE8EEF8
            );
            // A 1 px separator along the bottom of each row.
            graphics.m_280509_(
                    layout.list().x() + 1,
                    rowY + 21,
                    layout.list().x() + layout.list().width() - 1,
                    rowY + 22,
                    0x665F6B7A
            );
        }
        // The scroll bar appears only when the options overflow. It is 4 px wide and sits 5 px in
        // from the list's right edge.
        if (options.size() > visibleRows) {
            drawScrollBar(
                    graphics,
                    layout.list().x() + layout.list().width() - 5,
                    layout.list().y(),
                    4,
                    layout.list().height(),
                    crewSourceScroll,
                    options.size(),
                    visibleRows
            );
        }

        TaczNpcFireUiTheme.drawFlatButton(
                graphics,
                f_96547_,
                layout.close().x(),
                layout.close().y(),
                layout.close().width(),
                layout.close().height(),
                tr("screen.tacznpcfire.vehicle_crew.close"),
                layout.close().contains(mouseX, mouseY),
                true
        );
        // Closes the state opened at the start of the flyout.
        graphics.m_280168_().m_85849_();
    }
}
