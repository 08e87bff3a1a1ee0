/*
 * Fragment that inflates the about screen and fills its version text with the installed package's
 * versionName. newInstance attaches an empty argument bundle. The version is read in onCreateView
 * through the host activity's PackageManager, so the fragment must be attached when its view is
 * built.
 */
package com.pelvador.icare.ui.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.log.Logger;

public class AboutFragment extends Fragment
{
	private static String logTag = "a";
	private View rootView;
	
	public static AboutFragment newInstance()
	{
		AboutFragment f = new AboutFragment();
		Bundle bundle = new Bundle();
		f.setArguments(bundle);
		return f;
	}
	
	/**
	 * Falls back to an empty string if the package manager cannot find the app's own package name.
	 */
	private String getVersionName()
	{
		PackageManager manager = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);			
			return info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.verbose(logTag, "onCreate");		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.about_main, container, false);		
		
		TextView versionText = (TextView) rootView.findViewById(R.id.txt_app_version);
		versionText.setText(getVersionName());
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Logger.verbose(logTag, "onDestroy");
	}
}
