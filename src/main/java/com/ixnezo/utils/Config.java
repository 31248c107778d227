/*
 * Keeps the app's settings in one private SharedPreferences store, alongside in-memory state:
 * version data read from the package manager, an unread-push counter, a CLibInfo holder and skin
 * fields. getInstance lazily creates a single shared instance from the first context passed, and
 * later contexts are ignored. Persisted values are written with commit, so each setter blocks
 * until the write finishes. DataConversionForOldVersion compares the stored version with
 * localVersion, so it depends on the constructor having run initLocalVersion.
 */
package com.ixnezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.ixnezo.clib.CLibInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.skin.Skin;

import java.util.ArrayList;
import java.util.Locale;

public class Config {

	public final static float MinVersionGalaxywnd = 7.0f;
	public final static float MinVersionPublic = 2.0f;
	public final static float MinVersionLVC = 2.0f;
	public final static String vendorid = "public";
	public final static String LANGUAGE_ZH="zh";
	public final static String LANGUAGE_EN="en";
	public static final int EQ_SORT_BY_AREA = 1;
	public static final int EQ_SORT_BY_TYPE = 2;


	/**
	 * Name of the preference file that holds every key this class reads or writes.
	 */
	private final String PREF_IHOME = "iHome";
	private SharedPreferences ihomePref = null;
	/**
	 * Joined with the formatted serial so each device gets its own key, such as the prefix
	 * followed by MyUtils.FormatSn(sn).
	 */
	private final String config_options_MaxUUID = "MaxUUID_";
	private final String config_options_SystemDiy = "SystemDiy";
	private final String config_options_eq_sort = "EqSort";
	private Context context;
	private int versionCode;
	private float localVersion;
	/**
	 * Held only in memory, so it starts at 0 whenever an instance is built.
	 */
	private int unReadPush;

	public Skin Skin;
	public Skin[] Skin_list;
	public static Config _instance = null;

	private CLibInfo clib_info;

	/**
	 * ihomePref and context must be set before initLocalVersion, because that method reads the
	 * package data through context.
	 */
	public  Config(Context context) {
		ihomePref = context.getSharedPreferences(PREF_IHOME, Context.MODE_PRIVATE);
		this.context = context;
		initLocalVersion();
		unReadPush = 0;
	}

	/**
	 * Not synchronized; the first caller's context is kept for the life of the instance.
	 */
	public static Config getInstance(Context context) {
		if (_instance == null)
			_instance = new Config(context);
		return _instance;
	}

	public void setLogsMaxUUID(long sn, int MaxUUID){
		String str_sn = MyUtils.FormatSn(sn);
		ihomePref.edit().putInt(config_options_MaxUUID+str_sn, MaxUUID).commit();
	}

	/**
	 * Returns 0 for a serial that has never been stored.
	 */
	public int getLogsMaxUUID(long sn){
		String str_sn = MyUtils.FormatSn(sn);
		return ihomePref.getInt(config_options_MaxUUID+str_sn, 0);
	}

	public void setLanguage(String language){
		ihomePref.edit().putString("language", language).commit();
	}

	public String getLanguage(){
		// Falls back to LANGUAGE_ZH until a language has been saved.
		return ihomePref.getString("language", LANGUAGE_ZH);
	}

	/**
	 * Joins class names with "-" and adds no trailing separator, so {A, B} is stored as "A-B"; a
	 * null array leaves the stored value unchanged.
	 */
	public void setSystemDiy(Class<?>[] classes){
		if(classes != null){
			String str = "";
			for(int i=0; i<classes.length; i++){
				if(i == classes.length-1)
					str += classes[i].getName();
				else
					str += classes[i].getName()+"-";
			}
			System.out.println("str = "+str);
			ihomePref.edit().putString(config_options_SystemDiy, str).commit();
		}
	}

	/**
	 * Only a list of exactly five names is accepted; with nothing stored, "" splits into one
	 * element and the method returns null.
	 */
	public String[] getSystemDiy(){
		String[] classes = ihomePref.getString(config_options_SystemDiy, "").split("-");
		if(classes==null || classes.length!=5){
			classes = null;
		}
		return classes;
	}

	/**
	 * If the stored version is below 2 or a "dns" key exists, clears all preferences, copies users
	 * out of the old database, deletes "ihome.db" and writes the users back, flagging those whose
	 * last_err is above 0. The current localVersion is stored afterwards in every case.
	 */
	public void DataConversionForOldVersion(){

		float old=ihomePref.getFloat("localVersion", 0);

		String dns  = ihomePref.getString("dns", null);
		if(old < 2 || dns != null){
			ihomePref.edit().clear().commit();
			// The main database is created before the old users are read, then created again after
			// the delete so the users go into a fresh one.
			SQLiteHelper SQLiteUtils = SQLiteHelper.getInstance();
			SQLiteUtils.create_main_db(context);
			ArrayList<UserInfo> users=SQLiteUtils.get_all_old_user(context);
			context.deleteDatabase("ihome.db");
			SQLiteUtils.create_main_db(context);
			if(users!=null)
			{
				for (int i=0;i<users.size();i++)
				{
					UserInfo ui=users.get(i);
					SQLiteUtils.update_or_insert_user(context, users.get(i),ui.last_err>0,0);
				}
			}
		}
		ihomePref.edit().putFloat("localVersion", localVersion).commit();
	}

	private void initLocalVersion() {
	    try {
	    	String verName = context.getPackageManager().getPackageInfo(
		    context.getPackageName(), 0).versionName;
		    versionCode = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionCode;
		    // Only the text before the first space is parsed, so a name such as "7.0 beta" gives
		    // 7.0.
		    localVersion = Float.parseFloat(verName.split(" ")[0].trim());
	    } catch (PackageManager.NameNotFoundException e) {
		   e.printStackTrace( );
	    }
	}

	//get the app's versionCode
	public int getVersionCode() {
		return versionCode;
	}

	public float getLocalVersion() {
		return localVersion;
	}

	public void setCLibInfo(CLibInfo info){
		clib_info = info;
	}

	public CLibInfo getCLibInfo(){
		return clib_info;
	}

	public void setSystemDiyEqSort(int type)
	{
		// Any value other than the two sort constants is stored as EQ_SORT_BY_AREA.
		if(type != EQ_SORT_BY_AREA && type != EQ_SORT_BY_TYPE)
		{
			type = EQ_SORT_BY_AREA;
		}
		ihomePref.edit().putInt(config_options_eq_sort, type).commit();
	}

	public int getSystemDiyEqSort()
	{
		return ihomePref.getInt(config_options_eq_sort, EQ_SORT_BY_AREA);
	}

	/**
	 * Only "en" or "zh" is acted on; any other code is ignored. The choice is saved, set as the
	 * default locale and pushed into the application's resource configuration.
	 */
	public void switchLanguage(String language, Context cont){
		if(language.equals(LANGUAGE_EN) || language.equals(LANGUAGE_ZH)){
			this.setLanguage(language);
	        Locale locale = new Locale(language);
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        cont.getApplicationContext().getResources().updateConfiguration(config,
	                null);

			}
	}

	/**
	 * The count is added as given, so a negative value lowers the total.
	 */
	public void addUnreadPush(int count){
		unReadPush += count;
	}

	public void clearUnreadPush(){
		unReadPush = 0;
	}

	public int getUnreadPush(){
		return unReadPush;
	}
}
