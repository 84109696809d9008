package bg.torlevo.telemetry.bundles;

import android.content.Context;
import android.util.Log;

import bg.torlevo.telemetry.remote.RestApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Extends {@link BundleManager} functionality and provides helper methods and classes for Log
 * Bundle management on mobile devices.
 */
public class MobileBundleManager extends BundleManager {
	/**
	 * Bundle names start with this pattern, so sorting by name also orders bundles by creation
	 * time, e.g. 20240101_120000 before 20240101_130000.
	 */
	public static final String SIMPLE_DATE_FORMAT = "yyyyMMdd_HHmmss";

	private static final String LOGS_DIR = "logs";

	private static final String DEBUG_FILE_NAME = "debug";
	private static final String CURRENT_LOG_NAME_FILENAME = "currentlog";

	private static final String BUNDLE_EXT = "zip";
	private static final String BUNDLE_EXT_TEMP = "tmp";
    protected static final String BUNDLE_DIR = "builtin";
	private static final String DEVICEID_FILE_NAME = "deviceid";
	private static final String DEVICEKEY_FILE_NAME = "devicekey";

	protected boolean firstGenerationPending;

	private String loggerDir;

	private int uploadIntervalMin;

	private boolean uploadEnabled;

	private boolean storeDeletedBundles;

	/**
	 * Long.MIN_VALUE makes the first schedule check see a huge gap since the last upload, so it is
	 * due at once.
	 */
	private Date lastBundleUploadTime = new Date(Long.MIN_VALUE);

    private File logsDir;

    /**
     * Guards generation so two callers never build a bundle from the same logs at the same time.
     */
    private Lock generationAndUploadLock = new ReentrantLock();

    private File bundleDir;

    private File storeDir;

	/**
	 * Initializes a new instance of {@link MobileBundleManager}.
	 *
	 * @see BundleManager
	 * @param context
	 *            context of the Logger Service.
	 * @param oieApi
	 *            Rest Api
	 * @param loggerDir
	 *            file system directory of the logger
	 * @param uploadIntervalMin
	 *            interval in minutes between generation and upload of Log
	 *            Bundles
	 * @throws IOException
	 */
	public MobileBundleManager(Context context, RestApi oieApi, String loggerDir, int uploadIntervalMin, boolean uploadEnabled, boolean storeDeletedBundles) throws IOException {
		super(context, BUNDLE_DIR, oieApi);

		logTag = "MobileBundleManager";

        this.loggerDir = loggerDir;
		this.uploadIntervalMin = uploadIntervalMin;
		this.uploadEnabled = uploadEnabled;
		this.storeDeletedBundles = storeDeletedBundles;
		logsDir = new File(loggerDir, LOGS_DIR);

		if (!logsDir.exists()) {
			Log.i(logTag, "Creating logs dir '" + logsDir.getAbsolutePath() + "'...");
			logsDir.mkdirs();
		}

        bundleDir = getBundleDir();
        storeDir = getStoreDir();

		lastBundleUploadTime = new Date(Long.MIN_VALUE);

		// read device id and key
		getDeviceInfo(logsDir);

		// flag for first bundle generation
		firstGenerationPending = true;
	}

    public File getLogsDir() {
        return logsDir;
    }

	/**
	 * A missing file or a file with no lines leaves its value as an empty string.
	 */
	private DeviceInfo getDeviceInfo(File logsDir) throws IOException {
		File deviceIdFile = getDeviceIdFile();
		File deviceKeyFile = new File(logsDir, DEVICEKEY_FILE_NAME);

		String deviceId = "";
		String deviceKey = "";

		if (deviceIdFile.isFile()) {
			BufferedReader deviceIdReader = new BufferedReader(new FileReader(deviceIdFile));
			try {
				String line = deviceIdReader.readLine();
				deviceId = line == null ? "" : line.trim();
			} finally {
				deviceIdReader.close();
			}
		}

		if (deviceKeyFile.isFile()) {
			BufferedReader deviceKeyReader = new BufferedReader(new FileReader(deviceKeyFile));
			try {
				String line = deviceKeyReader.readLine();
				deviceKey = line == null ? "" : line.trim();
			} finally {
				deviceKeyReader.close();
			}
		}

		DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceKey);
		return deviceInfo;
	}

	/**
	 * Checks for upload schedule.
	 *
	 * @return true if schedule is due.
	 */
	public boolean checkSchedule() {

		// getDateDiff takes the absolute difference, so a clock moved backwards also counts toward
		// the interval.
		long minutesSinceLastUpload = getDateDiff(lastBundleUploadTime, new Date(), TimeUnit.MINUTES);

		return (minutesSinceLastUpload >= uploadIntervalMin);
	}

	/**
	 * Gets a value indicating last Log Bundle upload date.
	 *
	 * @return date of last Log Bundle upload.
	 */
	public Date getLastBundleUploadTime() {
		return lastBundleUploadTime;
	}

	/**
	 * Get a diff between two dates.
	 * 
	 * @param date1 One date to compare
	 * @param date2 The second date to compare
	 * @param timeUnit the unit in which you want the diff
	 * @return the diff value, in the provided unit
	 */
	public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
	    // Math.abs makes the result independent of argument order; the conversion truncates, so
	    // 119 seconds gives 1 minute.
	    long diffInMillies = Math.abs(date2.getTime() - date1.getTime());
	    return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Checks if first generation is pending.
	 * 
	 * @return true if first generation for that run is pending
	 */
	public boolean isFirstGenerationPending() {
		return firstGenerationPending;
	}
	
	/**
	 * Generates the Log Bundle
	 *
	 * @return path of the generated bundle or empty string if no logs were found
	 *
	 * @throws IOException
	 */
	private String generateBundle() throws IOException {

		// Runs with generationAndUploadLock held by generate(); the flag below is cleared even
		// when no logs were found.
		Log.i(logTag, "Generating bundle...");

		String bundleFilepath = "";
		
		// read current log list
		List<String> logList = getLogList();

		// do we have new logs?
		if (logList.size() == 0) {
			Log.i(logTag, "No logs eligible for bundle generation. Skipping...");
		} else {
			Log.i(logTag, "Found " + logList.size() + " logs...");
			// include deviceid file in the bundle if exists
			File deviceIdFilepath = new File(loggerDir, DEVICEID_FILE_NAME);
			// A copy, so that only log files and not the deviceid or debug file are deleted
			// afterwards.
			List<String> bundleList = new ArrayList<>(logList);
			if (deviceIdFilepath.exists()) {
				Log.i(logTag, "Adding deviceid file " + deviceIdFilepath.getAbsolutePath() + "...");
				bundleList.add(deviceIdFilepath.getAbsolutePath());
			}

			// include also debug file if exists
			File debugFilepath = new File(loggerDir, DEBUG_FILE_NAME);
			if (debugFilepath.exists()) {
				Log.i(logTag, "Adding debug file " + debugFilepath + "...");
				bundleList.add(debugFilepath.getAbsolutePath());
			} else {
				Log.i(logTag, "No debug file found at " + debugFilepath + ". Skipping...");
			}

			// create temp zip bundle
			File bundleTempFilepath = createLogBundle(bundleList);

			// rename zip to its final name
			bundleFilepath = renameLogBundle(bundleTempFilepath);

			// delete processed logs
			deleteOriginalLogs(logList);
		}
		
		firstGenerationPending = false;
		return bundleFilepath;
	}

	/**
	 * Generates a bundle
	 *
	 * @throws IOException
	 */
	public void generate() throws IOException {
		try {
			// acquire generation lock
			generationAndUploadLock.lock();

			// store last log upload time
			lastBundleUploadTime = new Date();

			// generate bundle
			generateBundle();
			
		} catch (IOException ex) {
			Log.e(logTag, "Error while generating and uploading bundles: " + ex.getMessage(), ex);
			throw ex;
		} finally {
			// release generation lock
			generationAndUploadLock.unlock();
		}
	}

	/**
	 * Returns a list of pending bundles to upload.
	 *
	 * @return bundle files sorted by name
	 */
	public List<File> getPendingBundles() {

		// Only finished bundles count, not temporary ones still being written; listFiles gives
		// null when the directory cannot be read, which leaves the list empty.
		File[] files = bundleDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(BUNDLES_EXTENSION);
			}
		});

        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));

        // sort files by filename ascending
		Collections.sort(list, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		return list;
	}

	/**
	 * Gets Log File list.
	 *
	 * @return list of log filepaths
	 */
	public List<String> getLogList() {

		// read current log name
		String currentLogFilename = getCurrentLogFilename();

		// With an empty name no file matches, so every file in the logs directory is bundled, the
		// active log included.
		if (currentLogFilename.trim().equals("")) {
			Log.w(logTag, "Current log filename is empty.");
		}

		List<String> logList = new ArrayList<>();

		for (File log : logsDir.listFiles()) {
			// compare filename (without path) to skip current log file
			if (log.getName().compareToIgnoreCase(currentLogFilename) != 0) {
				logList.add(log.getAbsolutePath());
			} else {
				Log.i(logTag, "Excluding current log file " + currentLogFilename + "...");
			}
		}

		return logList;
	}

	/**
	 * Gets the File for the device id value.
	 *
	 * @return <code>File</code> object for the device id.
	 */
	public File getDeviceIdFile() {
		return new File(loggerDir, DEVICEID_FILE_NAME);
	}

	/**
	 * Creates a new log bundle.
	 *
	 * @param fileList list of files to include in the bundle
	 * @return <code>File</code> of the newly created temp Log Bundle
	 * @throws IOException
	 */
	private File createLogBundle(List<String> fileList) throws IOException {

		String logBundleFilename = getLogBundleTempFilename(fileList);
		Log.i(logTag, "Bundle temporary name: " + logBundleFilename);

		File logBundleFilepath = new File(bundleDir, logBundleFilename);

		// A leftover temp file with the same name is removed so the new bundle does not mix in
		// stale data.
		if (logBundleFilepath.exists()) {
			Log.i(logTag, "File " + logBundleFilepath + " already exists, probably dirty state after power off. Deleting...");
			logBundleFilepath.delete();
		}

		FileOutputStream outputStream = new FileOutputStream(logBundleFilepath);

		ZipOutputStream bundleZip = new ZipOutputStream(new BufferedOutputStream(outputStream));

		int bufferSize = 2048;
		byte[] data = new byte[bufferSize];

		try {
			for (String file : fileList) {
				Log.i(logTag, "Adding file " + file + "...");
				FileInputStream inputStream = new FileInputStream(file);
				BufferedInputStream inputFile = new BufferedInputStream(inputStream, bufferSize);
				try {
					// Entries use only the base name, so two files with the same name in different
					// directories would collide in the zip.
					ZipEntry entry = new ZipEntry(new File(file).getName());
					bundleZip.putNextEntry(entry);
					int count;
					while ((count = inputFile.read(data, 0, bufferSize)) != -1) {
						bundleZip.write(data, 0, count);
					}
				} finally {
					inputFile.close();
				}
			}
		} catch (IOException ex) {
			// A bundle that could not be written whole is not left behind.
			bundleZip.close();
			logBundleFilepath.delete();
			throw ex;
		}
		// Closing the zip writes its central directory; before that the file is not a valid
		// archive.
		bundleZip.close();

		return logBundleFilepath;
	}

	/**
	 * Stores current log filename.
	 *
	 * @param currentLogFilename used as current log filename
	 */
	public void setCurrentLogFilename(String currentLogFilename) {
		File log = new File(loggerDir, CURRENT_LOG_NAME_FILENAME);
		FileWriter currentLogFile;
		try {
			currentLogFile = new FileWriter(log);
			currentLogFile.write(currentLogFilename);
			currentLogFile.flush();
			currentLogFile.close();
		} catch (IOException ex) {
			Log.e(logTag, "Unable to set current log filename: " + ex.getMessage());
		}
	}

	/**
	 * Gets current log filename.
	 *
	 * @return current log filename or empty string
	 */
	public String getCurrentLogFilename() {
		File log = new File(loggerDir, CURRENT_LOG_NAME_FILENAME);
		String currentLogFilename = "";

		if (log.exists() && log.isFile()) {
			BufferedReader currentLogFile;
			try {
				currentLogFile = new BufferedReader(new FileReader(log));
				// Only the first line counts; an empty file yields null, which becomes an empty
				// string.
				currentLogFilename = currentLogFile.readLine();
				if (currentLogFilename == null) {
					currentLogFilename = "";
				}
				currentLogFile.close();
			} catch (IOException ex) {
				// return empty string if error
				Log.e(logTag, "Unable to read current log filename: " + ex.getMessage());
				currentLogFilename = "";
			}
		}

		return currentLogFilename;
	}

	/**
	 * Renames Log Bundle to final name.
	 *
	 * @param tempFile instance of <code>File</code> type
	 * @return final bundle filepath
	 */
	public String renameLogBundle(File tempFile) {
		String finalFilename = getLogBundleFinalFilename(tempFile.getAbsolutePath());

		File finalFile = new File(finalFilename);
		Log.i(logTag, "Renaming bundle " + tempFile.getAbsolutePath() + " to " + finalFile.getName() + "...");

		tempFile.renameTo(finalFile);

		return finalFilename;
	}


	/**
	 * Returns a temporary Log Bundle filename.
	 *
	 * @param fileList list of files to include in the bundle
	 * @return temporary bundle filename
	 */
	public String getLogBundleTempFilename(List<String> fileList) {
		SimpleDateFormat simpleDate = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
		String dateTimePart = simpleDate.format(new Date());

		// The count excludes one added file, so 3 logs plus deviceid plus debug gives
		// 20240101_120000_4.tmp.
		String bundleTempFilename = dateTimePart + "_" + (fileList.size() - 1) + "." + BUNDLE_EXT_TEMP;

		return bundleTempFilename;
	}

	/**
	 * Returns a final Log Bundle filename based on given temporary filename.
	 * @param tempFilename original temp filename
	 *
	 * @return final filename
	 */
	public String getLogBundleFinalFilename(String tempFilename) {
		// Replaces only the temp extension at the end, so folder names holding "tmp" stay.
		String bundleFilename = tempFilename.substring(0, tempFilename.length() - BUNDLE_EXT_TEMP.length()) + BUNDLE_EXT;

		return bundleFilename;
	}

	/**
	 * Moves Log Bundle to another directory.
	 * @param  bundleFilePath path of the Log Bundle
	 * @param  targetLocation target location of the Log Bundle
	 */
	public void moveLogBundle(File bundleFilePath, File targetLocation) {
		String bundleName = bundleFilePath.getName();
		Log.i(logTag, "Moving bundle " + bundleName + " to " + targetLocation.getAbsolutePath() + "...");

		bundleFilePath.renameTo(targetLocation);
	}

	/**
	 * Deletes log files that were part of the bundle.
	 *
	 * @param logList list of file paths
	 */
	public void deleteOriginalLogs(List<String> logList) {
		File log;
		for (String f : logList) {
			Log.i(logTag, "Deleting log " + f + "...");
			log = new File(f);
			log.delete();
		}
	}

	/**
	 * Deletes a Log Bundle from the bundle store.
	 *
	 * @param bundlePath path of the Log Bundle
	 */
	public void deleteBundle(String bundlePath) {

		File bundleFile = new File(bundlePath);

		if (bundleFile.isFile()) {

			// When storing is on, the bundle is moved into the store directory and any earlier
			// copy with the same name is replaced.
			if (storeDeletedBundles) {

				Log.i(logTag, "Storing of deleted bundles is enabled. Moving instead of deleting bundle...");

				File targetBundlePath = new File(storeDir, bundleFile.getName());

				if (targetBundlePath.isFile()) {
					Log.i(logTag, "Removing already existing bundle " + targetBundlePath + " from store...");
					targetBundlePath.delete();
				}

				Log.i(logTag, "Moving bundle " + bundlePath + " to " + storeDir + "...");
				// The result of renameTo is not checked, so a failed move leaves the bundle where
				// it was.
				bundleFile.renameTo(targetBundlePath);

			} else {
				Log.i(logTag, "Deleting bundle " + bundlePath + "...");
				bundleFile.delete();
			}
		} else {
			Log.i(logTag, "[WARNING] Delete bundle failed: " + bundlePath + " is not a file.");
		}
	}
}
