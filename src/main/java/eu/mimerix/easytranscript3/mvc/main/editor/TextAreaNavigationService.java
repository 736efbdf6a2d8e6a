package eu.mimerix.easytranscript3.mvc.main.editor;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.fxmisc.richtext.NavigationActions;
import org.springframework.stereotype.Service;

/**
 * responsible for navigating in TranscriptTextArea
 */
@Slf4j
@AllArgsConstructor
@Service
public class TextAreaNavigationService {
    final private TranscriptTextArea transcriptTextArea;

    public void skipToPrevWord(NavigationActions.SelectionPolicy selectionPolicy) {
        //CONTROL + LEFT
        int caretPos = transcriptTextArea.getCaretPosition();
        // At the start of the text there is no previous character, so the caret stays put and only
        // scrolling is requested.
        if (1 <= caretPos) {
            //if previous character is whitespace, then use default behaviour
            boolean prevCharIsWhiteSpace = Character.isWhitespace(
                    transcriptTextArea.getText(caretPos - 1, caretPos)
                            .charAt(0));
            //if previous character is word, then use modified behaviour
            transcriptTextArea.wordBreaksBackwards(
                    prevCharIsWhiteSpace ?
                            2 : //2: default behaviour if we start from whitespace
                            1, //1: modified behaviour if we start from word
                    selectionPolicy);
        }
        transcriptTextArea.requestFollowCaret();
    }

    public void skipToNextWord(NavigationActions.SelectionPolicy selectionPolicy) {
        //CONTROL + RIGHT
        int caretPos = transcriptTextArea.getCaretPosition();
        int length = transcriptTextArea.getLength();
        // At the end of the text there is no next character, so only scrolling is requested.
        if (caretPos <= length - 1) {
            //if next character is whitespace, then use default behaviour
            boolean nextCharIsWhiteSpace = Character.isWhitespace(
                    transcriptTextArea.getText(caretPos, caretPos + 1)
                            .charAt(0));
            //if next character is word, then use modified behaviour
            transcriptTextArea.wordBreaksForwards(
                    nextCharIsWhiteSpace ?
                            2 : //2: default behaviour if we start from whitespace
                            1, //1: modified behaviour if we start from a word
                    selectionPolicy);
        }
        transcriptTextArea.requestFollowCaret();
    }

    public void skipToPreviousParagraph(NavigationActions.SelectionPolicy selectionPolicy) { //CONTROL + UP
        // Goes to the start of the current paragraph, steps one character back into the previous
        // paragraph, then goes to that paragraph's start. In the first paragraph the step is
        // clamped to 0.
        transcriptTextArea.paragraphStart(selectionPolicy);
        transcriptTextArea.moveTo(Math.max(0, transcriptTextArea.getCaretPosition() - 1), selectionPolicy);
        transcriptTextArea.paragraphStart(selectionPolicy);
        transcriptTextArea.requestFollowCaret();
    }

    public void skipToNextParagraph(NavigationActions.SelectionPolicy selectionPolicy) { //CONTROL + DOWN
        // Goes to the end of the current paragraph, steps one character forward into the next
        // paragraph, then goes to that paragraph's end. At the end of the text the step is clamped
        // to the length.
        transcriptTextArea.paragraphEnd(selectionPolicy);
        transcriptTextArea.moveTo(
                Math.min(transcriptTextArea.getLength(), transcriptTextArea.getCaretPosition() + 1), selectionPolicy);
        transcriptTextArea.paragraphEnd(selectionPolicy);
        transcriptTextArea.requestFollowCaret();
    }
}
