package eu.mimerix.easytranscript3.service;

/**
 * Source of the per-installation <em>master key</em> used as the AES key for database field
 * encryption.
 *
 * <p>
 * Implementations must return a <b>stable</b> 256-bit secret for the lifetime of the
 * installation.
 */
public interface MasterKeyProvider {

	/** Size of the master key in bytes (AES-256). */
	int MASTER_KEY_BYTES = 32;

	/**
	 * Returns the installation master key.
	 *
	 * @return a copy of the 256-bit master key
	 */
	byte[] masterKey();
}
