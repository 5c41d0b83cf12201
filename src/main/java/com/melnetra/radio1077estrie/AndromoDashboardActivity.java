/*
 * Home screen that lists the station screens named in dashboard_screen_classes, each shown by its
 * manifest label, and starts the tapped one. onCreate fills screens and titles in one loop, so
 * position n in the adapter always matches screens.get(n).
 */
package com.melnetra.radio1077estrie;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the station screens by their titles; a tap starts the chosen one.
 */
public class AndromoDashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        List<CharSequence> titles = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        for (String name : getResources().getStringArray(R.array.dashboard_screen_classes)) {
            try {
                Class<?> screen = Class.forName(name);
                titles.add(packageManager.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(packageManager));
                screens.add(screen);
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // A name that fails to load or is not declared crashes the screen at start, which
                // keeps both lists the same length.
                throw new IllegalStateException("Station screen not in the build: " + name, e);
            }
        }
        ListView list = findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes screens directly; the adapter has no header rows to shift it.
        startActivity(new Intent(this, screens.get(position)));
    }
}
