package unnamed;

/**
 * Hands the start of the game over to the resource loader: load() enters screen 16, which loads
 * one image per frame and then asks whether to switch the sound on.
 */
public final class GameResources {

	/**
	 * Nothing is loaded when this returns; the images arrive one per frame after it.
	 */
	public static void load()
	{
		GameScreen2.stateLoader.enter();
	}
}
