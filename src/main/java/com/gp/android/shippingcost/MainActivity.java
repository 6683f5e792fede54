package com.gp.android.shippingcost;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The launcher: shows the entry form, MainFragment, through activity_main.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
