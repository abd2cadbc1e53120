/*
 * Subscribes each new instance to KEY_OK and KEY_OK_DOWN on the shared EventBus.
 */
package tiles;

public class OkKeyHandler implements TileScene.Callback, EventBus.Listener {
	public OkKeyHandler() {
		EventBus.getInstance().addListener(EventBus.Event.KEY_OK, this);
		EventBus.getInstance().addListener(EventBus.Event.KEY_OK_DOWN, this);
	}
}
