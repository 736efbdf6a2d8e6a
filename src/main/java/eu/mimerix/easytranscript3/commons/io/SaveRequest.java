package eu.mimerix.easytranscript3.commons.io;

import eu.mimerix.easytranscript3.commons.types.Transcript;

import java.util.function.Supplier;

/**
 * A request to persist a transcript. Carries an explicit transcript snapshot
 * and document content.
 *
 * @param transcript the transcript snapshot to update and persist
 * @param documentSupplier supplies the document content to embed in the transcript file; it is asked at most once
 * @param kind       the kind of save
 * @param skipLicenseCheck whether the license check should be skipped
 * @param automatic  whether the save was started by a timer rather than by the user
 */
public record SaveRequest(Transcript transcript, Supplier<String> documentSupplier,
		SaveKind kind, boolean skipLicenseCheck, boolean automatic) {

	public SaveRequest {
		documentSupplier = new Once(documentSupplier);
	}

	public SaveRequest(Transcript transcript, String document, SaveKind kind, boolean skipLicenseCheck) {
		this(transcript, () -> document, kind, skipLicenseCheck, false);
	}

	/**
	 * For content that is expensive to produce (a serialized editor snapshot): it is produced when the save first
	 * asks for it.
	 */
	public SaveRequest(Transcript transcript, Supplier<String> documentSupplier, SaveKind kind, boolean skipLicenseCheck) {
		this(transcript, documentSupplier, kind, skipLicenseCheck, false);
	}

	/**
	 * @return the document content to embed in the transcript file
	 */
	public String document() {
		return documentSupplier.get();
	}

	/**
	 * @return this request marked as started by a timer
	 */
	public SaveRequest asAutomatic() {
		return new SaveRequest(transcript, documentSupplier, kind, skipLicenseCheck, true);
	}

	/** Asks the wrapped supplier once and keeps the answer. */
	private static final class Once implements Supplier<String> {
		private Supplier<String> source;
		private String value;

		private Once(Supplier<String> source) {
			this.source = source;
		}

		@Override
		public synchronized String get() {
			if (source != null) {
				value = source.get();
				source = null;
			}
			return value;
		}
	}
}
