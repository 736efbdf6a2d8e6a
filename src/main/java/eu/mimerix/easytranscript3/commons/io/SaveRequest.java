package eu.mimerix.easytranscript3.commons.io;

import eu.mimerix.easytranscript3.commons.types.Transcript;

/**
 * A request to persist a transcript. Carries an explicit transcript snapshot
 * and document content.
 *
 * @param transcript the transcript snapshot to update and persist
 * @param document   the document content to embed in the transcript file
 * @param kind       the kind of save
 * @param skipLicenseCheck whether the license check should be skipped
 */
public record SaveRequest(Transcript transcript, String document,
		SaveKind kind, boolean skipLicenseCheck) {
}
