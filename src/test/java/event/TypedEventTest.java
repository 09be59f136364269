/*
 * Checks that a TypedEvent with nothing set prints both its fields as null.
 */
package event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TypedEventTest {

	@Test
	public void typedEventPrintsItsFields() {
		assertEquals("Event{type: null, payload: null}", new TypedEvent<String>().toString());
	}
}
