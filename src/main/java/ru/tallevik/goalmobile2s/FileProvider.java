package ru.tallevik.goalmobile2s;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only provider of the notification sounds recorded into the app's files folder, through
 * Uris of the form content://ru.tallevik.goalmobile2s.sounds/name.mp3
 */
public class FileProvider extends EventImageProvider
{
    public static final Uri CONTENT_URI = Uri.parse("content://ru.tallevik.goalmobile2s.sounds/");

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File base = getContext().getFilesDir();
        File f = new File(base, uri.getPath());
        if (f.exists() && isInsideDir(base, f)) return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        throw new FileNotFoundException(uri.toString());
    }
}
