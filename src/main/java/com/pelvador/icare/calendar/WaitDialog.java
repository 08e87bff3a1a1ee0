/*
 * Shows a non-cancelable dialog holding a looping progress animation, with an optional one-minute
 * timeout. newInstance builds the fragment. onCreateDialog inflates the layout, starts the
 * animation and, if the arguments ask for it, starts polling timeoutChecker on handler. On timeout
 * the parent fragment is told through OnTimeoutListener; dismissDialog closes the dialog and stops
 * the polling.
 */
package com.pelvador.icare.calendar;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.pelvador.icare.R;

public class WaitDialog extends DialogFragment
{
	/**
	 * Set by onCreateDialog and cleared by dismissDialog; isDialogShowing reads it.
	 */
	private Dialog dialog;
	
	private Handler handler = new Handler();
	
	private View contentView;
	
	/**
	 * Turned on only by an enable_timeout argument set to true.
	 */
	private boolean timeoutEnabled = false;
	
	public static WaitDialog newInstance()
	{
		final WaitDialog f = new WaitDialog();

		final Bundle args = new Bundle();
		args.putString("message", "");
		f.setArguments(args);
		f.setCancelable(false);
		
		return f;
	}
	
	private void notifyTimeout()
	{
		// Stops further polling before notifying, so no more checks are posted.
		handler.removeCallbacks(timeoutChecker);
		
		// Only a parent fragment implementing OnTimeoutListener is notified; otherwise the timeout
		// passes with no effect.
		Fragment fragment = getParentFragment();
		if (fragment instanceof OnTimeoutListener)
		{
			((OnTimeoutListener)fragment).onTimeout();
		}
	}
	
	public interface OnTimeoutListener
	{
		void onTimeout();
	}
	
	private long startTime;
	
	// Polls once a second and reports a timeout after one minute
	private Runnable timeoutChecker = new Runnable()
	{
		@Override
		public void run()
		{
			// Whole minutes come from integer division: 59.9 s gives 59 s and 0 minutes, so the
			// timeout fires on the first check at or after 60 s.
			long currentTime = System.currentTimeMillis() ;
	        long elapsedTime = (currentTime - startTime) / 1000 ;
	        long elapsedMinutes = elapsedTime / 60 ;

	        if(elapsedMinutes >= 1)
	        {
	        	notifyTimeout();
	        }
	        
	        else
	        {
	        	handler.postDelayed(timeoutChecker, 1000);
	        }
		}
	};
	
	public void dismissDialog()
	{
		if (dialog != null)
			dialog.dismiss();
		
		dialog = null;
		
		if (timeoutEnabled)
			handler.removeCallbacks(timeoutChecker);
	}
	
	public boolean isDialogShowing()
	{
		if (dialog == null)
			return false;
		else
			return dialog.isShowing();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_holo, null);
		
		dialog = new Dialog(getActivity(), R.style.Theme_Sherlock_Dialog);
      	dialog.setTitle(null);
      	dialog.setContentView(contentView);
      	contentView.setAlpha(0.9f);
      	
      	ImageView image = (ImageView)contentView.findViewById(R.id.progress_image);
      	AnimationDrawable anmiationDrawable = (AnimationDrawable)image.getBackground();
      	
      	anmiationDrawable.start();
      	
      	// Check if we need to enable timeout for dialog
      	Bundle bundle = getArguments();
      	if (bundle != null && bundle.containsKey("enable_timeout"))
      		timeoutEnabled = getArguments().getBoolean("enable_timeout");
      	
      	if (timeoutEnabled)
      	{
      		startTime = System.currentTimeMillis() ;
      		// Clearing first keeps a re-created dialog from running two polling chains; startTime
      		// restarts on each creation.
      		handler.removeCallbacks(timeoutChecker);
      		handler.postDelayed(timeoutChecker, 1000);
      	}
		
        return dialog;
	}
	
	@Override
    public void onDestroy()
	{
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle args)
    {
        super.onSaveInstanceState(args);
    }
}
