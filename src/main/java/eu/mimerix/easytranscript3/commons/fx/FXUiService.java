package eu.mimerix.easytranscript3.commons.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Small JavaFX helpers for grid panes, scroll panes, windows and the pulse timing.
 */
@Service
@RequiredArgsConstructor
public class FXUiService {

    private final WindowManagerService windowManagerService;

    /**
     * Runs the task on the FX thread at the start of the second pulse from now, i.e. after the
     * next pulse has applied CSS and layout (e.g. the caret has moved).
     */
    public void runOnePulseLater(Runnable task) {
        new AnimationTimer() {
            private boolean firstPulseSeen;

            @Override
            public void handle(long now) {
                // The pulse right after start may already be under way, so it is skipped and the
                // task runs on the one after.
                if (!firstPulseSeen) {
                    firstPulseSeen = true;
                    return;
                }
                // Stopped before running, so an exception in the task does not make it run again
                // on every pulse.
                stop();
                task.run();
            }
        }.start();
    }

    /**
     * Number of rows that hold children: the highest row index of a child plus one, 0 without
     * children. Unlike {@link GridPane#getRowCount()} it ignores row constraints.
     */
    public int getGridPaneRowCount(GridPane gridPane) {
        int rows = 0;
        for (Node child : gridPane.getChildren()) {
            // A child without a row index counts as row 0. Row spans are not counted: a child in
            // row 2 spanning three rows still gives 3.
            rows = Math.max(rows, rowIndex(child) + 1);
        }
        return rows;
    }

    /**
     * Removes all children of the row and moves the rows below it up by one.
     */
    public void deleteRow(GridPane gridPane, int row) {
        List<Node> toRemove = new ArrayList<>();
        for (Node child : gridPane.getChildren()) {
            int index = rowIndex(child);
            // A child that spans into the row from above is kept and not shortened.
            if (index == row) {
                toRemove.add(child);
            } else if (index > row) {
                // Only the row index changes here, not the child list, so iterating goes on
                // undisturbed.
                GridPane.setRowIndex(child, index - 1);
            }
        }
        // Removed after the loop, because removing from the children while iterating them would
        // throw ConcurrentModificationException.
        gridPane.getChildren().removeAll(toRemove);
    }

    private static int rowIndex(Node child) {
        Integer index = GridPane.getRowIndex(child);
        return index == null ? 0 : index;
    }

    /**
     * Scrolls the scroll pane so that the node, which must lie inside its content, is centered in
     * the viewport as far as the content allows.
     */
    public void centerNodeInScrollPane(ScrollPane scrollPane, Node node) {
        Node content = scrollPane.getContent();
        // Goes through scene coordinates because the node may be nested at any depth inside the
        // content.
        Bounds nodeBounds = content.sceneToLocal(node.localToScene(node.getBoundsInLocal()));
        Bounds contentBounds = content.getLayoutBounds();
        Bounds viewport = scrollPane.getViewportBounds();

        // When the content fits the viewport there is nothing to scroll and the value is left as
        // it is.
        double scrollableHeight = contentBounds.getHeight() - viewport.getHeight();
        if (scrollableHeight > 0) {
            // How far the viewport top moves down to center the node. E.g. content 1000, viewport
            // 200 and node center 500 give top 400, and 400 / 800 = 0.5.
            double top = nodeBounds.getCenterY() - contentBounds.getMinY() - viewport.getHeight() / 2;
            // Mapped onto vmin to vmax, which need not be 0 to 1.
            scrollPane.setVvalue(scrollPane.getVmin() + clamp(top / scrollableHeight) * (scrollPane.getVmax() - scrollPane.getVmin()));
        }
        double scrollableWidth = contentBounds.getWidth() - viewport.getWidth();
        if (scrollableWidth > 0) {
            double left = nodeBounds.getCenterX() - contentBounds.getMinX() - viewport.getWidth() / 2;
            scrollPane.setHvalue(scrollPane.getHmin() + clamp(left / scrollableWidth) * (scrollPane.getHmax() - scrollPane.getHmin()));
        }
    }

    private static double clamp(double value) {
        // Near the content's edges the node cannot be centered, so the position stops at the end
        // of the range.
        return Math.clamp(value, 0d, 1d);
    }

    /**
     * @return the owner of a stage or popup window, or null if it has none
     */
    public Window getParentWindow(Window window) {
        if (window instanceof Stage stage) {
            return stage.getOwner();
        }
        if (window instanceof PopupWindow popupWindow) {
            return popupWindow.getOwnerWindow();
        }
        return null;
    }

    /**
     * @return the screen that shows the largest part of the window, the primary screen if none does
     */
    public Screen getWindowScreen(Window window) {
        return windowManagerService.getScreenWithBiggestOverlap(window);
    }
}
