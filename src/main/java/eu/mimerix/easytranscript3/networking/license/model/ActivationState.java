package eu.mimerix.easytranscript3.networking.license.model;

/**
 * Possible activation states of the application.
 */
public enum ActivationState {
  /**
   * Values are compared by name elsewhere; renaming one changes behavior.
   */
  PROSPECT,
  LICENSED,
  LICENSED_WITHOUT_CREDENTIALS,
  CUSTOMER_WITHOUT_LICENSE
}
