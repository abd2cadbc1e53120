/*
 * Subclass of BitmapPreviewActivity that adds no members.
 */
package cn.com.garnolio.tailor.video.frame;

public class RemoteBitmapPreviewActivity extends BitmapPreviewActivity {}
