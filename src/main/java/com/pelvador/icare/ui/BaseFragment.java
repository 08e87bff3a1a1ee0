/*
 * Base fragment whose defaults mark a fragment as required and as visible for any available count.
 */
package com.pelvador.icare.ui;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment
{	
	@SuppressWarnings("unused")
	private static final String TAG = "a";	
	public boolean isOptional()
	{
		return false;
	}
	
	public boolean isVisibleAt(int availCount)
	{
		return true;
	}	
	
}
