/*
 * Shows an alert dialog that asks for a password twice and passes the first entry to a Callback on
 * OK, or reports cancel on Cancel. The callback target is the parent fragment if it implements
 * Callback, otherwise the hosting activity; if neither does, the click does nothing.
 * validateInputs runs when the dialog is shown and on every text change in either field. It keeps
 * OK disabled until both entries are at least 6 characters long and equal. Both fields are capped
 * at 16 characters, use the key listener from PalStickerCache, and keep their text across
 * recreation through saved state.
 */
package com.pelvador.icare.ui.pals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvador.icare.R;

public class PasswordDialogFragment extends DialogFragment {
    private static final String TAG = "b";
    private View contentView;
    private EditText password1;
    private EditText password2;
    private AlertDialog alertDialog;

    public interface Callback {
        void onPasswordEntered(String password);
        void onCancelled();
    }

    public static PasswordDialogFragment newInstance() {
        PasswordDialogFragment fragment = new PasswordDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Sends only the first field; the two fields are equal whenever OK is enabled.
     */
    private void submitPassword() {
        Object cb = getParentFragment();
        if (!(cb instanceof Callback)) {
            cb = getActivity();
            if (!(cb instanceof Callback))
                return;
        }
        ((Callback)cb).onPasswordEntered(password1.getText().toString());
    }

    private void cancelDialog() {
        Object cb = getParentFragment();
        if (!(cb instanceof Callback)) {
            cb = getActivity();
            if (!(cb instanceof Callback))
                return;
        }
        ((Callback)cb).onCancelled();
    }

    /**
     * Disables OK first, then re-enables it only when every check passes. For "abc123" and
     * "abc124", both fields are 6 long with equal lengths but differ, so the toast shows and OK
     * stays off. For "abc12" twice, both fields turn red and no toast appears.
     */
    public void validateInputs() {
        String pwd1 = password1.getText().toString();
        String pwd2 = password2.getText().toString();

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Each field is colored on its own; red means under 6 characters.
        if (pwd1.length() < 6) {
            password1.setTextColor(Color.parseColor("#F00000"));
        } else {
            password1.setTextColor(getActivity().getResources().getColor(R.color.textColor));
        }

        if (pwd2.length() < 6) {
            password2.setTextColor(Color.parseColor("#F00000"));
        } else {
            password2.setTextColor(getActivity().getResources().getColor(R.color.textColor));
        }

        // The length check runs first, so the mismatch toast appears only once the second entry is
        // as long as the first. It then shows again on every change while that stays true.
        if (pwd1.length() == pwd2.length() &&
                pwd1.length() >= 6) {
            if (pwd1.equals(pwd2)) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            } else {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.pwd_error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.pin_title)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        submitPassword();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelDialog();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        contentView = inflater.inflate(R.layout.fragment_password, null);
        // setFilters replaces any filters from the layout with this single 16-character cap.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(16);
        password1 = (EditText)contentView.findViewById(R.id.password1);
        password2 = (EditText)contentView.findViewById(R.id.password2);
        password1.setFilters(FilterArray);
        password2.setFilters(FilterArray);
        password1.setKeyListener(PalStickerCache.createAlphanumericKeyListener());
        password2.setKeyListener(PalStickerCache.createAlphanumericKeyListener());

        if (savedInstanceState != null) {
            // Restored before the text watchers are attached and before alertDialog is set, so
            // validateInputs is not run here; the onShow listener validates the restored text
            // instead.
            password1.setText(savedInstanceState.getString("pwd1"));
            password2.setText(savedInstanceState.getString("pwd2"));
        }

        AlertDialog dialog = builder.create();
        dialog.setView(contentView);
        // Validation waits until the dialog is shown, when its OK button exists for validateInputs
        // to toggle.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(password1, InputMethodManager.SHOW_IMPLICIT);
                validateInputs();
            }
        });
        password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                validateInputs();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                validateInputs();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Kept so validateInputs can reach the OK button.
        alertDialog = dialog;
        alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the keys that onCreateDialog restores.
        outState.putString("pwd1", password1.getText().toString());
        outState.putString("pwd2", password2.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
