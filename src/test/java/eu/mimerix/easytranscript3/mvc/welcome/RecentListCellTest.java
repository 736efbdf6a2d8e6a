/*
 * Tests RecentListCell on the JavaFX thread. The first test checks how a RecentLoaded entry is
 * shown, that its delete button marks the entry instead of removing it, and that an emptied cell
 * drops its graphic. The second fires synthetic mouse events to check the scene cursor when the
 * entry under the pointer is deleted.
 */
package eu.mimerix.easytranscript3.mvc.welcome;

import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.commons.types.RecentLoaded;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class RecentListCellTest {

    @BeforeAll
    static void startFx() {
        FxThread.start();
    }

    @Test
    void showsTitleAndPathAndMarksTheEntryForDeletion() throws Exception {
        RecentLoaded recent = new RecentLoaded("interview", "/home/a/interview.ett");
        FxThread.run(() -> {
            RecentListCell cell = new RecentListCell(300);
            cell.updateItem(recent, false);
            HBox graphic = (HBox) cell.getGraphic();
            // Checks that the graphic can be made the root of a Scene of its own.
            new Scene(graphic);

            assertThat(graphic.lookupAll(".label")).extracting(node -> ((Label) node).getText())
                    .containsExactlyInAnyOrder("interview", "/home/a/interview.ett");
            // The delete button starts out hidden.
            assertThat(cell.deleteButton.isVisible()).isFalse();

            // Firing the button only sets the entry's toBeDeleted flag, and the entry object
            // itself stays in place.
            cell.deleteButton.fire();
            assertThat(recent.toBeDeletedProperty().get()).isTrue();

            // A recycled cell that turns empty shows nothing.
            cell.updateItem(null, true);
            assertThat(cell.getGraphic()).isNull();
        });
    }

    @Test
    void cellEmptiedUnderThePointerResetsTheCursorWhenThePointerLeaves() throws Exception {
        FxThread.run(() -> {
            RecentListCell cell = new RecentListCell(300);
            // The cell is the scene root, so cursor changes made by the cell show up on
            // scene.getCursor().
            Scene scene = new Scene(cell);
            cell.updateItem(new RecentLoaded("interview", "/home/a/interview.ett"), false);
            cell.applyCss();
            Event.fireEvent(cell, mouse(MouseEvent.MOUSE_ENTERED));
            // Entering a cell that holds an entry shows the hand cursor.
            assertThat(scene.getCursor()).isEqualTo(Cursor.HAND);

            // The entry is deleted while the pointer is over it.
            cell.updateItem(null, true);
            Event.fireEvent(cell, mouse(MouseEvent.MOUSE_EXITED));
            // Leaving the emptied cell resets the cursor, and entering it again no longer brings
            // the hand back.
            assertThat(scene.getCursor()).isEqualTo(Cursor.DEFAULT);
            Event.fireEvent(cell, mouse(MouseEvent.MOUSE_ENTERED));
            assertThat(scene.getCursor()).isEqualTo(Cursor.DEFAULT);
        });
    }

    /**
     * Builds a synthetic event at the origin with no button, no clicks, all ten flags false and a
     * null pick result.
     */
    private static MouseEvent mouse(EventType<MouseEvent> type) {
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.NONE, 0, false, false, false, false, false, false,
                false, false, false, false, null);
    }
}
