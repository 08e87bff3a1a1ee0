/*
 * Runs a one-shot export or import of the app database when the fragment is created, then hands
 * control back to MainActivity once the database listener reports state 110. onCreate schedules
 * registerImportListener, which opens DatabaseManager with a state listener and then calls
 * exportOrImport. On state 110 the listener sets resumeRequested and calls
 * MainActivity.onInitialize if the fragment is resumed; otherwise onResume makes that call later.
 * Whether an ma_export folder or an ma_import.db file exists under the log directory decides which
 * operation runs.
 */
package com.pelvador.icare.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvador.icare.AppObject;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.chart.StateListener;
import com.pelvador.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Exports or imports the database file (import/export)
 */
public class ExportImportFragment extends BaseFragment {
	private static String TAG = "f";
	private View view;
	/**
	 * Bundle passed to newInstance, handed unchanged to MainActivity.onInitialize.
	 */
	private Bundle savedState;
	/**
	 * Set once state 110 has been reported; from then on every onResume calls onInitialize again.
	 */
	private boolean resumeRequested = false;

	public ExportImportFragment() {
	}

	/**
	 * The caller's bundle is stored under the "saveInstance" argument key, so it comes back with
	 * the arguments when the framework re-creates the fragment.
	 */
	public static ExportImportFragment newInstance(Bundle saveInstance) {
		ExportImportFragment frag = new ExportImportFragment();
		Bundle args = new Bundle();
		args.putBundle("saveInstance", saveInstance);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = getArguments().getBundle("saveInstance");
		// Registration and the export/import run one second after creation, not inline, unless
		// the fragment has lost its activity by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getContext() != null)
					registerImportListener();
			}
		}, 1000);
		Logger.verbose(TAG, "onCreate");
	}

	private void registerImportListener() {
		DatabaseManager.getInstance().open(getContext(), new StateListener() {
			@Override
			public void onStateChanged(int state) {
				// States 100 through 106 are ignored, and any other value except 110 returns
				// without action, so only 110 leads to initialization.
				switch (state) {
					case 100:
					case 101:
					case 102:
					case 103:
					case 104:
					case 105:
					case 106:
						break;
					case 110:
						resumeRequested = true;
						MainActivity a = (MainActivity) getActivity();
						// onInitialize runs here only while the fragment is resumed; otherwise
						// onResume does it because resumeRequested is now set.
						if (a != null && isResumed()) {
							a.onInitialize(savedState);
						}
						break;
					default:
						return;
				}
			}
		});
		// Runs right after open is requested, without waiting for any state callback.
		exportOrImport();
	}

	private void exportOrImport() {
		// The export folder wins: if it and ma_import.db both exist, only the export branch runs,
		// and if neither exists nothing happens.
		if (hasExportDirectory()) {
			DataStore db = new DataStore(getContext());
			// The timestamped path is built once and reused for both the data call and the shared
			// URI, so both point at the same file.
			String exportDb = buildExportPath();
			if (db.importData(exportDb)) {
				Toast.makeText(getContext(), "Export Successfully.", Toast.LENGTH_LONG).show();
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("application/octet-stream");
				Uri uri;
				// From API 23 the file is shared through the FileProvider authority with a read
				// grant; older versions pass a plain file URI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					uri = FileProvider.getUriForFile(getContext(), "com.pelvador.icare.provider", new File(exportDb));
					share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					uri = Uri.fromFile(new File(exportDb));
				}
				share.putExtra(Intent.EXTRA_STREAM, uri);
				// If no app can handle ACTION_SEND, the exception is swallowed and the user sees
				// only the success toast.
				try {
					startActivity(share);
				} catch (ActivityNotFoundException e) {
				}
			} else {
				Toast.makeText(getContext(), "Failed to export...", Toast.LENGTH_LONG).show();
			}
		} else if (hasImportFile()) {
			DataStore db = new DataStore(getContext());
			// The success toast and the rename depend only on the boolean DataStore.deleteByName
			// returns for the import path.
			if (db.deleteByName(getImportPath())) {
				Toast.makeText(getContext(), "Import Successfully.", Toast.LENGTH_LONG).show();
				//rename to other name to prevent import twice
				String importPath = getImportPath();
				String renamePath = getImportPath() + ".imported";
				File importFile = new File(importPath);
				File renameFile = new File(renamePath);
				// Any earlier .imported file is removed before renaming, so the newest import
				// takes its place.
				if (renameFile.exists())
					renameFile.delete();
				importFile.renameTo(renameFile);
			} else {
				Toast.makeText(getContext(), "Failed to import...", Toast.LENGTH_LONG).show();
			}
		}
	}

	public boolean hasExportDirectory() {
		File folder = new File(AppObject.getLogDir(false), "ma_export");
		if (folder.exists() && folder.isDirectory())
			return true;
		return false;
	}

	/**
	 * Builds logDir/ma_export/ plus a default-locale timestamp in the pattern MM-dd-yy_HH-mm-ss
	 * and a .db suffix, with two-digit year and 24-hour time; two exports in the same second get
	 * the same path.
	 */
	public String buildExportPath() {
		Date date = Calendar.getInstance().getTime();
		String format = "MM-dd-yy_HH-mm-ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		String dateStr = sdf.format(date) + ".db";

		String rel = "ma_export/" + dateStr;
		File file = new File(AppObject.getLogDir(false), rel);
		return file.getAbsolutePath();
	}

	/**
	 * Only a regular file counts, so a directory named ma_import.db does not trigger an import.
	 */
	public boolean hasImportFile() {
		File file = new File(AppObject.getLogDir(false), "ma_import.db");
		if (file.exists() && file.isFile())
			return true;
		return false;
	}

	public String getImportPath() {
		File file = new File(AppObject.getLogDir(false), "ma_import.db");
		return file.getAbsolutePath();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(2131361904, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.verbose(TAG, "onDestroy");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once state 110 has been seen, each resume reruns onInitialize with the stored bundle.
		if (resumeRequested) {
			FragmentActivity a = getActivity();
			if (a instanceof MainActivity)
				((MainActivity) a).onInitialize(savedState);
		}
	}
}
