/*
 * Keeps one lazily created, process-wide registry that maps each Event constant to the listeners
 * registered for it; callers reach it through getInstance and subscribe with addListener.
 */
package tiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventBus {
	private static EventBus sInstance;
	public interface Listener {
	}

	private HashMap<Event, List<Listener>> listeners = new HashMap<>();

	/**
	 * Synchronized so two first callers cannot each create their own instance.
	 */
	public static synchronized EventBus getInstance() {
		if (sInstance == null) {
			sInstance = new EventBus();
		}
		return sInstance;
	}


	/**
	 * Creates the event's list on first use; a listener already present by equals is not added
	 * again, so repeated registration leaves one entry.
	 */
	public void addListener(Event event, Listener listener) {
		if (listeners.get(event) == null)
			listeners.put(event, new ArrayList<>());
		List<Listener> ls = listeners.get(event);
		if (!ls.contains(listener)) {
			ls.add(listener);
		}
	}


	public enum Event {
		VOLUME_CHANGE,
		BRIGHT_CHANGE,
		VIDEO_BACK,
		VIDEO_CTR_VISIBLITY,
		VIDEO_CTR_SETTING_VISIBLITY,
		VIDEO_PLAY_PAUSE,
		VIDEO_PLAY_RESET,
		VIDEO_PROGRESS_STEP,
		VIDEO_PROGRESS_UPDATE,
		WIFI_LIST_CHANGE,
		WIFI_LIST_ITEM_SEL,
		WIFI_CONNECTED_START,
		WIFI_CONNECTED_SUCCESS,
		WIFI_CONNECTED_FAIL,
		HOME_LOCAL_SHOW,
		HOME_HISTORY_SHOW,
		HOME_HISTORY_CLEAR,
		HOME_HISTORY_ON_INFO,
		HOME_HISTORY_ITEM_CLICK,
		HOME_LOCAL_ITEM_CLICK,
		HOME_LOCAL_ITEM_CHECK,
		HOME_LOCAL_ITEM_CHECK_ALL,
		HOME_LOCAL_ITEM_DELETE_FILE,
		HOME_MAIN_ITEM_CLICK,
		HOME_MAIN_SHOW,
		HOME_MAIN_HISTORY_ITEM_CLICK,
		HOME_LOCAL_DELETE_START,
		HOME_LOCAL_DELETE_END,
		VIDEO_PLAY_MODE,
		VIDEO_PLAY_MODE_CHANGE,


		KEY_LEFT,
		KEY_RIGHT,
		KEY_UP,
		KEY_DOWN,
		KEY_OK,
		KEY_OK_DOWN,
		KEY_BACK,
	}
}
