package com.pelvador.icare;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.pelvador.ilib.network.NetworkInit;
import com.pelvador.ilib.share.sns.SnsProvider;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.log.FileSink;
import com.pelvador.log.Logger;

import java.io.File;

/**
 * The application: sets up what every screen relies on before the first one starts.
 */
public class AppObject extends Application
{
	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final long LOG_SIZE_LIMIT = 1024 * 1024;
	private static AppObject instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the log setup below, because that calls getLogDir, which reads instance.
		instance = this;
		Logger.getInstance().enableFileOutput(true, new File(getLogDir(false), "icare.log"), LOG_SIZE_LIMIT, FileSink.Rotation.NEW_FILE);
		NetworkInit.init(this, getString(R.string.server_url));
		FirebaseApp.initializeApp(this);
		SnsProvider.setAppContext(this);
		// The database stays open for the whole process, and DataStore keeps this context for
		// the workers that make one without a context.
		DatabaseManager.getInstance().open(this, null);
		new DataStore(this);
	}

	/**
	 * @param external true for the temporary folder on the SD card, false for the folder that
	 * holds the log and where a user puts ma_export/ or ma_import.db
	 */
	public static File getLogDir(boolean external)
	{
		File dir = external ? instance.getExternalCacheDir() : instance.getExternalFilesDir(null);
		// The external folder is null when shared storage is not available, so the app's internal
		// folder is used instead.
		if (dir == null)
			dir = external ? instance.getCacheDir() : instance.getFilesDir();
		// Makes the folder if it is missing. The same File is returned either way.
		dir.mkdirs();
		return dir;
	}
}
