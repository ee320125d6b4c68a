/*
 * Reads and writes Android system properties by reflecting on the hidden
 * android.os.SystemProperties class. Each getter starts from a fallback (an empty string or the
 * caller's default) and returns it when loading, lookup or invocation fails. Only
 * IllegalArgumentException reaches the caller. set first checks that the Settings.apk path opens
 * as a dex file and silently skips the write if it does not.
 */
package com.draralio.common.udid;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Method;

public class SystemPropertiesProxy {
	public static String get(Context context, String key) throws IllegalArgumentException {
		String ret = "";
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			// 参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[1];
			paramTypes[0] = String.class;
			Method get = SystemProperties.getMethod("get", paramTypes);
			// 参数
			Object[] params = new Object[1];
			// A null key makes new String throw NullPointerException, which is swallowed, so the
			// result is "".
			params[0] = new String(key);
			// The class object is passed as the receiver, which reflection ignores for a static
			// method. Exceptions thrown inside the invoked method arrive wrapped in
			// InvocationTargetException and fall to the generic catch. The
			// IllegalArgumentException branch sees only errors raised by invoke itself.
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
		return ret;
	}

	public static String get(Context context, String key, String def) throws IllegalArgumentException {
		// If def is null, new String(def) throws before the lookup, and the method returns null.
		String ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			// 参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[2];
			paramTypes[0] = String.class;
			paramTypes[1] = String.class;
			Method get = SystemProperties.getMethod("get", paramTypes);
			// 参数
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new String(def);
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
		return ret;
	}

	public static Integer getInt(Context context, String key, int def) throws IllegalArgumentException {
		Integer ret = Integer.valueOf(def);
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			// 参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[2];
			paramTypes[0] = String.class;
			paramTypes[1] = int.class;
			Method getInt = SystemProperties.getMethod("getInt", paramTypes);
			// 参数
			Object[] params = new Object[2];
			params[0] = new String(key);
			// def is boxed to match the primitive int parameter. invoke returns an Integer, which
			// replaces the default.
			params[1] = new Integer(def);
			ret = (Integer) getInt.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
		return ret;
	}

	public static Long getLong(Context context, String key, long def) throws IllegalArgumentException {
		Long ret = Long.valueOf(def);
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			// 参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[2];
			paramTypes[0] = String.class;
			paramTypes[1] = long.class;
			Method getLong = SystemProperties.getMethod("getLong", paramTypes);
			// 参数
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new Long(def);
			// Same pattern as getInt, with long arguments and a boxed Long result.
			ret = (Long) getLong.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
		return ret;
	}	
	
	public static Boolean getBoolean(Context context, String key, boolean def) throws IllegalArgumentException {
		Boolean ret = Boolean.valueOf(def);
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			// 参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[2];
			paramTypes[0] = String.class;
			paramTypes[1] = boolean.class;
			Method getBoolean = SystemProperties.getMethod("getBoolean", paramTypes);
			// 参数
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new Boolean(def);
			// Same pattern again for boolean properties: any swallowed failure returns the boxed
			// default.
			ret = (Boolean) getBoolean.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
		return ret;
	}	

	public static void set(Context context, String key, String val) throws IllegalArgumentException {
		try {
			// Opening the file is only a probe. If the open fails, the exception skips the whole
			// write, and on success the file is closed at once.
			DexFile df = new DexFile(new File("/system/app/Settings.apk"));//先打开Settings.apk，失败则不设置
			df.close();
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			//参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes= new Class[2];
			paramTypes[0]= String.class;
			paramTypes[1]= String.class;
			Method set = SystemProperties.getMethod("set", paramTypes);
			//参数
			Object[] params = new Object[2];
			params[0] = new String(key);
			params[1] = new String(val);
			// Failures inside the property write, such as a permission error, come back wrapped
			// and are silently ignored, so callers get no sign that nothing changed.
			set.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
		}
	}
}
