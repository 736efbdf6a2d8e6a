package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.GuiStateService;
import eu.mimerix.easytranscript3.commons.fx.CustomLineNumberFactory;
import eu.mimerix.easytranscript3.commons.fx.WindowManagerService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.ConfigurationService;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.reactfx.EventStreams;
import org.reactfx.collection.LiveList;
import org.reactfx.value.Val;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class TextAreaLayoutManager {

    private final ConfigurationService configurationService;
    private final TranscriptTextArea transcriptTextArea;
    private final WindowManagerService windowManagerService;
    private final GuiStateService guiStateService;

    private Pane linenoBackground;
    private AnchorPane leftAnchorPane;

    /** Test seam: sets the panes without installing any listeners. */
    void injectForTesting(Pane linenoBackground, AnchorPane leftAnchorPane) {
        this.linenoBackground = linenoBackground;
        this.leftAnchorPane = leftAnchorPane;
    }

    public void initialize(Pane linenoBackground, AnchorPane leftAnchorPane) {
        this.linenoBackground = linenoBackground;
        this.leftAnchorPane = leftAnchorPane;

        EventStreams.changesOf(configurationService.getConfiguration().showParagraphNumbersProperty())
                .subscribe(change -> configureParagraphNumbers());

        EventStreams.changesOf(configurationService.getConfiguration().widthOfTextAreaInCmProperty())
                .subscribe(change -> setWidthOfTranscriptTextArea());

        // Zoom pivots on the left edge so text scales away from the paragraph numbers.
        transcriptTextArea.getScaledVirtualized().getZoom().setPivotX(0.0);

        final DoubleProperty zoomX = transcriptTextArea.getScaledVirtualized().getZoom().xProperty();
        final Val<Integer> nParagraphs = LiveList.sizeOf(transcriptTextArea.getParagraphs());
        linenoBackground.prefWidthProperty().bind(Bindings.createDoubleBinding(
                () -> {
                    // Digit count of the paragraph count, at least 1: 250 paragraphs give 3
                    // digits, so 30 px times zoom; 1000 give 4, so 40 px.
                    int digits = Math.max(1, (int) (Math.log10(nParagraphs.getOrElse(1)) + 1));
                    // Width never falls below 30 px before zoom.
                    return Math.max(30, digits * 10.0) * zoomX.get();
                }, zoomX, nParagraphs
        ));
    }

    public void configureParagraphNumbers() {
        log.debug("Adding line numbers: {}", configurationService.getConfiguration().getShowParagraphNumbers());

        if (configurationService.getConfiguration().getShowParagraphNumbers()) {
            transcriptTextArea.setParagraphGraphicFactory(CustomLineNumberFactory.get(
                    transcriptTextArea, configurationService.getConfiguration().getFormattingSize()));
            transcriptTextArea.setPadding(new Insets(0, 20, 0, 0));
        } else {
            transcriptTextArea.setParagraphGraphicFactory(null);
            transcriptTextArea.setPadding(new Insets(0, 20, 0, 0));
        }
        // Hiding and unmanaging together makes the background take no layout space when numbers
        // are off.
        linenoBackground.setManaged(configurationService.getConfiguration().getShowParagraphNumbers());
        linenoBackground.setVisible(configurationService.getConfiguration().getShowParagraphNumbers());
    }

    public void setWidthOfTranscriptTextArea() {
        // Deferred to the FX thread, since it may be called from configuration listeners on any
        // thread.
        Platform.runLater(() -> {
            log.debug("Setting width of transcript anchor pane.");
            // -1 means unlimited width; any value above it is centimeters.
            if (configurationService.getConfiguration().getWidthOfTextAreaInCm() > -1) {
                // compute width from centimeters
                Screen screen = windowManagerService.getScreenWithBiggestOverlap(guiStateService.getMainStage());
                // Converts cm to pixels via inches: 21 cm at 96 dpi is 21 * 96 / 2.54, about 794
                // px.
                leftAnchorPane.setMaxWidth(configurationService.getConfiguration().getWidthOfTextAreaInCm() * screen.getDpi() / 2.54);
                // Style classes are a list, so the class is added only when absent; remove drops
                // one occurrence.
                if (!leftAnchorPane.getStyleClass().contains("scroll-pane-border")) {
                    leftAnchorPane.getStyleClass().add("scroll-pane-border");
                }
            } else {
                // -1 is the JavaFX computed-size sentinel, leaving the width unconstrained.
                leftAnchorPane.setMaxWidth(-1);
                leftAnchorPane.getStyleClass().remove("scroll-pane-border");
            }
        });
    }

    /**
     * Installs a listener that recomputes the text-area page width whenever the output scale of the
     * window changes. The width is configured in centimeters, so converting it to screen pixels
     * ({@code cm * screen.getDpi() / 2.54}) must use the DPI of the screen the window is on.
     *
     * <p>Nothing is recomputed while the width is set to {@code -1} (unlimited), since no
     * DPI-dependent conversion is applied in that case.
     */
    public void installScreenChangeListener(Stage stage) {
        // Output scale changes when the window moves to a screen with another scaling, which
        // signals a DPI change.
        EventStreams.changesOf(stage.outputScaleXProperty()).subscribe(change -> onScreenDpiChanged());
    }

    /** Recomputes the page width after a DPI change if a width in centimeters is configured. */
    void onScreenDpiChanged() {
        if (configurationService.getConfiguration().getWidthOfTextAreaInCm() > -1) {
            log.debug("Window moved to a screen with different DPI; recomputing text-area page width.");
            setWidthOfTranscriptTextArea();
        }
    }
}
