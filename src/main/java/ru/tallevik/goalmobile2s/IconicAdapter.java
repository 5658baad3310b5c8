package ru.tallevik.goalmobile2s;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

/**
 * One cell per event .mp4: the event's .jpg thumbnail and its time taken from the file name. The
 * time is bold until the event is seen, i.e. until a .mrk file lies beside the .mp4. The list is
 * the caller's own, so notifyDataSetChanged picks up its changes.
 */
public class IconicAdapter extends ArrayAdapter<File> {
    private final int mLayout;
    private final Drawable mPlaceholder;

    // orientation and fm are accepted for the caller's sake and not used
    public IconicAdapter(Context context, int layout, List<File> files, int orientation,
                         Drawable placeholder, FragmentManager fm) {
        super(context, layout, files);
        mLayout = layout;
        mPlaceholder = placeholder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView label = (TextView) row.findViewById(R.id.label);

        File file = getItem(position);
        String ts = file.getAbsolutePath();
        String base = ts.substring(0, ts.length() - 3); // "x.mp4" -> "x."

        Bitmap bm = null;
        try {
            bm = JpegViewActivity.getThumbnail(getContext(), base + "jpg");
        } catch (IOException e) {
        }
        if (bm != null)
            icon.setImageBitmap(bm);
        else
            icon.setImageDrawable(mPlaceholder);

        Date date = JpegViewActivity.getFileDateByName(file.getName());
        if (date != null)
            label.setText(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yy")));
        else
            label.setText(file.getName());
        // Unseen events are bold
        label.setTypeface(null, new File(base + "mrk").exists() ? Typeface.NORMAL : Typeface.BOLD);

        return row;
    }
}
