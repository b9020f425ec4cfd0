/*
 * Drives a configuration screen that edits a policy draft, organised as category tabs, with an AI
 * page that can show general and advanced sub-tabs. The tab bar reads and changes activeCategory
 * and aiSubCategory through CategoryTabHost. Widgets record rectangles in the hover lists, and
 * those rectangles later supply tooltip keys and a server-side lock check. Almost every widget and
 * screen call goes through reflection that tries a first method or field name and then a second.
 * If such a call fails, the helper does nothing, returns false, null or the key, or throws for
 * required text-box calls. A grenade list is built by scanning JSON files inside the "lrtactical"
 * mod, but only when that mod is loaded.
 */
package net.lorvifen.tacznpcfire.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.lorvifen.tacznpcfire.ServerAiFeatureFields;
import net.lorvifen.tacznpcfire.TaczNpcFirePolicySnapshot;
import net.lorvifen.warfare.fabric.platform.ModList;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

final class TaczNpcFireConfigScreen extends class_437 {
    /**
     * Policy values being edited. The tab host reads advancedMode from it to decide whether AI
     * sub-tabs appear.
     */
    private final TaczNpcFirePolicySnapshot draft;
    /**
     * Hover rectangles registered for widgets, including tab tooltips. Each carries a control key
     * used by the lock check.
     */
    private final List<HoverRegion> widgetHoverRegions = new ArrayList<>();
    /**
     * Hover rectangles for frame areas. These always get a null control key, so isConfigLocked is
     * always false for them.
     */
    private final List<HoverRegion> frameHoverRegions = new ArrayList<>();
    /**
     * The screen starts on the overview tab and the advanced AI sub-tab. isActive and isSubActive
     * compare against these fields.
     */
    private Category activeCategory = Category.OVERVIEW;
    private AiSubCategory aiSubCategory = AiSubCategory.ADVANCED;

    /**
     * One grenade entry. labelKey holds either a key derived from the file name or the literal
     * name read from JSON, and itemId is always "lrtactical:throwable" in this class.
     */
    private static final class GrenadeChoice {
        final String labelKey;
        final String throwableId;
        final String itemId;

        GrenadeChoice(String labelKey, String throwableId, String itemId) {
            this.labelKey = labelKey;
            this.throwableId = throwableId;
            this.itemId = itemId;
        }
    }

    /**
     * A screen rectangle tied to a tooltip key and an optional server AI control key.
     */
    private static final class HoverRegion {
        final int x;
        final int y;
        final int width;
        final int height;
        final String tooltipKey;
        final String serverAiControlKey;

        HoverRegion(int x, int y, int width, int height, String tooltipKey, String serverAiControlKey) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.tooltipKey = tooltipKey;
            this.serverAiControlKey = serverAiControlKey;
        }

        boolean contains(double mouseX, double mouseY) {
            return TaczNpcFireConfigScreen.contains(x, y, width, height, mouseX, mouseY);
        }

        /**
         * A region is locked only when it has a control key, the client already knows the server
         * state, and that policy marks the key as not editable. Until the state is known, every
         * region stays unlocked.
         */
        boolean isConfigLocked() {
            return serverAiControlKey != null
                    && ServerAiClientState.known
                    && !ServerAiFeatureFields.editable(ServerAiClientState.policy, serverAiControlKey);
        }
    }

    /**
     * Data files are scanned first and asset files second, and later duplicates are dropped, so an
     * entry from data wins over one from assets with the same id. Any failure while locating the
     * mod file is swallowed, leaving whatever was collected. If nothing was found, a single M67
     * entry is added. The result is then sorted by throwableId ignoring case, so "lrtactical:Frag"
     * comes before "lrtactical:m67".
     */
    private static List<GrenadeChoice> loadGrenadeChoices() {
        // Without the mod the list is empty and no reflection is attempted.
        if (!isLrtacticalLoaded()) {
            return List.of();
        }

        List<GrenadeChoice> choices = new ArrayList<>();
        try {
            Object modFileInfo = callStringArg(ModList.get(), "getModFileById", "lrtactical");
            Object modFile = callNoArg(modFileInfo, "getFile");
            scanGrenadeChoicesAt(choices, modFile, "data", "lrtactical", "index", "throwable");
            scanGrenadeChoicesAt(choices, modFile, "assets", "lrtactical", "display", "throwable");
        } catch (Throwable ignored) {
        }

        if (choices.isEmpty()) {
            choices.add(new GrenadeChoice("M67", "lrtactical:m67", "lrtactical:throwable"));
        }
        choices.sort(Comparator.comparing(choice -> choice.throwableId, String.CASE_INSENSITIVE_ORDER));
        return choices;
    }

    /**
     * Collects every regular file ending in ".json" under the resolved folder, at any depth. A
     * missing folder adds nothing.
     */
    private static void scanGrenadeChoicesAt(List<GrenadeChoice> choices, Object modFile, String... parts) {
        Path root = findModResourcePath(modFile, parts);
        if (root == null || !Files.exists(root)) {
            return;
        }

        // try-with-resources closes the walk stream. An error part way through ends the scan but
        // keeps the entries already added.
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(path -> Files.isRegularFile(path) && path.getFileName() != null && path.getFileName().toString().endsWith(".json"))
                    .forEach(path -> addGrenadeChoiceFromDataPath(choices, path));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resolves a path inside the mod file by calling its findResource method with the path
     * segments. Returns null if the file is null, the call fails, or the result is not a Path.
     */
    private static Path findModResourcePath(Object modFile, String... parts) {
        if (modFile == null) {
            return null;
        }
        try {
            java.lang.reflect.Method method = WarfareReflection.getMethod(modFile.getClass(), "findResource", String[].class);
            method.setAccessible(true);
            // The segment array is wrapped in an Object[] so that invoke passes it as the single
            // String[] argument instead of spreading it into separate arguments.
            Object result = method.invoke(modFile, new Object[]{parts});
            return result instanceof Path path ? path : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds an entry from the file name. For example, "m67.json" gives the id "lrtactical:m67"
     * and the label "item.lrtactical.m67". A non-blank "name" string in the file replaces the
     * label.
     */
    private static void addGrenadeChoiceFromDataPath(List<GrenadeChoice> choices, Path path) {
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (!fileName.endsWith(".json")) {
            return;
        }
        String name = fileName.substring(0, fileName.length() - ".json".length());
        String throwableId = "lrtactical:" + name;
        String labelKey = "item.lrtactical." + name;
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            String parsedName = parseJsonStringValue(json, "name");
            if (!parsedName.isBlank()) {
                labelKey = parsedName;
            }
        } catch (Throwable ignored) {
        }
        // Duplicate check ignores case, so "M67.json" and "m67.json" produce one entry, and the
        // first one seen keeps its label.
        for (GrenadeChoice choice : choices) {
            if (choice.throwableId.equalsIgnoreCase(throwableId)) {
                return;
            }
        }
        choices.add(new GrenadeChoice(labelKey, throwableId, "lrtactical:throwable"));
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];
        int read;
        while ((read = reader.read(buffer)) >= 0) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    /**
     * Returns the first string value for the key anywhere in the text, nested objects included, or
     * "" when absent or when any argument is null or the key is blank. Only quoted string values
     * match, so a numeric value yields "".
     */
    private static String parseJsonStringValue(String json, String key) {
        if (json == null || key == null || key.isBlank()) {
            return "";
        }
        // The value group accepts either an escaped character or any character other than a quote.
        // As a result, an escaped quote does not end the match.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(json);
        if (!matcher.find()) {
            return "";
        }
        // Only \" and \\ are unescaped, in that order, and the result is trimmed. For example, the
        // raw text Frag \"X\" becomes Frag "X". Other escapes such as \n stay as written.
        return matcher.group(1)
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
                .trim();
    }

    /**
     * FIRE is never offered. GRENADE is offered only when the "lrtactical" mod is loaded, and
     * every other category is always available.
     */
    private static boolean isCategoryAvailable(Category category) {
        if (category == Category.FIRE) {
            return false;
        }
        return category != Category.GRENADE || isLrtacticalLoaded();
    }

    /**
     * If the mod list throws a runtime exception, the mod is treated as absent, which also hides
     * the grenade tab and empties the grenade list.
     */
    private static boolean isLrtacticalLoaded() {
        try {
            return ModList.get().isLoaded("lrtactical");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Widget regions carry the control key derived from their tooltip key, which is what lets
     * isConfigLocked report a lock for them.
     */
    private void addWidgetHover(int x, int y, int width, int height, String tooltipKey) {
        widgetHoverRegions.add(new HoverRegion(x, y, width, height, tooltipKey, serverAiControlKey(tooltipKey)));
    }

    private void addFrameHover(int x, int y, int width, int height, String tooltipKey) {
        frameHoverRegions.add(new HoverRegion(x, y, width, height, tooltipKey, null));
    }

    /**
     * The rectangle includes its left and top edges and excludes its right and bottom edges. With
     * x=10 and width=20, mouseX 10 is inside and 30 is outside.
     */
    private static boolean contains(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Parses rows separated by ";", each holding x,y,z separated by commas. Rows that do not split
     * into exactly three parts, or that do not parse, are skipped, so "1,2,3; 4,5" gives one
     * point. Null or blank text gives an empty list.
     */
    private static List<PatrolRouteEditorModel.Point> routePointsFromText(String text) {
        List<PatrolRouteEditorModel.Point> points = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return points;
        }
        for (String row : text.split(";")) {
            if (row == null || row.isBlank()) {
                continue;
            }
            String[] parts = row.split(",");
            if (parts.length != 3) {
                continue;
            }
            try {
                double x = Double.parseDouble(parts[0].trim());
                double y = Double.parseDouble(parts[1].trim());
                double z = Double.parseDouble(parts[2].trim());
                // parseDouble accepts "NaN" and "Infinity", so this check is what keeps such rows
                // out.
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                    points.add(new PatrolRouteEditorModel.Point(x, y, z));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return points;
    }

    /**
     * Writes the format routePointsFromText reads, joining rows with "; " and skipping null
     * points. Because the parser trims each part, the space after the separator round-trips. Null
     * or empty input gives "".
     */
    private static String routePointsToText(List<PatrolRouteEditorModel.Point> points) {
        if (points == null || points.isEmpty()) {
            return "";
        }
        List<String> rows = new ArrayList<>();
        for (PatrolRouteEditorModel.Point point : points) {
            if (point == null) {
                continue;
            }
            rows.add(PatrolRouteEditorModel.storageCoordinate(point.x())
                    + ","
                    + PatrolRouteEditorModel.storageCoordinate(point.y())
                    + ","
                    + PatrolRouteEditorModel.storageCoordinate(point.z()));
        }
        return String.join("; ", rows);
    }

    /**
     * Looks up display text for a key through a reflected static call. If the lookup fails, the
     * key itself is returned, so labels show raw keys instead of failing.
     */
    private static String tr(String key, Object... args) {
        try {
            java.lang.reflect.Method method = findMethod(class_1074.class, "m_118938_", "get", String.class, Object[].class);
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }

    /**
     * The text-box setters below route through invokeBox, which throws when the method cannot be
     * called. Bordering is the exception and is optional.
     */
    private static void setBoxMaxLength(class_342 box, int maxLength) {
        invokeBox(box, "m_94199_", "setMaxLength", new Class<?>[]{int.class}, maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        invokeBoxOptional(box, "m_94182_", "setBordered", new Class<?>[]{boolean.class}, bordered);
    }

    private static void setBoxValue(class_342 box, String value) {
        invokeBox(box, "m_94144_", "setValue", new Class<?>[]{String.class}, value);
    }

    private static void setBoxResponder(class_342 box, Consumer<String> responder) {
        invokeBox(box, "m_94151_", "setResponder", new Class<?>[]{Consumer.class}, responder);
    }

    private static void setBoxEditable(class_342 box, boolean editable) {
        invokeBox(box, "m_94186_", "setEditable", new Class<?>[]{boolean.class}, editable);
    }

    /**
     * A null result from the reflected getter is returned as "", so callers never see null.
     */
    private static String getBoxValue(class_342 box) {
        Object value = invokeBox(box, "m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    /**
     * Tries the first method name, then the second, with the given parameter types. Any reflection
     * failure becomes an IllegalStateException that names the second method.
     */
    static Object invokeBox(class_342 box, String runtimeName, String mappedName, Class<?>[] parameterTypes, Object... args) {
        try {
            java.lang.reflect.Method method = findBoxMethod(runtimeName, mappedName, parameterTypes);
            return method.invoke(box, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not call EditBox method " + mappedName, error);
        }
    }

    /**
     * Same lookup as invokeBox, but failures are ignored and the return value is discarded.
     */
    private static void invokeBoxOptional(class_342 box, String runtimeName, String mappedName, Class<?>[] parameterTypes, Object... args) {
        try {
            java.lang.reflect.Method method = findBoxMethod(runtimeName, mappedName, parameterTypes);
            method.invoke(box, args);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Searches this class and its superclasses for the focus getter. It returns null when the
     * lookup fails or when the focused object is not a class_364.
     */
    private class_364 focusedWidget() {
        try {
            java.lang.reflect.Method method = findMethodInHierarchy(getClass(), "m_7222_", "getFocused");
            method.setAccessible(true);
            Object focused = method.invoke(this);
            return focused instanceof class_364 listener ? listener : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Identity comparison. Passing null returns true when nothing is focused or when the focus
     * lookup failed.
     */
    private boolean isFocusedWidget(class_364 listener) {
        return focusedWidget() == listener;
    }

    /**
     * Writes the flag field found by walking the widget's class hierarchy. A failed lookup leaves
     * the widget unchanged.
     */
    private static void setWidgetActive(class_339 widget, boolean active) {
        try {
            java.lang.reflect.Field field = findField(widget.getClass(), "f_93623_", "active");
            field.setBoolean(widget, active);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void setWidgetAlpha(class_339 widget, float alpha) {
        try {
            java.lang.reflect.Method method = findMethod(widget.getClass(), "m_93650_", "setAlpha", float.class);
            method.invoke(widget, alpha);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * The event forwarders below report true only when the reflected call returns Boolean.TRUE.
     * Lookup or invocation failures report false, meaning the event was not handled.
     */
    private static boolean invokeMouseClicked(class_364 listener,
                                              double mouseX,
                                              double mouseY,
                                              int button) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_6375_", "mouseClicked", double.class, double.class, int.class);
            Object value = method.invoke(listener, mouseX, mouseY, button);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static boolean invokeMouseReleased(class_364 listener,
                                               double mouseX,
                                               double mouseY,
                                               int button) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_6348_", "mouseReleased", double.class, double.class, int.class);
            Object value = method.invoke(listener, mouseX, mouseY, button);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static boolean invokeCharTyped(class_364 listener,
                                           char codePoint,
                                           int modifiers) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_5534_", "charTyped", char.class, int.class);
            Object value = method.invoke(listener, codePoint, modifiers);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static boolean invokeKeyPressed(class_364 listener,
                                            int keyCode,
                                            int scanCode,
                                            int modifiers) {
        try {
            java.lang.reflect.Method method = findMethod(listener.getClass(), "m_7933_", "keyPressed", int.class, int.class, int.class);
            Object value = method.invoke(listener, keyCode, scanCode, modifiers);
            return Boolean.TRUE.equals(value);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Sets focus and the dragging flag on this screen through reflection, and silently does
     * nothing when the method cannot be found.
     */
    private void invokeFocus(class_364 listener) {
        try {
            java.lang.reflect.Method method = findMethod(getClass(), "m_7522_", "setFocused", class_364.class);
            method.invoke(this, listener);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private void invokeDragging(boolean dragging) {
        try {
            java.lang.reflect.Method method = findMethod(getClass(), "m_7897_", "setDragging", boolean.class);
            method.invoke(this, dragging);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static java.lang.reflect.Method findBoxMethod(String runtimeName, String mappedName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return findMethod(class_342.class, runtimeName, mappedName, parameterTypes);
    }

    /**
     * Asks WarfareReflection for the first name and falls back to the second. If both are missing,
     * the second lookup's NoSuchMethodException propagates.
     */
    private static java.lang.reflect.Method findMethod(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        try {
            return WarfareReflection.getMethod(type, runtimeName, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getMethod(type, mappedName, parameterTypes);
        }
    }

    /**
     * At each class level both names are tried before moving to the superclass, so a match in a
     * subclass wins over one in a parent. After Object, it throws with both names joined by "/".
     */
    private static java.lang.reflect.Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                return WarfareReflection.getDeclaredMethod(current, runtimeName, parameterTypes);
            } catch (NoSuchMethodException ignored) {
                try {
                    return WarfareReflection.getDeclaredMethod(current, mappedName, parameterTypes);
                } catch (NoSuchMethodException alsoIgnored) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName + "/" + mappedName);
    }

    /**
     * Walks the hierarchy the same way as findMethodInHierarchy and makes the found field
     * accessible before returning it.
     */
    private static java.lang.reflect.Field findField(Class<?> type, String runtimeName, String mappedName)
            throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                java.lang.reflect.Field field = WarfareReflection.getDeclaredField(current, runtimeName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                try {
                    java.lang.reflect.Field field = WarfareReflection.getDeclaredField(current, mappedName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException alsoIgnored) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName + "/" + mappedName);
    }

    /**
     * Adapter the tab panel uses to read and change this screen's tab state. It also registers tab
     * buttons and tab tooltips on the screen.
     */
    private final class CategoryTabHost implements TaczNpcFireConfigTabPanel.Host<Category, AiSubCategory> {
        @Override
        public Iterable<Category> tabs() {
            // Every category is listed, FIRE included. The panel is expected to consult
            // isAvailable for each one.
            return List.of(Category.values());
        }

        @Override
        public boolean isAvailable(Category category) {
            return isCategoryAvailable(category);
        }

        @Override
        public boolean isActive(Category category) {
            return category == activeCategory;
        }

        @Override
        public String label(Category category) {
            return tr(category.labelKey);
        }

        @Override
        public String tooltip(Category category) {
            // Returns the raw tooltip key rather than resolved text.
            return category.tooltipKey;
        }

        @Override
        public void select(Category category) {
            switchCategory(category);
        }

        @Override
        public boolean showSubTabs(Category category) {
            // Sub-tabs appear only under the AI tab, only while AI is the active tab, and only
            // when the draft is in advanced mode.
            return category == Category.AI && activeCategory == Category.AI && draft.advancedMode;
        }

        @Override
        public Iterable<AiSubCategory> subTabs() {
            return List.of(AiSubCategory.GENERAL, AiSubCategory.ADVANCED);
        }

        @Override
        public String subLabel(AiSubCategory subCategory) {
            return aiSubCategoryLabel(subCategory);
        }

        @Override
        public String subTooltip(AiSubCategory subCategory) {
            // Both sub-tabs share this one tooltip key.
            return "tooltip.tacznpcfire.stance_mode";
        }

        @Override
        public void selectSubTab(AiSubCategory subCategory) {
            switchAiSubCategory(subCategory);
        }

        @Override
        public void addButton(int x, int y, int width, int height, String label, Runnable action) {
            method_37063(TaczNpcFireUiTheme.categoryButton(x, y, width, height, label, ignored -> action.run()));
        }

        @Override
        public boolean isSubActive(AiSubCategory value) {
            return value == aiSubCategory;
        }

        @Override
        public void addPageButton(int x, int y, int width, int height, String label, boolean selected, Runnable action) {
            // The selected state is captured once as a boolean when the button is built, so the
            // button does not follow later changes unless it is rebuilt.
            method_37063(TaczNpcFireUiTheme.selectedCategoryButton(x, y, width, height, label, () -> selected, ignored -> action.run()));
        }

        @Override
        public void addTooltip(int x, int y, int width, int height, String tooltipKey) {
            addWidgetHover(x, y, width, height, tooltipKey);
        }
    }

    /**
     * Each category carries three text keys: the tab label, the page title and the tab tooltip.
     * Declaration order is the order tabs() reports.
     */
    private enum Category {
        OVERVIEW("screen.tacznpcfire.category.overview", "screen.tacznpcfire.category.overview.title", "tooltip.tacznpcfire.category.overview"),
        FIRE("screen.tacznpcfire.category.fire", "screen.tacznpcfire.category.fire.title", "tooltip.tacznpcfire.category.fire"),
        AI("screen.tacznpcfire.category.ai", "screen.tacznpcfire.category.ai.title", "tooltip.tacznpcfire.category.ai"),
        POSE("screen.tacznpcfire.category.pose", "screen.tacznpcfire.category.pose.title", "tooltip.tacznpcfire.category.pose"),
        COVER("screen.tacznpcfire.category.cover", "screen.tacznpcfire.category.cover.title", "tooltip.tacznpcfire.category.cover"),
        AMMO("screen.tacznpcfire.category.ammo", "screen.tacznpcfire.category.ammo.title", "tooltip.tacznpcfire.category.ammo"),
        GUN("screen.tacznpcfire.category.gun", "screen.tacznpcfire.category.gun.title", "tooltip.tacznpcfire.category.gun"),
        ARMOR("screen.tacznpcfire.category.armor", "screen.tacznpcfire.category.armor.title", "tooltip.tacznpcfire.category.armor"),
        MELEE("screen.tacznpcfire.category.melee", "screen.tacznpcfire.category.melee.title", "tooltip.tacznpcfire.category.melee"),
        GRENADE("screen.tacznpcfire.category.grenade", "screen.tacznpcfire.category.grenade.title", "tooltip.tacznpcfire.category.grenade"),
        TARGETS("screen.tacznpcfire.category.targets", "screen.tacznpcfire.category.targets.title", "tooltip.tacznpcfire.category.targets"),
        VISUAL("screen.tacznpcfire.category.visual", "screen.tacznpcfire.category.visual.title", "tooltip.tacznpcfire.category.visual");

        final String labelKey;
        final String titleKey;
        final String tooltipKey;

        Category(String labelKey, String titleKey, String tooltipKey) {
            this.labelKey = labelKey;
            this.titleKey = titleKey;
            this.tooltipKey = tooltipKey;
        }
    }

    private enum AiSubCategory {
        GENERAL,
        ADVANCED
    }

    private enum TargetEntitySortMode {
        ID,
        MOD
    }

    /**
     * Filter over entity kinds, each with a label key. ALL matches every kind.
     */
    private enum TargetEntityTypeFilter {
        ALL("screen.tacznpcfire.targets.type_all"),
        PLAYER("screen.tacznpcfire.targets.type_player"),
        HOSTILE("screen.tacznpcfire.targets.type_hostile"),
        CREATURE("screen.tacznpcfire.targets.type_creature"),
        WATER("screen.tacznpcfire.targets.type_water"),
        AMBIENT("screen.tacznpcfire.targets.type_ambient"),
        MISC("screen.tacznpcfire.targets.type_misc");

        final String labelKey;

        TargetEntityTypeFilter(String labelKey) {
            this.labelKey = labelKey;
        }

        /**
         * The cycle order differs from declaration order: ALL, HOSTILE, CREATURE, WATER, AMBIENT,
         * PLAYER, MISC, then back to ALL.
         */
        TargetEntityTypeFilter next() {
            return switch (this) {
                case ALL -> HOSTILE;
                case PLAYER -> MISC;
                case HOSTILE -> CREATURE;
                case CREATURE -> WATER;
                case WATER -> AMBIENT;
                case AMBIENT -> PLAYER;
                case MISC -> ALL;
            };
        }

        boolean matches(TargetEntityTypeFilter type) {
            return this == ALL || this == type;
        }
    }

    /**
     * Cycles ALL, then CHECKED, then UNCHECKED, and back to ALL.
     */
    private enum TargetEntityViewMode {
        ALL,
        CHECKED,
        UNCHECKED;

        TargetEntityViewMode next() {
            return switch (this) {
                case ALL -> CHECKED;
                case CHECKED -> UNCHECKED;
                case UNCHECKED -> ALL;
            };
        }
    }

    /**
     * These three enums each hold NONE as the closed state, alongside the flyout variants.
     */
    private enum TargetJsonFlyoutMode {
        NONE,
        IMPORT,
        EXPORT
    }

    private enum TargetTagFlyoutMode {
        NONE,
        INCLUDE,
        EXCLUDE
    }

    private enum DamagePolicyFlyout {
        NONE,
        MELEE,
        RANGED
    }
}
