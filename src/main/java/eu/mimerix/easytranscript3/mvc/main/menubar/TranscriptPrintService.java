/*
 * Prints the open transcript by exporting it to a temporary PDF with the PDF exporter, loading
 * that file with PDFBox and handing it to an AWT print job. The call returns early if the
 * transcript has no location or the license does not allow saving. Rendering, loading and the
 * print dialog run on the calling thread; only the actual print runs on a virtual thread. Once
 * rendered, the temp file is deleted on every exit path and the loaded document is closed.
 * Failures show a localized cannot-print dialog, and focus is returned to the text area.
 */
package eu.mimerix.easytranscript3.mvc.main.menubar;

import eu.mimerix.easytranscript3.commons.fx.alerts.DialogService;
import eu.mimerix.easytranscript3.commons.io.exporters.PDFExporter;
import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.networking.license.service.LicenseService;
import eu.mimerix.easytranscript3.networking.license.service.LicenseValidationService;
import eu.mimerix.easytranscript3.service.MessageService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Slf4j
@Component
public class TranscriptPrintService {

    private final TranscriptService transcriptService;
    private final LicenseValidationService licenseValidationService;
    private final LicenseService licenseService;
    private final TranscriptTextArea transcriptTextArea;
    private final DialogService dialogService;
    private final MessageService messageService;
    private final PDFExporter pdfExporter;

    public void printCurrentTranscript() {
        if (transcriptService.getCurrentTranscript().getTranscriptLocation() == null) {
            return;
        }

        log.debug("Printing transcript ...");
        if (!licenseValidationService.isSavingAllowed()) {
            log.warn("Printing not allowed (no/expired/trial license).");
            licenseService.showLicenseNotValidDialog();
            return;
        }

        // For example, a location ending in interview.etr gives the job name "easytranscript -
        // interview.etr".
        String jobName = "easytranscript - " + transcriptService.getCurrentTranscript().getTranscriptLocation().getFileName();

        // Render the transcript to a PDF temp file, then print that PDF.
        // After printDialog() returns, printing runs on a background thread.
        Path tempPdf;
        try {
            tempPdf = renderTranscriptToTempPdf();
        } catch (Exception e) {
            log.error("Failed to render transcript to PDF for printing", e);
            showCannotPrintAlert();
            transcriptTextArea.requestFocus();
            return;
        }

        PDDocument document;
        try {
            document = Loader.loadPDF(tempPdf.toFile());
        } catch (IOException e) {
            log.error("Failed to load rendered PDF", e);
            showCannotPrintAlert();
            deleteQuietly(tempPdf);
            transcriptTextArea.requestFocus();
            return;
        }

        PrinterJob job = createAwtPrinterJob();
        job.setJobName(jobName);
        // PDFPageable lets the AWT job take the page count and page formats from the loaded PDF
        // itself.
        job.setPageable(new PDFPageable(document));
        boolean confirmed;
        try {
            confirmed = job.printDialog();
        } catch (Exception e) {
            log.error("Print dialog failed", e);
            showCannotPrintAlert();
            closeQuietly(document);
            deleteQuietly(tempPdf);
            transcriptTextArea.requestFocus();
            return;
        }
        // Cancelling the dialog is not an error: resources are released and focus is restored
        // without an alert.
        if (!confirmed) {
            closeQuietly(document);
            deleteQuietly(tempPdf);
            transcriptTextArea.requestFocus();
            return;
        }

        Path finalTempPdf = tempPdf;
        // From here the background task owns the document and the temp file and releases them in
        // its finally block; this method returns before printing finishes.
        runAsync(() -> {
            try {
                job.print();
                log.debug("Printed transcript.");
            } catch (PrinterException e) {
                log.error("Print failed", e);
                // The alert and the focus request touch JavaFX nodes, so they are posted to the FX
                // thread rather than run on the print thread.
                Platform.runLater(this::showCannotPrintAlert);
            } finally {
                closeQuietly(document);
                deleteQuietly(finalTempPdf);
                Platform.runLater(transcriptTextArea::requestFocus);
            }
        });
    }

    /**
     * Creates the temp file first. If export fails, the file is deleted and any delete failure is
     * attached to the export exception as a suppressed exception, so the caller is never left
     * holding a file from a failed render.
     */
    Path renderTranscriptToTempPdf() throws Exception {
        Path tempPdf = Files.createTempFile("easytranscript-print-", ".pdf");
        try {
            pdfExporter.export(transcriptTextArea.getDocument(), tempPdf);
            return tempPdf;
        } catch (Exception e) {
            try {
                Files.deleteIfExists(tempPdf);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    PrinterJob createAwtPrinterJob() {
        return PrinterJob.getPrinterJob();
    }

    /**
     * Starts a new named virtual thread for each call and does not wait for it.
     */
    void runAsync(Runnable task) {
        Thread.ofVirtual().name("transcript-print").start(task);
    }

    private void showCannotPrintAlert() {
        dialogService.get(messageService.getLocaleBundle().getString("problems.cannotPrint")).showAndWait();
    }

    /**
     * Failures are only logged, so cleanup never replaces the original error or stops the
     * remaining cleanup steps.
     */
    private void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.warn("Could not delete temp PDF {}: {}", path, e.getMessage());
        }
    }

    private void closeQuietly(PDDocument document) {
        try {
            document.close();
        } catch (IOException e) {
            log.warn("Could not close PDF document: {}", e.getMessage());
        }
    }
}
