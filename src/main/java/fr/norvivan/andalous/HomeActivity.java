/*
 * Shows one list row per entry of TITLES, then a final store-link row. A tap on a title row starts
 * the screen at the same index in SCREENS, and a tap on the last row opens the store through
 * Market29628. The rows are built from TITLES but the clicks go through SCREENS, so the two arrays
 * must keep the same length and order.
 */
package fr.norvivan.andalous;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's home screen and start: one entry per audio screen, then the store link.
 * It is the parent named in R.array.activity_000_classes.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** The screens in list order, with their titles. */
    static final Class<?>[] SCREENS = {Audio46329.class, Audio46333.class, Audio46334.class, Audio46337.class,
            Audio46338.class, Audio46339.class, Audio46340.class, Audio46353.class, Audio46354.class, Audio46356.class};
    static final int[] TITLES = {R.string.Audio46329_activity_title,
            R.string.Audio46333_activity_title,
            R.string.Audio46334_activity_title,
            R.string.Audio46337_activity_title,
            R.string.Audio46338_activity_title,
            R.string.Audio46339_activity_title,
            R.string.Audio46340_activity_title,
            R.string.Audio46353_activity_title,
            R.string.Audio46354_activity_title,
            R.string.Audio46356_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With ten titles, positions 0 to 9 are screens and position 10 is the store link.
        List<String> entries = new ArrayList<>();
        for (int title : TITLES) {
            entries.add(getString(title));
        }
        entries.add(getString(R.string.home_store_link));
        // The list is built in code, so the screen uses no layout resource.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any position at or past SCREENS.length opens the store. If TITLES were longer than
        // SCREENS, the extra title rows would open the store too.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market29628().runIntent(this);
        }
    }
}
