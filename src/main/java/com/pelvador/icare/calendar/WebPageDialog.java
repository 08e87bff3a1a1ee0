/*
 * Shows a web page inside a dialog with an agree checkbox and Accept and Disagree buttons, and
 * keeps the user's answer as a boolean in the default shared preferences under the key passed to
 * newInstance. The checkbox writes the preference at once and enables Accept only while it is
 * ticked; Accept stores true and Disagree stores false. When the dialog is dismissed, onDismiss
 * reads the stored value and sends it to the listener with the uid. The back key is swallowed, so
 * the dialog closes only through its buttons.
 */
package com.pelvador.icare.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;

import com.pelvador.icare.R;

public class WebPageDialog extends DialogFragment {
	private static final String TAG = "c";
		
	/**
	 * Restored from the stored preference in onShow and written back on every click.
	 */
	private CheckedTextView checkBox;
	private AlertDialog dialog;
	private Context context;
	private View view;

	private DialogInterface pendingDialog = null;
	/**
	 * Set once the page is first drawn; the global layout listener keeps running until then.
	 */
	private boolean pageLoaded = false;
	
	private WebView webView;
	
	/**
	 * Passed back unchanged in onResult so the listener can tell dialogs apart.
	 */
	private int uid;
	private String url;
	/**
	 * Preference key under which the agreement is stored; it defaults to false when never written.
	 */
	private String prefKey;
	
	/*
	 * interface for dialog call back 
	 */
     
	public interface WebPageListener {
		/**
		 * agreed is the value stored in the preferences at dismissal, not which button was
		 * pressed.
		 */
		public void onResult(int uid, boolean agreed);
	}
	
	private WebPageListener listener = null;
	
    /**
     * All values go into the arguments bundle, so they are still there when the framework
     * re-creates the fragment.
     */
    public static WebPageDialog newInstance(int uid, String title, String url, String key) {
    	WebPageDialog f = new WebPageDialog();

        Bundle args = new Bundle();
        args.putInt("uUid", uid);
        args.putString("sTitle", title);
        args.putString("sUrl", url);
        args.putString("sKey", key);
        f.setArguments(args);

        return f;
    }
    
    /*
     * callback functions
     */
    @Override   
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override 
	public void onAttach(Activity activity) {
    	// If the activity is not a listener the cast throws and the parent fragment is cast
    	// instead; a null parent gives a null listener.
    	try {
    		listener = (WebPageListener) activity;
    	} catch (Exception e) {
    		try {
    	    	listener = (WebPageListener) getParentFragment();
    		} catch (Exception ee) {
    			listener = null;
    			ee.printStackTrace();
    		}
    	}
		super.onAttach(activity);
	}
    
    @Override   
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	context = getActivity();
    	uid = getArguments().getInt("uUid");
    	String sTitle = getArguments().getString("sTitle");
    	url = getArguments().getString("sUrl");
    	prefKey = getArguments().getString("sKey");
    	
    	// Reset because the dialog and its WebView are rebuilt here.
    	pageLoaded = false;
    	
    	AlertDialog d = new AlertDialog.Builder(context)
         .setTitle(sTitle)
         .setPositiveButton(R.string.alert_btn_accept, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            	 // commit() writes synchronously, so onDismiss reads the new value.
            	 sp.edit().putBoolean(prefKey, true).commit();
            	 dismiss();
             }
         })
         .setNegativeButton(R.string.alert_btn_disagree, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            	 sp.edit().putBoolean(prefKey, false).commit();
            	 dismiss();
             }
         }
        )
        .create();
    	
    	view = getActivity().getLayoutInflater().inflate(R.layout.webview_page, null);
    	
    	checkBox = (CheckedTextView) view.findViewById(R.id.cbWVPP);
    	checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box does not toggle itself, so it is flipped by hand and the new state is
				// saved straight away.
				boolean check = checkBox.isChecked();
				checkBox.setChecked(!check);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            	sp.edit().putBoolean(prefKey, !check).commit();
				
				// Accept is enabled only while the box is ticked; unticking it also stores false.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!check);
			}
		});
    	
    	dialog = d;
    	dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationBottom;
	    dialog.setView(view);
	    webView = (WebView) view.findViewById(R.id.webPage);
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	    	  @Override
	    	  public void onShow(DialogInterface dialog) {
	    		  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	              // The stored answer decides both the checkbox state and whether Accept is
	              // usable.
	              boolean agree = sp.getBoolean(prefKey, false);
	              
	              checkBox.setChecked(agree);
	              WebPageDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(agree);
	              
	              webView.setWebViewClient(new WebViewClient(){

						@Override
	    			  public void onPageFinished(WebView view, String url) {
			                view.requestLayout();
			            }
						
	    				@Override
	    				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    					// Phone links open the dialer instead of loading in the WebView.
	    					if (url.startsWith("tel:")){
							    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							    startActivity(intent);
							    return true;
							}
							
							// Mail links are matched anywhere in the URL and handed to an activity
							// that can view them.
							if (url.contains("mailto:")){
							    Context c = view.getContext();
							
							    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							    c.startActivity(intent);
							
							    return true;
							}
							
							// Every other link is loaded in this WebView, so navigation stays
							// inside the dialog.
							view.loadUrl(url);
	    					return true;
	    				}
	    				
	    				@Override
	    				public void onLoadResource(WebView view, String url) {
	    					super.onLoadResource(view, url);
	    				}
	    				
	    				@Override
	    				public void onPageCommitVisible(WebView view, String url) {
	    					super.onPageCommitVisible(view, url);
	    					
	    					webView.requestLayout();
	    					// Setting this lets the global layout listener remove itself on its
	    					// next pass.
	    					pageLoaded = true;
	    				}
	    				
	    				@Override
	    				public boolean onRenderProcessGone(
	    						WebView view,
	    						RenderProcessGoneDetail detail) {
	    					return super.onRenderProcessGone(view, detail);
	    				}
	    				
	    			});
	    		  webView.loadUrl(url);

	    		  // The window is stretched to the full screen once shown.
	    		  ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
	    		  params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    		  params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    		  getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
	    	  }
	    });
	    
	    // the back key does not close the dialog
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the back key so it never reaches the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				
				return false;
			}
		});
	    
        // Each layout pass asks the WebView to lay out again, and the listener stays until the
        // page has been drawn.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	webView.requestLayout();

                if (pageLoaded)
                	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        
	    return d;
    }

    @Override
    public void onDestroyView() {
		super.onDestroyView();
    }
   
    @Override
	public void onDismiss(DialogInterface dialog) {
		// Reads the preference rather than the button, so the listener gets the last value saved
		// by Accept, Disagree or the checkbox; for example ticking the box and then pressing
		// Disagree gives false.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean agree = sp.getBoolean(prefKey, false);
        if (listener != null) listener.onResult(uid, agree);
		super.onDismiss(dialog);
			
	}

    @Override
    public void onResume() {
         super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
         super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
         super.onStop();
    }
}
