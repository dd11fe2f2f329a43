/*
 * Builds a JSON summary of the device (model, OS release and SDK level, app version, RAM, internal
 * and external storage sizes, GPS provider presence, device identifier and UUID), plus helpers
 * that report permission status, read the automatic-time setting and open the date settings
 * screen. collectDeviceDetails starts every value at "NA" or 0. It fills each value in turn
 * through getImei, getTotalRam, formatSize and storage paths chosen by matching
 * Build.MANUFACTURER, then writes all of them into one JSONObject string. The class keeps no
 * fields, so each call works only on its own locals. Most failures are caught and printed, so the
 * caller still gets a JSON string with defaults left in place.
 */
package com.brisaria.BauliMT.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.device.Device;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device, storage and permission details for the Cordova app.
 */
public class DeviceDetails extends CordovaPlugin {


    /**
     * Every value starts as "NA" (sdkVersion as 0) and keeps that default when its step fails. All
     * steps run inside one outer try, so an unchecked exception in an early step skips every step
     * after it. A null telephonyManager, for instance, makes getImei throw a NullPointerException,
     * which leaves RAM, UUID, GPS and storage at "NA". The JSON is still built from whatever was
     * gathered.
     */
    public String collectDeviceDetails(TelephonyManager telephonyManager, CordovaInterface cordova){
		String model=  "NA";
		String deviceMan = "NA";
		String myVersion = "NA";
    	int sdkVersion = 0;
    	String appVersion = "NA";
    	String gbTotal =  "NA";
    	String gbAvailable =  "NA";
    	String ramMemory=  "NA";
    	String imei=  "NA";
    	String uuid=  "NA";
    	String gpsStatus=  "NA";
    	String gbTotalExt=  "NA";
    	String gbAvailableExt=  "NA";

		// Created before the outer try so that serialization below runs even after a failure
		// partway through.
		JSONObject deviceInformation = new JSONObject();
		try{

			model = android.os.Build.MODEL;

			deviceMan = android.os.Build.MANUFACTURER;

			myVersion = android.os.Build.VERSION.RELEASE; // e.g. myVersion := "1.6"

			sdkVersion = android.os.Build.VERSION.SDK_INT; // e.g. sdkVersion := 8;

			appVersion = CommonUtilities.APP_VERSION; 

			// getImei catches only SecurityException, so other exceptions it raises reach the
			// outer catch.
			imei =  getImei(telephonyManager);
			ramMemory = getTotalRam();

			// device UUID, "NA" when it cannot be read
			 try{
				// A null cordova throws here and is caught, so uuid becomes "NA" instead of
				// failing the whole call.
				Context context = cordova.getActivity().getApplicationContext() ;
				uuid = new DeviceUuid(context).getUuid().toString();
				// An empty UUID string is normalized to "NA" so the JSON never carries an empty
				// value.
				if(uuid.equalsIgnoreCase("")){
 					uuid = "NA";
				}
			}catch(Exception e){
				uuid = "NA";
				e.printStackTrace();
			}


			// With periodic location services on, the shared static
			// LocationService.locationManager is queried. Otherwise a LocationManager is fetched
			// from the activity. gpsStatus only reports whether a GPS provider exists, not whether
			// it is switched on.
			if (AppSettings.periodicLocationServicesRequired) {
		 		List<String> providerList = LocationService.locationManager.getAllProviders();
		 		if (providerList.contains(LocationManager.GPS_PROVIDER)) {
		 			gpsStatus = "Yes";
		 		} else {
		 			gpsStatus = "No";
		 		}
			} else {
				// When cordova is null, no manager can be obtained and gpsStatus stays "NA".
				if (cordova != null) {
			 		LocationManager locationsMgr = (LocationManager) cordova.getActivity().getSystemService(
			 				Context.LOCATION_SERVICE);
			 		List<String> providersList = locationsMgr.getAllProviders();
			 		if (providersList.contains(LocationManager.GPS_PROVIDER)) {
			 			gpsStatus = "Yes";
			 		} else {
			 			gpsStatus = "No";
			 		}
				}
			}

			//fetches the availble size & total space of memory density
			File root = null;
			long sdAvailSize = 0;
			long sdTotalSize = 0;
			// Storage paths are chosen by comparing Build.MANUFACTURER case-insensitively with
			// fixed names. Each named branch builds its paths as children of the parent of the
			// external storage directory.
			if ("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
				File externalStorageDirectory = Environment.getExternalStorageDirectory();
				root = externalStorageDirectory.getParentFile();
				// sdcard0 is treated as the primary volume when it exists as a directory.
				File sdcardFileDirectory =  new File(root+"/sdcard0");
				if (sdcardFileDirectory.exists() && sdcardFileDirectory.isDirectory()) {
					StatFs stat = new StatFs(sdcardFileDirectory.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					// blockSize is already a long, so the product is computed in 64 bits and large
					// volumes don't overflow int. Example: 4096-byte blocks times 3,000,000 blocks
					// gives 12,288,000,000 bytes, which formatSize turns into "11.44 GB".
					sdTotalSize = blockSize * totalBlocks;
					sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					gbTotal = this.formatSize(sdTotalSize);
					gbAvailable = this.formatSize(sdAvailSize);
				} else {
					// This fallback skips the exists check. A missing /sdcard makes StatFs throw,
					// the outer catch takes over, and the external values stay "NA".
					sdcardFileDirectory = new File(root+"/sdcard");
					StatFs stat = new StatFs(sdcardFileDirectory.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					sdTotalSize = blockSize * totalBlocks;
					sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					gbTotal = this.formatSize(sdTotalSize);
					gbAvailable = this.formatSize(sdAvailSize);
				}
				// Only an existing extSdCard directory gives external sizes; otherwise both
				// external values are set to "NA".
				File extSdCardFileDirectory =  new File(root+"/extSdCard");
				if (extSdCardFileDirectory.exists() && extSdCardFileDirectory.isDirectory()) {
					StatFs stat = new StatFs(extSdCardFileDirectory.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					sdTotalSize = blockSize * totalBlocks;
					sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					gbTotalExt = this.formatSize(sdTotalSize);
					gbAvailableExt = this.formatSize(sdAvailSize);	
				} else {
					gbTotalExt = "NA";
					gbAvailableExt = "NA";
				}
			}
			else if("lava".equalsIgnoreCase(android.os.Build.MANUFACTURER)){
					File externalStorageDirectory = Environment.getExternalStorageDirectory();
					root = externalStorageDirectory.getParentFile();
					File sdcardFileDirectory =  new File(root+"/sdcard0");
					if (sdcardFileDirectory.exists() && sdcardFileDirectory.isDirectory()) {
						StatFs stat = new StatFs(sdcardFileDirectory.getPath());
						long blockSize = stat.getBlockSize();
						long totalBlocks = stat.getBlockCount();
						sdTotalSize = blockSize * totalBlocks;
						sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
						gbTotal = this.formatSize(sdTotalSize);
						gbAvailable = this.formatSize(sdAvailSize);
					} else {
						gbTotal = "NA";
						gbAvailable = "NA";
					}
					// Separate locals keep the internal totals computed above untouched.
					File extSdCardFileDirectory =  new File(root+"/sdcard1");
					if (extSdCardFileDirectory.exists() && extSdCardFileDirectory.isDirectory()) {
						StatFs stat = new StatFs(extSdCardFileDirectory.getPath());
						long blockSize = stat.getBlockSize();
						long totalBlocks = stat.getBlockCount();
						long sdTotalSize1 = blockSize * totalBlocks;
						long sdAvailSize1 = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
						gbTotalExt = this.formatSize(sdTotalSize1);
						gbAvailableExt = this.formatSize(sdAvailSize1);	
					} else {
						gbAvailableExt = "NA";
					}
			}
			//   if user have extended SD card then it will return free space on extended SD.
			else if ("carbon".equalsIgnoreCase(android.os.Build.MANUFACTURER)
				|| "xolo".equalsIgnoreCase(android.os.Build.MANUFACTURER) || "iball".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {

				File externalStorageDirectory = Environment.getExternalStorageDirectory();
				root = externalStorageDirectory.getParentFile();
				File internalFileDirectory =  new File(root+"/sdcard0");
				if (internalFileDirectory.exists() && internalFileDirectory.isDirectory()) {
					StatFs stat = new StatFs(internalFileDirectory.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					sdTotalSize = blockSize * totalBlocks;
					sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					gbTotal = this.formatSize(sdTotalSize);
					gbAvailable = this.formatSize(sdAvailSize);
				} else {
					gbTotal = "NA";
					gbAvailable = "NA";
				}
				File sdcardFileDirectory =  new File(root+"/sdcard1");
				if (sdcardFileDirectory.exists() && sdcardFileDirectory.isDirectory()) {
					StatFs stat = new StatFs(sdcardFileDirectory.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					sdTotalSize = blockSize * totalBlocks;
					sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					gbTotalExt = this.formatSize(sdTotalSize);
					gbAvailableExt = this.formatSize(sdAvailSize);	
				} else {
					gbAvailableExt = "NA";
				}
			}
			//   else if user have extended SD card then it will return free space on extended SD.
			else if ("micromax".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {

				File externalStorageDirectory = Environment.getExternalStorageDirectory();
				root = externalStorageDirectory.getParentFile();
				File internalFileDirectory =  new File(root+"/sdcard1");
				if (internalFileDirectory.exists() && internalFileDirectory.isDirectory()) {
					StatFs stat = new StatFs(internalFileDirectory.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					sdTotalSize = blockSize * totalBlocks;
					sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					gbTotal = this.formatSize(sdTotalSize);
					gbAvailable = this.formatSize(sdAvailSize);
				} else {
					gbTotal = "NA";
					gbAvailable = "NA";
				}
				File sdcardFileDirectory =  new File(root+"/sdcard0");
				if (sdcardFileDirectory.exists() && sdcardFileDirectory.isDirectory()) {
					StatFs stat = new StatFs(sdcardFileDirectory.getPath());
					long blockSize = stat.getBlockSize();
					long totalBlocks = stat.getBlockCount();
					sdTotalSize = blockSize * totalBlocks;
					sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					gbTotalExt = this.formatSize(sdTotalSize);
					gbAvailableExt = this.formatSize(sdAvailSize);	
				} else {
					gbAvailableExt = "NA";
				}
			}
			// all other manufacturers
			else{
				// check if SD card is available
				if ("htc".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
					long total = 0;
					long free = 0;
					File externalStorageDirectory = Environment.getExternalStorageDirectory();
					root = externalStorageDirectory.getParentFile();
					File sdcardFileDirectory =  new File(root+"/emmc");
					String sdcard = null;
					if(sdcardFileDirectory.exists() && sdcardFileDirectory.isDirectory()){
						sdcard = sdcardFileDirectory.getPath();
					}
					if( sdcard != null) {
						// Gets the virtual memory path of SD card (Internal memory).
						StatFs sdStatus = new StatFs(sdcard);
						// The block size is cast to long before multiplying, so the byte count is
						// computed in 64 bits.
						long sdTotal = (long) sdStatus.getBlockSize() * (long) sdStatus.getBlockCount();
						long sdFree = (long) sdStatus.getBlockSize() * (long) sdStatus.getAvailableBlocks();
						total = sdTotal;
						free = sdFree;   
						gbTotal = this.formatSize(total);
						gbAvailable = this.formatSize(free);
					} else {
						gbTotal = "NA";
						gbAvailable = "NA";
					}
					File extFileDirectory =  new File(root+"/sdcard0");
					if (extFileDirectory.exists() && extFileDirectory.isDirectory()) {
						StatFs stat = new StatFs(extFileDirectory.getPath());
						long extTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
						long extFree = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
						gbTotalExt = this.formatSize(extTotal);
						gbAvailableExt = this.formatSize(extFree);
					} else {
						gbAvailableExt = "NA";
					}
				} else if ("motorolla".equalsIgnoreCase(android.os.Build.MANUFACTURER) || "redmi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
					// Gets the virtual memory path of SD card (Internal memory).
					long total = 0;
					long free = 0;
					File externalStorageDirectory = Environment.getExternalStorageDirectory();
					root = externalStorageDirectory.getParentFile();

					File sdcardFileDirectory =  new File(root+"/0");
					String sdcard = null;
					if(sdcardFileDirectory.exists() && sdcardFileDirectory.isDirectory()){
						sdcard = sdcardFileDirectory.getPath();
					}
					if( sdcard != null) {
						// Gets the virtual memory path of SD card (Internal memory).
						StatFs sdStatus = new StatFs(sdcard);
						long sdTotal = (long) sdStatus.getBlockSize() * (long) sdStatus.getBlockCount();
						long sdFree = (long) sdStatus.getBlockSize() * (long) sdStatus.getAvailableBlocks();
						total = sdTotal;
						free = sdFree;
						gbTotal = this.formatSize(total);
						gbAvailable = this.formatSize(free);
					} else {
						gbTotal = "NA";
						gbAvailable = "NA";
					}
					File extFileDirectory =  new File(root+"/sdcard1");
					if (extFileDirectory.exists() && extFileDirectory.isDirectory()) {
						StatFs stat = new StatFs(extFileDirectory.getPath());
						long extTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
						long extFree = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
						gbTotalExt = this.formatSize(extTotal);
						gbAvailableExt = this.formatSize(extFree);
					} else {
						gbAvailableExt = "NA";
					}
				} else {
				// Gets the virtual memory path of SD card (Internal memory).
				long total = 0;
				long free = 0;
				// The generic path has its own try, so a failure here resets only the external
				// values and leaves the earlier fields intact.
				try {
					File sdStats = Environment.getExternalStorageDirectory();
					// Total comes from the external storage directory's volume, while free space
					// is read from the data directory's volume.
					total = sdStats.getTotalSpace();
					free = Environment.getDataDirectory().getFreeSpace();
					gbTotal = this.formatSize(total);
					gbAvailable = this.formatSize(free);
					// secondary (external) storage
					String mPath = System.getenv("SECONDARY_STORAGE");
					if (mPath == null){
						gbTotalExt = "NA";
						gbAvailableExt = "NA";
					} else {
						// The variable may list several paths separated by colons, and only the
						// first is measured. For example, "/storage/sdcard1:/storage/usb" gives
						// "/storage/sdcard1".
						String mPath1 =  mPath.split(":")[0]; 
						File externalStorageDirectory = new File(mPath1);
						String sdcard = null;
						if(externalStorageDirectory.exists() && externalStorageDirectory.isDirectory()){
							sdcard = externalStorageDirectory.getPath();
						}
						if( sdcard != null) {
							StatFs sdStatus = new StatFs(sdcard);
							long sdTotal = (long) sdStatus.getBlockSize() * (long) sdStatus.getBlockCount();
							long sdFree = (long) sdStatus.getBlockSize() * (long) sdStatus.getAvailableBlocks();
							gbTotalExt = this.formatSize(sdTotal);
							gbAvailableExt = this.formatSize(sdFree);
						} else {
							gbTotalExt = "NA";
							gbAvailableExt = "NA";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					gbTotalExt = "NA";
					gbAvailableExt = "NA";
				}
			  }
			}
		}catch(Exception e){
			e.printStackTrace();
			gbAvailableExt = "NA";
		}
			// All thirteen keys are written in one try. A JSONException stops the remaining puts,
			// and the partly filled object is still returned.
			try {
				deviceInformation.put("model", model);
	    		deviceInformation.put("deviceMan", deviceMan);
		    	deviceInformation.put("myVersion", myVersion);
		    	deviceInformation.put("sdkVersion", sdkVersion);
		    	deviceInformation.put("appVersion", appVersion);
		    	deviceInformation.put("gpsStatus", gpsStatus);
		    	deviceInformation.put("ramMemory", ramMemory);
		    	deviceInformation.put("gbTotal", gbTotal);
		    	deviceInformation.put("gbAvailable", gbAvailable);
		    	deviceInformation.put("gbTotalExt", gbTotalExt);
		    	deviceInformation.put("gbAvailableExt", gbAvailableExt);
		    	deviceInformation.put("IMEI", imei);
		    	deviceInformation.put("UUID", uuid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		// The result is a JSON object string such as {"model":...,"sdkVersion":23,...}. sdkVersion
		// is stored as a number and everything else as a string.
		return deviceInformation.toString();
    }
    
    
    /**
     * Delegates to collectDeviceDetails with the same arguments and returns its JSON string
     * unchanged.
     */
    public String getDeviceDetails(TelephonyManager TelephonyMgr, CordovaInterface cordova) {
    		return collectDeviceDetails(TelephonyMgr, cordova);
    }
    
	/**
	 * From API 17 the automatic-time flag is read from Settings.Global, and on older versions from
	 * Settings.System. A missing setting defaults to 0, so the method returns false.
	 */
	public boolean isAutoTimeEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0) == 1;
		} else {
			return android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 0) == 1;
		}
	}
	
	/**
	 * Reads the first line of /proc/meminfo, takes its last run of digits as a kilobyte count and
	 * formats it with the largest unit whose value exceeds 1. Returns an empty string when the
	 * file can't be read.
	 */
	public String getTotalRam(){
		DecimalFormat perDecimal = new DecimalFormat("#.##");
		RandomAccessFile reader = null;
        String memInfoLine = "";
        String totalRam = "";
        try {
            // The first line of /proc/meminfo is the MemTotal entry, given in kB.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            memInfoLine = reader.readLine();
            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(memInfoLine);
            String value = "";
            // Each match overwrites value, so the last number on the line is kept.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();
            double totRam = Double.parseDouble(value);  
            // Because the source value is in kB, one division by 1024 gives megabytes.
            double mb = totRam / 1024.0;
            // Example: 3887452 kB gives mb ≈ 3796.3 and gb ≈ 3.7073. tb is below 1 and gb is above
            // 1, so the result is "3.71 GB".
            double gb = totRam / (1024.0 * 1024.0);
            double tb = totRam / (1024.0 * 1024.0 * 1024.0);
            // The comparisons are strict, so exactly 1 GB (1048576 kB) fails gb > 1 and is shown
            // as "1024 MB".
            if (tb > 1) {
            	totalRam = perDecimal.format(tb).concat(" TB");
            } else if (gb > 1) {
            	totalRam = perDecimal.format(gb).concat(" GB");
            } else if(mb > 1) {
            	totalRam = perDecimal.format(mb).concat(" MB");
            } else {
            	totalRam = perDecimal.format(totRam).concat(" KB");
            }

        } catch (IOException ex) {
                ex.printStackTrace();
        }
        return totalRam;
	}

    /**
     * Converts a byte count to the largest binary unit whose value is strictly above 1, with at
     * most two decimals. For example, 1536 gives "1.5 KB", 1024 gives "1024 Bytes" because kb
     * equals 1 and is not above it, and 0 gives "0 Bytes".
     */
    public String formatSize(long size) {
		 	DecimalFormat perDecimal = new DecimalFormat("#.##");
            double kb = size / 1024.0;
            double mb = size / (1024.0 * 1024.0);
            double gb = size / (1024.0 * 1024.0 * 1024.0);
            String totalSize = "";
            // 1073741824 bytes makes gb exactly 1.0, so the check fails and the result is "1024
            // MB".
            if (gb > 1) {
            	totalSize = perDecimal.format(gb).concat(" GB");
            } else if (mb > 1) {
            	totalSize = perDecimal.format(mb).concat(" MB");
            } else if (kb > 1) {
            	totalSize = perDecimal.format(kb).concat(" KB");
            } else {
            	totalSize = perDecimal.format(size).concat(" Bytes");
            }
            return totalSize;
        }
	
	/**
	 * Maps each requested permission to a fixed JSON key with "Granted" or "Denied". A permission
	 * matching none of the substrings is left out. A repeated permission overwrites its earlier
	 * key. An empty argument list returns "{}".
	 */
	public static String getPermissionStatus(Context c, String... permissions) {
		JSONObject permitted = new JSONObject();
		for (String permission : permissions) {
			// checkCallingOrSelfPermission also counts permissions held by this app itself, not
			// only by the calling process.
			if (c.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				// we have permission, so permit it
				try {
					// Matching uses substrings in this order, and the first match wins. The two
					// storage checks can't collide because WRITE_ and READ_ differ.
					if (permission.contains("ACCESS_WIFI_STATE")) {
						permitted.put("WiFi", "Granted");
					} else if (permission.contains("INTERNET")) {
						permitted.put("Internet", "Granted");
					} else if (permission.contains("ACCESS_COARSE_LOCATION")) {
						permitted.put("coarseLocation", "Granted");
					} else if (permission.contains("ACCESS_FINE_LOCATION")) {
						permitted.put("fineLocation", "Granted");
					} else if (permission.contains("CAMERA")) {
						permitted.put("Camera", "Granted");
					} else if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
						permitted.put("writeSD", "Granted");
					} else if (permission.contains("READ_EXTERNAL_STORAGE")) {
						permitted.put("readSD", "Granted");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// we do not have permission so here we will deny it 
				try {
					if (permission.contains("ACCESS_WIFI_STATE")) {
						permitted.put("WiFi", "Denied");
					} else if (permission.contains("INTERNET")) {
						permitted.put("Internet", "Denied");
					} else if (permission.contains("ACCESS_COARSE_LOCATION")) {
						permitted.put("coarseLocation", "Denied");
					} else if (permission.contains("ACCESS_FINE_LOCATION")) {
						permitted.put("fineLocation", "Denied");
					} else if (permission.contains("CAMERA")) {
						permitted.put("Camera", "Denied");
					} else if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
						permitted.put("writeSD", "Denied");
					} else if (permission.contains("READ_EXTERNAL_STORAGE")) {
						permitted.put("readSD", "Denied");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return permitted.toString();
	}


	/**
	 * Opens the system date and time settings screen.
	 */
	public void openDateSettings(Context c) {
		Intent i = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
		// FLAG_ACTIVITY_NEW_TASK is needed when c is not an Activity. CLEAR_TASK clears any
		// existing task before the settings screen starts.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		c.startActivity(i);
	}

	/**
	 * Returns telephonyManager.getDeviceId(), which may be null. When a SecurityException is
	 * thrown, it returns the static Device.uuid from the Cordova device plugin instead.
	 */
	public static String getImei(TelephonyManager telephonyManager) {
		String imeiNumber = "";
		try{
			imeiNumber = telephonyManager.getDeviceId(); // Requires READ_PHONE_STATE permission
		}catch(SecurityException se){
			se.printStackTrace();
			// The fallback puts a plugin UUID in the "IMEI" key, so that key does not always hold
			// a hardware identifier.
			imeiNumber = Device.uuid;
		}
		return imeiNumber;
	}
}
