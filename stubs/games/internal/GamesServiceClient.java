/* Stand-in for the Play Games service client (not available here): a type only. */
package games.internal;

public class GamesServiceClient {
}
