/*
 * A wizard screen that first offers level cards, then walks through one question at a time, then
 * shows a result summary. Applying the result hands a Build to the onApply callback and returns to
 * the parent screen. All state lives in level, questionIndex and answers, and every change calls
 * rebuild, which throws away the widgets and lays them out again for the new state. The question
 * list is recomputed from level and answers on each use, so an answer can change which questions
 * follow. Drawing and every mouse handler share renderScale, so clicks land on the widgets that
 * were laid out in unscaled panel coordinates.
 */
package net.lorvifen.tacznpcfire.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.tacznpcfire.TaczNpcFireEasyBuilder;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.warfare.fabric.platform.WarfareReflection;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8030;

final class TaczNpcFireEasyBuilderScreen extends class_437 {
    /**
     * Panel size in unscaled layout units; renderScale fits PANEL_WIDTH + 40 by PANEL_HEIGHT + 28
     * into the window, and all widget positions below are relative to this panel.
     */
    private static final int PANEL_WIDTH = 640;
    private static final int PANEL_HEIGHT = 382;
    private static final int PANEL_PADDING = 20;
    private static final int OPTION_HEIGHT = 50;
    private static final int OPTION_GAP = 6;

    private final class_437 parent;
    private final Consumer<TaczNpcFireEasyBuilder.Build> onApply;
    /**
     * Answers keyed by question id, kept in insertion order. Changing level or stepping back does
     * not clear them, so activeAnswers filters them down to the questions that currently apply.
     */
    private final Map<String, String> answers = new LinkedHashMap<>();
    /**
     * Null means the level selection step; any other value means the question or result steps.
     */
    private TaczNpcFireEasyBuilder.Level level;
    /**
     * Runs from 0 to questions().size(); a value equal to the size marks the result step.
     */
    private int questionIndex;
    /**
     * Replaced on every rebuild; its enabled flag is set once at layout time from whether the
     * current question has an answer.
     */
    private class_4185 nextButton;

    TaczNpcFireEasyBuilderScreen(class_437 parent, Consumer<TaczNpcFireEasyBuilder.Build> onApply) {
        super(TaczNpcFireText.literal(tr("screen.tacznpcfire.easy_builder.title")));
        this.parent = parent;
        this.onApply = onApply;
    }

    @Override
    protected void method_25426() {
        // Everything is placed in editor coordinates, so the same numbers work at any renderScale.
        int left = panelLeft();
        int top = panelTop();
        int innerX = left + PANEL_PADDING;
        int innerWidth = PANEL_WIDTH - PANEL_PADDING * 2;
        // Navigation buttons sit 34 units above the panel bottom; with panelTop 8 that is y = 356.
        int navigationY = top + PANEL_HEIGHT - 34;
        addButton(innerX, navigationY, 76, 22, tr("screen.tacznpcfire.easy_builder.cancel"), button -> closeToParent());
        // With no level chosen, only Cancel and the level cards are built, and the question
        // widgets are skipped.
        if (level == null) {
            addLevelButtons(innerX, innerWidth, top + 108);
            return;
        }
        List<TaczNpcFireEasyBuilder.Question> questions = questions();
        // Clamped because the question list can shrink after an answer changes; for example, index
        // 5 with only 4 questions becomes 4, which is the result step.
        questionIndex = Math.max(0, Math.min(questionIndex, questions.size()));
        // An empty question list makes the result step appear at once, since 0 >= 0.
        boolean result = questionIndex >= questions.size();
        addButton(innerX + 84, navigationY, 94, 22, tr("screen.tacznpcfire.easy_builder.change_level"), button -> returnToLevelSelection());
        if (questionIndex > 0) {
            addButton(left + PANEL_WIDTH - PANEL_PADDING - 178, navigationY, 82, 22, tr("screen.tacznpcfire.easy_builder.back"), button -> previousStep());
        }
        String forwardKey = result ? "screen.tacznpcfire.easy_builder.apply" : "screen.tacznpcfire.easy_builder.next";
        nextButton = addButton(left + PANEL_WIDTH - PANEL_PADDING - 88, navigationY, 88, 22, tr(forwardKey), button -> nextStep());
        // On the result step the forward button is always enabled; otherwise it stays disabled
        // until the current question is answered, and nextStep checks this again.
        nextButton.field_22763 = result || hasAnswerForCurrentQuestion();
        if (!result) {
            addQuestionOptions(questions.get(questionIndex), innerX, innerWidth, top + 116);
        }
    }

    private void addLevelButtons(int x, int width, int y) {
        int gap = 10;
        // Card width splits the row into thirds around two gaps: with an inner width of 600, (600
        // - 20) / 3 = 193, so card n starts at x + n * 203.
        int cardWidth = (width - gap * 2) / 3;
        TaczNpcFireEasyBuilder.Level[] values = TaczNpcFireEasyBuilder.Level.values();
        for (int index = 0; index < values.length; index++) {
            TaczNpcFireEasyBuilder.Level value = values[index];
            class_4185 button = new LevelButton(
                    x + index * (cardWidth + gap),
                    y,
                    cardWidth,
                    164,
                    levelName(value),
                    tr("screen.tacznpcfire.easy_builder.level." + value.id() + ".meta"),
                    tr("screen.tacznpcfire.easy_builder.level." + value.id() + ".description"),
                    b -> selectLevel(value)
            );
            method_37063(button);
        }
    }

    private void addQuestionOptions(TaczNpcFireEasyBuilder.Question question, int x, int width, int y) {
        List<TaczNpcFireEasyBuilder.Option> options = question.options();
        // More than four options switches to a two-column grid of width (600 - 6) / 2 = 297;
        // otherwise a single column of width min(520, 600) = 520 is centred with a 40-unit offset.
        boolean grid = options.size() > 4;
        int columns = grid ? 2 : 1;
        int optionWidth = grid ? (width - OPTION_GAP) / 2 : Math.min(520, width);
        int baseX = grid ? x : x + (width - optionWidth) / 2;
        // Read once per layout; because selectAnswer rebuilds, the recommendation is refreshed
        // after each answer. A blank value means no option is highlighted.
        String recommended = TaczNpcFireEasyBuilder.recommendedOption(question.id(), answers);
        for (int index = 0; index < options.size(); index++) {
            TaczNpcFireEasyBuilder.Option option = options.get(index);
            // In grid mode index 3 lands at column 1, row 1, which is offset by 303 across and 56
            // down; in single-column mode the column is always 0.
            int column = index % columns;
            int row = index / columns;
            int optionX = baseX + column * (optionWidth + OPTION_GAP);
            int optionY = y + row * (OPTION_HEIGHT + OPTION_GAP);
            class_4185 button = new ChoiceButton(
                    optionX, optionY, optionWidth, OPTION_HEIGHT,
                    optionLabel(option),
                    optionDescription(option),
                    () -> option.value().equals(answers.get(question.id())),
                    () -> !recommended.isBlank() && recommended.equals(option.value()),
                    b -> selectAnswer(question.id(), option.value())
            );
            method_37063(button);
        }
    }

    /**
     * Creates a themed flat button, registers it through method_37063 so it is drawn and
     * clickable, and returns it so the caller can keep a reference.
     */
    private class_4185 addButton(int x, int y, int width, int height, String label, class_4185.class_4241 press) {
        class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, height, label, press);
        method_37063(button);
        return button;
    }

    /**
     * Picking a level always starts again at the first question; earlier answers are kept and may
     * pre-select options.
     */
    private void selectLevel(TaczNpcFireEasyBuilder.Level selected) {
        level = selected;
        questionIndex = 0;
        rebuild();
    }

    private void returnToLevelSelection() {
        level = null;
        questionIndex = 0;
        rebuild();
    }

    /**
     * Stores the answer without moving forward; the player still presses the forward button to
     * advance.
     */
    private void selectAnswer(String questionId, String value) {
        answers.put(questionId, value);
        rebuild();
    }

    /**
     * The order matters: the widgets are cleared first, then method_25426 builds them again.
     * Labels, positions and enabled flags are fixed when a widget is created, so a full rebuild is
     * the only way to show a new state.
     */
    private void rebuild() {
        method_37067();
        method_25426();
    }

    private void previousStep() {
        if (questionIndex > 0) {
            questionIndex--;
            rebuild();
        }
    }

    /**
     * On a question step this advances only when an answer exists. On the result step it builds
     * from activeAnswers, passes the build to onApply when that is not null, and then leaves the
     * screen.
     */
    private void nextStep() {
        if (level == null) return;
        List<TaczNpcFireEasyBuilder.Question> questions = questions();
        if (questionIndex < questions.size()) {
            if (!hasAnswerForCurrentQuestion()) return;
            questionIndex++;
            rebuild();
            return;
        }
        // activeAnswers drops stored answers for questions that no longer apply, so the Build sees
        // only the current path.
        TaczNpcFireEasyBuilder.Build build = new TaczNpcFireEasyBuilder.Build(level, activeAnswers());
        if (onApply != null) onApply.accept(build);
        closeToParent();
    }

    private boolean hasAnswerForCurrentQuestion() {
        TaczNpcFireEasyBuilder.Question question = currentQuestion();
        return question != null && answers.containsKey(question.id());
    }

    /**
     * Returns null on the level step and on the result step, which makes
     * hasAnswerForCurrentQuestion false in both cases.
     */
    private TaczNpcFireEasyBuilder.Question currentQuestion() {
        if (level == null) return null;
        List<TaczNpcFireEasyBuilder.Question> questions = questions();
        return questionIndex >= 0 && questionIndex < questions.size() ? questions.get(questionIndex) : null;
    }

    /**
     * Recomputed on every call from level and answers, never cached, so callers always see the
     * list that fits the latest answers.
     */
    private List<TaczNpcFireEasyBuilder.Question> questions() {
        return level == null ? List.of() : TaczNpcFireEasyBuilder.questions(level, answers);
    }

    /**
     * Follows the order of the question list rather than the order in which answers were given,
     * and skips questions left unanswered.
     */
    private Map<String, String> activeAnswers() {
        Map<String, String> active = new LinkedHashMap<>();
        for (TaczNpcFireEasyBuilder.Question question : questions()) {
            String answer = answers.get(question.id());
            if (answer != null) active.put(question.id(), answer);
        }
        return active;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Mouse positions are divided by the scale to get editor coordinates; at scale 0.8 a mouse x
     * of 400 becomes 500. The background is drawn before any scaling, using the raw coordinates.
     */
    private void renderScaled(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        method_25420(graphics, mouseX, mouseY, partialTick);
        // Within 0.01 of 1 the pose stack is left alone and drawing goes straight to renderScreen.
        if (Math.abs(scale - 1.0d) < 0.01d) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            return;
        }
        // The push must be paired with the pop below, or the scale would leak into whatever is
        // drawn after this screen.
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905((float) scale, (float) scale, 1.0f);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        graphics.method_51448().method_22909();
    }

    private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelLeft();
        int top = panelTop();
        int innerX = left + PANEL_PADDING;
        int innerWidth = PANEL_WIDTH - PANEL_PADDING * 2;
        TaczNpcFireUiTheme.drawPanel(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.easy_builder.title"), innerX, top + 14, -5767312, false);
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, tr("screen.tacznpcfire.easy_builder.subtitle"), innerX, top + 30, innerWidth, -3547393, 2);
        if (level == null) {
            renderLevelSelection(graphics, innerX, top + 70, innerWidth);
            // Widgets are drawn inside the scaled pose, so they line up with the panel laid out in
            // editor units.
            TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
            return;
        }
        List<TaczNpcFireEasyBuilder.Question> questions = questions();
        boolean result = questionIndex >= questions.size();
        renderProgress(graphics, innerX, top + 54, innerWidth, questions.size(), result);
        if (result) {
            renderResult(graphics, innerX, top + 76, innerWidth);
        } else {
            TaczNpcFireEasyBuilder.Question question = questions.get(questionIndex);
            graphics.method_51433(field_22793, tr(question.titleKey()), innerX, top + 76, -1511688, false);
            // Hint text is passed through cleanManualLines, so any '|' separators in the
            // translation show as spaces.
            TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, cleanManualLines(tr(question.hintKey())), innerX, top + 91, innerWidth, -3547393, 2);
        }
        TaczNpcFireScreenRender.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    private void renderLevelSelection(class_332 graphics, int x, int y, int width) {
        graphics.method_51433(field_22793, tr("screen.tacznpcfire.easy_builder.level_select.title"), x, y, -1511688, false);
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, tr("screen.tacznpcfire.easy_builder.level_select.hint"), x, y + 16, width, -3547393, 2);
    }

    private void renderProgress(class_332 graphics, int x, int y, int width, int questionCount, boolean result) {
        // At least one segment is drawn, even with zero questions, which also keeps the width
        // division from dividing by zero. With 10 questions and a gap of 4, each segment is (600 -
        // 36) / 10 = 56 wide; above 24 questions the gap drops to 2, and no segment is narrower
        // than 2.
        int count = Math.max(1, questionCount);
        int gap = count > 24 ? 2 : 4;
        int segmentWidth = Math.max(2, (width - gap * (count - 1)) / count);
        for (int index = 0; index < count; index++) {
            int segmentX = x + index * (segmentWidth + gap);
            // On the result step every segment counts as complete; otherwise earlier segments are
            // complete and the current one is highlighted.
            boolean complete = result || index < questionIndex;
            boolean active = index == questionIndex;
            int color = complete ? -5767312 : active ? -6437377 : -12959926;
            graphics.method_25294(segmentX, y, segmentX + segmentWidth, y + 3, color);
        }
        String progress = result
                ? tr("screen.tacznpcfire.easy_builder.result.progress")
                : tr("screen.tacznpcfire.easy_builder.progress", questionIndex + 1, questionCount);
        String levelText = levelName(level);
        graphics.method_51433(field_22793, levelText, x, y + 7, -3547393, false);
        // Right-aligned by subtracting the measured text width from the right edge.
        graphics.method_51433(field_22793, progress, x + width - field_22793.method_1727(progress), y + 7, -3547393, false);
    }

    private void renderResult(class_332 graphics, int x, int y, int width) {
        Map<String, String> appliedAnswers = activeAnswers();
        // The Build is created only to read warningIds; if there is a first warning it picks the
        // caution text, otherwise a level-specific caution is shown.
        TaczNpcFireEasyBuilder.Build build = new TaczNpcFireEasyBuilder.Build(level, appliedAnswers);
        List<ResultTrait> traits = resultTraits();
        String name = resultName(traits);
        graphics.method_51433(field_22793, name, x, y, -5767312, false);
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, tr("screen.tacznpcfire.easy_builder.result.overall_tiered", levelName(level), appliedAnswers.size()), x, y + 18, width, -1511688, 2);
        int columnGap = 16;
        int columnWidth = (width - columnGap) / 2;
        // Shows at most six traits in two columns of (600 - 16) / 2 = 292 units, so there are
        // three rows spaced 24 apart.
        for (int index = 0; index < traits.size() && index < 6; index++) {
            ResultTrait trait = traits.get(index);
            int column = index % 2;
            int row = index / 2;
            drawResultValue(graphics, x + column * (columnWidth + columnGap), y + 54 + row * 24, columnWidth, trait.label(), trait.value());
        }
        DwEditorControlStyle.panelSection(graphics, field_22793, x, y + 134, width, 42, tr("screen.tacznpcfire.easy_builder.result.strength"));
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793,
                tr("screen.tacznpcfire.easy_builder.result.strength." + level.id()),
                x + 10, y + 152, width - 20, -8519794, 2);
        DwEditorControlStyle.panelSection(graphics, field_22793, x, y + 182, width, 42, tr("screen.tacznpcfire.easy_builder.result.caution"));
        String cautionKey = build.warningIds().isEmpty()
                ? "screen.tacznpcfire.easy_builder.result.caution." + level.id()
                : "screen.tacznpcfire.easy_builder.result.warning." + build.warningIds().get(0);
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, tr(cautionKey), x + 10, y + 200, width - 20, -14482, 2);
        TaczNpcFireUiTheme.drawWrappedText(graphics, field_22793, tr("screen.tacznpcfire.easy_builder.preserve_note"), x, y + 233, width, -3547393, 2);
    }

    /**
     * Walks the level's summary question ids, skips ids that have no chosen option, and labels
     * each trait with the question title. If the question is not in the current list, the raw id
     * is used as the label.
     */
    private List<ResultTrait> resultTraits() {
        List<ResultTrait> traits = new ArrayList<>();
        for (String questionId : TaczNpcFireEasyBuilder.summaryQuestionIds(level)) {
            TaczNpcFireEasyBuilder.Option option = TaczNpcFireEasyBuilder.answerOption(level, answers, questionId);
            if (option == null) continue;
            TaczNpcFireEasyBuilder.Question question = findQuestion(questionId);
            String label = question == null ? questionId : tr(question.titleKey());
            traits.add(new ResultTrait(label, optionLabel(option)));
        }
        return traits;
    }

    private TaczNpcFireEasyBuilder.Question findQuestion(String id) {
        for (TaczNpcFireEasyBuilder.Question question : questions()) {
            if (question.id().equals(id)) return question;
        }
        return null;
    }

    /**
     * The name is built from up to three trait values joined with " · ", and falls back to the
     * level name when there are no traits.
     */
    private String resultName(List<ResultTrait> traits) {
        List<String> values = new ArrayList<>();
        for (ResultTrait trait : traits) {
            if (values.size() >= 3) break;
            values.add(trait.value());
        }
        String joined = values.isEmpty() ? levelName(level) : String.join(" · ", values);
        return tr("screen.tacznpcfire.easy_builder.result.generated_name", joined);
    }

    private void drawResultValue(class_332 graphics, int x, int y, int width, String label, String value) {
        // Label space is half the column but never less than 40; the value starts 8 units after
        // the label and gets the rest of the width, never less than 20. A 292-wide column caps the
        // label at 146.
        String trimmedLabel = TaczNpcFireUiTheme.trim(field_22793, label, Math.max(40, width / 2));
        graphics.method_51433(field_22793, trimmedLabel, x, y, -3547393, false);
        int labelWidth = field_22793.method_1727(trimmedLabel) + 8;
        graphics.method_51433(field_22793, TaczNpcFireUiTheme.trim(field_22793, value, Math.max(20, width - labelWidth)), x + labelWidth, y, -1511688, false);
    }

    private String optionLabel(TaczNpcFireEasyBuilder.Option option) {
        if (option == null) return "";
        // A non-blank literal label wins over the translated label key.
        return !option.literalLabel().isBlank() ? option.literalLabel() : tr(option.labelKey());
    }

    private String optionDescription(TaczNpcFireEasyBuilder.Option option) {
        return option == null || option.descriptionKey().isBlank() ? "" : cleanManualLines(tr(option.descriptionKey()));
    }

    private static String levelName(TaczNpcFireEasyBuilder.Level level) {
        return level == null ? "" : tr("screen.tacznpcfire.easy_builder.level." + level.id());
    }

    private static String cleanManualLines(String text) {
        return text == null ? "" : text.replace('|', ' ');
    }

    /**
     * Used by Cancel, by Apply after the callback and by method_25419, so every exit from this
     * screen goes back to parent.
     */
    private void closeToParent() {
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25419() {
        closeToParent();
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Incoming coordinates are divided by the same renderScale used for drawing, so hit tests
        // match the scaled widgets.
        return handleMouseClicked(mouseX / renderScale(), mouseY / renderScale(), button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        return TaczNpcFireScreenInput.mouseClicked(this, method_25396(), mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return handleMouseReleased(mouseX / renderScale(), mouseY / renderScale(), button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        return TaczNpcFireScreenInput.mouseReleased(this, method_25396(), mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double scale = renderScale();
        // Drag deltas are scaled as well as positions, so a drag moves by the same amount in
        // editor units.
        return handleMouseDragged(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return TaczNpcFireScreenInput.mouseDragged(this, mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount is passed on; scrollX is dropped.
        return handleMouseScrolled(mouseX / renderScale(), mouseY / renderScale(), scrollY);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        return TaczNpcFireScreenInput.mouseScrolled(method_25396(), mouseX, mouseY, delta);
    }

    private int panelLeft() {
        // Centres the panel in editor space but keeps it at least 8 from the edge: an editor width
        // of 700 gives 30, while 600 gives 8 rather than -20.
        return Math.max(8, (editorWidth() - PANEL_WIDTH) / 2);
    }

    private int panelTop() {
        return Math.max(8, (editorHeight() - PANEL_HEIGHT) / 2);
    }

    private double renderScale() {
        // Derived from the window size held in field_22789 and field_22790 and the padded panel
        // size; editorWidth and editorHeight depend on this value.
        return TaczNpcFireGuiScale.renderScale(field_22789, field_22790, PANEL_WIDTH + 40, PANEL_HEIGHT + 28);
    }

    private int editorWidth() {
        return TaczNpcFireGuiScale.editorWidth(field_22789, renderScale(), PANEL_WIDTH + 40);
    }

    private int editorHeight() {
        return TaczNpcFireGuiScale.editorHeight(field_22790, renderScale(), PANEL_HEIGHT + 28);
    }

    /**
     * A null or blank key yields an empty string. The lookup method is resolved through reflection
     * on every call, and if reflection fails the raw key itself is returned, so missing
     * translations show their key.
     */
    private static String tr(String key, Object... args) {
        if (key == null || key.isBlank()) return "";
        try {
            Method method = findMethod(class_1074.class, "m_118938_", "get", String.class, Object[].class);
            return (String) method.invoke(null, key, args);
        } catch (ReflectiveOperationException ignored) {
            return key;
        }
    }

    /**
     * Tries the first name and then the second; if the second also fails, its
     * NoSuchMethodException reaches the caller, where tr catches it as a
     * ReflectiveOperationException.
     */
    private static Method findMethod(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            return WarfareReflection.getMethod(type, runtimeName, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            return WarfareReflection.getMethod(type, mappedName, parameterTypes);
        }
    }

    /**
     * An answer card that draws its own label, description and badges; the selected and
     * recommended states are read through suppliers on each frame rather than stored.
     */
    private static final class ChoiceButton extends TaczNpcFireSoundButton {
        private final String label;
        private final String description;
        private final BooleanSupplier selected;
        private final BooleanSupplier recommended;

        private ChoiceButton(int x, int y, int width, int height, String label, String description, BooleanSupplier selected, BooleanSupplier recommended, class_4185.class_4241 onPress) {
            super(x, y, width, height, TaczNpcFireText.literal(label), onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
            this.label = label;
            this.description = description;
            this.selected = selected;
            this.recommended = recommended;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            class_327 font = class_310.method_1551().field_1772;
            boolean chosen = selected != null && selected.getAsBoolean();
            boolean suggested = recommended != null && recommended.getAsBoolean();
            boolean hovered = method_25405(mouseX, mouseY);
            int x = method_46426();
            int y = method_46427();
            int width = method_25368();
            int height = method_25364();
            // For the fill, the chosen state wins over hover. For the border the order is chosen,
            // then hovered, then suggested, then the default.
            int fill = chosen ? -14535381 : hovered ? -13683392 : -14670804;
            int border = chosen ? -5767312 : hovered ? -6437377 : suggested ? -9466265 : -12959926;
            graphics.method_25294(x, y, x + width, y + height, fill);
            graphics.method_25294(x + 1, y + 1, x + width - 1, y + 3, chosen ? -5767312 : (suggested ? -9466265 : 1715104410));
            graphics.method_49601(x, y, width, height, border);

            // Without a description the label moves down to y + 20 so it sits near the middle of
            // the 50-unit card.
            int labelY = description.isBlank() ? y + 20 : y + 8;
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, label, width - 22), x + 10, labelY, chosen ? -5767312 : -1511688, false);
            if (!description.isBlank()) {
                TaczNpcFireUiTheme.drawWrappedText(graphics, font, description, x + 10, y + 25, width - 20, -3547393, 2);
            }
            // The recommended badge appears in a 48-unit strip at the right only while the option
            // is not the chosen one.
            if (suggested && !chosen) {
                String badge = tr("screen.tacznpcfire.easy_builder.recommended");
                graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, badge, 44), x + width - 48, y + 8, -8519794, false);
            }
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }

    /**
     * A level card showing a label, a meta line and a description wrapped to at most eight lines;
     * hover changes only its colours.
     */
    private static final class LevelButton extends TaczNpcFireSoundButton {
        private final String label;
        private final String meta;
        private final String description;

        private LevelButton(int x, int y, int width, int height, String label, String meta, String description, class_4185.class_4241 onPress) {
            super(x, y, width, height, TaczNpcFireText.literal(label), onPress, class_4185.field_40754, TaczNpcFireUiSounds.Cue.BUTTON);
            this.label = label;
            this.meta = meta;
            this.description = description;
        }

        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            class_327 font = class_310.method_1551().field_1772;
            boolean hovered = method_25405(mouseX, mouseY);
            int x = method_46426();
            int y = method_46427();
            int width = method_25368();
            int height = method_25364();
            int fill = hovered ? -13683392 : -1256644825;
            int border = hovered ? -6437377 : -12959926;
            graphics.method_25294(x, y, x + width, y + height, fill);
            graphics.method_25294(x + 1, y + 1, x + width - 1, y + 4, hovered ? -5767312 : 1715104410);
            graphics.method_49601(x, y, width, height, border);
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, label, width - 20), x + 10, y + 14, -5767312, false);
            graphics.method_51433(font, TaczNpcFireUiTheme.trim(font, meta, width - 20), x + 10, y + 34, -3547393, false);
            TaczNpcFireUiTheme.drawWrappedText(graphics, font, description, x + 10, y + 58, width - 20, -1511688, 8);
        }

        @Override
        public class_8030 method_48202() {
            return super.method_48202();
        }
    }

    /**
     * One row of the result summary: a question title paired with the label of the chosen option.
     */
    private record ResultTrait(String label, String value) {}
}
