/*
 * Pass-through Glide transformation: returns the resource it is given and adds nothing to the disk
 * cache key.
 */
package app.image.decode;

import android.content.Context;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class NoTransformation<T> implements Transformation<T> {

  @SuppressWarnings("unchecked")
  public static <T> NoTransformation<T> getInstance() {
    // One stateless instance serves every type parameter, so the unchecked cast cannot misbehave.
    return (NoTransformation<T>) INSTANCE;
  }

  private static final Transformation<?> INSTANCE = new NoTransformation<>();

  private NoTransformation() { }

  @Override
  public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
    return resource;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }
}
