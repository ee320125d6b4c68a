/*
 * Keeps one device identifier per process in a lazily created singleton. init first loads a stored
 * id from preferences, then from one of three fixed file paths, copying whichever was found into
 * the other store. When nothing is stored, init builds a new id and writes it to both stores.
 * generate hashes brand, model and Android ID together with a MAC, serial or random UUID, and
 * records which source it used in genType, which gen() reports once and then resets. init must run
 * before get for get to return the persisted id.
 */
package com.draralio.common.udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

/**
 * UDID，生成后保存到SharedPreferences和本地文件中
 */
public class FSUdid {

	private static final String PREF_FUDID = "hudid";
	private static FSUdid instance = null;
	/**
	 * Set once by init and never cleared. A non-null value makes later init calls no-ops.
	 */
	private String strUDID = null;

	/**
	 * genType holds one of these values, and gen() reports it as a digit string.
	 */
	private final int TYPE_FILE=0;
	private final int TYPE_IMEI=1;
	private final int TYPE_SERINO=2;
	private final int TYPE_MAC=3;
	private final int TYPE_UUDID=4;
	private int genType = 0;

	public static FSUdid getInstance() {
		if (instance == null) {
			instance = new FSUdid();
		}
		return instance;
	}

	public void init(Context context) {
		if (strUDID != null)
			return;
		try {
			// If this throws, for example on a null context, prefs stays null, so only the files
			// are read and written.
			this.prefs = context.getSharedPreferences(PREF_FUDID, Context.MODE_MULTI_PROCESS);
		} catch (Exception ex) {
		}
		try {
			strUDID = load();
			// Marks the id as loaded from storage. generate below overwrites this with the source
			// it actually used.
			genType = TYPE_FILE;
			if (strUDID != null) {
				return;
			} else {
				// With a null context, generate returns "", and that empty string is stored and
				// becomes strUDID.
				strUDID = generate(context);
				persist(strUDID);
			}
		} catch (Exception ex) {
		}
	}

	public String get() {
		if (strUDID != null)
			return strUDID;
		// Fallback when init never ran: md5 of brand plus model, which devices of the same model
		// share.
		String brand = FSDevice.OS.getBrand();
		String model = FSDevice.OS.getModel();
		String id = "";
		id = brand + model;
		try {
			return FSDigest.md5(id);
		} catch (Exception ex) {
		}
		return "";
	}

	// 返回上次生成的类型并重置
	public String gen() {
		// Example: after a MAC-based generate, the first call returns "3" and later calls return
		// "0".
		int t_genType = genType;
		genType = TYPE_FILE;
		return String.valueOf(t_genType);
	}

	public String generate(Context context) {
		String udidRet = "";
        if(context == null)
            return udidRet;
		String temp = "";
		String tempID = "";
		// android 6.0及以下系统，先mac读，再seri
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (TextUtils.isEmpty(tempID)) {
				temp = FSDevice.Wifi.getMacAddress(context);
				if (TextUtils.isEmpty(temp) == false) {
					tempID = temp;
					genType = TYPE_MAC;
				}
			}

			if (TextUtils.isEmpty(tempID)) {
				temp = FSDevice.Dev.getSerialNum();
				if (TextUtils.isEmpty(temp) == false) {
					tempID = temp;
					genType = TYPE_SERINO;
				}
			}
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
			if (TextUtils.isEmpty(tempID)) {
				temp = FSDevice.Wifi.getMacAddress(context);
				if (TextUtils.isEmpty(temp) == false) {
					tempID = temp;
					genType = TYPE_MAC;
				}
			}

			if (TextUtils.isEmpty(tempID)) {
				temp = FSDevice.Dev.getSerialNum();
				if (TextUtils.isEmpty(temp) == false) {
					tempID = temp;
					genType = TYPE_SERINO;
				}
			}
		} else {// android 6.0以上系统，先seri读，再mac
			if (TextUtils.isEmpty(tempID)) {
				temp = FSDevice.Dev.getSerialNum();
				if (TextUtils.isEmpty(temp) == false) {
					tempID = temp;
					genType = TYPE_SERINO;
				}
			}

			if (TextUtils.isEmpty(tempID)) {
				temp = FSDevice.Wifi.getMacAddress(context);
				if (TextUtils.isEmpty(temp) == false) {
					tempID = temp;
					genType = TYPE_MAC;
				}
			}
		}
		
		// With no MAC or serial, a random UUID is used. The id then differs on every generation,
		// so only persistence keeps it stable.
		if(TextUtils.isEmpty(tempID)) {
			tempID = UUID.randomUUID().toString();
			genType = TYPE_UUDID;
		}

		String strAndroidID = FSDevice.OS.getAndroidID(context);
		String deviceModel = FSDevice.OS.getModel();
		String deviceBrand = FSDevice.OS.getBrand();
		// The chosen source is concatenated after brand, model and Android ID before hashing, so
		// the same serial on another brand or model gives a different id.
		tempID = deviceBrand + deviceModel + strAndroidID + tempID;
		try {
			// If hashing fails, "" is returned.
			udidRet = FSDigest.md5(tempID);
		} catch (Exception ex) {
		}
		return udidRet;
	}
	
	/**
	 * Value holder: all fields are set once in the constructor and only read through getters.
	 */
	public static class Args {
		private int channelID = 0;
		private String strMac = null;
		private String strDeviceID = null;
		private String strAndroidID = null;
		private short type;
		
		public Args(short type, int channelID, String strMac, String strDeviceID, String strAndroidID) {
			this.type = type;
			this.channelID = channelID;
			this.strMac = strMac;
			this.strDeviceID = strDeviceID;
			this.strAndroidID = strAndroidID;
		}

		public short getType() {
			return type;
		}

		public int getChannelID() {
			return channelID;
		}

		public String getStrMac() {
			return strMac;
		}

		public String getStrDeviceID() {
			return strDeviceID;
		}

		public String getStrAndroidID() {
			return strAndroidID;
		}

	}

	private SharedPreferences prefs = null;
	private final String PERSIST_UDID_FILE = ".hudid";
	private final String PERSIST_UDID_KEY = "hudid";
	/**
	 * The three file locations are tried in this order on load and written in this order on
	 * persist.
	 */
	private String path1 = "/data/.howto/";
	private String path2 = "/sdcard/Android/obj/.howto/";
	private String path3 = "/sdcard/Android/data/.howto/";

	private String load() {
		String udid = null;
		try {
			String prefUdid = loadFromPreference();
			String fileUdid = loadFromPersistFiles();

			// Preferences win when both stores hold a value, and the preference value is then
			// rewritten to all three files. A file value is copied back into preferences only when
			// preferences are empty.
			if (!TextUtils.isEmpty(prefUdid)) {
				udid = prefUdid;
				persistToOtherFiles(prefUdid);
			} else if (!TextUtils.isEmpty(fileUdid)) {
				udid = fileUdid;
				persistToPreference(fileUdid);
			}
		} catch (Exception ex) {
		}
		return udid;
	}

	private String loadFromPreference() {
		String udid = null;
		try {
			udid = prefs.getString(PERSIST_UDID_KEY, null);
		} catch (Exception ex) {
		}
		return udid;
	}

	private String loadFromPersistFiles() {
			String udid = loadFromOtherFile();
			// loadFromOtherFile signals "nothing found" with "". This maps that to null, which is
			// what init checks.
			if (!TextUtils.isEmpty(udid))
				return udid;
			return null;

	}
	private String loadFromOtherFile() {
		try {
			// Each path is read in its own try, so an unreadable first file still lets the next
			// one be tried. The first non-empty content wins.
			File file = new File(path1 + PERSIST_UDID_FILE);
			String udid = FSFile.read(file);
			if (!TextUtils.isEmpty(udid)) {
				return udid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File file = new File(path2 + PERSIST_UDID_FILE);
			String udid = FSFile.read(file);
			if (!TextUtils.isEmpty(udid)) {
				return udid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File file = new File(path3 + PERSIST_UDID_FILE);
			String udid = FSFile.read(file);
			if (!TextUtils.isEmpty(udid)) {
				return udid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	private void persist(String udid) {
		persistToPreference(udid);
		persistToOtherFiles(udid);
	}

	private void persistToOtherFiles(String udid) {
		try {
			// Creates the directory before writing. A failure at one path is printed, and the
			// remaining paths are still attempted.
			File file = new File(path1);
			file.mkdirs();
			file = new File(path1 + PERSIST_UDID_FILE);
			FSFile.write(file, udid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File file = new File(path2);
			file.mkdirs();
			file = new File(path2 + PERSIST_UDID_FILE);
			FSFile.write(file, udid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File file = new File(path3);
			file.mkdirs();
			file = new File(path3 + PERSIST_UDID_FILE);
			FSFile.write(file, udid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void persistToPreference(String udid) {
		if (prefs == null)
			return;
		try {
			// commit writes synchronously, so the value is on disk before init returns.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PERSIST_UDID_KEY, udid);
			editor.commit();
		} catch (Exception ex) {
		}
	}

}
