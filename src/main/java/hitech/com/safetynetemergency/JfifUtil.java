/*
 * Returns the EXIF orientation tag of a JPEG stream, falling back to 0 (undefined) when the tag is
 * absent or the stream can't be read.
 */
package hitech.com.safetynetemergency;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF orientation of a JPEG stream.
 */
public class JfifUtil {
    public static int getOrientation(InputStream inputStream) {
        try {
            return new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            return 0;
        }
    }
}
