/*
 * Shows the podcast preference fragment inside an activity whose toolbar serves as the action bar,
 * with a home button that closes the screen. It also offers a static read of the saved default
 * play mode.
 */
package com.pritarex.canarybirdsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  public static PlayMode getDefaultPlayMode(Context context){
    // STREAM is used when nothing is stored. A stored value must match a PlayMode constant name,
    // because valueOf throws IllegalArgumentException otherwise.
    PlayMode playMode = PlayMode.STREAM;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs != null){
      String playModeName = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
      playMode = PlayMode.valueOf(playModeName);
    }

    return playMode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    // Using replace rather than add keeps a single fragment in the container when the activity is
    // recreated.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The layout may have no toolbar, in which case any action bar from the theme is set up below
    // instead.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayUseLogoEnabled(false);
        supportActionBar.setDisplayShowTitleEnabled(true);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
      supportActionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The home/up button just finishes this activity instead of navigating to a parent screen.
      case android.R.id.home:
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  @Override
  protected void onStop() {
    super.onStop();
    // This activity is removed from AdManager every time it stops.
    AdManager.unregister(this);
  }
}
