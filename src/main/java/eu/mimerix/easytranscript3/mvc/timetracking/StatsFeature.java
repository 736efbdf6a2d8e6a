/*
 * Shows a figure in large type above a short wrapping text that explains it, stacked and centred
 * in a VBox. Each label is bound to its own string property, so an FXML attribute or a setter
 * changes the label right away.
 */
package eu.mimerix.easytranscript3.mvc.timetracking;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A figure shown large ({@code title}, e.g. "12:30") above a short text explaining it
 * ({@code description}). Both can be set as attributes in FXML.
 */
public class StatsFeature extends VBox {

    /**
     * Defaults to an empty string rather than null, so the label starts out blank.
     */
    private final StringProperty title = new SimpleStringProperty(this, "title", "");
    private final StringProperty description = new SimpleStringProperty(this, "description", "");

    public StatsFeature() {
        getStyleClass().add("stats-feature");
        setAlignment(Pos.CENTER);

        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("stats-feature-title");
        // The binding is one-way: update the label through setTitle or titleProperty, because
        // setting the label's text directly throws while it is bound.
        titleLabel.textProperty().bind(title);

        Label descriptionLabel = new Label();
        descriptionLabel.getStyleClass().add("stats-feature-description");
        // Lets a long description break onto several lines within the box's width instead of being
        // cut off.
        descriptionLabel.setWrapText(true);
        descriptionLabel.textProperty().bind(description);

        getChildren().addAll(titleLabel, descriptionLabel);
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String value) {
        title.set(value);
    }

    public StringProperty titleProperty() {
        return title;
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String value) {
        description.set(value);
    }

    public StringProperty descriptionProperty() {
        return description;
    }
}
