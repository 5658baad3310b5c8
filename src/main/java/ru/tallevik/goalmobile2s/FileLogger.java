/*
 * Appends timestamped lines to one of two alternating text files in the app's external files
 * directory. When the current file grows past the limit, it starts a fresh one, so each name has
 * at most two files of about 200K.
 */
package ru.tallevik.goalmobile2s;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    private String mFileName;
    private int mIdx;

    /**
     * This lock is static, so all loggers, whatever their file name, share it and never write at
     * the same time.
     */
    static final private Object mSyncObj = new Object();

    public FileLogger(String filename)
    {
        mFileName = filename;
        mIdx = 1;
    }

    public void Log(String srcString)
    {
        synchronized (mSyncObj) {
            try
            {
                final File dir = GoalMobileApp.getInstance().getExternalFilesDir(null);

                String fileName = mFileName + "_" + mIdx + ".txt";
                File f = new File(dir, fileName);
                long sz = f.exists() ? f.length() : 0;
                // The size is checked before writing, so a file can pass 204800 bytes by one line.
                // For example, log_1.txt at 204801 bytes switches mIdx to 2, deletes log_2.txt and
                // appends to a new one.
                if(sz > 200*1024) { // more than 200K
                    if(mIdx == 1)
                        mIdx = 2;
                    else
                        mIdx = 1;
                    fileName = mFileName + "_" + mIdx + ".txt";
                    f = new File(dir, fileName);
                    f.delete();
                }

                FileWriter fw = new FileWriter(f, true);
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);
                    String curTimeAsString = sdf.format( new Date() );
                    fw.append( curTimeAsString + " --->  " +  srcString + "\n");
                    fw.flush();
                } finally {
                    fw.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
