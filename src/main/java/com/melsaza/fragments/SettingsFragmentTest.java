/*
 * Settings screen loaded from an XML preference resource. It shows the stored VPN username as that
 * preference's summary. A shared-preference change listener keeps the summary in step when the
 * username changes and only logs password changes. The listener is registered in onViewCreated and
 * onResume and removed in onPause.
 */
package com.melsaza.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.quick_zone_vpn.R;

import opt.log.OmLogger;

public class SettingsFragmentTest extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = SettingsFragmentTest.class.getSimpleName();
  private static final String USERNAME = "pref_key_vpn_username";
  private static final String PASSWORD = "pref_key_password";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferences sharedPreferences =
        getPreferenceManager().getSharedPreferences();
    // onCreatePreferences runs inside super.onCreate, so the XML is loaded by now; it must define
    // this key, because the result is used without a null check.
    Preference preference = findPreference(USERNAME);
    // An unset username shows as an empty summary.
    preference.setSummary(sharedPreferences.getString(USERNAME,""));
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // Recolours the list view built by the superclass before returning it.
    view.setBackgroundColor(
        ContextCompat.getColor(getActivity(), R.color.home_screen_background));
    return view;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState,
      String rootKey) {
    // Opting into the options menu is what routes menu selections to onOptionsItemSelected.
    setHasOptionsMenu(true);
    addPreferencesFromResource(R.xml.app_settings_preference);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The listener is also registered in onResume and unregistered in onPause. Change notifications
    // reach this fragment only while registered.
    getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();
    // Every item is passed on to the superclass unchanged.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the username updates the UI; a password change is only logged, and other keys are
    // ignored.
    if(key.equals(USERNAME)){
      Preference preference = findPreference(key);
      preference.setSummary(sharedPreferences.getString(key,""));
      OmLogger.logger.info(TAG,"onSharedPreferenceChanged: UserNameChanged");
    }else if(key.equals(PASSWORD)){
      OmLogger.logger.info(TAG,"onSharedPreferenceChanged: PasswordChanged");
    }
  }

  @Override public void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
  }

  @Override public void onPause() {
    super.onPause();
    // Removing the listener here pairs with the registration in onResume, so no change
    // notifications arrive while the fragment is paused.
    getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
  }
}
