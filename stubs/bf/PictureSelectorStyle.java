package bf;

/**
 * Stand-in for the media picker's UI style (PictureSelector's PictureSelectorStyle): the default
 * style; the stand-in picker has no UI of its own.
 */
public class PictureSelectorStyle {
}
