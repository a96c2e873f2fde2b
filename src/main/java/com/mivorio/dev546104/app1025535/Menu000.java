/*
 * Shows the home list from two parallel string arrays, one of titles and one of activity class
 * names, and opens the class whose position was tapped.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's screens by title and opens the one tapped.
 */
public class Menu000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        // Called by the base onCreate before any view is looked up.
        setContentView(R.layout.menu000_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = findViewById(R.id.list);
        // The list shows the titles array as is; its order defines the positions.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.Menu000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Position indexes the class array, so it must line up with the titles and be at least as
        // long.
        intent.setClassName(this, getResources().getStringArray(R.array.Menu000_classes)[position]);
        startActivity(intent);
    }
}
