/*
 * Moves one player pane between a separate always-on-top window and the right anchor pane of a
 * split pane, and sizes that split pane. The choice depends on whether the media has video and on
 * the configuration's integrate flag. handleVideoWindowChange is the entry point and picks
 * showSeparateVideoWindow, integrateVideoWindow or closing the window. The stage is created once
 * and then reused, and closing it by hand sets the integrate flag back to true. initialize must
 * run before integrateVideoWindow or setSplitPanePosition, because both read the stored panes.
 */
package eu.mimerix.easytranscript3.mvc.main;

import eu.mimerix.easytranscript3.Main;
import eu.mimerix.easytranscript3.service.ConfigurationService;
import eu.mimerix.easytranscript3.service.TranscriptService;

import java.awt.Dimension;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class VideoWindowManager {

    private final ConfigurationService configurationService;
    private final TranscriptService transcriptService;
    /**
     * Stays null until the first call to showSeparateVideoWindow, which creates the stage; later
     * calls reuse it.
     */
    private Stage videoWindow;
    private SplitPane splitPane;
    private AnchorPane leftAnchorPane;
    private AnchorPane rightAnchorPane;

    /**
     * The stored panes are read without null checks, so this must run before setSplitPanePosition
     * or any integration.
     */
    public void initialize(SplitPane splitPane, AnchorPane leftAnchorPane, AnchorPane rightAnchorPane) {
        this.splitPane = splitPane;
        this.leftAnchorPane = leftAnchorPane;
        this.rightAnchorPane = rightAnchorPane;
    }

    /**
     * Pins the player pane 11 px from the left and 6 px from the right, with no vertical inset, so
     * it stretches with the right anchor pane.
     */
    public void setAnchorPanePropertiesForPlayerPane() {
        AnchorPane.setLeftAnchor(Main.getPlayer().getPlayerPane(), 11.);
        AnchorPane.setRightAnchor(Main.getPlayer().getPlayerPane(), 6.);
        AnchorPane.setTopAnchor(Main.getPlayer().getPlayerPane(), 0.);
        AnchorPane.setBottomAnchor(Main.getPlayer().getPlayerPane(), 0.);
    }

    public void handleVideoWindowChange() {
        log.debug("Setting video window...");
        // The checks and scene-graph changes run later on the JavaFX application thread, so this
        // method returns before any window has changed.
        Platform.runLater(() -> {
            // With no player or no media location, only the separate window is closed; a pane
            // already integrated into the split pane stays where it is.
            if (Main.getPlayer() == null || transcriptService.getCurrentTranscript().getMediaLocation() == null) {
                log.warn("Could not change video window, because either the player or the media location is null");
                closeSeparateVideoWindow();
                return;
            }
            if (!Main.getPlayer().isVideo()) {
                log.debug("Media has no video.");
                closeSeparateVideoWindow();
                return;
            }
            // A false flag means the video goes into its own window.
            if (!configurationService.getConfiguration().isIntegrateVideoplayer()) {
                showSeparateVideoWindow();
            } else {
                integrateVideoWindow();
            }
        });
    }

    /**
     * Does nothing when the stage was never created or is already hidden.
     */
    public void closeSeparateVideoWindow() {
        if (videoWindow != null && videoWindow.isShowing()) {
            videoWindow.close();
        }
    }

    private void showSeparateVideoWindow() {
        // A node can have only one parent, so the pane is detached before it becomes a scene root.
        // The cast assumes its parent is a Pane.
        Pane parent = (Pane) Main.getPlayer().getPlayerPane().getParent();
        if (parent != null) {
            parent.getChildren().remove(Main.getPlayer().getPlayerPane());
        }
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        Dimension videoDimension = Main.getPlayer().getVideoDimension();
        // This return comes after the pane was detached above, so the pane is left without a
        // parent and no window opens.
        if (videoDimension == null) {
            // media is not existing or on loading videos error e.g. audio file
            return;
        }
        // Example: a 1920x1080 video on a screen 1600 wide gives ratio 1.777…, width 1600 and
        // height 900. A 1080x1920 video on a screen 1040 high gives height 1040 and width 585.
        double aspectRatio = videoDimension.getWidth() / videoDimension.getHeight();
        double width;
        double height;
        // A ratio of exactly 1 takes the else branch and is sized by height.
        if (aspectRatio > 1.) {
            // propably horizontal aspect ratio
            width = Math.min(videoDimension.getWidth(), primaryScreenBounds.getWidth());
            height = width / aspectRatio;
        } else {
            // propably vertical aspect ratio
            height = Math.min(videoDimension.getHeight(), primaryScreenBounds.getHeight());
            width = height * aspectRatio;
        }

        if (videoWindow == null) {
            log.debug("Creating video window ...");
            videoWindow = new Stage();
            videoWindow.initOwner(null);
            // Closing the window by hand switches the configuration to integrated mode, so the
            // next handleVideoWindowChange puts the video back into the split pane.
            videoWindow.setOnCloseRequest(event -> configurationService.getConfiguration().setIntegrateVideoplayer(true));
            videoWindow.setAlwaysOnTop(true);
        }

        // After integration the old scene's root is an empty Pane, so a new Scene is built around
        // the player pane; when the pane is already the root, the scene is kept.
        if (videoWindow.getScene() == null || videoWindow.getScene().getRoot() != Main.getPlayer().getPlayerPane()) {
            videoWindow.setScene(new Scene(Main.getPlayer().getPlayerPane()));
        }
        // Black shows wherever the window area is not covered by video.
        videoWindow.getScene().setFill(Color.BLACK);
        videoWindow.setWidth(width);
        videoWindow.setHeight(height);
        videoWindow.show();
        log.debug("Video window is displayed.");
    }

    private void integrateVideoWindow() {
        // The window is closed before the pane is taken from its scene, so an open window is never
        // left empty.
        if (videoWindow != null && videoWindow.isShowing()) {
            videoWindow.close();
        }
        // A node that is the root of a scene cannot be added to a parent, so the separate window's
        // scene gets an empty root first.
        if (videoWindow != null && videoWindow.getScene() != null
                && videoWindow.getScene().getRoot() == Main.getPlayer().getPlayerPane()) {
            videoWindow.getScene().setRoot(new Pane());
        }
        // The contains check stops the pane being added twice, which JavaFX rejects as a duplicate
        // child.
        if (!rightAnchorPane.getChildren().contains(Main.getPlayer().getPlayerPane())) {
            rightAnchorPane.getChildren().add(Main.getPlayer().getPlayerPane());
            setAnchorPanePropertiesForPlayerPane();
            // Forces a layout pass so the newly anchored pane gets its size right away; the right
            // anchor pane must already be in a scene.
            rightAnchorPane.getScene().getRoot().layout();
            log.debug("Added player pane.");
        } else {
            log.debug("Anchor pane already contains player pane.");
        }
    }

    /**
     * With video in integrated mode the right pane gets half the width. In any other case the
     * divider moves fully right and the right pane collapses to zero size.
     */
    public void setSplitPanePosition() {
        log.debug("Setting split pane position...");
        // maxHeight 2147483647.000000 ~ Double.POSITIVE_INFINITY
        boolean video = Main.getPlayer().isVideo();
        log.debug("Is video: {}", video);
        log.debug("Is integrate video player: {}", configurationService.getConfiguration().isIntegrateVideoplayer());
        if (video && configurationService.getConfiguration().isIntegrateVideoplayer()) {
            // Example: a split pane 1200 wide caps the right side at 900 and keeps the left side
            // at least 300.
            splitPane.setDividerPosition(0, 0.5);
            // This undoes the zero max height that the else branch sets.
            rightAnchorPane.setMaxHeight(2147483647.0);
            rightAnchorPane.maxWidthProperty().bind(splitPane.widthProperty().multiply(0.75));
            leftAnchorPane.minWidthProperty().bind(splitPane.widthProperty().multiply(0.25));
            splitPane.getStyleClass().add("split-pane-active");
            splitPane.getStyleClass().remove("split-pane-inactive");
        } else {
            splitPane.setDividerPosition(0, 1.);
            splitPane.getStyleClass().add("split-pane-inactive");
            splitPane.getStyleClass().remove("split-pane-active");
            // The bindings must be removed before setMaxWidth, because JavaFX throws when a bound
            // property is set.
            rightAnchorPane.maxWidthProperty().unbind();
            leftAnchorPane.minWidthProperty().unbind();
            rightAnchorPane.setMinHeight(0);
            rightAnchorPane.setMinWidth(0);
            rightAnchorPane.setMaxWidth(0);
            rightAnchorPane.setMaxHeight(0);
        }
    }
}
