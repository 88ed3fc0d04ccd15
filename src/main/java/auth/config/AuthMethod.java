/*
 * Authentication schemes; constant order defines the ordinals stored and received.
 */
package auth.config;

public enum AuthMethod {
	CLASSIC,
	AD,
	ADFS
}
