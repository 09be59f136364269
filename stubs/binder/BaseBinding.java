/* Stand-in for the games-service client's binding base class (Play services internals, not available here). */
package binder;

public class BaseBinding {
}
