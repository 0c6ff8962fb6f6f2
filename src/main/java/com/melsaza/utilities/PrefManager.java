/*
 * Stores app settings and session flags in one private SharedPreferences file named by PREF_NAME,
 * with a getter and a setter for each key. Each getter reads pref directly and returns a default
 * when the key was never written: the first-time flags default to true, and most others default to
 * false, zero or an empty string. Each setter opens a new editor, puts one value, and saves it
 * through both apply() and commit(). Instances created from any Context of the same app open the
 * same file, so they see the same values. clearPreferenceData wipes every key at once, which
 * returns each getter to its default.
 */
package com.melsaza.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsaza.NewDashboard.ConnectActivity;

public class PrefManager {
    /**
     * Each string is the key its value is stored under on the device. Changing a string, even to
     * fix its spelling, leaves values saved earlier unreachable, and the matching getter then
     * falls back to its default.
     */
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String IS_LOGGED_IN = "IsLoggedIn";
    private static final String IS_FIRST_TIME_SERVER_DOWNLOADED = "IsFirstTimeServerDownloaded";
    private static final String MOBILE_NUMBER = "mobile_number";
    private static final String KEY = "key";
    private static final String IS_VALIDITY_EXPIRED = "is_validity_expired";
    private static final String SELECTED_SERVER = "selewcted_server";
    private static final String INVALID_PASSWORD = "invalid_password";
    private static final String MAX_FAILED_RE_ATTEMPT = "max_failed_re_attempt";
    private static final String KEEP_ALIVE = "keep_alive";
    private static final String DEACTIVATION_TIME = "deactivation_time";
    private static final String DOMAIN_NAME = "domain_name";
    private static final String ERROR_CODE_PROVISIONING = "error_code_provisioning";
    private static final String DEACTIVATION_TIME_STAMP = "deactivation_time_stamp";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String WRONG_VOUCHER_APPLIED_COUNT = "wrong_voucher_applied_count";
    private static final String LAST_WRONG_ATTEMPT_TIMESTAMP = "last_wrong_attempt_timestamp";
    private static final String LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP = "last_time_server_downloaded_timestamp";
    private static final String IS_COUNTRY_SERVER_DOWNLOADE_ONCE = "is_country_server_downloaded_once";
    private static final String CONNECTION_STATE = "connection_state";
    private static final String CONNECTION_WITH_SERVER = "connection_with_server";
    private static final String IS_UI_ENABLED = "is_ui_enabled";
    private static final String IS_LOGOUT_DONE = "is_logout_done";
    private static final String REMEMBER_ME = "remember_me";
    // Shared preferences file name
    private static final String PREF_NAME = "vpn-welcome";
    /**
     * LOGGED_IN and IS_LOGGED_IN are separate keys. LOGGED_IN backs setIsLogin and isLoggedIn,
     * while IS_LOGGED_IN backs the first-time-login pair, so writing one never changes the other.
     */
    private static final String LOGGED_IN = "LoggedIn";
    private static final String IS_PROVISINING_DONE = "is_provisining_done";
    /**
     * MODE_PRIVATE limits access to the preferences file to this application's user ID.
     */
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    private SharedPreferences pref;
    /**
     * Holds only the editor from the latest setter call; every setter replaces it with a fresh
     * pref.edit() before writing, so no pending change carries over between calls.
     */
    private SharedPreferences.Editor editor;
    private Context _context;


    public PrefManager(Context context) {
        this._context = context;
        // Because the file is opened here, every accessor below can use pref directly; a null
        // context makes this line throw NullPointerException.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor = pref.edit();
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        // apply() schedules the disk write in the background and returns at once; the commit()
        // that follows writes on the calling thread and returns only when its write has finished.
        editor.apply();
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install or a cleared file reports a first launch until
        // setFirstTimeLaunch(false) has been stored.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLogin(boolean b) {
        editor = pref.edit();
        editor.putBoolean(IS_LOGGED_IN, b);
        editor.apply();
        editor.commit();
    }

    public void setIsLogin(boolean b) {
        editor = pref.edit();
        editor.putBoolean(LOGGED_IN, b);
        editor.apply();
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(LOGGED_IN, false);
    }

    public boolean isFirstTimeLogin() {
        // Reads IS_LOGGED_IN, defaulting to true; whatever the key string says, this is the
        // first-time-login flag and not the logged-in state returned by isLoggedIn.
        return pref.getBoolean(IS_LOGGED_IN, true);
    }

    public boolean getIsFirstTimeServerDownloaded() {
        return pref.getBoolean(IS_FIRST_TIME_SERVER_DOWNLOADED, false);
    }

    public void setIsFirstTimeServerDownloaded(boolean isFirstTimeServerDownloaded) {
        editor = pref.edit();
        editor.putBoolean(IS_FIRST_TIME_SERVER_DOWNLOADED, isFirstTimeServerDownloaded);
        editor.apply();
        editor.commit();
    }

    public String getMobileNumber() {
        return pref.getString(MOBILE_NUMBER, "");
    }

    public void setMobileNumber(String mobileNumber) {
        editor = pref.edit();
        editor.putString(MOBILE_NUMBER, mobileNumber);
        editor.apply();
        editor.commit();
    }

    public String getKey() {
        return pref.getString(KEY, "");
    }

    public void setKey(String key) {
        editor = pref.edit();
        editor.putString(KEY, key);
        editor.apply();
        editor.commit();
    }

    public void setIsValidityExpired(boolean isValidityExpired) {
        editor = pref.edit();
        editor.putBoolean(IS_VALIDITY_EXPIRED, isValidityExpired);
        editor.apply();
        editor.commit();
    }
    public void setServerValue (int serverValue){
        editor = pref.edit();
        editor.putInt(SELECTED_SERVER, serverValue);
        editor.apply();
        editor.commit();
    }
    public boolean isValidityExpired() {
        return pref.getBoolean(IS_VALIDITY_EXPIRED, false);
    }
    public int getServerValue(){
        // Returns -1 until setServerValue is called; a stored -1 cannot be told apart from a value
        // that was never stored.
        return pref.getInt(SELECTED_SERVER, -1);
    }

    public void setPasswordInvalid(boolean passwordInValid) {
        editor = pref.edit();
        editor.putBoolean(INVALID_PASSWORD, passwordInValid);
        editor.apply();
        editor.commit();
    }

    public boolean isPasswordInvalid() {
        return pref.getBoolean(INVALID_PASSWORD, false);
    }

    public void setMaxFailedAttempt(int maxfailedAttempt) {
        editor = pref.edit();
        editor.putInt(MAX_FAILED_RE_ATTEMPT, maxfailedAttempt);
        editor.apply();
        editor.commit();
    }

    public int getMaxFailedAttempt() {
        return pref.getInt(MAX_FAILED_RE_ATTEMPT, 0);
    }

    public void setKeepAliveTime(int keepAlive) {
        editor = pref.edit();
        editor.putInt(KEEP_ALIVE, keepAlive);
        editor.apply();
        editor.commit();
    }

    public void setDeactivationDate(String deactivationdate) {

        editor = pref.edit();
        editor.putString(DEACTIVATION_TIME, deactivationdate);
        editor.apply();
        editor.commit();
    }

    public String getDeactivationDate() {
        return pref.getString(DEACTIVATION_TIME, "");
    }

    public void setErrorCodeInProvisioning(String errorCode) {
        editor = pref.edit();
        editor.putString(ERROR_CODE_PROVISIONING, errorCode);
        editor.apply();
        editor.commit();
    }

    public String getErrorCodeInProvisioning() {
        return pref.getString(ERROR_CODE_PROVISIONING, "");
    }

    public void setDeactivationTimeStamp(long timestamp) {
        editor = pref.edit();
        editor.putLong(DEACTIVATION_TIME_STAMP, timestamp);
        editor.apply();
        editor.commit();
    }

    public long getDeactivationTimeStamp() {
        // The default is the time of this call, so when no timestamp was stored the result is the
        // current time; currentTimeMillis() minus this value then comes out near 0 rather than the
        // full span since the epoch.
        return pref.getLong(DEACTIVATION_TIME_STAMP, System.currentTimeMillis());
    }

    public void setDomainNames(String domainname) {
        editor = pref.edit();
        editor.putString(DOMAIN_NAME, domainname);
        editor.apply();
        editor.commit();
    }

    public String getDomainNames() {
        // Falls back to a fixed host name when nothing has been stored, so callers get a usable
        // domain before any setDomainNames call.
        return pref.getString(DOMAIN_NAME, "app.vpnservice.example");
    }

    public int getKeepAliveTime() {
        return pref.getInt(KEEP_ALIVE, 0);
    }

    public void setUserName(String userName){
        editor = pref.edit();
        editor.putString(USER_NAME, userName);
        editor.apply();
        editor.commit();
    }
    public String getUserName(){

        return pref.getString(USER_NAME, "");
    }

    public void setPassword(String password){
        editor = pref.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
        editor.commit();
    }

    public String getPassword(){
        return pref.getString(PASSWORD, "");
    }
    public void setWrongVoucherAppliedCount(int count) {
       editor =  pref.edit();
       editor.putInt(WRONG_VOUCHER_APPLIED_COUNT, count);
       editor.apply();
       editor.commit();
    }
    public int getWrongVoucherAppliedCount(){
        return pref.getInt(WRONG_VOUCHER_APPLIED_COUNT, 0);
    }

    public void setLastWrongAttemptTimestamp(long timestamp){
        editor = pref.edit();
        editor.putLong(LAST_WRONG_ATTEMPT_TIMESTAMP, timestamp);
        editor.apply();
        editor.commit();
    }
    /**
     * The primitive read is autoboxed into a Long; the result is 0L when nothing has been stored.
     */
    public Long getLastWrongAttemptTimestamp(){
        return pref.getLong(LAST_WRONG_ATTEMPT_TIMESTAMP, 0L);
    }

    public void setLastTimeServerDownloadedTimestamp(long lastTimeServerDownloadedTimestamp) {
        editor = pref.edit();
        editor.putLong(LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP, lastTimeServerDownloadedTimestamp);
        editor.apply();
        editor.commit();
    }
    public long getLastTimeServerDownloadedTimestamp(){
       return pref.getLong(LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP, 0l);
    }

    public void setIsCountryServerDownloadeOnce(boolean isServerDownLoadedOnce) {
       editor = pref.edit();
       editor.putBoolean(IS_COUNTRY_SERVER_DOWNLOADE_ONCE, isServerDownLoadedOnce);
       editor.apply();
       editor.commit();
    }
    public boolean getIsCountryServerDownloadeOnce(){
        return pref.getBoolean(IS_COUNTRY_SERVER_DOWNLOADE_ONCE, false);
    }

    public void setIsUiEnabled(boolean isUIenbaled){
        editor = pref.edit();
        editor.putBoolean(IS_UI_ENABLED, isUIenbaled);
        editor.apply();
        editor.commit();
    }
    public boolean getIsUiEnabled(){
       return pref.getBoolean(IS_UI_ENABLED, false);
    }

    public void clearPreferenceData(){
        editor = pref.edit();
        // clear() removes every key in the file, including the first-launch and login flags, so
        // afterwards isFirstTimeLaunch and isFirstTimeLogin report true again and every other
        // getter returns its default.
        editor.clear().apply();
        editor.commit();
    }

    public boolean getIsProvisiningDone(){
        return pref.getBoolean(IS_PROVISINING_DONE, false);
    }

    public void setIsProvisiningDone(boolean isProvisiningDone) {
        editor = pref.edit();
        editor.putBoolean(IS_PROVISINING_DONE, isProvisiningDone);
        editor.apply();
        editor.commit();
    }

    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        // The state is stored as an integer id; when none was ever stored, -1 is passed to
        // getEnum, so that method decides what an unknown id maps to.
        return ConnectActivity.VPN_CONNECTION_STATE.getEnum(pref.getInt(CONNECTION_STATE, -1));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE vpnState) {
        editor = pref.edit();
        // Saved data holds the constant's getId() value, not its name; a null vpnState throws
        // NullPointerException here before anything is written.
        editor.putInt(CONNECTION_STATE, vpnState.getId());
        editor.apply();
        editor.commit();
    }

    public String getConnectionWithServer() {
        return pref.getString(CONNECTION_WITH_SERVER, "");
    }

    public void setConnectionWithServer(String connectedServer) {
        editor = pref.edit();
        editor.putString(CONNECTION_WITH_SERVER, connectedServer);
        editor.apply();
        editor.commit();
    }
    public void setIsLogoutDone(boolean isLogout){
        editor = pref.edit();
        editor.putBoolean(IS_LOGOUT_DONE, isLogout);
        editor.apply();
        editor.commit();
    }

    public boolean isLogOutDone() {
        return pref.getBoolean(IS_LOGOUT_DONE, false);
    }

    public void setRememberMe(boolean remember_me){
        editor = pref.edit();
        editor.putBoolean(REMEMBER_ME, remember_me);
        editor.apply();
        editor.commit();
    }

    public boolean isRemeberMeOn(){
        return pref.getBoolean(REMEMBER_ME, false);
    }

}
