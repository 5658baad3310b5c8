package ru.tallevik.goalmobile2s;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * Newest first by the date parsed from the file name.
 */
public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        Date lh_date = JpegViewActivity.getFileDateByName(lhs.getName());
        Date rh_date = JpegViewActivity.getFileDateByName(rhs.getName());
        // Names without a parseable date compare equal to any file.
        if(lh_date == null || rh_date == null) return 0;
        return rh_date.compareTo(lh_date);
    }
}
