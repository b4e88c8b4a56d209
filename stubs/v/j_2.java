/*
 * Stand-in for Google Play services' API exception mapper: AppActivity only constructs it.
 */
package v;

public class j_2 {
}
