/*
 * Token type whose constructor takes a DefaultConstructorMarker and stores nothing. EmptyOption creates
 * one with null.
 */
package games.internal;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AccessToken {
    AccessToken(DefaultConstructorMarker marker) {}
}
