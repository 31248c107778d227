package com.ixnezo.utils.config;

import android.content.Context;
import android.os.Environment;

import com.ixnezo.skin.Skin;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads ihome/config.ini on external storage, a key=value file, into the shared Config. Its one
 * key, skin, names a skin apk; while that file exists Config.Skin points at it and every
 * BaseActivity layout is then taken from the skin. Without the file nothing changes.
 */
public class ConfigManager {
	private static final String CONFIG_FILE = "ihome/config.ini";
	private static final String KEY_SKIN = "skin";
	private final Context context;

	public ConfigManager(Context context) {
		this.context = context;
	}

	public void ReadConfig() {
		File file = new File(Environment.getExternalStorageDirectory(), CONFIG_FILE);
		if (!file.isFile()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			Log.Activity.e("ReadConfig " + file + ": " + e);
			return;
		}
		String skinPath = props.getProperty(KEY_SKIN);
		if (skinPath != null && new File(skinPath.trim()).isFile()) {
			Skin skin = new Skin();
			skin.Path = skinPath.trim();
			Config.getInstance(context).Skin = skin;
		}
	}
}
