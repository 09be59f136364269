/*
 * Token type whose constructor takes a ConstructorMarker and stores nothing. EmptyOption creates
 * one with null.
 */
package games.internal;

public final class AccessToken {
    AccessToken(ConstructorMarker builder) {}
}
