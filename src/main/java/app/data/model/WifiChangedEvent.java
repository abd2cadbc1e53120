package app.data.model;

/**
 * Posted when the network connection changes (NetworkChangeReceiver).
 */
public class WifiChangedEvent {
}
