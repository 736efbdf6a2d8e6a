package eu.mimerix.easytranscript3.mvc.player;

/**
 * Published once a new player has been set on {@code Main}.
 *
 * @param player the new player
 */
public record PlayerChangedEvent(Player player) {
}
