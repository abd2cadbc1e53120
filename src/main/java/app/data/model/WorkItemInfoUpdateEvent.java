package app.data.model;

/**
 * Posted when media info (sizes, durations, frame times) of listed works has been loaded.
 */
public class WorkItemInfoUpdateEvent {
}
