/*
 * Subclass of VideoSubtitleEditActivity that adds no members.
 */
package cn.com.garnolio.tailor.video.frame;

public class RemoteVideoSubtitleEditActivity extends VideoSubtitleEditActivity {}
