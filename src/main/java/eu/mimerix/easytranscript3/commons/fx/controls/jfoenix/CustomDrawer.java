package eu.mimerix.easytranscript3.commons.fx.controls.jfoenix;

import com.jfoenix.controls.JFXDrawer;

/**
 * Drawer at the right edge of the main window that lies beside the transcript instead of over it:
 * it draws no dimming overlay, and only its visible parts take mouse events, so the transcript
 * stays usable while the drawer is open.
 */
public class CustomDrawer extends JFXDrawer {

    public CustomDrawer() {
        setDirection(DrawerDirection.RIGHT);
        setOverLayVisible(false);
        // Picking by shape means the transparent area of the drawer lets clicks reach the
        // transcript.
        setPickOnBounds(false);
    }
}
