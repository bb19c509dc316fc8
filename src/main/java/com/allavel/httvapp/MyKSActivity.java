package com.allavel.httvapp;

import android.app.Activity;

/**
 * The launcher.
 */
public class MyKSActivity extends Activity {
}
