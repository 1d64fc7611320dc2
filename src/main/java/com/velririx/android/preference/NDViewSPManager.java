/*
 * Keeps one SharedPreferences store behind a singleton that is created when the class loads. init
 * picks the store, put writes one typed value and commits it, the typed getters read a value with
 * a fallback, and clear wipes the store. Every read and write first checks that init has run. If
 * it has not, the exception is caught and printed on the spot, so writes are dropped and getters
 * return the default passed in.
 */
package com.velririx.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velririx.android.util.NDConfigure;
import com.velririx.android.util.UninitException;

public class NDViewSPManager {
	private SharedPreferences config;

	/**
	 * The store name is read from configuration when the class loads. If it is null or empty, init
	 * uses the app's default preferences file instead.
	 */
	private static final String NDVIEW_SHARED_PREFERENCE=NDConfigure.getProperties().getProperty("SHARED_PREFERENCE");
	
	private static NDViewSPManager instance=new NDViewSPManager();
	
	private NDViewSPManager(){}
	
	public static NDViewSPManager getInstance(){
		return instance;
	}
	
	/**
	 * Must run before any put or get. Calling it again replaces the store with the one for the new
	 * context.
	 */
	public void init(Context context){
		if(TextUtils.isEmpty(NDVIEW_SHARED_PREFERENCE)){
			config = PreferenceManager.getDefaultSharedPreferences(context);
		}else{
			config = context.getSharedPreferences(NDVIEW_SHARED_PREFERENCE,Context.MODE_PRIVATE);
		}
		
	}
	
	/**
	 * Only String, Long, Integer, Float and Boolean values are written. Any other type, including
	 * null, is reported on stdout, and the empty edit is still committed. Example: put("n", 5)
	 * autoboxes to Integer and goes through putInt, so reading it back needs getInt, not getLong.
	 */
	public void put(String key, Object value) {
		try {
			if (config == null) {
				throw new UninitException("单例对象未调用init（）方法");
			}
			
			SharedPreferences.Editor configEditor = config.edit();
			if (value instanceof String) {
				configEditor.putString(key, (String) value);
			} else if (value instanceof Long) {
				configEditor.putLong(key, (Long) value);
			} else if (value instanceof Integer) {
				configEditor.putInt(key, (Integer) value);
			} else if (value instanceof Float) {
				configEditor.putFloat(key, (Float) value);
			} else if (value instanceof Boolean) {
				configEditor.putBoolean(key, (Boolean) value);
			} else {
				System.out.println("value's type invalid!");
			}
			configEditor.commit();

		} catch (UninitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取保存的String
	 */
	public String getString(String key) {
		return getString(key, null);

	}

	public String getString(String key, String defaultValue) {
		try {
			if (config == null) {
				throw new UninitException("单例对象未调用init（）方法");
			}
			// When the key is missing, the fallback passed in comes back unchanged.
			defaultValue =config.getString(key, defaultValue);
		} catch (UninitException e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	/**
	 * 获取保存long
	 */
	public long getLong(String key) {
		// A missing key and a missing init both yield 0.
		return getLong(key, 0);
	}

	public long getLong(String key, long defaultValue) {
		try {
			if (config == null) {
				throw new UninitException("单例对象未调用init（）方法");
			}
			defaultValue =config.getLong(key, defaultValue);
		} catch (UninitException e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	/**
	 * 获取保存int的值
	 */
	public int getInt(String key) {
		return getInt(key,0);
	}

	public int getInt(String key, int defaultValue) {
		try {
			if (config == null) {
				throw new UninitException("单例对象未调用init（）方法");
			}
			defaultValue =config.getInt(key, defaultValue);
		} catch (UninitException e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	/**
	 * 获取保存的boolean值
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key,false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		try {
			if (config == null) {
				throw new UninitException("单例对象未调用init（）方法");
			}
			defaultValue =config.getBoolean(key, defaultValue);
		} catch (UninitException e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	/**
	 * 获取保存Float的值
	 */
	public float getFloat(String key) {
		return getFloat(key, 0);
	}

	public float getFloat(String key, float defaultValue) {
		try {
			if (config == null) {
				throw new UninitException("单例对象未调用init（）方法");
			}
			defaultValue =config.getFloat(key, defaultValue);
		} catch (UninitException e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	/**
	 * 清除所有内容
	 */
	public void clear() {

		// Unlike the other methods, clear does nothing and prints nothing when init has not run.
		if (config != null) {
			SharedPreferences.Editor editor = config.edit();
			editor.clear();
			editor.commit();
		}
	}
}
