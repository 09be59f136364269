/*
 * Holds an event's class token and payload, and prints both in toString.
 */
package event;

public class TypedEvent<T> {
	private Class<T> type;
	private T payload;

	@Override
	public String toString() {
		return String.format("Event{type: %s, payload: %s}", type, payload);
	}

	public T getPayload() {
		return payload;
	}

	public Class<T> getType() {
		return type;
	}
}
