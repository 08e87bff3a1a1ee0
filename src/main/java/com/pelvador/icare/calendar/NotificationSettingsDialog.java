/*
 * Lets the user edit a notification rule with up to two threshold fields, each with a checkbox
 * that turns the rule on. The rule arrives as JSON in the arguments and is parsed in
 * onCreateDialog, which builds the dialog, inflates the layout and wires the fields. onShow then
 * shows the groups that match the rule's type, fills the fields, attaches the text watchers,
 * focuses a field and sets the OK state. Every checkbox click and text change re-runs
 * updateOkButton, and OK writes the typed values and the on/off bit back into the rule before
 * handing it to the listener.
 */
package com.pelvador.icare.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.notifications.NotifyRule;
import com.pelvador.ilib.AppAccount;

public class NotificationSettingsDialog extends DialogFragment {
	private static final String TAG = "b";
		
	/**
	 * Ticked or unticked by hand in its click listener, and ticked automatically when a positive
	 * value is typed.
	 */
	private CheckedTextView firstCheckBox;
	private CheckedTextView secondCheckBox;
	
	private EditText firstValueInput;
	private EditText secondValueInput;
	
	/**
	 * Created in onCreateDialog but attached only in onShow, after the fields are filled.
	 */
	private TextWatcher firstWatcher;
	private TextWatcher secondWatcher;
	
	private AlertDialog dialog;
	private Context context;
	private View view;

	private DialogInterface pendingDialog = null;
	private boolean pendingChange = false;
	
	private AppAccount ilibHelper;
	
	/**
	 * Parsed anew from the "info" argument each time the dialog is built; this is the object
	 * passed to the listener.
	 */
	private NotifyRule settings;
	
	/*
	 * interface for dialog call back 
	 */
     
	public interface NotificationSettingsListener {
		/**
		 * Both calls get the same rule object; onCancel gets it as parsed, without the edited
		 * values.
		 */
		public void onConfirm(NotifyRule settings);
		public void onCancel(NotifyRule settings);
	}
	
	private NotificationSettingsListener listener = null;
	
    /**
     * The rule travels as JSON, so the listener receives a newly parsed NotifyRule rather than the
     * caller's instance.
     */
    public static NotificationSettingsDialog newInstance(NotifyRule rule) {
    	NotificationSettingsDialog f = new NotificationSettingsDialog();

        Bundle args = new Bundle();
        args.putString("info", rule.toJson());
        f.setArguments(args);

        return f;
    }
    
    /**
     * Called only after populateViews; otherwise setting the initial text would fire the watchers
     * and tick the checkboxes.
     */
    private void attachTextWatchers() {
    	firstValueInput.addTextChangedListener(firstWatcher);
    	secondValueInput.addTextChangedListener(secondWatcher);
    }
    
    /**
     * Replaces every existing input filter with a single length cap.
     */
    private void setMaxLength(EditText e, int max) {
          InputFilter[] filterArray = new InputFilter[1];
          filterArray[0] = new InputFilter.LengthFilter(max);
          e.setFilters(filterArray);    
    }
    
    /**
     * The separator is hidden whether or not the group is shown.
     */
    private void setFirstGroupVisible(boolean visible) {
    	ViewGroup v = (ViewGroup) view.findViewById(R.id.layoutNTFG01);
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		View vSep = view.findViewById(R.id.separator_notification);
		vSep.setVisibility(View.GONE);
    }
    
    /**
     * A field fails when it is empty or parses to a number below 1; for example "0" fails and "12"
     * passes.
     */
    private boolean areValuesValid(int[] ids) {
    	for (int i=0; i<ids.length; i++) {
        	EditText text = (EditText) view.findViewById(ids[i]);
        	
        	String value = text.getText().toString();
        	if (value.length() <= 0)
        		return false;
        	
        	try {
            	if (Integer.valueOf(value) < 1)
            		return false;
        	} catch (Exception e) {
        		
        	}
        }
    	return true;
    }
    
    /**
     * Only digits are accepted, so no sign or decimal point can be typed.
     */
    private KeyListener createNumberKeyListener() {
    	return new NumberKeyListener() {
    		@Override
    		protected char[] getAcceptedChars() {
                return "0123456789".toCharArray();
            }

            @Override
            public int getInputType() {
                return android.text.InputType.TYPE_CLASS_NUMBER;
            }
    	};
    }
    
    private void setSecondGroupVisible(boolean visible) {
    	ViewGroup v = (ViewGroup) view.findViewById(R.id.layoutNTFG02);
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		View vSep = view.findViewById(R.id.separator_notification);
		vSep.setVisibility(View.GONE);
    }
    
    /**
     * A rule of both types needs both fields valid: with editValue "5" and editValue2 empty, the
     * second check disables OK and returns.
     */
    private void updateOkButton() {
    	if (settings.isDefaultType()) {
    		if (!areValuesValid(new int[] {R.id.editValue})) {
    			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    			return;
    		}
    	}
	    if (settings.isRangeType()) {
	    	if (!areValuesValid(new int[] {R.id.editValue2})) {
    			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    			return;
    		}
	    }
	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }
    
    /**
     * A threshold of -1 leaves its field empty.
     */
    private void populateViews() {
    	CheckedTextView cb;
    	TextView tv;
    	EditText et;
    	
    	//check for intial value
    	cb = (CheckedTextView) view.findViewById(R.id.cbNTOPT01);
    	// Both boxes show the same hasFlag state because one bit stands for both.
    	cb.setChecked(settings.hasFlag());
    	cb = (CheckedTextView) view.findViewById(R.id.cbNTOPT02);
    	cb.setChecked(settings.hasFlag());
    	    
    	// The prefix and suffix arrays are indexed by settings.type, so the type must be a valid
    	// index into each array.
    	String[] arr = getActivity().getResources().getStringArray(R.array.notify_prefix);
        tv = (TextView) (view.findViewById(R.id.notify_item_prefix1));
        tv.setText(arr[settings.type]);
        tv = (TextView) (view.findViewById(R.id.notify_item_prefix2));
        tv.setText(arr[settings.type]);
        
        arr = getActivity().getResources().getStringArray(R.array.notify_suffix);
        tv = (TextView) (view.findViewById(R.id.notify_item_suffix1));
        tv.setText(arr[settings.type]);
        tv = (TextView) (view.findViewById(R.id.notify_item_suffix2));
        tv.setText(arr[settings.type]);
    	
    	
		//greaterThan
		if (settings.greaterThan != -1) {
			et = (EditText) view.findViewById(R.id.editValue);
			et.setText(String.valueOf(settings.greaterThan));
		}
		
		//lessThan
		if (settings.lessThan != -1) {
			et = (EditText) view.findViewById(R.id.editValue2);
			et.setText(String.valueOf(settings.lessThan));
		}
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
    	// The cast throws when the activity is not a listener; the parent fragment is then used
    	// only if it implements the interface.
    	try {
    		listener = (NotificationSettingsListener) activity;
    	} catch (Exception e) {
    		try {
    	    	if (getParentFragment() instanceof NotificationSettingsListener)
    	    		listener = (NotificationSettingsListener) getParentFragment();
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
    	String info = getArguments().getString("info");
    	
    	// A fresh rule is filled from the JSON on each build, so earlier edits that were never
    	// confirmed are dropped.
    	settings = new NotifyRule();
    	settings.parseJson(info);
    	
    	// get AppAccount
    	ilibHelper = AppAccount.getInstance(getContext());
    	
    	String messageStr = getString(R.string.android_custom_set_notification);
    	AlertDialog d = new AlertDialog.Builder(context)
         .setTitle(messageStr)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 
            	 // A rule of both types runs both blocks, and the range block runs second, so it
            	 // decides the final bit.
            	 if (settings.isDefaultType()) {
            		 try {
            			 // If parsing fails, for example on an empty field, greaterThan keeps its
            			 // parsed value.
            			 settings.greaterThan = Long.valueOf(firstValueInput.getText().toString());
            		 } catch (Exception e) {
            			 
            		 }
            		 // the checkbox state is kept in bit 1 of the rule's flags
            		 if (!firstCheckBox.isChecked()) {
            			 if ((settings.flag & 1) == 1)
	             			 settings.flag = settings.flag & ~1;
            		 }
            		 else {
	                    if ((settings.flag & 1) != 1)
	                          settings.flag = settings.flag | 1;
            		 }
            	 }
            	 
            	 // Both checkboxes write the same bit: a rule of both types is on when either box is
            	 // ticked.
            	 if (settings.isRangeType()) {
            		 try {
	              		settings.lessThan = Long.valueOf(secondValueInput.getText().toString());
            		 } catch (Exception e) {
            			 
            		 }
	              	if (!secondCheckBox.isChecked() && !(settings.isDefaultType() && firstCheckBox.isChecked())) {
	              		if ((settings.flag & 1) == 1)
		              		settings.flag = settings.flag & ~1;
            		 }
	              	else {
	              		if ((settings.flag & 1) != 1)
		             		settings.flag = settings.flag | 1;
            		 }
            	}
            	 
            	// dismiss() is called whether or not a listener is attached.
            	if (listener != null)
            		listener.onConfirm(settings);
            	dismiss();
             }
         })
         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 if (listener != null)
            		 listener.onCancel(settings);
            	 
            	 dismiss();
             }
         }
        )
        .create();
    	
    	// The view is inflated after create() and handed to setView before the dialog is shown.
    	view = getActivity().getLayoutInflater().inflate(R.layout.notification_settings, null);
    	dialog = d;
    	dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationBottom;
	    dialog.setView(view);
	    
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	    	  @Override
	    	  public void onShow(DialogInterface dialog) {
	    		  // The group setters run before populateViews, which fills both groups' views
	    		  // even when one is hidden.
	    		  if (settings.isDefaultType())
	    			  setFirstGroupVisible(true);
	    		  else
	    			  setFirstGroupVisible(false);
	    		  
	    		  if (settings.isRangeType())
	    			  setSecondGroupVisible(true);
	    		  else
	    			  setSecondGroupVisible(false);
	    		  
	    		  populateViews();
	    		  attachTextWatchers();

        		  if (settings.isDefaultType()) {
	        		  // The 100 ms delay gives the shown window time before focus and the soft
	        		  // keyboard are requested; the null check skips this once the fragment has
	        		  // been detached.
	        		  firstValueInput.postDelayed(new Runnable() {
	        			  public void run() {
	        				  if (getActivity() == null) return;
		    				  firstValueInput.requestFocus();
		    				  firstValueInput.selectAll();
		                	  InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		                      imm.showSoftInput(firstValueInput, InputMethodManager.SHOW_IMPLICIT);
	        			  }
	        		  }, 100);
        		  }
        		  else if (settings.isRangeType()) {
	        		  secondValueInput.postDelayed(new Runnable() {
	        			  public void run() {
	        				  if (getActivity() == null) return;
		    				  secondValueInput.requestFocus();
		    				  secondValueInput.selectAll();
		                	  InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		                      imm.showSoftInput(secondValueInput, InputMethodManager.SHOW_IMPLICIT);
	        			  }
	        		  }, 100);
        		  }
        		  // The buttons can be looked up now that the dialog is shown, so the initial OK
        		  // state is set here.
        		  updateOkButton();
	    	  }
	    });

		firstCheckBox = (CheckedTextView)view.findViewById(R.id.cbNTOPT01);
		firstCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box does not toggle itself on click, so the state is flipped here before OK
				// is re-checked.
				boolean isChecked = ((CheckedTextView)v).isChecked();
				((CheckedTextView)v).setChecked(isChecked ? false : true);
				updateOkButton();

			}
		});
		// Typing a positive number ticks the first box; text that is not a number throws, the box
		// is left alone, and OK is still re-checked.
		firstWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					long nValue = Long.valueOf(firstValueInput.getText().toString());
					if (nValue > 0 && !firstCheckBox.isChecked()) {
						firstCheckBox.setChecked(true);
					}
				} catch (Exception ex) {
				}
				updateOkButton();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		// The field length limits also come from a string array indexed by the rule type, parsed
		// as integers.
		String[] arrNumberLength = getActivity().getResources().getStringArray(R.array.notify_word_length);
		firstValueInput = (EditText) view.findViewById(R.id.editValue);
		setMaxLength(firstValueInput, Integer.valueOf(arrNumberLength[settings.type]));
		firstValueInput.setSelectAllOnFocus(true);
		firstValueInput.setKeyListener(createNumberKeyListener());
        firstValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });
		
        secondCheckBox = (CheckedTextView)view.findViewById(R.id.cbNTOPT02);
		secondCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckedTextView)v).isChecked();
				((CheckedTextView)v).setChecked(isChecked ? false : true);
				updateOkButton();
			}
		});
		// Mirrors the first watcher for the second field and its checkbox.
		secondWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					long nValue = Long.valueOf(secondValueInput.getText().toString());
					if (nValue > 0 && !secondCheckBox.isChecked()) {
						secondCheckBox.setChecked(true);
					}
				} catch (Exception ex) {
				}
				updateOkButton();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

        secondValueInput = (EditText) view.findViewById(R.id.editValue2);
		// Uses the same per-type length as the first field.
		setMaxLength(secondValueInput, Integer.valueOf(arrNumberLength[settings.type]));
		secondValueInput.setSelectAllOnFocus(true);
		secondValueInput.setKeyListener(createNumberKeyListener());
        secondValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                return false;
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
  			super.onDismiss(dialog);
  			
  			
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
