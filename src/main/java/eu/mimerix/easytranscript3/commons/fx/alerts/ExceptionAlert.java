package eu.mimerix.easytranscript3.commons.fx.alerts;

import eu.mimerix.easytranscript3.commons.LogUploadService;
import eu.mimerix.easytranscript3.service.MessageService;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Application-modal dialog for unexpected errors. It offers to send the recent log files to the
 * developers, and in its support variant also the user's contact address and a message.
 * All methods may be called from any thread; the dialog is always built on the FX thread.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class ExceptionAlert {

    private final DialogService dialogService;
    private final MessageService messageService;
    private final LogUploadService logUploadService;
    private final ExecutorService executorService;

    /**
     * Tells the user that an error occurred and offers to send an error report.
     */
    public void showModal() {
        showModal(false);
    }

    /**
     * @param requestedByUser true when the user asked to send an error report himself (no error
     *                        has just occurred), which only changes the dialog's text
     */
    public void showModal(boolean requestedByUser) {
        // On the FX thread this runs at once and blocks in showAndWait until the dialog closes.
        // From other threads it is queued and the call returns immediately.
        runOnFxThread(() -> {
            ResourceBundle bundle = messageService.getLocaleBundle();
            // Only the text depends on the flag; the title and buttons are the same.
            String text = bundle.getString(requestedByUser ? "exceptionAlert.sendReportContent" : "exceptionAlert.Content");
            // Each dialog gets a fresh send button, and the result is compared with it by
            // reference.
            ETButtonType send = sendButton(bundle);
            ButtonType result = dialogService.createDialog(bundle.getString("exceptionAlert.Title"), text,
                    Modality.APPLICATION_MODAL, List.of(closeButton(bundle), send)).showAndWait();
            // Closing the window or the close button sends nothing.
            if (result == send.getButtonType()) {
                // Runs on the executor so the upload does not block the FX thread. An IOException
                // is only logged.
                uploadInBackground(() -> logUploadService.upload());
            }
        });
    }

    /**
     * Lets the user send a support request: his e-mail address and a message go along with the
     * recent log files.
     */
    public void showModalForSupport() {
        runOnFxThread(() -> {
            ResourceBundle bundle = messageService.getLocaleBundle();
            TextField email = new TextField();
            email.setPromptText(bundle.getString("exceptionAlert.email"));
            TextArea message = new TextArea();
            message.setPromptText(bundle.getString("exceptionAlert.message"));
            message.setWrapText(true);
            message.setPrefRowCount(5);

            ETButtonType send = sendButton(bundle);
            ETDialog dialog = dialogService.createDialog(bundle.getString("exceptionAlert.supportTitle"),
                    bundle.getString("exceptionAlert.supportContent"), Modality.APPLICATION_MODAL,
                    List.of(closeButton(bundle), send));
            dialog.getOtherContent().getChildren().addAll(email, message);
            if (dialog.showAndWait() == send.getButtonType()) {
                // The texts are read on the FX thread; only the upload runs in the background.
                String emailText = email.getText().trim();
                String messageText = message.getText().trim();
                uploadInBackground(() -> logUploadService.uploadSupportRequest(emailText, messageText));
            }
        });
    }

    private ETButtonType sendButton(ResourceBundle bundle) {
        return new ETButtonType(new ButtonType(bundle.getString("exceptionAlert.send"), ButtonBar.ButtonData.OK_DONE), true, false);
    }

    private ETButtonType closeButton(ResourceBundle bundle) {
        return new ETButtonType(new ButtonType(bundle.getString("general.close"), ButtonBar.ButtonData.CANCEL_CLOSE), false, true);
    }

    /**
     * Logs success only after the upload returned without an exception.
     */
    private void uploadInBackground(Upload upload) {
        executorService.execute(() -> {
            try {
                upload.run();
                log.info("Error report sent.");
            } catch (IOException e) {
                log.error("Could not send the error report.", e);
            }
        });
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Like Runnable, but the upload may throw IOException, which uploadInBackground catches.
     */
    @FunctionalInterface
    private interface Upload {
        void run() throws IOException;
    }
}
