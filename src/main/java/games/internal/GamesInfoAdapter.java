package games.internal;

/**
 * Empty adapter class for GamesInfoStub.
 */
public abstract class GamesInfoAdapter extends GamesInfoStub {}
