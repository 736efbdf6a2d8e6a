package eu.mimerix.easytranscript3.mvc.welcome;

import eu.mimerix.easytranscript3.commons.fx.FxThread;
import eu.mimerix.easytranscript3.commons.types.RecentLoaded;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class RecentListCellTest {

    @BeforeAll
    static void startFx() {
        // JavaFX controls need the toolkit running, so it is started once before any cell is
        // built.
        FxThread.start();
    }

    @Test
    void showsTitleAndPathAndMarksTheEntryForDeletion() throws Exception {
        RecentLoaded recent = new RecentLoaded("interview", "/home/a/interview.ett");
        FxThread.run(() -> {
            RecentListCell cell = new RecentListCell(300);
            cell.updateItem(recent, false);
            HBox graphic = (HBox) cell.getGraphic();
            new Scene(graphic);

            assertThat(graphic.lookupAll(".label")).extracting(node -> ((Label) node).getText())
                    .containsExactlyInAnyOrder("interview", "/home/a/interview.ett");
            // The delete button starts hidden, yet firing it still marks the entry, so the mark
            // does not depend on the button's visibility.
            assertThat(cell.deleteButton.isVisible()).isFalse();

            cell.deleteButton.fire();
            assertThat(recent.toBeDeletedProperty().get()).isTrue();

            // A recycled cell that turns empty shows nothing.
            cell.updateItem(null, true);
            // The graphic must be cleared, or the recycled cell would keep showing the previous
            // entry.
            assertThat(cell.getGraphic()).isNull();
        });
    }
}
