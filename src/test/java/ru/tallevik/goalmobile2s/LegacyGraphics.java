package ru.tallevik.goalmobile2s;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * The host's part the screen tests need from Robolectric's legacy graphics (native graphics,
 * which has both, is not on every machine).
 */
public final class LegacyGraphics {
    private LegacyGraphics() {
    }

    /** Pictures opened by file (ImageView.setImageURI): the API 31+ descriptor form, read as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    /** A canvas on a bitmap writes the rectangles and texts drawn on it into the bitmap's description. */
    @Implements(value = Canvas.class, isInAndroidSdk = false)
    public static class BitmapCanvas extends ShadowLegacyCanvas {
        private Bitmap target;

        @Override
        @Implementation
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            target = bitmap;
        }

        @Override
        @Implementation
        protected void drawRect(Rect r, Paint paint) {
            super.drawRect(r, paint);
            if (target != null) shadowOf(target).appendDescription("rect " + r.toShortString() + ";");
        }

        @Override
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            if (target != null) shadowOf(target).appendDescription("text " + text + " at " + (int) x + "," + (int) y + ";");
        }
    }
}
