/*
 * Collects device, network, storage, memory and installed-app details through static nested helper
 * classes grouped by topic. The public static hasChecked flag is state they all read. The
 * identifier and network getters that test it return an empty string, null or UNKNOWN until a
 * caller sets it true, so it must be set before they give real values. Storage discovery starts at
 * getValidVolumes and tries two volume-listing strategies, then the primary external storage. Each
 * listed volume gets a probed write path, and duplicates are dropped by comparing root path and
 * total size. App.getSid settles a channel id from preferences, the APK channel or a default, and
 * saves it back.
 */
package com.draralio.common.udid;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.meituan.android.walle.WalleChannelReader;
import com.draralio.common.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FSDevice {
    /**
     * Shared gate read by the Android ID, MAC, IP, active-network, operator, device-id and serial
     * getters. While it is false they return early without touching any system service.
     */
    public static boolean hasChecked = false;

    public static final class OS {
        public static String getVersion() {
            return Build.VERSION.RELEASE;
        }

        public static String getBrand() {
            return Build.BRAND;
        }

        public static String getModel() {
            return Build.MODEL;
        }

        public static String getManufacturerl() {
            return Build.MANUFACTURER;
        }

        /**
         * Gated by hasChecked. Once it is set, the value comes straight from Settings.Secure with
         * no caching or fallback.
         */
        public static String getAndroidID(Context context) {
            if (!FSDevice.hasChecked) {
                return "";
            }
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
    }

    public static final class Wifi {
        /**
         * Cache for getMacAddress. Once it is non-empty, later calls return it without scanning
         * interfaces again, for the life of the process.
         */
        public static String mMacAddress = null;

        /**
         * Not gated by hasChecked. Any exception from the service lookup or cast is swallowed, so
         * callers only have to handle null.
         */
        public static WifiInfo getWifiInfo(Context context) {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo;
                }
            } catch (Exception e) {
            }
            return null;
        }

        public static String getMacAddress(Context context) {
            if (!FSDevice.hasChecked) {
                return "";
            }
            try {
                // 如果Mac在上面被赋值过值， 就直接返回
                if (!TextUtils.isEmpty(mMacAddress)) {
                    return mMacAddress;
                }
                // The interface name comes from the wifi.interface system property and falls back
                // to wlan0 when that is empty. Only an interface with exactly this name can fill
                // the cache.
                String interfaceName = SystemPropertiesProxy.get(context, "wifi.interface");
                if (TextUtils.isEmpty(interfaceName)) {
                    interfaceName = "wlan0";
                }

                Enumeration<NetworkInterface> enumeration = null;
                try {
                    enumeration = NetworkInterface.getNetworkInterfaces();
                } catch (Exception e) {
                }
                // Any exception in here is caught by the outer try, including a listing that
                // failed and left the enumeration null, and the method then returns twelve zeros.
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    byte[] hardAddess = networkInterface.getHardwareAddress();
                    if (hardAddess == null || hardAddess.length == 0) {
                        continue;
                    }

                    // Each byte is written as two upper-case hex digits with no separators and
                    // lower-cased when stored. For example, bytes 0x0A 0x1B 0x2C 0x3D 0x4E 0x5F
                    // become 0a1b2c3d4e5f.
                    StringBuilder builder = new StringBuilder();
                    for (byte b : hardAddess) {
                        builder.append(String.format("%02X", b));
                    }
                    String macAddress = builder.toString();

                    Log.d("mac", "interfaceName=" + networkInterface.getName() + ", mac=" + macAddress);

                    // 获取一个有效的, 并且自动逻辑上确认 只能成功一次
                    if (TextUtils.equals(interfaceName, networkInterface.getName())) {

                        Log.d("mac", " interfaceName =" + networkInterface.getName() + ", mac=" + macAddress);
                        mMacAddress = macAddress.toLowerCase();
                    }
                }
                return mMacAddress;
            } catch (Exception e) {
            }
            return "000000000000";
        }

        public static String getIPAddress(Context context) {
            if (!FSDevice.hasChecked) {
                return "";
            }
            WifiInfo wifiInfo = getWifiInfo(context);
            if (wifiInfo != null) {
                int ipAddress = wifiInfo.getIpAddress();
                String ip = Integer.toString(ipAddress & 0xff) + "." + Integer.toString((ipAddress >> 8) & 0xff) + "." + Integer.toString((ipAddress >> 16) & 0xff) + "." + Integer.toString((ipAddress >> 24) & 0xff);
                return ip;
            }
            // Null here means no WifiInfo could be read. That differs from the empty string
            // returned when hasChecked is false.
            return null;
        }

        /**
         * Uses the WebView default user agent on API 17 and later, with the application context
         * from AppConfig. The http.agent system property is used on older releases or when the
         * WebView call throws.
         */
        public static String getUserAgent() {
            String userAgent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userAgent = WebSettings.getDefaultUserAgent(AppConfig.getAppContext());
                } catch (Exception e) {
                    userAgent = System.getProperty("http.agent");
                }
            } else {
                userAgent = System.getProperty("http.agent");
            }
            return userAgent;
        }
    }

    public static final class Network {
        /**
         * Gated by hasChecked. Every other Network method except getOperation, getStringOperation
         * and getIPAddress goes through this one, so they all report "no network" (false, null or
         * UNKNOWN) while the flag is false.
         */
        public static NetworkInfo getCurrentActiveNetwork(Context context) {
            if (!FSDevice.hasChecked) {
                return null;
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null) {
                        return info;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        public static boolean isAvailable(Context context) {
            NetworkInfo networkInfo = getCurrentActiveNetwork(context);
            if (networkInfo != null) {
                // isAvailable and isConnected differ only in which NetworkInfo flag they return.
                // Both give false when there is no active network or the gate is closed.
                return networkInfo.isAvailable();
            }
            return false;
        }

        public static boolean isConnected(Context context) {
            NetworkInfo networkInfo = getCurrentActiveNetwork(context);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
            return false;
        }

        /**
         * Maps only TYPE_MOBILE and TYPE_WIFI; everything else, and no active network, gives
         * UNKNOWN. The lookup goes through the application context from AppConfig, not the context
         * argument.
         */
        public static Type getType(Context context) {
            Type type = Type.UNKNOWN;
            NetworkInfo networkInfo = getCurrentActiveNetwork(AppConfig.getAppContext());
            if (networkInfo != null) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        type = Type.MOBILE;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        type = Type.WIFI;
                        break;
                    default:
                        type = Type.UNKNOWN;
                        break;
                }
            }
            return type;
        }

        public static String getTypeName(Context context) {
            String ret = null;
            NetworkInfo networkInfo = getCurrentActiveNetwork(context);
            if (networkInfo != null) {
                ret = networkInfo.getTypeName();
            }
            return ret;
        }

        /**
         * Refines a mobile connection by radio subtype; Wi-Fi and other types are handled as in
         * getType.
         */
        public static Type getDetailType(Context context) {
            Type type = Type.UNKNOWN;
            NetworkInfo networkInfo = getCurrentActiveNetwork(context);
            if (networkInfo != null) {
                int ntype = networkInfo.getType();
                switch (ntype) {
                    case ConnectivityManager.TYPE_MOBILE: {
                        int subtype = networkInfo.getSubtype();
                        String subTypeName = networkInfo.getSubtypeName();
                        switch (subtype) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            // These subtypes map to MOBILE2G, and the break after the block ends
                            // the inner switch.
                            case TelephonyManager.NETWORK_TYPE_IDEN: { // NETWORK_TYPE_IDEN
                                type = Type.MOBILE2G;
                            }
                            break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                type = Type.MOBILE3G;
                                break;
                            // LTE returns at once rather than breaking, so this is the only path
                            // that returns MOBILE4G.
                            case TelephonyManager.NETWORK_TYPE_LTE: {
                                return Type.MOBILE4G;
                            }
                            // Subtypes the switch doesn't list are classified by the subtype name,
                            // ignoring case. A listed 3G name gives MOBILE3G and any other name
                            // gives plain MOBILE.
                            default: {
                                if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                        || subTypeName.equalsIgnoreCase("WCDMA")
                                        || subTypeName.equalsIgnoreCase("CDMA2000")) {
                                    type = Type.MOBILE3G;
                                } else {
                                    type = Type.MOBILE;
                                }
                            }
                            break;
                        }
                    }
                    // This break leaves the outer switch after the mobile case. Without it,
                    // control would fall into the Wi-Fi case and overwrite the mobile result with
                    // WIFI.
                    break;
                    case ConnectivityManager.TYPE_WIFI: {
                        type = Type.WIFI;
                    }
                    break;
                    default: {
                        type = Type.UNKNOWN;
                    }
                    break;
                }
            }
            return type;
        }

        /**
         * Gated by hasChecked. The SIM operator string is compared for exact equality with fixed
         * codes: three codes share one result and two codes each map to their own constant. Any
         * other value, including an empty string, gives UNKNOWN.
         */
        public static Operator getOperation(Context context) {
            if (!FSDevice.hasChecked) {
                return Operator.UNKNOWN;
            }
            // SIM卡运营商代码（MCC+MNC）
            String simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
            if (simOperator != null) {
                if (simOperator.equals("46000") || simOperator.equals("46002") || simOperator.equals("46007")) {
                    //中国移动
                    return Operator.CHINA_MOBILE;
                } else if (simOperator.equals("46001")) {
                    //中国联通
                    return Operator.CHINA_UNICOM;
                } else if (simOperator.equals("46003")) {
                    //中国电信
                    return Operator.CHINA_TELECOM;
                }
            }
            return Operator.UNKNOWN;
        }


        /**
         * Gated by hasChecked. Returns the raw SIM operator string from the application context
         * without mapping it, and an empty string when no TelephonyManager is available.
         */
        public static String getStringOperation() {
            if (!FSDevice.hasChecked) {
                return "";
            }
            TelephonyManager telephonyManager = (TelephonyManager) AppConfig.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                return telephonyManager.getSimOperator();
            }
            return "";
        }

        public static String getSubTypeName(Context context) {
            String ret = null;
            NetworkInfo networkInfo = getCurrentActiveNetwork(context);
            if (networkInfo != null) {
                ret = networkInfo.getSubtypeName();
            }
            return ret;
        }

        /**
         * Gated by hasChecked. Scans every interface and its addresses in enumeration order and
         * returns the first IPv4 address that isn't loopback. Wi-Fi is not preferred, so the
         * result can come from any interface.
         */
        public static String getIPAddress() {
            if (!FSDevice.hasChecked) {
                return "";
            }
            try {
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    if (null == iface) {
                        continue;
                    }
                    Enumeration<InetAddress> iads = iface.getInetAddresses();
                    while (iads.hasMoreElements()) {
                        InetAddress inetAddress = iads.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Reached when no interface has a non-loopback IPv4 address or when the scan throws.
            return "0.0.0.0";
        }

        /**
         * The ids run 1 to 3 for the named operators and 4 for UNKNOWN, so UNKNOWN is not the
         * lowest id.
         */
        public static enum Operator {
            UNKNOWN(4),
            CHINA_TELECOM(1),
            CHINA_MOBILE(2),
            CHINA_UNICOM(3);

            private final int id;

            private Operator(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }
        }

        /**
         * MOBILE and MOBILE2G both carry id 2, so getId alone can't tell a generic mobile link
         * from a 2G one. Only the enum constant itself separates them.
         */
        public static enum Type {
            UNKNOWN(0),
            WIFI(1),
            MOBILE(2),
            MOBILE2G(2),
            MOBILE3G(3),
            MOBILE4G(4);

            private final int id;

            private Type(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }
        }
    }

    public static final class Dev {
        /**
         * Gated by hasChecked. It also needs READ_PHONE_STATE, checked through checkPermission. A
         * missing permission, a missing TelephonyManager or an exception from getDeviceId all give
         * an empty string.
         */
        public static String getDeviceID(Context context) {
            if (!FSDevice.hasChecked) {
                return "";
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null == manager) {
                return "";
            }
            try {
                if (checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                    return manager.getDeviceId();
                }
            } catch (Exception e) {
            }
            return "";
        }

        /**
         * On API 23 and later, Context.checkSelfPermission is invoked by reflection, and any
         * Throwable there counts as denied. Older releases ask the PackageManager about this app's
         * own package name. A null context is always denied.
         */
        public static boolean checkPermission(Context context, String permission) {
            if (null == context) {
                return false;
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Class<?> clazz = Class.forName("android.content.Context");
                    Method method = clazz.getMethod("checkSelfPermission", String.class);
                    return (Integer) method.invoke(context, permission) == PackageManager.PERMISSION_GRANTED;
                } catch (Throwable e) {
                    return false;
                }
            }
            return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Gated by hasChecked. From API 26, Build.getSerial is called by reflection, and any
         * Throwable leaves the empty default. From API 9 to 25 the Build.SERIAL field is read.
         * Below API 9 the result stays empty.
         */
        public static String getSerialNum() {
            if (!FSDevice.hasChecked) {
                return "";
            }
            String serial = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Class<?> clazz = Class.forName("android.os.Build");
                        Method method = clazz.getMethod("getSerial");
                        serial = (String) method.invoke(clazz);
                    } catch (Throwable e) {
                    }
                } else {
                    serial = Build.SERIAL;
                }
            }
            return serial;
        }

        /**
         * Reads /proc/meminfo in 4 KB chunks into memory, then picks every "name: number" pair
         * with a regex. The result is null if the file can't be opened, the read throws, or any of
         * the four needed keys is missing.
         */
        public static MemInfo getMemInfo() {
            // file to read.
            FileInputStream is = null;
            try {
                is = new FileInputStream("/proc/meminfo");
            } catch (Exception e) {
            }

            // read.
            byte buffer[] = new byte[1024 * 4];
            try {
                ByteArrayOutputStream writer = new ByteArrayOutputStream();
                int read = is.read(buffer);
                while (read != -1) {
                    writer.write(buffer, 0, read);
                    read = is.read(buffer);
                }
                is.close();
                String content = writer.toString();
                Map<String, Long> maps = new HashMap<>();
                String regExp = "(\\w+):\\s*(\\d+)";
                Pattern p = Pattern.compile(regExp);
                Matcher matcher = p.matcher(content);
                while (matcher.find()) {
                    String key = matcher.group(1);
                    String value = matcher.group(2);
                    // A key that appears more than once keeps its last value, because put replaces
                    // the earlier entry.
                    maps.put(key, FSString.str2Long(value));
                }
                if (!maps.containsKey("MemTotal") || !maps.containsKey("MemFree") || !maps.containsKey("Buffers") || !maps.containsKey("Cached")) {
                    return null;
                }
                // MemTotal and MemFree are divided by 1024 to turn the kB values in the file into
                // MB; for example 4194304 kB becomes 4096. Buffers and Cached are kept in kB,
                // matching the unit notes on MemInfo.
                return new MemInfo(maps.get("MemTotal") / 1024, maps.get("MemFree") / 1024, maps.get("Buffers"), maps.get("Cached"));
            } catch (Exception e) {
            }

            // Only reached when an exception skipped the close inside the try, so the stream is
            // closed here instead.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * 手机锁屏检测
         */
        public static boolean isLockScreen(Context context) {
            // A null context, and any exception from KeyguardManager, are both reported as locked.
            // Callers therefore treat failure as the restrictive case.
            if (context == null) {
                return true;
            }

            try {
                KeyguardManager mKeyguardManager = (KeyguardManager) context
                        .getSystemService(Context.KEYGUARD_SERVICE);
                if (mKeyguardManager != null
                        && mKeyguardManager.inKeyguardRestrictedInputMode()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                FSLogcat.i("FSDevice", "isLockScreen() ", e);
                return true;
            }
        }
    }


    public static final class FileSystem {
        public static final int DIR_NEED_BLOCK_SIZE = 32;

        /**
         * A missing directory is created, then probed by creating and deleting a randomly named
         * 16-character subdirectory ending in ".funshion". A directory that already existed
         * is probed the same way. Empty input and any exception give false.
         */
        public static boolean isWritable(String dir) {
            try {
                if (TextUtils.isEmpty(dir)) {
                    FSLogcat.i("sdcard", "isWritable return false because dir is empty");
                    return false;
                }
                boolean exists = true;
                File rootDir = new File(dir);
                if (!rootDir.exists()) {
                    exists = false;
                    // mkdirs returns false when the directory already exists, so isDirectory also
                    // counts a directory that exists now as success.
                    if (rootDir.mkdirs() || rootDir.isDirectory()) {
                        FSLogcat.i("sdcard", dir + " not exist and mkdirs success");
                    } else {
                        FSLogcat.i("sdcard", dir + " not exist and mkdirs error");
                        return false;
                    }
                } else {
                    FSLogcat.i("sdcard", dir + " exist and mkdirs success");
                }

                // write test
                String fileName = FSString.randomString(16) + ".funshion";
                File tmpDir = new File(dir, fileName);
                // A directory that was just created is probed with mkdirs plus isDirectory. One
                // that already existed must pass a plain mkdir of the random name. Either way, the
                // probe directory is deleted right after it is created.
                if (!exists) {
                    if (tmpDir.mkdirs() || tmpDir.isDirectory()) {
                        tmpDir.delete();
                        FSLogcat.i("sdcard", dir + " isWritable return true");
                        return true;
                    } else {
                        FSLogcat.i("sdcard", tmpDir.getAbsolutePath() + " isWritable return false 2");
                        return false;
                    }
                } else {
                    if (tmpDir.mkdir()) {
                        tmpDir.delete();
                        FSLogcat.i("sdcard", dir + " isWritable return true");
                        return true;
                    }
                    FSLogcat.i("sdcard", tmpDir.getAbsolutePath() + " isWritable return false 2");
                    return false;
                }
            } catch (Exception ex) {
                FSLogcat.i("sdcard", dir + " isWritable error", ex);
                return false;
            }
        }

        /**
         * Succeeds when the whole path was created or already is a directory. Empty input or an
         * exception gives false, and the log on failure uses the same tag as isWritable.
         */
        public static boolean mkdir(String path) {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            try {
                File dir = new File(path);
                return dir.mkdirs() || dir.isDirectory();
            } catch (Exception ex) {
                FSLogcat.i("sdcard", path + " isWritable error", ex);
                return false;
            }
        }

        /**
         * The block count is multiplied as a long. For example, 2,000,000 blocks of 4096 bytes is
         * 8,192,000,000, which would overflow an int. Empty input or any StatFs failure gives null
         * rather than a zero-sized State.
         */
        public static State getState(String dir) {
            if (TextUtils.isEmpty(dir)) {
                return null;
            }
            try {
                StatFs sf = new StatFs(dir);
                long phyBlockSize = sf.getBlockSize();
                long total = (long) sf.getBlockCount() * phyBlockSize;
                long avail = (long) sf.getAvailableBlocks() * phyBlockSize;
                return new State(total, avail);
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * The single-value helpers below repeat getState's StatFs arithmetic. They return 0
         * instead of null for empty input or failure, so 0 can mean either no data or a truly
         * empty volume.
         */
        public static long getBlockSize(String dir) {
            if (TextUtils.isEmpty(dir)) {
                return 0;
            }
            long bs = 0;
            try {
                StatFs sf = new StatFs(dir);
                bs = sf.getBlockSize();
            } catch (Exception e) {
            }
            return bs;
        }

        public static long getTotalSize(String dir) {
            if (TextUtils.isEmpty(dir)) {
                return 0;
            }
            long total = 0;
            try {
                StatFs sf = new StatFs(dir);
                long phyBlockSize = sf.getBlockSize();
                total = (long) sf.getBlockCount() * phyBlockSize;
            } catch (Exception e) {
            }
            return total;
        }

        public static long getAvailableSize(String dir) {
            if (TextUtils.isEmpty(dir)) {
                return 0;
            }
            long avail = 0;
            try {
                StatFs sf = new StatFs(dir);
                long phyBlockSize = sf.getBlockSize();
                avail = (long) sf.getAvailableBlocks() * phyBlockSize;
            } catch (Exception e) {
            }
            return avail;

        }

        /**
         * True only for an existing directory; an existing plain file gives false.
         */
        public static boolean isDirectory(String dir) {
            if (TextUtils.isEmpty(dir)) {
                return false;
            }

            File d = new File(dir);
            if (d.exists() && d.isDirectory()) {
                return true;
            }
            return false;
        }

        /**
         * Describes the primary external storage with the built-in storage label and its byte
         * totals. Any exception, for example from an unmounted path, is logged and gives null.
         */
        public static Volume getExternalStorage() {
            try {
                File storageDir = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(storageDir.getPath());
                long total = (long) stat.getBlockCount() * stat.getBlockSize();
                long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();

                FSLogcat.e("FSDevice", "getExternalStorage() found volume:" + storageDir.getPath());
                return new Volume("手机存储", storageDir.getPath(), new State(total, available));
            } catch (Exception e) {
                FSLogcat.e("FSDevice", "Error in getExternalStorage()", e);
            }

            return null;
        }

        /**
         * Null when the lookup throws; the path is not checked for existence or writability.
         */
        public static String getExternalStorageDir() {
            try {
                File storageDir = Environment.getExternalStorageDirectory();
                return storageDir.getAbsolutePath();
            } catch (Exception e) {
            }

            return null;
        }

        // 通过反射调用隐藏接口，失败时使用默认目录
        public static String getAppDataDir(Context context) {
            try {
                // The hidden Environment method is looked up by name for each call. It is static,
                // so Environment.class is passed only as an ignored receiver. A missing method, an
                // invocation error, or a failed mkdirs all lead to the internal default.
                File dir = (File) Environment.class.getMethod("getExternalStorageAppDataDirectory", String.class).invoke(Environment.class, context.getPackageName());
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return getDefaultAppDataDir(context);
                    }
                }
                return dir.getAbsolutePath();
            } catch (Exception e) {
            }
            return getDefaultAppDataDir(context);
        }

        /**
         * Builds <data dir>/com.draralio.tech.app.data/<package>/com.draralio.tech.app.data. Returns
         * null if it can't be created.
         */
        public static String getDefaultAppDataDir(Context context) {
            // Both levels are created with one mkdirs. The path is returned only if it already
            // existed or mkdirs succeeded.
            try {
                File file = new File(Environment.getDataDirectory(), "com.draralio.tech.app.data");
                file = new File(file, context.getPackageName() + "/com.draralio.tech.app.data");
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        return null;
                    }
                }
                return file.getAbsolutePath();
            } catch (Exception e) {
            }
            return null;
        }

        // 通过反射调用隐藏接口，失败时使用默认目录
        public static String getAppMediaDir(Context context) {
            try {
                // Follows the same steps as getAppDataDir, using the media directory method and
                // its own default.
                File dir = (File) Environment.class.getMethod("getExternalStorageAppMediaDirectory", String.class).invoke(Environment.class, context.getPackageName());
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return getDefaultAppMediaDir(context);
                    }
                }
                return dir.getAbsolutePath();
            } catch (Exception e) {
            }
            return getDefaultAppMediaDir(context);
        }

        /**
         * Shares the data-root folder with getDefaultAppDataDir but ends in a media subfolder
         * under the package name.
         */
        public static String getDefaultAppMediaDir(Context context) {
            try {
                File file = new File(Environment.getDataDirectory(), "com.draralio.tech.app.data");
                file = new File(file, context.getPackageName() + "/media");
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        return null;
                    }
                }
                return file.getAbsolutePath();
            } catch (Exception e) {
            }
            return null;
        }

        // 通过反射调用隐藏接口，失败时使用默认目录
        public static String getAppFilesDir(Context context) {
            try {
                // Follows the same steps as getAppDataDir, using the files directory method. On
                // failure it falls back to the context's internal files directory.
                File dir = (File) Environment.class.getMethod("getExternalStorageAppFilesDirectory", String.class).invoke(Environment.class, context.getPackageName());
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return getDefaultAppFilesDir(context);
                    }
                }
                return dir.getAbsolutePath();
            } catch (Exception e) {
            }
            return getDefaultAppFilesDir(context);
        }

        /**
         * Unlike the data and media defaults, this uses Context.getFilesDir rather than building a
         * path under the data directory.
         */
        public static String getDefaultAppFilesDir(Context context) {
            try {
                File dir = context.getFilesDir();
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return null;
                    }
                }
                return dir.getAbsolutePath();
            } catch (Exception e) {
            }
            return null;
        }

        // 通过反射调用隐藏接口，失败时使用默认目录
        public static String getAppCacheDir(Context context) {
            try {
                // Follows the same steps as getAppDataDir, using the cache directory method. On
                // failure it falls back to the context's cache directory.
                File dir = (File) Environment.class.getMethod("getExternalStorageAppCacheDirectory", String.class).invoke(Environment.class, context.getPackageName());
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return getDefaultAppCacheDir(context);
                    }
                }
                return dir.getAbsolutePath();
            } catch (Exception e) {
            }
            return getDefaultAppCacheDir(context);
        }

        public static String getDefaultAppCacheDir(Context context) {
            try {
                File dir = context.getCacheDir();
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return null;
                    }
                }
                return dir.getAbsolutePath();
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * The first block only logs candidate directories. Any Throwable there, such as a null
         * external files dir, is logged and does not stop the volume search.
         */
        public static Volume[] getValidVolumes(Context context) {
            try {
                File externalStorageDir = Environment.getExternalStorageDirectory();
                File externalFilesDir = context.getExternalFilesDir(null);
                File filesDir = context.getFilesDir();
                FSLogcat.i("sdcard", "getExternalStorageDirectory: " + externalStorageDir.getAbsolutePath());
                FSLogcat.i("sdcard", "getExternalFilesDir: " + externalFilesDir.getAbsolutePath());
                FSLogcat.i("sdcard", "getFilesDir: " + filesDir.getAbsolutePath());

                File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
                for (int i = 0; i < dirs.length; i++) {
                    FSLogcat.i("sdcard", "getExternalFilesDirs: " + dirs[i].getAbsolutePath());
                }
            } catch (Throwable e) {
                FSLogcat.i("sdcard", "getExternalFilesDirs exception");
            }
            // Sources are tried in order and each is used only when the previous one gave null or
            // an empty list: the StorageManager volume list by reflection, then
            // /system/etc/vold.fstab, then a single primary-storage volume.
            List<Volume> ret = getVolumes1(context);
            if (ret == null || ret.size() == 0) {
                ret = getVolumes2(context);
            }
            if (ret == null || ret.size() == 0) {
                Volume volume = getExternalStorage();
                if (volume != null) {
                    if (ret == null) {
                        ret = new ArrayList<>();
                    }
                    ret.add(volume);
                }
            }

            // Null rather than an empty array when all three sources found nothing.
            if (ret == null || ret.isEmpty()) {
                return null;
            } else {
                return ret.toArray(new Volume[ret.size()]);
            }
        }

        /**
         * A null root gives a fixed path. Any other root gets "/Android/com.draralio.tech.app.data"
         * appended.
         */
        private static String getAndroidDataDir(String rootDir) {
            if (rootDir == null) {
                return "/com.draralio.tech.app.data/com.draralio.tech.app.data";
            }
            return rootDir + "/Android/com.draralio.tech.app.data";
        }

        /**
         * Picks where to write on a volume. The root is used if writable; otherwise package/files
         * under the Android data folder if that folder exists, or else under the root. For
         * example, rootPath /storage/sdcard1 and package com.x give
         * /storage/sdcard1/Android/com.draralio.tech.app.data/com.x/files when that data folder
         * exists.
         */
        private static String getVolumeWritePath(String rootPath, String appPackageName) {
            try {
                File f = new File(rootPath);
                long blockSize = getBlockSize(rootPath);
                long availableSize = f.getUsableSpace();  //availableSize
                long totalSize = f.getTotalSpace();
                String androidDir = getAndroidDataDir(rootPath);
                FSLogcat.i("sdcard", rootPath + " info: " + totalSize + " | " + availableSize + " | " + blockSize);
                // Null is returned only when the volume reports zero total space. Every other path
                // ends in a non-null result, and the root itself is returned even when neither
                // candidate passed the write probe.
                if (totalSize == 0) {
                    FSLogcat.i("sdcard", "no use path because totalSize is 0:" + rootPath);
                    return null;
                }

                if (isWritable(rootPath)) {
                    return rootPath;
                }
                String appPath;
                if (FSDir.exist(androidDir)) { // Android专用
                    appPath = androidDir + "/" + appPackageName + "/files";
                } else {
                    appPath = rootPath + "/" + appPackageName + "/files";
                }
                // isWritable creates the directory if it is missing, so this probe can leave a new
                // package/files folder on the volume.
                if (isWritable(appPath)) {
                    return appPath;
                }
            } catch (Exception e) {
            }
            return rootPath;
        }

        /**
         * Calls getSystemService("storage") and then getVolumeList by reflection. Any failure in
         * those calls or in a volume's getPath makes the whole method return null. Description and
         * removability are optional per volume and fall back to "" and true.
         */
        private static List<Volume> getVolumes1(Context context) {
            try {
                List<Volume> paths = new ArrayList<Volume>();

                Object sm = context.getClass().getMethod("getSystemService", String.class).invoke(context, "storage");
                Object[] volumes = (Object[]) sm.getClass().getMethod("getVolumeList").invoke(sm);

                for (int i = 0; i < volumes.length; i++) {
                    Method getPath = volumes[i].getClass().getMethod("getPath");
                    getPath.setAccessible(true);
                    String path = (String) getPath.invoke(volumes[i]);
                    String desc = "";
                    try {
                        Method getDesc = volumes[i].getClass().getMethod("getDescription", new Class[]{Context.class});
                        getDesc.setAccessible(true);
                        desc = (String) getDesc.invoke(volumes[i], context);
                    } catch (Exception ignored) {
                    }

                    boolean isRemovable = true; // 默认为外置卡
                    try {
                        Method getRemovable = volumes[i].getClass().getMethod("isRemovable");
                        getRemovable.setAccessible(true);
                        isRemovable = (Boolean) getRemovable.invoke(volumes[i]);
                    } catch (Exception ignored) {
                    }

                    boolean isExternal = false;
                    String name = "sd卡";
                    // A volume is external only if it is removable and its description has none of
                    // the internal-storage markers. For example, a removable volume described with
                    // the internal marker is still named as phone storage.
                    if (isRemovable && !desc.contains("内") && !desc.contains("手机存储") && !desc.contains("internal")) {
                        isExternal = true;
                    } else {
                        name = "手机存储";
                    }
                    String writePath = getVolumeWritePath(path, context.getPackageName());
                    FSLogcat.e("sdcard", "getVolumeWritePath " + writePath);
                    if (writePath != null) {
                        Volume volume = new Volume(name, writePath, getState(writePath));
                        // A later volume matching one already listed, by root path and total size,
                        // is skipped. So the first one seen for each physical store is kept.
                        if (existVolumeInList(volume, paths, context.getPackageName())) {
                            continue;
                        }
                        volume.setExternal(isExternal);
                        volume.setName(name);
                        paths.add(volume);
                    }
                }

                FSLogcat.i("sdcard", "getVolumes1() found volumes:" + paths.toString());
                return paths;
            } catch (Exception e) {
                FSLogcat.e("sdcard", "Error in getVolumes1()", e);
            }

            return null;
        }

        /**
         * Parses vold.fstab lines that start with dev_mount, split on single spaces. Field 1 is
         * the label and field 2 the mount point. For example, "dev_mount sdcard /mnt/sdcard auto
         * ..." gives label sdcard and mount /mnt/sdcard.
         */
        private static List<Volume> getVolumes2(Context context) {
            Scanner scanner = null;
            try {
                List<Volume> paths = new ArrayList<Volume>();
                scanner = new Scanner(new File("/system/etc/vold.fstab"));
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] fields = line.split(" ");
                        String label = fields[1];
                        String mount_point = fields[2];
                        // Anything from the first colon on is removed, so "/mnt/sdcard:auto"
                        // becomes "/mnt/sdcard".
                        if (mount_point.contains(":")) {
                            mount_point = mount_point.substring(0, mount_point.indexOf(":"));
                        }

                        if (mount_point.contains("usb")) {
                            continue;
                        }

                        String name = "sd卡";
                        boolean isExternal = true;
                        // "int" in either the label or the mount point marks phone storage; every
                        // other non-USB entry is an sd card.
                        if (label.contains("int") || mount_point.contains("int")) {
                            name = "手机存储";
                            isExternal = false;
                        }

                        String writePath = getVolumeWritePath(mount_point, context.getPackageName());
                        if (writePath == null) {
                            continue;
                        }
                        Volume volume = new Volume(name, writePath, getState(writePath));
                        if (existVolumeInList(volume, paths, context.getPackageName())) {
                            continue;
                        }
                        volume.setExternal(isExternal);
                        volume.setName(name);
                        paths.add(volume);
                    }
                }
                scanner.close();

                FSLogcat.i("FSDevice", "getVolumes2() found volumes:" + paths.toString());
                return paths;
            } catch (Exception e) {
                FSLogcat.e("FSDevice", "Error in getVolumes2()", e);
                // Any exception, including a line with fewer than three fields, closes the scanner
                // and returns null for the whole file, not just the bad line.
                if (scanner != null) {
                    scanner.close();
                }
            }

            return null;
        }

        /**
         * Uses the two-argument Volume.equals with the package name as the check key. An exception
         * while comparing is treated as "not in list".
         */
        private static boolean existVolumeInList(Volume volume, List<Volume> paths, String packageName) {
            try {
                for (Volume one : paths) {
                    if (volume.equals(one, packageName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Both values are in bytes, as computed by getState and getExternalStorage.
         */
        public static class State {
            private long total = 0;
            private long available = 0;

            public State(long total, long available) {
                this.total = total;
                this.available = available;
            }

            public long getTotal() {
                return total;
            }

            public long getAvailable() {
                return available;
            }
        }

        /**
         * isExternal is false until setExternal is called, and the volume builders call it only
         * after the duplicate check passes.
         */
        public static class Volume {
            private String name = null;
            private String path = null;
            private State state = null;
            private boolean isExternal = false;

            public Volume(String name, String path, State state) {
                this.name = name;
                this.path = path;
                this.state = state;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public String getPath() {
                return path;
            }

            public State getState() {
                return state;
            }

            public boolean isExternal() {
                return isExternal;
            }

            public void setExternal(boolean isExternal) {
                this.isExternal = isExternal;
            }

            /**
             * Trims the path at the first hard-coded marker segment, then at "/" plus checkKey,
             * but only when each is found past position 0. For example, path
             * /mnt/sdcard/Android/com.draralio.tech.app.data/com.x/files with key com.x gives
             * /mnt/sdcard/Android/com.draralio.tech.app.data.
             */
            public String getRootPath(String checkKey) {
                // /mnt/internal_sd/funshion/
                String ret = path;
                int index = ret.indexOf("/funshion"); // get /mnt/internal_sd/
                if (index > 0) {
                    ret = ret.substring(0, index);
                }
                index = ret.indexOf("/" + checkKey);
                if (index > 0) {
                    ret = ret.substring(0, index);
                }
                return ret;
            }

            @Override
            public String toString() {
                if (state != null) {
                    return "name: " + name + ", path: " + path + ", total: " + state.getTotal() + "B, available: " + state.getAvailable() + "B";
                } else {
                    return "name: " + name + ", path: " + path;
                }
            }

            /**
             * Two volumes match when one root is a prefix of the other and their total sizes are
             * equal. A null state or path throws inside the try and gives false.
             */
            public boolean equals(Object obj, String checkKey) {
                try {
                    if (!(obj instanceof Volume)) {
                        return false;
                    }
                    Volume another = (Volume) obj;
                    String rootA = another.getRootPath(checkKey);
                    String rootB = getRootPath(checkKey);

                    // 可能有“/”后缀差异，不妨一起处理了
                    rootA = rootA + "/";
                    // The trailing slash keeps sibling names apart. /mnt/sd/ is not a prefix of
                    // /mnt/sdcard/, but /mnt/sdcard/ is a prefix of /mnt/sdcard/Android/.
                    rootB = rootB + "/";
                    if ((rootA.startsWith(rootB) || rootB.startsWith(rootA))
                            && another.getState().getTotal() == getState().getTotal()) {
                        FSLogcat.i("sdcard", rootB + " equals true " + rootA);
                        return true;
                    }
                    FSLogcat.i("sdcard", rootB + " equals false " + rootA);
                    return false;
                } catch (Exception ex) {
                    FSLogcat.i("sdcard", "equals error", ex);
                }
                return false;
            }
        }
    }

    /**
     * Filled only by getMemInfo, which stores total and left in MB but buffers and cached in kB.
     * Compare them only after converting to one unit.
     */
    public static class MemInfo {
        public long total = 0;    // MB
        public long left = 0;    // MB
        public long buffers = 0;    // KB
        public long cached = 0;    // KB

        public MemInfo(long total, long left, long buffers, long cached) {
            this.total = total;
            this.left = left;
            this.buffers = buffers;
            this.cached = cached;
        }
    }


    public static class InstallAppInfo {

        public String appName;

        public String packageName;

        public String versionName;

        public int versionCode;
    }

    public final static class ApplicationInfos {
        /**
         * Lists every installed package, optionally skipping those with FLAG_SYSTEM set. The
         * system check runs before the label is loaded, so skipped packages cost no label lookup.
         */
        public static List<InstallAppInfo> getInstallApplication(Context context, boolean filterSysApp) {
            List<InstallAppInfo> installAppInfos = new ArrayList<InstallAppInfo>();
            List<PackageInfo> paklist = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < paklist.size(); i++) {
                PackageInfo pak = paklist.get(i);
                InstallAppInfo installAppInfo = new InstallAppInfo();

                int systemApp = pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
                if (filterSysApp && systemApp != 0) {
                    continue;
                }
                installAppInfo.appName = pak.applicationInfo.loadLabel(context.getPackageManager()).toString();
                installAppInfo.packageName = pak.packageName;
                installAppInfo.versionCode = pak.versionCode;
                installAppInfo.versionName = pak.versionName;

                installAppInfos.add(installAppInfo);
            }
            return installAppInfos;
        }

        /**
         * String concatenation turns the CharSequence label into a String.
         */
        public static String loadApplicationLable(Context context, PackageInfo packageInfo) {
            ApplicationInfo info = packageInfo.applicationInfo;

            // 获取包管理器
            PackageManager pm = context.getPackageManager();

            // 获得应用程序的Label信息
            return "" + info.loadLabel(pm);
        }

        /**
         * Splits both names on runs of characters other than letters and digits, then compares
         * part by part: numbers by value and otherwise as strings. A null sorts before any
         * non-null name. The result is negative, zero or positive, not just -1, 0 or 1.
         */
        public static int compareVersionName(String verStr1, String verStr2) {
            if (verStr1 == null && verStr2 == null) {
                return 0;
            } else if (verStr1 == null) {
                return -1;
            } else if (verStr2 == null) {
                return 1;
            }
            String[] v1 = verStr1.split("[^a-zA-Z0-9]+");
            String[] v2 = verStr2.split("[^a-zA-Z0-9]+");

            int len = Math.min(v1.length, v2.length);
            // The loop runs one step past the shorter length so that a shared prefix is settled by
            // length. For example, "1.0" against "1.0.1" reaches i=2 with i equal to v1.length and
            // returns -1.
            for (int i = 0; i <= len; ++i) {
                if (i == v1.length) {
                    return (i == v2.length) ? 0 : -1;
                } else if (i == v2.length) {
                    return 1;
                } else {
                    // A part that doesn't parse keeps Integer.MAX_VALUE, so any text part sorts
                    // after any number. Two text parts are then compared with compareTo; for
                    // example, "1a" against "1b" gives a negative result.
                    int num1 = Integer.MAX_VALUE;
                    int num2 = Integer.MAX_VALUE;
                    try {
                        num1 = Integer.parseInt(v1[i]);
                    } catch (Exception ex) {
                    }
                    try {
                        num2 = Integer.parseInt(v2[i]);
                    } catch (Exception ex) {
                    }

                    // For "1.10" against "1.9", the first parts tie, and then 10 - 9 = 1 makes
                    // 1.10 the newer one.
                    if (num1 != num2) {
                        return num1 - num2;
                    } else {
                        int value = v1[i].compareTo(v2[i]);
                        if (value != 0) {
                            return value;
                        }
                    }
                }
            }
            return 0;
        }

        // get version code by package
        public static long getCurrentVersionCode(Context context) {
            // Returns the int versionCode widened to long, and -1 when the package lookup fails.
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
            }

            return -1;
        }

        // get version name by package
        public static String getCurrentVersionName(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
            }

            return "";
        }

        /**
         * Catches Throwable, so any failure while loading the label gives an empty string.
         */
        public static String getCurrentAppName(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
            } catch (Throwable e) {
            }
            return "";
        }
    }

    public static class App {

        /**
         * The context argument is not used; this just delegates to the no-argument form.
         */
        public static String getSid(Context context) {
            return getSid();
        }

        /**
         * Resolves in order: the stored PREF_SID value, then the channel read from the APK by
         * WalleChannelReader, then the literal "dev".
         */
        public static String getSid() {
            String sid = Preference.instance().getString(Preference.Item.PREF_SID);
            if (TextUtils.isEmpty(sid)) {
                sid = WalleChannelReader.getChannel(AppConfig.getAppContext());
            }
            if (TextUtils.isEmpty(sid)) {
                sid = "dev";
            }

            // The resolved id is written back on every call, so the first non-empty value is
            // stored and later calls return it without reading the APK channel again.
            Preference.instance().putString(Preference.Item.PREF_SID, sid);
            return sid;
        }

    }
}
