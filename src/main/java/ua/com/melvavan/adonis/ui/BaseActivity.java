package ua.com.melvavan.adonis.ui;

import android.support.v7.app.ActionBarActivity;

/**
 * Common base of the app's activities.
 */
public class BaseActivity extends ActionBarActivity {
}
