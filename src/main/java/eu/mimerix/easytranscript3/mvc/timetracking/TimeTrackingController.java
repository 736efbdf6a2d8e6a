/*
 * Drives the time-tracking screen: a table of the current transcript's tracked sessions plus four
 * animated statistics. initializeController wires the table columns and attaches listeners that
 * render each numeric property into its StatsFeature title. reset recomputes the targets from the
 * stored entries, any open TimeRecorder session, the last media timestamp and the text length,
 * then eases each property toward its target with a two-second Timeline. Titles change only
 * through those listeners or by being set directly to "?", so initializeController must run before
 * reset. print sends the table to a printer, and export hands the stored entries to ExportService.
 */
package eu.mimerix.easytranscript3.mvc.timetracking;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.StageTitle;
import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.io.exporters.ExportService;
import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;
import eu.mimerix.easytranscript3.mvc.ExtendedController;
import eu.mimerix.easytranscript3.mvc.main.TimeTrackingService;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.WritableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.print.PrinterJob;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@FxmlView("timeTrackingScreen.fxml")
@Component
@StageTitle("%timeTrackingScreen.Title")
@Slf4j
@Lazy
@RequiredArgsConstructor
public class TimeTrackingController extends ExtendedController {

    private final ExportService exportService;
    private final TimeRecorder timeRecorder;
    private final TranscriptTextArea transcriptTextArea;
    private final TimeTrackingService timeTrackingService;
    private final DialogService dialogService;
    private final TranscriptService transcriptService;


    /**
     * These numeric values are what the Timelines animate; the listeners turn each intermediate
     * value into display text.
     */
    SimpleDoubleProperty minTranscriptProperty = new SimpleDoubleProperty(0);
    SimpleIntegerProperty strokesPerMinuteProperty = new SimpleIntegerProperty(0);
    SimpleLongProperty estimatedRemainingTimeProperty = new SimpleLongProperty(0);
    SimpleLongProperty totalTimeProperty = new SimpleLongProperty(0);
    /**
     * Holds the timelines started by the last reset, so the next reset can stop them before they
     * write into freshly zeroed properties.
     */
    private final List<Timeline> activeTimelines = new ArrayList<>();

    @FXML
    private TableView<TimeTrackingEntry> timeTableView;
    @FXML
    private TableColumn<TimeTrackingEntry, String> startTableColumn;
    @FXML
    private TableColumn<TimeTrackingEntry, String> endTableColumn;
    @FXML
    private TableColumn<TimeTrackingEntry, String> durationTableColumn;

    @FXML
    private StatsFeature minTranscriptMinMediumStatsFeature;
    @FXML
    private StatsFeature strokesPerMinuteStatsFeature;
    @FXML
    private StatsFeature estimatedRemainingTimeStatsFeature;
    @FXML
    private StatsFeature totalTimeStatsFeature;


    @Override
    public void initializeController() {
        log.debug("Initializing time tracking screen...");
        startTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(timeTrackingService.formatDateTime(cellData.getValue().getStart())));
        endTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(timeTrackingService.formatDateTime(cellData.getValue().getEnd())));
        durationTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(timeTrackingService.formatDuration(cellData.getValue())));
        // Each of the three columns takes 30 percent of the table width, 90 percent in all.
        startTableColumn.prefWidthProperty().bind(timeTableView.widthProperty().multiply(0.3));
        endTableColumn.prefWidthProperty().bind(timeTableView.widthProperty().multiply(0.3));
        durationTableColumn.prefWidthProperty().bind(timeTableView.widthProperty().multiply(0.3));
        timeTableView.getColumns().forEach(c -> {
            c.setReorderable(false);
        });
        timeTableView.getColumns().forEach(c -> {
            c.setSortable(false);
        });

        minTranscriptProperty.addListener((observableValue, oldValue, newValue) -> {
            // The animated double is truncated toward zero for display. Without loaded media the
            // title stays "?" while the value still animates.
            if (isMediaLoaded())
                minTranscriptMinMediumStatsFeature.setTitle((((int) newValue.doubleValue()) + ""));
            else
                minTranscriptMinMediumStatsFeature.setTitle("?");
        });

        strokesPerMinuteProperty.addListener((observableValue, oldValue, newValue) -> {
            strokesPerMinuteStatsFeature.setTitle(newValue + "");
        });

        estimatedRemainingTimeProperty.addListener((observableValue, oldValue, newValue) -> {
            // Treats the value as seconds and shows minutes:seconds, e.g. 125 becomes "2:05".
            estimatedRemainingTimeStatsFeature.setTitle(String.format("%d:%02d", newValue.longValue() / 60, newValue.longValue() % 60));
        });

        totalTimeProperty.addListener((observableValue, oldValue, newValue) -> {
            long total = newValue.longValue();
            // Hours, minutes and seconds from a second count, e.g. 3725 gives 3725/3600 = 1,
            // 125/60 = 2 and 5, shown as "1:02:05".
            totalTimeStatsFeature.setTitle(String.format("%d:%02d:%02d", total / 60 / 60, total % 3600 / 60, total % 60));
        });
    }

    @Override
    public void reset() {
        //stop all, set all values to zero
        activeTimelines.forEach(Timeline::stop);
        activeTimelines.clear();

        // Each animation below starts from zero because these properties are zeroed first.
        minTranscriptProperty.setValue(0);
        totalTimeProperty.setValue(0);
        estimatedRemainingTimeProperty.setValue(0);
        strokesPerMinuteProperty.setValue(0);


        // Copied, so the row for an open session is added only to the displayed list and not to
        // the transcript's stored entries.
        var trackedTime = new ArrayList<>(transcriptService.getCurrentTranscript().getTrackedTime());
        if (timeRecorder.hasStarted()) {
            // An unfinished session is shown with a null end and is included in the sum below.
            trackedTime.add(new TimeTrackingEntry(timeRecorder.getStart(), null));
        }
        timeTableView.setItems(FXCollections.observableList(trackedTime));

        var lastTimestamp = timeTrackingService.getLastTimestamp();


        long millis = 0;
        for (var timeTrackingEntry: trackedTime) {
            millis += timeTrackingEntry.getDateDiff(ChronoUnit.MILLIS);
        }

        Duration duration = Duration.ofMillis(millis);

        // minutes of work per minute of transcribed media
        int minutesPerMediumMinuteRatio = lastTimestamp > 0 ? (int) (duration.toMinutes() / ((double) lastTimestamp / 1000 / 60)): 0;
        var minutesPerMediumMinute = Duration.ofMinutes(minutesPerMediumMinuteRatio);

        // Only ratios from 1 to 60 are animated; 0 or anything above 60 shows "?".
        if (minutesPerMediumMinute.toMinutes() > 0 && minutesPerMediumMinute.toMinutes() <= 60) {
            var minTranscriptMinMediumVal = (double) Math.round(minutesPerMediumMinute.toSeconds() / 60.);
            var minTranscriptMinMediumTimeline = createTimeline(minTranscriptProperty, minTranscriptMinMediumVal);
            minTranscriptMinMediumTimeline.playFromStart();
        } else {
            minTranscriptMinMediumStatsFeature.setTitle("?");
        }

        // The total is animated in whole seconds, matching the hours:minutes:seconds listener.
        var totalTimeTimeline = createTimeline(totalTimeProperty, duration.toSeconds());
        totalTimeTimeline.playFromStart();

        // An estimate needs loaded media, a nonzero ratio and a transcription position.
        if (isMediaLoaded() && minutesPerMediumMinute.toMinutes() > 0 && lastTimestamp != 0) {
            long totalDuration = Main.getPlayer().getDuration();
            // Untranscribed media minutes, floored by integer division, are multiplied by the
            // ratio. Example: media of 1200000 ms with lastTimestamp 600000 leaves 10 minutes; 10
            // times 9 gives 90, the value the property is animated to.
            var remainingDuration = Duration.ofMillis(((totalDuration - lastTimestamp) / 1000 / 60) * minutesPerMediumMinuteRatio);
            var remainingTimeline = createTimeline(estimatedRemainingTimeProperty, remainingDuration.toMillis());
            remainingTimeline.playFromStart();
        } else {
            estimatedRemainingTimeStatsFeature.setTitle("?");
        }

        long lengthOfText = transcriptTextArea.getLength();
        long strokes = 0;
        // Guards the division when less than one whole minute has been tracked; strokes then stays
        // 0.
        if (duration.toMinutes() > 0) {
            strokes = lengthOfText / duration.toMinutes();
        }

        // Characters per work minute, e.g. 12000 characters over 30 minutes gives 400 and is
        // shown. Above 500, or with under a minute tracked, "?" is shown.
        if (duration.toMinutes() > 0 && strokes <= 500) {
            var strokesPerMinuteTimeline = createTimeline(strokesPerMinuteProperty, (int) (lengthOfText / duration.toMinutes()));
            strokesPerMinuteTimeline.playFromStart();
        } else {
            strokesPerMinuteStatsFeature.setTitle("?");
        }

        // If the transcript does not support estimates, the three estimate stats are hidden and,
        // being unmanaged, take no layout space. Total time is always shown.
        strokesPerMinuteStatsFeature.setManaged(transcriptService.getCurrentTranscript().isSupportsTimeTrackingEstimates());
        strokesPerMinuteStatsFeature.setVisible(transcriptService.getCurrentTranscript().isSupportsTimeTrackingEstimates());
        estimatedRemainingTimeStatsFeature.setManaged(transcriptService.getCurrentTranscript().isSupportsTimeTrackingEstimates());
        estimatedRemainingTimeStatsFeature.setVisible(transcriptService.getCurrentTranscript().isSupportsTimeTrackingEstimates());
        minTranscriptMinMediumStatsFeature.setManaged(transcriptService.getCurrentTranscript().isSupportsTimeTrackingEstimates());
        minTranscriptMinMediumStatsFeature.setVisible(transcriptService.getCurrentTranscript().isSupportsTimeTrackingEstimates());
    }

    private boolean isMediaLoaded() {
        // Media counts as loaded only if a player exists, reports loaded media and has a positive
        // duration.
        return Main.getPlayer() != null && Main.getPlayer().isMediaLoaded() && Main.getPlayer().getDuration() > 0;
    }

    public void print() {
        log.debug("Printing time tracking entries ...");

        PrinterJob job = PrinterJob.createPrinterJob();
        // createPrinterJob returns null when no printer is available, in which case nothing
        // happens.
        if (job != null) {
            boolean showPrintDialog = job.showPrintDialog(timeTableView.getScene().getWindow());
            // If the user cancels the dialog, nothing is printed and no message is shown.
            if (showPrintDialog) {
                // The table node is printed as a single page; on failure a localized message is
                // shown.
                boolean success = job.printPage(timeTableView);
                if (success) {
                    job.endJob();
                } else {
                    dialogService.get(getMessageService().getLocaleBundle().getString("problems.cannotPrint")).showAndWait();
                }
            }

        }
    }

    public void export() {
        // Exports only the stored entries, without the open-session row the table may show.
        exportService.showExportDialog(transcriptService.getCurrentTranscript().getTrackedTime());
    }

    private Timeline createTimeline(WritableValue<Number> property, Number value) {
        // A single-cycle animation that eases the property from its current value to the target.
        // It is registered for reset to stop, and the caller must play it.
        final Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        final KeyValue kv = new KeyValue(property, value, Interpolator.EASE_BOTH);
        final KeyFrame kf = new KeyFrame(javafx.util.Duration.seconds(2), kv);
        timeline.getKeyFrames().add(kf);
        activeTimelines.add(timeline);
        return timeline;
    }

}
