package app.event;

/**
 * Posted when saved images or works change on storage; lists that show them reload.
 */
public class ImagesChangedEvent {
}
