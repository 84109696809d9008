/*
 * Records raw NMEA sentences from the GPS into a randomly named file in the bundle manager's logs
 * directory. It keeps RMC sentences that report an active fix, plus GGA and GSA sentences that
 * arrive while the last RMC was active. It also keeps the latest GNSS status and sums the distance
 * between successive location fixes. run registers the listeners and blocks in the Looper;
 * stopOperation unregisters them, closes the file and quits the Looper. In between, closeLogFile
 * lets the service take the current file away, and the next accepted sentence opens a new one.
 */
package bg.torlevo.telemetry.services;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bg.torlevo.telemetry.bundles.MobileBundleManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * NMEA, GNSS status and location callbacks are delivered on this thread's Looper. closeLogFile and
 * stopOperation are called from other threads, so the writer is guarded by the lock.
 */
public class NMEALoggerThread extends Thread implements OnNmeaMessageListener, LocationListener {

    private static final String LOG_TAG = "NMEALoggerThread";
    private static final String RMC = "$GPRMC";
    private static final String GSA = "$GPGSA";
    private static final String GGA = "$GPGGA";
    private static final String RMC_SEPARATOR_CHAR= ",";
    private static final String RMC_ACTIVE_CHAR = "A";

    // Get a minimum of 10 meters (30 feet) of movement
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // Get an update roughly every 5 seconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5;

    private LocationManager locationManager;
    /**
     * Set only by RMC sentences: true after one with status A and false after any other. It
     * decides whether GGA and GSA sentences are written.
     */
    private boolean gpsHasCoverage = false;
    private BufferedWriter logWriter;
    private Handler handler;
    /**
     * Writes to the file hold the read lock and closing holds the write lock, so a close never
     * interleaves with a write or with opening a new file. Reentrancy lets stopOperation call
     * closeLogFile while it already holds the write lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(false);
    private GnssStatus latestGnssStatus = null;
    private GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            latestGnssStatus = status;
        }
    };
    /**
     * Counts only RMC sentences with an active status, not every sentence written.
     */
    private int nmeaMessagesCount = 0;
    private MobileBundleManager bundleManager;
    private Location lastLocation;
    private float totalRecordedDistance = 0;
    /**
     * Once this is set under the write lock, logToFile returns without writing or reopening a
     * file.
     */
    private boolean shuttingDown = false;

    public NMEALoggerThread(LocationManager locationMgr, MobileBundleManager bundleMgr) {
        this.locationManager = locationMgr;
        this.bundleManager = bundleMgr;
    }

    public float getTotalRecordedDistance() {
        return totalRecordedDistance;
    }

    private void createNewLogFile() throws IOException {
        // A UUID name makes a collision unlikely; an existing file is treated as an error rather
        // than appended to.
        String logFilename = UUID.randomUUID().toString() + "-nmea.log";
        File logsDir = this.bundleManager.getLogsDir();
        Log.i(LOG_TAG, "Logs dir: " + logsDir.getAbsolutePath());
        Log.i(LOG_TAG, "Log filename: " + logFilename);
        File logFile = new File(logsDir, logFilename);
        if(logFile.exists()) {
            throw new IOException("New randomly named log file " + logFilename + " already exists.");
        }
        logFile.createNewFile();
        // Registers the active filename with the bundle manager before writing starts;
        // closeLogFile clears it back to an empty string.
        bundleManager.setCurrentLogFilename(logFilename);
        logWriter = new BufferedWriter(new FileWriter(logFile, true));
        Log.i(LOG_TAG, "Created new log file: " + logFilename);
    }

    public void closeLogFile() throws IOException {
        try {
            lock.writeLock().lock();
            if (this.logWriter != null) {
                // The filename is cleared before the close, and with logWriter null afterwards the
                // next accepted sentence creates a new file.
                this.bundleManager.setCurrentLogFilename("");
                this.logWriter.close();
                this.logWriter = null;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "Starting NMEALoggerThread...");
        // Reset at the start of each run so distance starts from zero and the thread is not marked
        // as shutting down; no file is marked current until the first accepted sentence.
        shuttingDown = false;
        totalRecordedDistance = 0.0f;
        try {
            this.bundleManager.setCurrentLogFilename("");
            // The Looper must exist before the listeners are registered on this thread;
            // Looper.loop then blocks until stopOperation quits it.
            Looper.prepare();
            this.handler = new Handler();
            locationManager.addNmeaListener(this);
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
            // Fixes are requested at most about every 5 seconds and 10 meters, which limits how
            // often onLocationChanged adds distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            Looper.loop();
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Failed to run NMEA logger", ex);
        }
        Log.d(LOG_TAG, "NMEALoggerThread stopped.");
    }

    public void stopOperation() {
        Log.d(LOG_TAG, "Stopping NMEALoggerThread...");
        try {
            lock.writeLock().lock();
            shuttingDown = true;
            locationManager.removeUpdates(this);
            this.locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            this.locationManager.removeNmeaListener(this);
            try {
                closeLogFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to close log file", e);
            }
        }
        finally {
            lock.writeLock().unlock();
        }

        // The Looper is quit only after the write lock is released; handler is null if run has not
        // yet created it.
        if(this.handler != null) {
            this.handler.getLooper().quit();
        }
    }

    @Override
    public void onNmeaMessage(String nmea, long timestamp) {
        logToFile(nmea);
    }

    /**
     * Null until the first GNSS status arrives.
     */
    public GnssStatus getLatestGnssStatus() {
        return latestGnssStatus;
    }

    public int getNmeaMessagesCount() {
        return nmeaMessagesCount;
    }

    private void logToFile(String nmea) {
        boolean processNmea = false;
        if (nmea.startsWith(RMC)) {
            processNmea = true;
            String[] tokens = nmea.split(RMC_SEPARATOR_CHAR);
            // Field 2 of an RMC sentence is its status. For example, "$GPRMC,123519,A,..." splits
            // to tokens[2] = "A", so the point counts as active, while "V" clears coverage. A
            // sentence with fewer than three fields is treated as inactive.
            boolean pointIsActive = tokens.length > 2 && tokens[2].equalsIgnoreCase(RMC_ACTIVE_CHAR);
            if (pointIsActive) {
                nmeaMessagesCount++;
            }
            this.gpsHasCoverage = pointIsActive;
        } else if (this.gpsHasCoverage && (nmea.startsWith(GGA) || nmea.startsWith(GSA))) {
            processNmea = true;
        }

        // Writing needs coverage, so an inactive RMC is itself dropped, and GGA and GSA are
        // skipped until the next active one.
        if (this.gpsHasCoverage && processNmea) {
            try {
                lock.readLock().lock();
                if (shuttingDown) {
                    return;
                }
                // Opens a file lazily on the first accepted sentence after start or after
                // closeLogFile; if that fails, this sentence is dropped and the next accepted one
                // tries again.
                if (logWriter == null) {
                    try {
                        createNewLogFile();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error creating log file: " + e.getMessage());
                    }
                }
                if (this.logWriter != null) {
                    this.logWriter.write(nmea);
                }
            } catch(IOException ex) {
                Log.e(LOG_TAG, "Error writing to log file: " + ex.getMessage(), ex);
            }
            finally {
                lock.readLock().unlock();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(lastLocation != null) {
            // distanceTo returns meters, so the total is in meters; the first fix only sets the
            // baseline.
            this.totalRecordedDistance += location.distanceTo(lastLocation);
        }
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(LOG_TAG, "onStatusChanged: " + provider);
        Log.d(LOG_TAG, "onStatusChanged: " + status);
        Log.d(LOG_TAG, "onStatusChanged: " + extras.getInt("satellites"));
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
