/*
 * Each time this JavaFX Service is started, it rebuilds the transcript service's word-completion
 * list from the editor text on a background thread, passing along the current transcript; a failed
 * run is only logged.
 */
package eu.mimerix.easytranscript3.commons;

import eu.mimerix.easytranscript3.mvc.main.editor.TranscriptTextArea;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import jakarta.annotation.PostConstruct;

import javafx.concurrent.Task;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Slf4j
@Service
@Lazy
public class AutoCompletionService extends javafx.concurrent.Service<Void> {

  private final TranscriptTextArea textArea;
  private final ConfigurationService configurationService;
  private final TranscriptService transcriptService;

  @PostConstruct
  public void init() {
    // Registered once after injection, so every failed run logs its exception rather than failing
    // silently.
    setOnFailed(event -> log.error("AutocompletionService has failed.", getException()));
  }

  @Override
  protected Task<Void> createTask() {
    return new Task<Void>() {
      @Override
      protected Void call() {
        // Skipped when there is no text area, the text is empty or no configuration is loaded; the
        // task then completes with nothing rebuilt.
        if (textArea != null && !textArea.getText().isEmpty() && configurationService.getConfiguration() != null) {
          transcriptService.initializeWordCompletionList(transcriptService.getCurrentTranscript(), textArea.getText());
        }
        return null;
      }
    };
  }
}
