/*
 * Writes time-tracking entries to a CSV file: a localized header row of start, end and duration,
 * then one row per entry formatted by TimeTrackingService. The field separator follows the
 * locale's decimal separator: a semicolon where decimals use a comma, a comma otherwise. The
 * file-chooser filter is null until setup has run after construction.
 */
package eu.mimerix.easytranscript3.commons.io.exporters;

import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;

import eu.mimerix.easytranscript3.commons.types.TimeTrackingEntry;
import eu.mimerix.easytranscript3.mvc.main.TimeTrackingService;
import eu.mimerix.easytranscript3.service.MessageService;

import jakarta.annotation.PostConstruct;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
@Slf4j
@Getter
public class CSVExporter implements TableExporter {
    private final MessageService messageService;

    private final TimeTrackingService timeTrackingService;

    private FileChooser.ExtensionFilter filter;

    public CSVExporter(MessageService messageService, TimeTrackingService timeTrackingService) {
        this.messageService = messageService;
        this.timeTrackingService = timeTrackingService;
    }

    /**
     * Built after injection because its label comes from the message bundle.
     */
    @PostConstruct
    public void setup() {
        this.filter = new FileChooser.ExtensionFilter(
                messageService.getLocaleBundle().getString("timeTrackingScreen.csvExport") + " (*.csv)", "*.csv");
    }

    @Override
    public void export(ArrayList<TimeTrackingEntry> entries, Path file, ExportOptions options) throws Exception {
        log.debug("Exporting time tracking entries as a csv file...");
        log.debug("Path: {}", file.toString());

        try (ICSVWriter writer = new CSVWriterBuilder(new FileWriter(file.toFile(), StandardCharsets.UTF_8))
                .withSeparator(separatorForLocale()).build()) {
            log.debug("Adding headers...");
            writer.writeNext(new String[]{messageService.getLocaleBundle().getString("timeTrackingScreen.start"),
                    messageService.getLocaleBundle().getString("timeTrackingScreen.end"),
                    messageService.getLocaleBundle().getString("timeTrackingScreen.duration")});
            log.debug("Adding lines for time tracking entries...");
            for (TimeTrackingEntry timeTrackingEntry : entries) {
                writer.writeNext(new String[]{timeTrackingService.formatDateTime(timeTrackingEntry.getStart()),
                        timeTrackingService.formatDateTime(timeTrackingEntry.getEnd()),
                        timeTrackingService.formatDuration(timeTrackingEntry)});
            }
            log.info("Exported time tracking entries as csv file.");
        }
    }

    /**
     * Falls back to the JVM default locale when the message service throws or returns null. German
     * formats decimals with ',', so ';' is returned; English uses '.', so ',' is returned.
     */
    char separatorForLocale() {
        Locale appLocale;
        try {
            appLocale = messageService.getLocale();
        } catch (RuntimeException e) {
            appLocale = null;
        }
        if (appLocale == null) {
            appLocale = Locale.getDefault();
        }
        char decimalSeparator = DecimalFormatSymbols.getInstance(appLocale).getDecimalSeparator();
        return decimalSeparator == ',' ? ';' : ',';
    }

}
