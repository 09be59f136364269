/*
 * Token type whose constructor takes a ConstructorMarker and stores nothing. EmptyOption creates
 * one with null.
 */
package games.internal;

import w5.ConstructorMarker;

public final class AccessToken {
    AccessToken(ConstructorMarker builder) {}
}
