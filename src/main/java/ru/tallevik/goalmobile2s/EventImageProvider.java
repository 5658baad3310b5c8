/*
 * Serves existing files read-only from one of two app directories, chosen by the URI authority. It
 * returns null or 0 from every table-style method. openFile maps the URI path onto the chosen
 * directory and uses isInsideDir to check that the resolved file stays within it. Anything else
 * falls through to the base ContentProvider, which throws FileNotFoundException.
 */
package ru.tallevik.goalmobile2s;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Простой ContentProvider используется лишь для передачи изображений событий и файлов кэша
 * через Uri вида content://ru.tallevik.goalmobile2s.events/fname.ext
 */
public class EventImageProvider extends ContentProvider
{
    public static final Uri CONTENT_URI = Uri.parse("content://ru.tallevik.goalmobile2s.events/");
    public static final Uri CONTENT_URI2 = Uri.parse("content://ru.tallevik.goalmobile2s.cache/");

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        String authority = uri.getAuthority();
        String path = uri.getPath();

        if(authority != null && path != null)
        {
            File base;
            // The events authority selects the external files directory. Any other authority, not
            // only the cache one, selects the external cache directory.
            if(authority.equals(CONTENT_URI.getAuthority()))
                base = GoalMobileApp.getInstance().getExternalFilesDir(null);
            else
                base = GoalMobileApp.getInstance().getApplicationContext().getExternalCacheDir();
            String fpath = base.getAbsolutePath() + path;
            File f = new File(fpath);
            // The mode argument is ignored, and the descriptor is always read-only.
            if(f.exists() && isInsideDir(base, f)) return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        return super.openFile(uri, mode);
    }

    static boolean isInsideDir(File base, File f)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            // Compares canonical paths, so ".." and links are resolved first. Appending the
            // separator rejects the base itself and any sibling sharing its prefix. For example,
            // base /d/files accepts /d/files/a.jpg but not /d/files2/a.jpg, and not /d/secret
            // reached from /d/files/../secret.
            return filePath.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
