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
        // Names without a parseable date come before all dated files and equal to each other, which
        // keeps the order consistent (and keeps them out of the oldest, which deleteOldEvents drops).
        if(lh_date == null || rh_date == null) return (rh_date == null ? 1 : 0) - (lh_date == null ? 1 : 0);
        return rh_date.compareTo(lh_date);
    }
}
