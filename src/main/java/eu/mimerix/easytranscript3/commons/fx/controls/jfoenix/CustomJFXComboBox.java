package eu.mimerix.easytranscript3.commons.fx.controls.jfoenix;

import com.jfoenix.controls.JFXComboBox;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.ComboBoxListViewSkin;

/**
 * JFoenix combo box whose drop-down list opens scrolled to the selected item, which matters for long
 * lists such as the installed fonts.
 *
 * @param <T> type of the items
 */
public class CustomJFXComboBox<T> extends JFXComboBox<T> {

    public CustomJFXComboBox() {
        super();
        scrollToSelectionWhenShown();
    }

    public CustomJFXComboBox(ObservableList<T> items) {
        super(items);
        scrollToSelectionWhenShown();
    }

    private void scrollToSelectionWhenShown() {
        // Runs on every opening, since the selection may have changed while the list was closed.
        showingProperty().addListener((observable, wasShowing, showing) -> {
            int selectedIndex = getSelectionModel().getSelectedIndex();
            // An index of -1 means nothing is selected. Scrolling is skipped until a list view
            // skin with its popup list exists.
            if (showing && selectedIndex >= 0
                    && getSkin() instanceof ComboBoxListViewSkin<?> skin
                    && skin.getPopupContent() instanceof ListView<?> listView) {
                listView.scrollTo(selectedIndex);
            }
        });
    }
}
