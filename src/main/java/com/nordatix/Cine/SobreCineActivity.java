/*
 * Shows the about layout under the shared toolbar, hiding the built-in title so the toolbar's own
 * TextView can show the app name.
 */
package com.nordatix.Cine;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * About screen: the app's name and what it offers.
 */
public class SobreCineActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sobre_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // HorarioActivityTest reads this view back and expects "Cine".
        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        tv.setText(getString(R.string.app_name));
    }
}
