/*
 * Holds the editor zoom factor as an observable property and keeps every value it sets within
 * MIN_ZOOM and MAX_ZOOM.
 */
package eu.mimerix.easytranscript3.mvc.main.editor;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ZoomService {

    @Getter
    DoubleProperty zoomLevel = new SimpleDoubleProperty(1.0);
    public static final double MAX_ZOOM = 5.0;
    public static final double MIN_ZOOM = 0.8;

    /**
     * Each step scales by 10 percent: 1.0 zooms in to 1.1, while 0.85 zooms out to about 0.773,
     * which is clamped up to 0.8.
     */
    public void zoom(boolean zoomIn) {
        double scaleAmount = 1.1;
        double currentZoom = zoomLevel.get();
        double newZoom = zoomIn ? currentZoom * scaleAmount : currentZoom / scaleAmount;

        zoomLevel.set(Math.clamp(newZoom, MIN_ZOOM, MAX_ZOOM));
    }

    public void setZoom(double value) {
        zoomLevel.set(Math.clamp(value, MIN_ZOOM, MAX_ZOOM));
    }
}
