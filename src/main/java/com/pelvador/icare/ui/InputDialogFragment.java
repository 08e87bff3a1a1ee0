/*
 * Shows a one-field text prompt in an AlertDialog and reports the entry, or a cancel, with the
 * caller's userId through InputListener. The parent fragment receives it if it implements
 * InputListener, and otherwise the activity does. newInstance packs the settings into the
 * arguments Bundle. onCreateDialog unpacks them, lets saved state override most of them, and
 * builds the dialog around an EditText. Each text change runs validateInput, which enables or
 * disables OK by email format, password length, a regex or a minimum length.
 */
package com.pelvador.icare.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.pals.PalStickerCache;

public class InputDialogFragment extends DialogFragment {
  @SuppressWarnings("unused")
  private static final String TAG = "b";
  
  /**
   * userId echoes the value given to newInstance, so one listener can tell several prompts apart.
   */
  public interface InputListener {
    void onSubmitted(int userId, String text);
    void onCancelled(int userId);
  }
  
  private int inputType;
  private int userId;
  private int maxLength;
  private String title;
  private String data;
  private String okTitle;
  
  private EditText editText;
  /**
   * Kept so validateInput and the back handler can reach the dialog; validateInput does nothing
   * until onCreateDialog has set it.
   */
  private AlertDialog dialog;
  private View contentView;
  /**
   * A negative value makes validateInput leave the OK button untouched, except for email input.
   */
  private int minLength;
  private boolean selectAllOnShow = true;
  private String pattern = "";
  
  /**
   * OK title and pattern are stored empty here, so the dialog uses the system OK label and no
   * regex check.
   */
  public static InputDialogFragment newInstance(int userId, int type, String title, String data, int maxLen, int minLen, boolean selectAll)
  {
    InputDialogFragment f = new InputDialogFragment();
    Bundle args = new Bundle();
    args.putInt("m_userId", userId);
    args.putInt("m_type", type);
    args.putInt("m_maxLen", maxLen);
    args.putInt("m_minLen", minLen);
    args.putString("m_title", title);
    args.putString("m_data", data);
    args.putString("m_okTitle", "");
    args.putString("m_pattern", "");    
    args.putBoolean("m_bSelectAll", selectAll);
    f.setArguments(args);
    return f;
  }
  
  private void showKeyboard()
  {
	  // Runs only on API level 8 or later; below that there is neither a keyboard request nor an
	  // initial validation.
	  if (android.os.Build.VERSION.SDK_INT >= 8)
	  {	  	  
	          InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	          inputMgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	          String text = editText.getText().toString(); 
	          // Validates the current text so the OK button starts in the right state, because the
	          // watcher fires only on later edits.
	          validateInput(editText.getText().toString());
	          if (selectAllOnShow && text.length()>0)
	          	editText.setSelection(0, editText.length());	          	          	          
	  }
  }
  
  private void submitResult()
  {
    String text = "";    
    // Password entries are returned exactly as typed; all other text is trimmed, so " abc " is
    // reported as "abc".
    if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD)    
      text = editText.getText().toString().trim();
    else
      text = editText.getText().toString();
    
    // Hides the keyboard before the callback; if neither the parent fragment nor the activity
    // implements InputListener, the result is dropped silently.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    Object listener = getParentFragment();
    if(!(listener instanceof InputListener)) {
      listener = getActivity();
      if(!(listener instanceof InputListener)) {
        return;
      }
    }
    ((InputListener) listener).onSubmitted(userId, text);
  }
  
  private void cancelResult()
  {
    // Uses the same listener lookup as submitResult; with no InputListener the cancel goes
    // unreported.
    Object listener = getParentFragment();
    if(!(listener instanceof InputListener)) {
      listener = getActivity();
      if(!(listener instanceof InputListener)) {
        return;
      }
    }
    ((InputListener) listener).onCancelled(userId);
  }
  
  
  public void validateInput(String newText)
  {        
    // The email check compares the whole variation field and ignores minLength. It enables OK only
    // when the trimmed text matches the platform email pattern.
    if ((inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    {
    	String text = newText.trim();   
    	if (dialog==null)
    		return;
    	
    	boolean isValidEmail = isValidEmail(text); 
    	
    	Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    	btnOk.setEnabled(isValidEmail); 	
    }
    else
    {    
	    // Before onCreateDialog stores the dialog, or when minLength is negative, the button is
	    // left as it is.
	    if (dialog==null || minLength<0)
	    	return;
	    
	    // The password bit is tested as a mask, so any variation containing that bit takes this
	    // branch; length is counted untrimmed.
	    if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
	    {
	    	boolean match = false;
	    	
	    	// With minLength 6, five characters turn the text red and disable OK; six characters
	    	// restore the theme colour and enable OK.
	    	if (newText.length()<minLength)
	    		editText.setTextColor(Color.parseColor("#F00000"));
	    	else
	    		editText.setTextColor(getActivity().getResources().getColor(R.color.abs__bright_foreground_holo_light));
	    	
	    	Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    	if(newText.length()>= minLength)
	    	{
	    		match = true;
	    	}
	    	
	    	btnOk.setEnabled(match);

	    	return;
	    }
	    	    
	    // With no pattern and minLength 3, the entry " ab " trims to length 2 and disables OK.
	    String text = newText.trim();        
	    boolean match = true;
	    
	    if (pattern.length()>0)
	    {
	    	// A valid pattern alone decides the button. If matches throws, for example on a
	    	// malformed regex, control falls through to the length rule.
	    	try {
				
	    		boolean isMatch = text.matches(pattern);
	    		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    		b.setEnabled(isMatch);
	    		return;
	    	} catch (Exception e) {
			}
	    }
	    
	    if(text.length() < minLength) {
	      match = false;
	    }

	    if(match)
	    {
	      Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	      b.setEnabled(true);
	    }
	    else
	    {
	      Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	      b.setEnabled(false);
	    }
    }
  }

  public boolean isValidEmail(CharSequence target) {
	  // Null is rejected; otherwise the whole sequence must match Patterns.EMAIL_ADDRESS, not just
	  // contain an address.
	  if (target == null) {
	      return false;
	  }
	  
	  return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    FragmentActivity activity = getActivity();
    
    inputType = getArguments().getInt("m_type");
    data = getArguments().getString("m_data");
    title = getArguments().getString("m_title");
    maxLength = getArguments().getInt("m_maxLen");
    minLength = getArguments().getInt("m_minLen");
    userId = getArguments().getInt("m_userId");
    okTitle = getArguments().getString("m_okTitle");  
    pattern = getArguments().getString("m_pattern");
    selectAllOnShow = getArguments().getBoolean("m_bSelectAll");
    
    // Saved state replaces the argument values and carries the edited text as m_data. Pattern and
    // the select-all flag still come from the arguments, since onSaveInstanceState does not write
    // them.
    if (savedInstanceState!=null) {
	    userId = savedInstanceState.getInt("m_userId");
	    title = savedInstanceState.getString("m_title");
	    data = savedInstanceState.getString("m_data");
	    inputType = savedInstanceState.getInt("m_type");
	    maxLength = savedInstanceState.getInt("m_maxLen");
	    minLength = savedInstanceState.getInt("m_minLen");
        okTitle = savedInstanceState.getString("m_okTitle");
        selectAllOnShow = getArguments().getBoolean("m_bSelectAll");	   
    }
    
    // An empty or null OK title falls back to the system OK string.
    final String titleOK = TextUtils.isEmpty(okTitle) ? getString(android.R.string.ok) : okTitle;
    
    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setTitle(title)
      .setPositiveButton(titleOK, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          submitResult();
        }
      })
      .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          cancelResult();
        }
      })
      .create();
    
    contentView = getActivity().getLayoutInflater().inflate(R.layout.profile_edit, null);
    editText = (EditText) contentView.findViewById(R.id.et_data);
    editText.setText(data);
    
    int keyboardType;    
    
    // the password flag is not passed on as input type; it selects the custom key listener below
    if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
    	keyboardType = inputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
    else
    	keyboardType = inputType;
    
    editText.setInputType(keyboardType);
    
    if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD)
    {
    	editText.setKeyListener(PalStickerCache.createAlphanumericKeyListener());	        	
    }
    
    // Replaces any filters from the layout with one length cap; input beyond maxLength is cut off,
    // and maxLength 0 blocks all input.
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(maxLength);
    editText.setFilters(FilterArray);                
    
    // Added after setText, so the initial text is not validated here; showKeyboard does that first
    // check.
    editText.addTextChangedListener(new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			validateInput(s.toString());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	});    
    
    dialog.setView(contentView);
    
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      
      @Override
      public void onShow(DialogInterface dialog)
      {
        showKeyboard();
        
      }
    });
    
    // Back cancels through the listener and dismisses explicitly; returning false still lets the
    // dialog handle the key.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
          cancelResult();
          InputDialogFragment.this.dialog.dismiss();
        }
        return false;
      }
    });

    this.dialog = dialog;
    this.dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

    return dialog;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }              
    
  @Override
  public void onResume()
  {
    super.onResume();        
    
    // Posted so it runs after onResume returns. onShow also calls showKeyboard, so it can run
    // twice.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
    	  showKeyboard();
      }
    });    
  }
  
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    state.putInt("m_userId", userId);
    state.putString("m_title", title);
    // Saves the current edit rather than the original data, so a recreated dialog shows what was
    // typed.
    state.putString("m_data", editText.getText().toString());
    state.putInt("m_type", inputType);
    state.putInt("m_maxLen", maxLength);
    state.putInt("m_minLen", minLength);
    state.putString("m_okTitle", okTitle);
    super.onSaveInstanceState(state);
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
}
