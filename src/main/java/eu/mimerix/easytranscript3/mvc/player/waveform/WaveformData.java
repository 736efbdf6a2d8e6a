package eu.mimerix.easytranscript3.mvc.player.waveform;

/**
 * The waveform of a media file as a peak envelope.
 *
 * @param peaks      the peak of each bucket, evenly spread over the whole media and normalized to
 *                   a maximum of 1.0
 * @param sampleRate the sample rate the audio was decoded at
 */
public record WaveformData(float[] peaks, int sampleRate) {
}
