package eu.mimerix.easytranscript3.service;

import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.WordOnsetIndex;
import eu.mimerix.easytranscript3.mvc.player.PlayerState;

import jakarta.annotation.PostConstruct;

import javafx.animation.FadeTransition;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.SelectionImpl;
import org.fxmisc.richtext.SelectionPath;
import org.springframework.stereotype.Service;

/**
 * Keeps the word at the current playback position highlighted in the transcript editor with a
 * fading marker, without changing the text.
 *
 * <p>The marker is an extra {@link SelectionImpl} added to the {@link TranscriptTextArea}, so it
 * is a view object and not part of the document.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CurrentWordHighlightService {

	private static final String SELECTION_NAME = "et-current-word-highlight";

	private static final Duration FADE = Duration.millis(220);

	/** How strongly the word is marked — deliberately subtle so the text stays readable. */
	private static final double FILL_OPACITY = 0.35;

	/** Neutral cyan used only if the theme colour cannot be resolved. */
	private static final Color FALLBACK_COLOR = Color.web("#00a6fd");

	private final TranscriptTextArea textArea;

	private final ConfigurationService configurationService;

	private final ThemeService themeService;

	/** The selection marking the current word; created lazily on first use. */
	private SelectionImpl<ParStyle, AbstractSegment<?>, TextStyle> selection;

	/** The styleable rectangle path of {@link #selection}, the target of the fade. */
	private SelectionPath selectionPath;

	private WordOnsetIndex index;

	/** {@code false} once the document has changed since {@link #index} was built. */
	private boolean indexValid;

	/** The word currently marked, or {@code null} when nothing is highlighted. */
	private WordOnsetIndex.Word currentWord;

	private FadeTransition fade;

	@PostConstruct
	private void init() {
		// Any document edit invalidates the index; it is rebuilt lazily on the next tick.
		this.textArea.plainTextChanges().subscribe(ignored -> this.indexValid = false);
	}

	/**
	 * Highlights the transcript word spanning the current playhead position.
	 *
	 * @param position the current playhead position in milliseconds
	 */
	public void onTick(long position) {
		// Checked on every tick, so switching the setting off clears the marker within one tick.
		if (!this.configurationService.getConfiguration().isHighlightCurrentWordDuringPlayback()) {
			clear();
			return;
		}
		if (!this.indexValid) {
			this.index = WordOnsetIndex.build(this.textArea.getDocument());
			this.indexValid = true;
			// After a rebuild, word offsets may have shifted. Clearing the old word makes the
			// next match repaint even if it equals the previous one.
			clear();
		}
		if (this.index.isEmpty()) {
			clear();
			return;
		}
		WordOnsetIndex.Word word = this.index.wordAt(position);
		if (word == null) {
			clear();
			return;
		}
		// Equality decides whether to repaint. While the playhead stays in the same word, this
		// returns early so the fade-in is not restarted on every tick.
		if (word.equals(this.currentWord)) {
			return; // still inside the same word — no repaint
		}
		this.currentWord = word;
		show(word);
	}

	/** Clears highlight lifecycle on audio/player state changes. */
	public void onPlayerState(PlayerState state) {
		// Any other state leaves the current highlight as it is.
		if (state == PlayerState.PAUSED || state == PlayerState.STOPPED || state == PlayerState.ERROR) {
			clear();
		} else if (state == PlayerState.PLAYING) {
			// Rebuild against the (possibly edited) document.
			this.indexValid = false;
		}
	}

	/** Marks the whole {@code word} with the fading highlight. */
	private void show(WordOnsetIndex.Word word) {
		// Offsets are clamped to the document length. A word at 40–48 in a 45-character text
		// becomes 40–45. A word starting at or past the end collapses to zero width and is
		// cleared.
		int length = this.textArea.getLength();
		int from = Math.min(word.from(), length);
		int to = Math.min(word.to(), length);
		if (from >= to) {
			// A zero-width stamp has no word span to highlight.
			clear();
			return;
		}
		ensureSelection();
		if (this.selectionPath != null) {
			// Re-apply the (theme-derived) colour in case the theme changed since creation.
			this.selectionPath.setHighlightFill(highlightColor());
		}
		// Uses the extra selection, so the caret is not moved.
		this.selection.selectRange(from, to);
		fadeTo(1.0, null);
	}

	/** Fades the highlight out, then deselects it. */
	private void clear() {
		// clear() does nothing once nothing is highlighted. Repeated calls, such as every tick
		// while the setting is off, start no new fade-out.
		if (this.currentWord == null) {
			return;
		}
		this.currentWord = null;
		if (this.selection == null) {
			return;
		}
		// The deselect waits until the fade-out has finished, so the marker fades rather than
		// disappearing in one frame.
		fadeTo(0.0, () -> {
			if (this.selection != null) {
				this.selection.deselect();
			}
		});
	}

	private void ensureSelection() {
		if (this.selection != null) {
			return;
		}
		Color color = highlightColor();
		// The colour captured here is computed once. show() re-applies the current one on every
		// new word.
		this.selection = new SelectionImpl<>(SELECTION_NAME, this.textArea, path -> {
			this.selectionPath = path;
			path.setHighlightFill(color);
			path.setOpacity(0.0); // created invisible; show() fades it in
		});
		this.textArea.addSelection(this.selection);
	}

	private void fadeTo(double opacity, Runnable onFinished) {
		// selectionPath is only set once SelectionImpl hands over its path. Until then there is
		// nothing to animate, so the completion action runs at once.
		if (this.selectionPath == null) {
			if (onFinished != null) {
				onFinished.run();
			}
			return;
		}
		// Stopping an animation does not fire its onFinished. A fade-out interrupted by show()
		// therefore drops its pending deselect, and the word stays selected.
		if (this.fade != null) {
			this.fade.stop();
		}
		this.fade = new FadeTransition(FADE, this.selectionPath);
		this.fade.setToValue(opacity);
		if (onFinished != null) {
			this.fade.setOnFinished(e -> onFinished.run());
		}
		this.fade.play();
	}

	/** The theme's {@code -fx-highlight} colour at {@link #FILL_OPACITY}, with a safe fallback. */
	private Color highlightColor() {
		Color base = FALLBACK_COLOR;
		try {
			// If the variable is not a Color, the assignment throws ClassCastException. That is
			// caught below, and the fallback is used.
			Color themeColor = this.themeService.getCssVariable("-fx-highlight");
			if (themeColor != null) {
				base = themeColor;
			}
		} catch (Exception e) {
			log.debug("Could not resolve theme highlight colour, using fallback.", e);
		}
		// The theme's RGB is kept, but alpha is always forced to 0.35, whatever opacity the theme
		// colour had.
		return new Color(base.getRed(), base.getGreen(), base.getBlue(), FILL_OPACITY);
	}
}
