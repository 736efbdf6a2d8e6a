/*
 * Runs the editor's side drawer. It connects the text formatting toolbar to DrawerService, keeps
 * that toolbar in step with the style at the caret or selection, and manages the current
 * transcript's change-of-speaker formatting, speaker grid and shortcut grid. Once the transcript
 * loading flag drops from true to false, prepareDrawerAfterTranscriptLoading fills the speaker
 * controls and grids from the transcript, with postLoadingTranscript suspended so the speaker
 * formatting streams do not write those values straight back. Rich text and caret changes feed
 * updateFormattingControls, which gets a FormattingState from FormattingControlsStateCalculator
 * and applies it while DrawerService's updating-toolbar flag is suspended. Shortcut import reads
 * the chosen file on the executor and rebuilds the shortcut grid on the FX thread.
 */
package eu.mimerix.easytranscript3.mvc.main.drawer;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.commons.Utils;
import eu.mimerix.easytranscript3.commons.fx.SpeakerService;
import eu.mimerix.easytranscript3.commons.fx.alerts.ExceptionAlert;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.AbstractSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textfield.StyledTextSegment;
import eu.mimerix.easytranscript3.commons.fx.controls.textformattingcontrol.TextFormattingController;
import eu.mimerix.easytranscript3.commons.io.LoadTranscriptService;
import eu.mimerix.easytranscript3.commons.types.Transcript;
import eu.mimerix.easytranscript3.mvc.StatusService;
import eu.mimerix.easytranscript3.mvc.main.editor.ParStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TextStyle;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.mvc.main.editor.popup.Speaker;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.IndexRange;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.controlsfx.control.ToggleSwitch;
import org.fxmisc.richtext.model.Paragraph;
import org.fxmisc.richtext.model.StyledDocument;
import org.fxmisc.richtext.model.StyledSegment;
import org.reactfx.EventStreams;
import org.reactfx.Guard;
import org.reactfx.Subscription;
import org.reactfx.SuspendableNo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@FxmlView("drawer.fxml")
@Component
@Lazy
@RequiredArgsConstructor
public class DrawerController {

	public static final String DELETE_PATH =
			"M9.05160734,0.162718455 C9.26856528,-0.054239485 9.62032361,-0.054239485 9.83728155,0.162718455 C10.034516,0.359952946 10.0524464,0.668592711 9.89107277,0.886082706 L9.83728155,0.948392656 L0.948392656,9.83728155 C0.731434716,10.0542395 0.379676395,10.0542395 0.162718455,9.83728155 C-0.0345160359,9.64004705 -0.0524464441,9.33140729 0.10892723,9.11391729 L0.162718455,9.05160734 L9.05160734,0.162718455 ZM9.05160734,0.162718455 C9.26856528,-0.054239485 9.62032361,-0.054239485 9.83728155,0.162718455 C10.034516,0.359952946 10.0524464,0.668592711 9.89107277,0.886082706 L9.83728155,0.948392656 L0.948392656,9.83728155 C0.731434716,10.0542395 0.379676395,10.0542395 0.162718455,9.83728155 C-0.0345160359,9.64004705 -0.0524464441,9.33140729 0.10892723,9.11391729 L0.162718455,9.05160734 L9.05160734,0.162718455 Z M0.162718455,0.162718455 C0.359952946,-0.0345160359 0.668592711,-0.0524464441 0.886082706,0.10892723 L0.948392656,0.162718455 L9.83728155,9.05160734 C10.0542395,9.26856528 10.0542395,9.62032361 9.83728155,9.83728155 C9.64004705,10.034516 9.33140729,10.0524464 9.11391729,9.89107277 L9.05160734,9.83728155 L0.162718455,0.948392656 C-0.054239485,0.731434716 -0.054239485,0.379676395 0.162718455,0.162718455 ZM0.162718455,0.162718455 C0.359952946,-0.0345160359 0.668592711,-0.0524464441 0.886082706,0.10892723 L0.948392656,0.162718455 L9.83728155,9.05160734 C10.0542395,9.26856528 10.0542395,9.62032361 9.83728155,9.83728155 C9.64004705,10.034516 9.33140729,10.0524464 9.11391729,9.89107277 L9.05160734,9.83728155 L0.162718455,0.948392656 C-0.054239485,0.731434716 -0.054239485,0.379676395 0.162718455,0.162718455 Z";

	private final DrawerService drawerService;
	private final StatusService statusService;
	private final LoadTranscriptService loadTranscriptService;
	private final SpeakerService speakerService;
	private final TranscriptTextArea transcriptTextArea;
	/**
	 * False normally and true while suspended. Every speaker formatting stream passes through
	 * suppressWhen on this flag, so action events fired while prepareDrawerAfterTranscriptLoading
	 * sets the controls programmatically are dropped instead of being written into the transcript.
	 */
	private final SuspendableNo postLoadingTranscript = new SuspendableNo();
	private final ConfigurationService configurationService;
	private final MessageService messageService;
	private final TranscriptService transcriptService;
	private final ExceptionAlert exceptionAlert;
	private final GuiStateService guiStateService;
	private final ShortcutGridPaneManager shortcutGridPaneManager;
	private final SpeakerGridPaneManager speakerGridPaneManager;
	private final FormattingControlsStateCalculator formattingControlsStateCalculator;
	private final ExecutorService executorService;

	@FXML
	private StackPane root;
	@FXML
	@Getter
	private TitledPane textTitledPane;
	@FXML
	@Getter
	private TitledPane changeOfSpeakerTitledPane;
	@FXML
	@Getter
	private TitledPane shortcutsTitledPane;
	@FXML
	private GridPane shortcutGridPane;
	@FXML
	private GridPane changeOfSpeakerSpeakersGridPane;
	@FXML
	private Button drawerExpandButton;
	@FXML
	private Accordion accordion;
	@FXML
	private Region maskRegion;
	@FXML
	private Circle changeOfSpeakerIndicator;
	@FXML
	private Circle textIndicator;
	@FXML
	private Circle shortcutsIndicator;
	@FXML
	private ToggleSwitch changeOfSpeakerToggleSwitch;
	@FXML
	private TextFormattingController textFormattingController;
	@FXML
	private TextFormattingController changeOfSpeakerTextFormattingController;
	/**
	 * Kept so that a second run of initialize can remove the earlier subscription first. Otherwise
	 * every run would add another subscriber, and each would call updateFormattingControls.
	 */
	private Subscription richChangesSubscription;
	/**
	 * Held for the same reason as the subscription above: removing the old listener stops
	 * duplicate caret listeners from piling up.
	 */
	private javafx.beans.value.ChangeListener<Integer> caretPositionListener;

	/**
	 * The transcript property the toggle switch is currently two-way bound to. Keeping it lets the
	 * switch be unbound before it is bound to the next transcript; without that, the switch would
	 * keep driving the old transcript as well.
	 */
	private BooleanProperty boundChangeOfSpeakerProperty;

	@FXML
	public void initialize() {
		shortcutGridPaneManager.initialize(shortcutGridPane);
		speakerGridPaneManager.initialize(changeOfSpeakerSpeakersGridPane);
		changeOfSpeakerTextFormattingController.setHideAlignment(true);
		// The size is read from the controller when the action fires, so the value passed is the
		// one shown at that moment.
		textFormattingController.getTextFontSizeComboBox().setOnAction(evt -> drawerService.updateFontSize(textFormattingController.getFontSizeValue()));
		textFormattingController.getTextFontComboBox().setOnAction(evt -> {
			// Consuming the action keeps it from travelling further up the event chain once the
			// font change has been handled here.
			evt.consume();
			textFormattingController.ensureSetFontExists();
			drawerService.updateFontFamily(textFormattingController.getTextFontComboBox().getValue());
			//send an escape key press to the font size combo box
			KeyEvent press = new KeyEvent(textFormattingController.getTextFontSizeComboBox(),
					textFormattingController.getTextFontSizeComboBox(), KeyEvent.KEY_PRESSED,
					"", "", KeyCode.ESCAPE, false, false, false, false);
			textFormattingController.getTextFontSizeComboBox().fireEvent(press);
			// Focus goes back to the text area, so typing continues in the transcript and not in
			// the combo box.
			transcriptTextArea.requestFocus();
		});
		textFormattingController.getTextBoldToggleButton().setOnAction(e -> drawerService.toggleBold());
		textFormattingController.getTextItalicToggleButton().setOnAction(e -> drawerService.toggleItalic());
		textFormattingController.getTextUnderlineToggleButton().setOnAction(e -> drawerService.toggleUnderline());
		textFormattingController.getTextLeftToRightToggleButton().setOnAction(e -> drawerService.setLeftToRight());
		textFormattingController.getTextRightToLeftToggleButton().setOnAction(e -> drawerService.setRightToLeft());
		textFormattingController.getTextJustifyToggleButton().setOnAction(e -> drawerService.setJustify());
		textFormattingController.getTextCenterToggleButton().setOnAction(e -> drawerService.setCenter());

		changeOfSpeakerIndicator.visibleProperty().bind(drawerService.getChangeOfSpeakerIndicatorVisibleProperty());
		shortcutsIndicator.visibleProperty().bind(drawerService.getShortcutsIndicatorVisibleProperty());

		// Only a true-to-false change means loading has finished. It is deferred with runLater so
		// the drawer is filled on the FX thread after the current event. Any other change, such as
		// loading starting, unbinds the speaker toggle so it stops writing to the transcript being
		// replaced.
		statusService.transcriptLoadingProperty().addListener((obs, oldValue, newValue) -> {
			if (oldValue && !newValue) {
				Platform.runLater(this::prepareDrawerAfterTranscriptLoading);
			} else {
				unbindChangeOfSpeakerToggle();
			}
		});

		initChangeOfSpeakerTextFormattingControllerListeners();
		// Expanding any pane while the drawer is closed opens the drawer. closeDrawer collapses
		// the panes by setting expanded to false, and that never reaches toggleExpand here, so
		// closing does not reopen.
		accordion.getPanes().forEach(pane ->
				                             pane.expandedProperty().addListener((obs, oldValue, newValue) -> {
					                             //expanding a pane opens the drawer
					                             if (newValue && !drawerService.getDrawerExpandedProperty().getValue()) {
						                             toggleExpand();
					                             }
				                             }));
		// The whole drawer stays disabled until a transcript is loaded.
		root.disableProperty().bind(statusService.transcriptLoadedProperty().not());
		// The drawer starts open or closed according to the saved configuration.
		if (configurationService.getConfiguration().isDrawerExpanded()) {
			openDrawer();
		} else {
			closeDrawer();
		}

		// Subscribe to rich text changes to update formatting controls
		if (richChangesSubscription != null) {
			richChangesSubscription.unsubscribe();
		}
		richChangesSubscription = transcriptTextArea.richChanges().subscribe(changes -> {
			// Skip changes that have no effect
			if (!changes.isIdentity()) {
				updateFormattingControls();
			}
		});

		// Subscribe to caret position changes to update formatting controls
		if (caretPositionListener != null) {
			transcriptTextArea.caretPositionProperty().removeListener(caretPositionListener);
		}
		caretPositionListener = (obs, oldPos, newPos) -> {
			// Only update if position actually changed
			if (!newPos.equals(oldPos)) {
				updateFormattingControls();
			}
		};
		transcriptTextArea.caretPositionProperty().addListener(caretPositionListener);
	}

	private void prepareDrawerAfterTranscriptLoading() {
		// Suspension must come first. Every select and setSelected call below fires an action that
		// the suppressed streams would otherwise store back into the transcript and use to restyle
		// it. Closing the guard at the end resumes the streams.
		Guard suspendGuard = postLoadingTranscript.suspend();
		// Binding, not a one-off set, lets the indicator follow later toggling of the
		// change-of-speaker flag.
		drawerService.getChangeOfSpeakerIndicatorVisibleProperty().bind(transcriptService.getCurrentTranscript().changeOfSpeakerProperty());
		drawerService.getShortcutsIndicatorVisibleProperty().set(!transcriptService.getCurrentTranscript()
				                                                          .getKeyCombinationFields().isEmpty());
		// Unbinds any earlier transcript first, then binds to this one.
		bindChangeOfSpeakerToggle(transcriptService.getCurrentTranscript().changeOfSpeakerProperty());
		changeOfSpeakerTextFormattingController.getTextFontComboBox().getSelectionModel()
				.select(transcriptService.getCurrentTranscript().getSpeakerFormattingFont().replace("\"", ""));
		changeOfSpeakerTextFormattingController.ensureSetFontExists();
		changeOfSpeakerTextFormattingController.setFontSizeValue(transcriptService.getCurrentTranscript().getSpeakerFormattingSize());
		changeOfSpeakerTextFormattingController.getTextBoldToggleButton().setSelected(transcriptService.getCurrentTranscript().isSpeakerFormattingBold());
		changeOfSpeakerTextFormattingController.getTextItalicToggleButton().setSelected(transcriptService.getCurrentTranscript().isSpeakerFormattingItalic());
		changeOfSpeakerTextFormattingController.getTextUnderlineToggleButton().setSelected(transcriptService.getCurrentTranscript().isSpeakerFormattingUnderlined());
		// Both grids are cleared before refilling; otherwise rows from a previously loaded
		// transcript would stay.
		changeOfSpeakerSpeakersGridPane.getChildren().clear();
		shortcutGridPane.getChildren().clear();
		transcriptService.getCurrentTranscript().getSpeakers().forEach(speakerGridPaneManager::addNewSpeaker);
		transcriptService.getCurrentTranscript().getKeyCombinationFields().forEach(shortcutGridPaneManager::addNewShortcut);
		// A blank shortcut row and a blank speaker row are appended after the real entries, so the
		// user always has an empty row for a new entry.
		shortcutGridPaneManager.addNewShortcut("", "");
		speakerGridPaneManager.addNewSpeaker(new Speaker());
		suspendGuard.close();
	}

	private void bindChangeOfSpeakerToggle(BooleanProperty changeOfSpeakerProperty) {
		unbindChangeOfSpeakerToggle();
		boundChangeOfSpeakerProperty = changeOfSpeakerProperty;
		// With bindBidirectional the switch first takes the transcript property's value, so the
		// transcript decides the initial state, not the switch.
		changeOfSpeakerToggleSwitch.selectedProperty().bindBidirectional(changeOfSpeakerProperty);
	}

	private void unbindChangeOfSpeakerToggle() {
		if (boundChangeOfSpeakerProperty != null) {
			changeOfSpeakerToggleSwitch.selectedProperty().unbindBidirectional(boundChangeOfSpeakerProperty);
			boundChangeOfSpeakerProperty = null;
		}
	}

	private void initChangeOfSpeakerTextFormattingControllerListeners() {
		// Each of the five streams writes one speaker formatting value into the current transcript
		// and then restyles through updateSpeakerStyle.
		EventStreams.eventsOf(changeOfSpeakerTextFormattingController.getTextFontSizeComboBox(), ActionEvent.ACTION)
				.suppressWhen(postLoadingTranscript)
				.subscribe(change -> {
					transcriptService.getCurrentTranscript().setSpeakerFormattingSize(changeOfSpeakerTextFormattingController.getFontSizeValue());
					updateSpeakerStyle();
				});
		EventStreams.eventsOf(changeOfSpeakerTextFormattingController.getTextFontComboBox(), ActionEvent.ACTION)
				.suppressWhen(postLoadingTranscript)
				.subscribe(change -> {
					// The font name is stored wrapped in double quotes: choosing Serif stores
					// "Serif" with its quotes. prepareDrawerAfterTranscriptLoading strips them
					// again when loading.
					transcriptService.getCurrentTranscript().setSpeakerFormattingFont("\"" + changeOfSpeakerTextFormattingController.getTextFontComboBox().getValue() + "\"");
					//send an escape key press to the font combo box
					KeyEvent press = new KeyEvent(changeOfSpeakerTextFormattingController.getTextFontComboBox(),
							changeOfSpeakerTextFormattingController.getTextFontComboBox(), KeyEvent.KEY_PRESSED,
							"", "", KeyCode.ESCAPE, false, false, false, false);
					changeOfSpeakerTextFormattingController.getTextFontComboBox().fireEvent(press);
					updateSpeakerStyle();
				});
		EventStreams.eventsOf(changeOfSpeakerTextFormattingController.getTextBoldToggleButton(), ActionEvent.ACTION)
				.suppressWhen(postLoadingTranscript)
				.subscribe(change -> {
					transcriptService.getCurrentTranscript().setSpeakerFormattingBold(changeOfSpeakerTextFormattingController.getTextBoldToggleButton().isSelected());
					updateSpeakerStyle();
				});
		EventStreams.eventsOf(changeOfSpeakerTextFormattingController.getTextItalicToggleButton(), ActionEvent.ACTION)
				.suppressWhen(postLoadingTranscript)
				.subscribe(change -> {
					transcriptService.getCurrentTranscript().setSpeakerFormattingItalic(changeOfSpeakerTextFormattingController.getTextItalicToggleButton().isSelected());
					updateSpeakerStyle();
				});
		EventStreams.eventsOf(changeOfSpeakerTextFormattingController.getTextUnderlineToggleButton(), ActionEvent.ACTION)
				.suppressWhen(postLoadingTranscript)
				.subscribe(change -> {
					transcriptService.getCurrentTranscript().setSpeakerFormattingUnderlined(changeOfSpeakerTextFormattingController.getTextUnderlineToggleButton().isSelected());
					updateSpeakerStyle();
				});
	}

	/**
	 * Reapplies the transcript's speaker text style through TranscriptService, marks the
	 * transcript unsaved, refreshes existing speaker segments through SpeakerService and returns
	 * focus to the text area.
	 */
	private void updateSpeakerStyle() {
		log.info("Size is " + transcriptService.getCurrentTranscript().getSpeakerFormattingSize());
		transcriptService.updateSpeakerTextStyle(transcriptService.getCurrentTranscript());
		log.info("Updated speaker style.");
		log.info("size now is " + transcriptService.getCurrentTranscript().getSpeakerFormattingSize());
		statusService.setSaved(false);
		speakerService.updateSpeakerSegmentStyle();
		transcriptTextArea.requestFocus();
		log.debug("Updated speaker style.");
	}

	/**
	 * With a selection, the styles of text segments only are collected across every selected
	 * paragraph; other segment kinds are filtered out so they do not count toward mixed
	 * formatting. Paragraph styles are collected as well. Without a selection, the caret's text
	 * and paragraph style are used.
	 */
	public void updateFormattingControls() {
		FormattingState state;
		IndexRange selection = transcriptTextArea.getSelection();
		if (selection.getLength() != 0) {
			StyledDocument<ParStyle, ? extends AbstractSegment, TextStyle> subDoc = transcriptTextArea.getDocument().subSequence(selection);
			List<TextStyle> textStyles = subDoc.getParagraphs().stream()
					.flatMap(paragraph -> paragraph.getStyledSegments().stream()
							.filter(styledSegment -> styledSegment.getSegment() instanceof StyledTextSegment)
							.map(StyledSegment::getStyle))
					.toList();
			List<ParStyle> parStyles = subDoc.getParagraphs().stream().map(Paragraph::getParagraphStyle).toList();
			state = formattingControlsStateCalculator.forSelection(textStyles, parStyles);
		} else {
			int paragraph = transcriptTextArea.getCurrentParagraph();
			int column = transcriptTextArea.getCaretColumn();
			TextStyle styleAtCaret = transcriptTextArea.getStyleAtPosition(paragraph, column);
			TextStyle fontFamilyFallback = styleAtCaret;
			// When the caret style has no font family, the family is taken from the start of the
			// style range holding the caret. For example, a caret at column 5 in a range spanning
			// columns 2 to 8 reads the style at column 2.
			if (styleAtCaret.fontFamilyOptional.isEmpty()) {
				var styleRangeAtPosition = transcriptTextArea.getStyleRangeAtPosition(paragraph, column);
				fontFamilyFallback = transcriptTextArea.getStyleAtPosition(paragraph, styleRangeAtPosition.getStart());
			}
			ParStyle paragraphStyle = transcriptTextArea.getParagraph(paragraph).getParagraphStyle();
			state = formattingControlsStateCalculator.forCaret(styleAtCaret, fontFamilyFallback, paragraphStyle);
		}
		//apply the state while the toolbar update flag of the drawer service is suspended
		// Applying the state sets toggle buttons and drawer properties. Running it while the
		// updating-toolbar flag is suspended lets listeners tell these programmatic changes from
		// user actions.
		drawerService.getUpdatingToolbar().suspendWhile(() -> applyFormattingState(state));
	}

	/**
	 * Fed by updateFormattingControls, so the DrawerService properties and buttons are set while
	 * the updating-toolbar flag is suspended.
	 */
	private void applyFormattingState(FormattingState state) {
		// The text pane's indicator shows whenever the state differs from the calculator's
		// defaults.
		textIndicator.setVisible(formattingControlsStateCalculator.deviatesFromDefaults(state));

		// When the state is on, both the property and the button are set only if the button is not
		// already selected, which avoids redundant writes. When it is off, both are cleared every
		// time.
		if (state.bold()) {
			if (!textFormattingController.getTextBoldToggleButton().isSelected()) {
				drawerService.getBoldProperty().set(true);
				textFormattingController.getTextBoldToggleButton().setSelected(true);
			}
		} else {
			drawerService.getBoldProperty().set(false);
			textFormattingController.getTextBoldToggleButton().setSelected(false);
		}

		if (state.italic()) {
			if (!textFormattingController.getTextItalicToggleButton().isSelected()) {
				textFormattingController.getTextItalicToggleButton().setSelected(true);
				drawerService.getItalicProperty().set(true);
			}
		} else {
			textFormattingController.getTextItalicToggleButton().setSelected(false);
			drawerService.getItalicProperty().set(false);
		}

		if (state.underline()) {
			if (!textFormattingController.getTextUnderlineToggleButton().isSelected()) {
				textFormattingController.getTextUnderlineToggleButton().setSelected(true);
				drawerService.getUnderlineProperty().set(true);
			}
		} else {
			textFormattingController.getTextUnderlineToggleButton().setSelected(false);
			drawerService.getUnderlineProperty().set(false);
		}

		// A font size of -1 stands for mixed sizes in the selection, shown as the localized mixed
		// entry instead of a number.
		if (state.fontSize() != -1) {
			textFormattingController.setFontSizeValue(state.fontSize());
		} else {
			textFormattingController.getTextFontSizeComboBox().getSelectionModel()
					.select(messageService.getLocaleBundle().getString("drawer.fontSizesMixed"));
		}

		// An empty font family likewise means mixed fonts and selects the localized mixed entry.
		if (!state.fontFamily().isEmpty()) {
			textFormattingController.getTextFontComboBox().getSelectionModel().select(state.fontFamily());
		} else {
			textFormattingController.getTextFontComboBox().getSelectionModel()
					.select(messageService.getLocaleBundle().getString("drawer.fontsMixed"));
		}

		applyAlignment(state.alignment());
	}

	private void applyAlignment(TextAlignment alignment) {
		// A null alignment, for example from paragraphs with differing alignments, leaves no
		// orientation toggle selected.
		if (alignment == null) {
			textFormattingController.getTextOrientationToggleGroup().getToggles().forEach(button -> button.setSelected(false));
			textFormattingController.getTextOrientationToggleGroup().selectToggle(null);
			return;
		}
		ToggleGroup toggleGroup = textFormattingController.getTextOrientationToggleGroup();
		if (alignment.equals(TextAlignment.RIGHT)) {
			toggleGroup.selectToggle(textFormattingController.getTextRightToLeftToggleButton());
		} else if (alignment.equals(TextAlignment.CENTER)) {
			toggleGroup.selectToggle(textFormattingController.getTextCenterToggleButton());
		} else if (alignment.equals(TextAlignment.JUSTIFY)) {
			toggleGroup.selectToggle(textFormattingController.getTextJustifyToggleButton());
		} else {
			// Of the TextAlignment values, only LEFT reaches this branch.
			toggleGroup.selectToggle(textFormattingController.getTextLeftToRightToggleButton());
		}
	}

	public void toggleExpand() {
		// Any value other than FALSE closes the drawer.
		if (Boolean.FALSE.equals(drawerService.getDrawerExpandedProperty().getValue())) {
			openDrawer();
		} else {
			closeDrawer();
		}
	}

	public void openDrawer() {
		drawerService.getDrawerExpandedProperty().set(true);
		maskRegion.setVisible(false);
		// A scale of 1 or -1 mirrors the button's graphic horizontally, flipping its direction
		// between open and closed.
		drawerExpandButton.getGraphic().setScaleX(1);
	}

	public void closeDrawer() {
		drawerService.getDrawerExpandedProperty().set(false);
		maskRegion.setVisible(true);
		drawerExpandButton.getGraphic().setScaleX(-1);
		// Collapsing every pane keeps the accordion from showing open content behind the mask of a
		// closed drawer.
		accordion.getPanes().forEach(pane -> pane.setExpanded(false));
	}

	/**
	 * Lets the user pick an .ett, .csv or .data file, merges its shortcuts into a copy of the
	 * current transcript's shortcuts on the executor, then rebuilds the shortcut grid on the FX
	 * thread and validates it through DrawerService.
	 */
	public void readShortcutsFromTranscript() {
		log.info("Reading shortcuts from transcript ...");
		FileChooser.ExtensionFilter ettFilter = new FileChooser.ExtensionFilter("easytranscript Transkript", "*.ett");
		FileChooser.ExtensionFilter csvFilter = new FileChooser.ExtensionFilter(
				messageService.getLocaleBundle().getString("timeTrackingScreen.csvExport") + " (*.csv)", "*.csv");
		FileChooser.ExtensionFilter dataFilter = new FileChooser.ExtensionFilter(
				messageService.getLocaleBundle().getString("formats.et2StenoData") + " (*.data)", "*.data");
		FileChooser.ExtensionFilter allFiles = new FileChooser.ExtensionFilter(
				messageService.getLocaleBundle().getString("drawer.allFormatsImportShortcuts") + " (*.ett, *.csv, *.data)",
				"*.ett", "*.csv", "*.data");
		FileChooser fileChooser = new FileChooser();
		if (Main.getRecentOpenedFileChooserPath() != null) {
			fileChooser.setInitialDirectory(Main.getRecentOpenedFileChooserPath());
		}
		fileChooser.getExtensionFilters().add(allFiles);
		fileChooser.getExtensionFilters().add(ettFilter);
		fileChooser.getExtensionFilters().add(csvFilter);
		fileChooser.getExtensionFilters().add(dataFilter);
		File file = fileChooser.showOpenDialog(guiStateService.getMainStage());
		// A cancelled dialog returns null and nothing is imported.
		if (file == null) {
			return;
		}
		//remember the directory for the next file chooser
		Main.setRecentOpenedFileChooserPath(file.getParentFile());
		// The background task works on this copy, not on the transcript's own map. Imported keys
		// overwrite existing ones of the same key, and new keys are added after the existing ones.
		LinkedHashMap<String, String> keyCombinationFields = new LinkedHashMap<>(
				transcriptService.getCurrentTranscript().getKeyCombinationFields());
		// An extension that matches none of the cases reads nothing, and the grid is rebuilt from
		// the existing shortcuts.
		String extension = Utils.getFileExtension(file.getName());
		executorService.submit(() -> {
			Exception ex = null;
			try {
				switch (extension) {
					case "csv" -> importShortcutsFromCSV(file, keyCombinationFields, ';');
					case "ett" -> importShortcutsFromETT(file, keyCombinationFields);
					case "data" -> importShortcutsFromData(file, keyCombinationFields);
				}

			} catch (Exception e) {
				log.error("Could not read transcript for importing shortcuts", e);
				ex = e;
			}
			// Copied into an effectively final variable so the runLater lambda can capture it.
			Exception exception = ex;
			Platform.runLater(() -> {
				// The grid is cleared and rebuilt only after a successful read; after a failure it
				// is left as it was.
				if (exception != null) {
					exceptionAlert.showModal();
					return;
				} else {
					shortcutGridPane.getChildren().clear();
					for (Map.Entry<String, String> entry : keyCombinationFields.entrySet()) {
						// Entries with an empty key are skipped when rebuilding, so blank rows are
						// not restored as shortcuts.
						if (!entry.getKey().isEmpty()) {
							shortcutGridPaneManager.addNewShortcut(entry.getKey(), entry.getValue());
						}
					}
				}
				// Validation reads the rebuilt rows before the blank row is appended, so the blank
				// row is not part of it.
				drawerService.validateAndSetKeyCombinations(shortcutGridPane.getChildren());
				shortcutGridPaneManager.addNewShortcut("", "");
			});
		});
	}

	private void importShortcutsFromCSV(File file, LinkedHashMap<String, String> keyCombinationFields,
	                                    char separator) throws Exception {
		// Reads the file as UTF-8 with the given separator; the caller passes a semicolon.
		try (CSVReader csvReader = new CSVReaderBuilder(
				new FileReader(file, StandardCharsets.UTF_8)).withCSVParser(new CSVParserBuilder().withSeparator(separator).build()).build()) {
			String[] values;
			while ((values = csvReader.readNext()) != null) {
				log.debug(Arrays.toString(values));
				// Rows with fewer than two columns are skipped and extra columns are ignored. A
				// repeated key keeps its first position in the LinkedHashMap but takes the later
				// value: the rows a;x and then a;y leave a mapped to y.
				if (values.length >= 2) {
					keyCombinationFields.put(values[0], values[1]);
				}
			}
		}
	}

	private void importShortcutsFromData(File file, LinkedHashMap<String, String> keyCombinationFields) throws Exception {
		log.debug("Importing shortcuts from data...");
		// Open the file and create a properties object to store the key-value pairs
		try (FileInputStream fis = new FileInputStream(file)) {
			Properties properties = new Properties();
			// Properties.load reads a byte stream as ISO-8859-1 with backslash escapes. Properties
			// gives no iteration order, so new keys may be added in an order other than the one in
			// the file.
			properties.load(fis);
			// The casts hold because load only stores String keys and values.
			properties.forEach((key, value) ->
							           keyCombinationFields.put((String) key, (String) value));
		}
	}

	private void importShortcutsFromETT(File file, LinkedHashMap<String, String> keyCombinationFields) throws Exception {
		log.debug("Importing shortcuts from ett...");
		Transcript transcriptToImport = loadTranscriptService.loadTranscriptAndMigrate(file.toPath(), false);
		// A null result adds nothing, and the grid is rebuilt from the existing shortcuts.
		if (transcriptToImport != null) {
			keyCombinationFields.putAll(transcriptToImport.getKeyCombinationFields());
		}
	}
}
