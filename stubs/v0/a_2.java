/*
 * Stand-in for Google Play services' API options type, which GoogleSignInOptions implements.
 */
package v0;

public interface a_2 {
}
