/* Stand-in for the Play Games callbacks Binder stub: its wire codes are not known here, so it accepts no transaction. */
package games.internal;

import binder.BaseStub;

public abstract class GamesCallbacksStub extends BaseStub implements GamesCallbacks {

	public GamesCallbacksStub() {
		super("com.google.android.gms.games.internal.IGamesCallbacks");
	}
}
