package ru.tallevik.eventsviewercontrol;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Single-pane holder of an {@link ItemDetailFragment}, started by ItemListActivity with the
 * device's "item_id_ip" when the list has no detail container.
 */
public class ItemDetailActivity extends AppCompatActivity implements ItemDetailFragment.OnUserPasswordChangedListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putString(ItemDetailFragment.ARG_ITEM_ID_IP, getIntent().getStringExtra(ItemDetailFragment.ARG_ITEM_ID_IP));
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void OnUserPasswordChanged(int pos, String user, String password) {}
}
