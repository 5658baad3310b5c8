/*
 * Copies one file to another path on a background thread, then shows a toast near the top of the
 * screen telling whether the copy succeeded. doInBackground does the copy through copyFile and
 * returns its success, which AsyncTask hands to onPostExecute on the main thread.
 */
package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileTask extends AsyncTask<Void, Void, Boolean> {
    private String srcPath;
    private String dstPath;

    private OutputStream out;
    private Context context;

    CopyFileTask(Context context, String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... strings) {
        InputStream in = null;
        out = null;

        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dstPath);
            copyFile(in, out);

            return true;
        } catch (IOException e) {
            // Any open, read or write failure, including a missing source file, gives false.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            // Errors while flushing or closing are swallowed and do not change the result already
            // returned.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        int resid = result ? R.string.folder_ok : R.string.folder_error;
        Toast msg = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.TOP, 0, 100);
        msg.show();
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Copies in chunks of up to 1024 bytes until read returns -1. For example, a 2500-byte
        // file may be read as 1024, 1024 and 452 bytes.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
