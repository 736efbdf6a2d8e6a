package eu.mimerix.easytranscript3.commons.io;

import java.io.IOException;

import lombok.Getter;

/**
 * Signals that the device has less free space than a write needs.
 */
@Getter
public class ETNotEnoughSpaceException extends IOException {

	/**
	 * Kept as raw numbers so callers can report or compare the shortfall themselves; the message
	 * already includes both values.
	 */
	private final long availableBytes;

	private final long neededBytes;

	public ETNotEnoughSpaceException(long availableBytes, long neededBytes) {
		super("Not enough space left on device (available: " + availableBytes + ", needed: " + neededBytes + ")");
		this.availableBytes = availableBytes;
		this.neededBytes = neededBytes;
	}

}
