/*
 * Subclass of BitmapSplicingActivity that adds no members; it is the target of launch outside
 * debug mode.
 */
package cn.com.garnolio.tailor.video.frame;

public class RemoteBitmapSplicingActivity extends BitmapSplicingActivity {}
