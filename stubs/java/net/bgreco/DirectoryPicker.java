/*
 * Stand-in for net.bgreco.DirectoryPicker, a folder-picker Activity that no registry serves.
 * Lists the folders under the current one: the first row chooses the current folder, ".." goes
 * up, any other row opens that folder. The chosen path is returned in the extra "chosenDir".
 */
package net.bgreco;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryPicker extends ListActivity {
    public static final String CHOSEN_DIRECTORY = "chosenDir";

    private File dir;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dir = Environment.getExternalStorageDirectory();
        show();
    }

    private void show() {
        setTitle(dir.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        entries.add(dir);
        names.add("Выбрать эту папку");
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] subdirs = dir.listFiles(File::isDirectory);
        if (subdirs != null) {
            Arrays.sort(subdirs);
            for (File f : subdirs) {
                entries.add(f);
                names.add(f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            setResult(RESULT_OK, new Intent().putExtra(CHOSEN_DIRECTORY, dir.getAbsolutePath()));
            finish();
            return;
        }
        dir = entries.get(position);
        show();
    }
}
