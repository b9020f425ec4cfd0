/*
 * Lays out, draws and hit-tests a modal "save as" panel with a name input, a scrollable list of
 * names and cancel/action buttons, and keeps no state of its own. layout builds a Layout record of
 * absolute rectangles from the panel placement given by TaczNpcFireFlyoutMetrics. The caller
 * passes that same Layout back into render, profileIndexAt and the clamp helpers, and owns the
 * scroll offset, selection and input box. cloneNames prepares the sorted names shown in the list.
 */
package net.lorvifen.tacznpcfire.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.tacznpcfire.EntityCloneKind;
import net.lorvifen.tacznpcfire.EntityCloneSummary;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public final class TaczNpcFireSaveAsFlyout
{
	public static final int PANEL_WIDTH = 640;
	public static final int PANEL_HEIGHT = 360;
	public static final int ROW_HEIGHT = 22;
	/**
	 * Fixed row count used by the two-argument clampScroll and by scroll(). render and
	 * profileIndexAt instead derive the row count from the layout's list height.
	 */
	public static final int VISIBLE_ROWS = 10;
	public static final int INPUT_HEIGHT = 20;
	public static final int BUTTON_HEIGHT = 20;
	public static final int ACTION_WIDTH = 92;
	public static final int CANCEL_WIDTH = 88;

	private TaczNpcFireSaveAsFlyout()
	{
	}

	/**
	 * The input starts 62 px below the panel top (48 + 14) and the list 10 px below the input,
	 * while the buttons sit 10 px above the panel bottom. The list fills the gap minus 7 px but is
	 * never shorter than one row. A panel at y=100 with height 360 gives inputY 162, listY 192,
	 * actionY 430 and listHeight 231, which visibleRows turns into 10 rows.
	 */
	public static Layout layout(int editorWidth, int editorHeight)
	{
		TaczNpcFireFlyoutMetrics.Panel panel =
			TaczNpcFireFlyoutMetrics.panel(editorWidth, editorHeight);
		int width = panel.width();
		int height = panel.height();
		int x = panel.x();
		int y = panel.y();
		int padding = 12;

		int inputX = x + padding;
		int inputY = y + 48 + 14;
		int inputWidth = width - padding * 2;
		int listX = x + padding;
		int listY = inputY + INPUT_HEIGHT + 10;
		int listWidth = width - padding * 2;
		// The buttons are right-aligned: cancel sits against the right padding, and the action
		// button sits 8 px to its left on the same y.
		int cancelX = x + width - padding - CANCEL_WIDTH;
		int actionX = cancelX - 8 - ACTION_WIDTH;
		int actionY = y + height - BUTTON_HEIGHT - 10;
		int listHeight = Math.max(ROW_HEIGHT, actionY - listY - 7);

		return new Layout(
			x, y, width, height,
			inputX, inputY, inputWidth, INPUT_HEIGHT,
			listX, listY, listWidth, listHeight,
			cancelX, actionY, CANCEL_WIDTH, BUTTON_HEIGHT,
			actionX, actionY, ACTION_WIDTH, BUTTON_HEIGHT);
	}

	/**
	 * Keeps only non-null entries of the requested kind, sorted case-insensitively and returned as
	 * an unmodifiable list. A null list or kind gives an empty list, and duplicate names are kept.
	 */
	public static List<String> cloneNames(List<EntityCloneSummary> entries, EntityCloneKind kind)
	{
		List<String> names = new ArrayList<>();
		if (entries == null || kind == null)
			return List.of();
		for (EntityCloneSummary entry : entries)
		{
			if (entry != null && entry.kind() == kind)
				names.add(entry.name());
		}
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return List.copyOf(names);
	}

	public static void render(
		class_332 graphics,
		class_327 font,
		Layout layout,
		String title,
		String path,
		class_342 nameBox,
		List<String> profiles,
		String selectedProfile,
		int scroll,
		String emptyText,
		String cancelLabel,
		String actionLabel,
		boolean actionActive,
		int mouseX,
		int mouseY,
		float partialTick)
	{
		// A null profile list is drawn as empty. The scroll offset is re-clamped against the
		// layout's row count, so a stale offset left after the list shrinks can't index past the
		// end.
		List<String> safeProfiles = profiles == null ? List.of() : profiles;
		int rows = visibleRows(layout);
		int safeScroll = clampScroll(scroll, safeProfiles.size(), layout);

		// Draw above the editor contents.
		graphics.method_51448().method_22903();
		graphics.method_51448().method_22904(0.0D, 0.0D, 1000.0D);
		TaczNpcFireUiTheme.drawPanel(
			graphics, layout.x(), layout.y(), layout.width(), layout.height());
		graphics.method_51433(
			font,
			TaczNpcFireUiTheme.trim(font, title, layout.width() - 16),
			layout.x() + 8,
			layout.y() + 7,
			0xFFA7FF70,
			false);
		graphics.method_51433(
			font,
			TaczNpcFireUiTheme.trim(font, path, layout.width() - 16),
			layout.x() + 8,
			layout.y() + 22,
			0xFFE8EEF8,
			false);

		TaczNpcFireUiTheme.drawInputFrame(
			graphics,
			layout.inputX(),
			layout.inputY(),
			layout.inputWidth(),
			layout.inputHeight(),
			nameBox != null && nameBox.method_25370(),
			true);
		if (nameBox != null)
			nameBox.method_25394(graphics, mouseX, mouseY, partialTick);

		graphics.method_25294(
			layout.listX(),
			layout.listY(),
			layout.listX() + layout.listWidth(),
			layout.listY() + layout.listHeight(),
			0x5520242C);
		graphics.method_49601(
			layout.listX(),
			layout.listY(),
			layout.listWidth(),
			layout.listHeight(),
			0xFF3A3F4A);
		if (safeProfiles.isEmpty())
		{
			graphics.method_51433(
				font,
				TaczNpcFireUiTheme.trim(font, emptyText, layout.listWidth() - 10),
				layout.listX() + 5,
				layout.listY() + 6,
				0xFFC9DEFF,
				false);
		}
		else
		{
			// When there are more names than rows, rows are narrowed by 15 px so the 13 px
			// scrollbar at the right edge doesn't cover them.
			boolean overflow = safeProfiles.size() > rows;
			int rowWidth = layout.listWidth() - (overflow ? 15 : 0);
			// A null selection becomes "" so equals works safely. Every name equal to the
			// selection is highlighted, including every copy of a duplicate.
			String selected = selectedProfile == null ? "" : selectedProfile;
			// Draws at most rows entries from the clamped offset and stops early at the end of the
			// list. The height of ROW_HEIGHT - 1 leaves a one-pixel gap between rows, and the
			// hover test uses the same shortened height.
			for (int row = 0; row < rows; row++)
			{
				int index = safeScroll + row;
				if (index >= safeProfiles.size())
					break;
				String profile = safeProfiles.get(index);
				int rowY = layout.listY() + row * ROW_HEIGHT;
				boolean selectedRow = selected.equals(profile);
				boolean hovered = contains(
					layout.listX(), rowY, rowWidth, ROW_HEIGHT - 1, mouseX, mouseY);

				TaczNpcFireUiTheme.drawSelectableListRow(
					graphics,
					layout.listX(),
					rowY,
					rowWidth,
					ROW_HEIGHT - 1,
					selectedRow,
					hovered);
				DwEditorControlStyle.label(
					graphics,
					font,
					profile,
					layout.listX() + 5,
					rowY,
					rowWidth - 10,
					ROW_HEIGHT - 1,
					false,
					hovered,
					selectedRow ? 0xFFA7FF70 : 0xFFE8EEF8);
			}
			renderScrollbar(graphics, layout, safeProfiles.size(), safeScroll);
		}

		TaczNpcFireUiTheme.drawFlatButton(
			graphics,
			font,
			layout.cancelX(),
			layout.cancelY(),
			layout.cancelWidth(),
			layout.cancelHeight(),
			cancelLabel,
			layout.cancelContains(mouseX, mouseY),
			true);
		TaczNpcFireUiTheme.drawFlatButton(
			graphics,
			font,
			layout.actionX(),
			layout.actionY(),
			layout.actionWidth(),
			layout.actionHeight(),
			actionLabel,
			layout.actionContains(mouseX, mouseY),
			actionActive);
		graphics.method_51448().method_22909();
	}

	/**
	 * Draws nothing when all names fit. The thumb height matches the visible fraction with a 12 px
	 * minimum, and its offset is the scroll's share of maxScroll across the free track. A 231 px
	 * list with 10 rows and 25 names gives a track of 229, a thumb of 91 and a travel of 138;
	 * scroll 15 puts the thumb at the track bottom.
	 */
	private static void renderScrollbar(class_332 graphics, Layout layout, int total, int scroll)
	{
		int rows = visibleRows(layout);
		if (total <= rows)
			return;
		int trackX = layout.listX() + layout.listWidth() - 13 - 1;
		int trackY = layout.listY() + 1;
		int trackHeight = layout.listHeight() - 2;
		int maxScroll = Math.max(1, total - rows);
		int thumbHeight = Math.max(12, trackHeight * rows / total);
		int travel = Math.max(0, trackHeight - thumbHeight);
		int thumbY = trackY + travel * Math.max(0, Math.min(scroll, maxScroll)) / maxScroll;
		TaczNpcFireUiTheme.drawScrollbar(
			graphics, trackX, trackY, 13, trackHeight, thumbY, thumbHeight, false);
	}

	/**
	 * Returns -1 for a null layout, no names or a point outside the list; otherwise it returns the
	 * row under the pointer plus the clamped scroll. The y value is truncated before dividing, and
	 * a row at or past visibleRows, or an index past the last name, also gives -1. With listY 192,
	 * mouseY 240.7, scroll 3 and at least 13 names, the result is row 2 and index 5.
	 */
	public static int profileIndexAt(
		Layout layout, double mouseX, double mouseY, int scroll, int profileCount)
	{
		if (layout == null
			|| profileCount <= 0
			|| !contains(
				layout.listX(),
				layout.listY(),
				layout.listWidth(),
				layout.listHeight(),
				mouseX,
				mouseY))
		{
			return -1;
		}
		int row = ((int) mouseY - layout.listY()) / ROW_HEIGHT;
		int index = row < visibleRows(layout) ? clampScroll(scroll, profileCount, layout) + row : -1;
		return index >= 0 && index < profileCount ? index : -1;
	}

	/**
	 * Clamps to 0..count−VISIBLE_ROWS using the fixed constant rather than a layout. With 25 names
	 * the maximum is 15; with 10 or fewer it is 0.
	 */
	public static int clampScroll(int scroll, int profileCount)
	{
		int maximum = Math.max(0, profileCount - VISIBLE_ROWS);
		return Math.max(0, Math.min(scroll, maximum));
	}

	public static int visibleRows(Layout layout)
	{
		return Math.max(1, layout.listHeight() / ROW_HEIGHT);
	}

	/**
	 * Same clamp, but against the row count of the given layout, as render and profileIndexAt use.
	 */
	public static int clampScroll(int scroll, int profileCount, Layout layout)
	{
		int maximum = Math.max(0, profileCount - visibleRows(layout));
		return Math.max(0, Math.min(scroll, maximum));
	}

	/**
	 * A positive delta lowers the offset and a negative delta raises it, by about two rows per
	 * unit rounded up and at least one row. So delta −1.0 moves 2 rows toward the end, and 0.3
	 * moves 1 row toward the start. A zero delta only re-clamps, and the result uses the fixed
	 * VISIBLE_ROWS clamp.
	 */
	public static int scroll(int current, int profileCount, double delta)
	{
		if (delta == 0.0D)
			return clampScroll(current, profileCount);
		int step = Math.max(1, (int) Math.ceil(Math.abs(delta) * 2.0D));
		return clampScroll(current + (delta > 0.0D ? -step : step), profileCount);
	}

	/**
	 * Half-open bounds: a point on the left or top edge is inside, and one at x + width or y +
	 * height is outside, so two adjacent rectangles never both claim a point.
	 */
	public static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY)
	{
		return mouseX >= x
			&& mouseX < x + width
			&& mouseY >= y
			&& mouseY < y + height;
	}

	/**
	 * Absolute screen coordinates of the panel and its four regions, with both buttons sharing
	 * actionY. Each *Contains method tests one region with the same half-open rule.
	 */
	public record Layout(
		int x,
		int y,
		int width,
		int height,
		int inputX,
		int inputY,
		int inputWidth,
		int inputHeight,
		int listX,
		int listY,
		int listWidth,
		int listHeight,
		int cancelX,
		int cancelY,
		int cancelWidth,
		int cancelHeight,
		int actionX,
		int actionY,
		int actionWidth,
		int actionHeight)
	{
		public boolean panelContains(double mouseX, double mouseY)
		{
			return TaczNpcFireSaveAsFlyout.contains(x, y, width, height, mouseX, mouseY);
		}

		public boolean inputContains(double mouseX, double mouseY)
		{
			return TaczNpcFireSaveAsFlyout.contains(
				inputX, inputY, inputWidth, inputHeight, mouseX, mouseY);
		}

		public boolean listContains(double mouseX, double mouseY)
		{
			return TaczNpcFireSaveAsFlyout.contains(
				listX, listY, listWidth, listHeight, mouseX, mouseY);
		}

		public boolean cancelContains(double mouseX, double mouseY)
		{
			return TaczNpcFireSaveAsFlyout.contains(
				cancelX, cancelY, cancelWidth, cancelHeight, mouseX, mouseY);
		}

		public boolean actionContains(double mouseX, double mouseY)
		{
			return TaczNpcFireSaveAsFlyout.contains(
				actionX, actionY, actionWidth, actionHeight, mouseX, mouseY);
		}
	}
}
