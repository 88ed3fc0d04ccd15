/*
 * Notification kinds, stored by ordinal, so reordering the constants changes the meaning of stored
 * rows.
 */
package app.push;

public enum NotificationType
{
	MESSAGE,
	OBJECT,
	SILENTACTION
}
