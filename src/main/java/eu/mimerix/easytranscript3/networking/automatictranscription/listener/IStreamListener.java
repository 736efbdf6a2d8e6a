package eu.mimerix.easytranscript3.networking.automatictranscription.listener;

/**
 * Notified while a stream is read, e.g. to track the progress of an upload.
 */
@FunctionalInterface
public interface IStreamListener {

    /**
     * @param delta number of bytes read since the last call; always positive
     */
    void counterChanged(long delta);
}
