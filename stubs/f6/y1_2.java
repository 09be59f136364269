/* Stand-in for kotlinx.coroutines' main dispatcher base class (shrunk name). */
package f6;

public abstract class y1_2 {
}
