/*
 * Runs the settings screen: each row opens another screen or a dialog, and two labels show the
 * current units and style from AppAccount. The units row opens a ListDialogFragment whose choice
 * arrives in onItemSelected, and the style row opens an OptionDialogFragment whose choice arrives
 * in onOptionSelected; both are shown through the child fragment manager, then write the setting
 * and refresh their label. The bind row opens the bind screen when the service is available, else
 * starts login and retries in onActivityResult. The status row opens the alert screen, gated on
 * pairing when hosted by MainActivity.
 */
package com.pelvador.icare.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.icare.ui.ListDialogFragment;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.notifications.StatusAlertActivity;
import com.pelvador.icare.ui.pals.MAAccountSettingActivity;
import com.pelvador.icare.ui.pals.MALoginActivity;
import com.pelvador.ilib.AppAccount;
import com.pelvador.log.Logger;

public class SettingsFragment
        extends Fragment
        implements ListDialogFragment.ListDialogListener, OptionDialogFragment.OptionSelectedListener
{
    private static final String TAG = "c";
    private View rootView;
    private View bindRow;
    private View accountRow;
    private TextView accountValue;
    private View unitsRow;
    private TextView unitsLabel;
    private View styleRow;
    private TextView styleLabel;
    /**
     * Account settings, fetched again before each dialog so reads and writes use the current
     * instance.
     */
    private AppAccount prefs;

    public static SettingsFragment newInstance()
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle inParams = new Bundle();
        fragment.setArguments(inParams);
        return fragment;
    }

    private void showBindFragment()
    {
        // Null once the fragment is detached; the cast assumes the host is a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.showFragment(SettingsBindFragment.newInstance());
        }
    }

    private void startLogin()
    {
        Intent intent = new Intent(getActivity(), MALoginActivity.class);
        // Request code 1111 is matched in onActivityResult.
        startActivityForResult(intent, 1111);
    }

    private void updateUnitsLabel()
    {
        // Metric shows the first string and any other setting the second; the same two ids form
        // the options in showUnitsDialog.
        unitsLabel.setText(getString(prefs.isMetric() ? 2131559309 : 2131559303));
    }

    private void showUnitsDialog()
    {
        // The option order fixes the mapping used in onItemSelected: index 0 is metric, 1
        // imperial.
        String[] options = {getString(2131559309), getString(2131559303)};
        int selectedIndex = 0;
        if (!prefs.isMetric())
        {
            selectedIndex = 1;
        }
        FragmentManager manager = getChildFragmentManager();
        // The tag check stops a second dialog opening on a repeated tap, and the child manager
        // makes this fragment the dialog's parent.
        if (manager.findFragmentByTag("DIALOG_UNITS") == null)
        {
            ListDialogFragment.newInstanceWithOptions(
                    0,
                    getString(2131559361),
                    options,
                    null,
                    true,
                    null,
                    true,
                    selectedIndex).show(manager, "DIALOG_UNITS");
        }
    }

    private void updateStyleLabel()
    {
        int i = prefs.getStyle();
        // Style 0 is labelled as 4, matching its place as the fourth entry in the style dialog;
        // style 2 formats as 2, style 0 as 4.
        if (i == 0)
        {
            i = 4;
        }
        styleLabel.setText(String.format(getString(2131559337), Integer.valueOf(i)));
    }

    private void showStyleDialog(int style)
    {
        // Icons are in title order, one per entry, since OptionDialogFragment reads them by
        // position.
        int[] iconList = {2131165527, 2131165528, 2131165529, 2131165526};
        String[] titleList = new String[4];
        String styleName = getString(2131559338);
        int j = 0;
        // Titles are the style name with 1 to 4 appended, with no space between.
        while (j < titleList.length)
        {
            int k = j + 1;
            titleList[j] = (styleName + k);
            j = k;
        }
        // Style 0 is shown as the last entry
        int selectedIndex = style - 1;
        // Styles 1 to 3 map to rows 0 to 2, so style 2 selects row 1.
        if (style == 0)
        {
            selectedIndex = 3;
        }
        FragmentManager manager = getChildFragmentManager();
        if (manager.findFragmentByTag("DIALOG_STYLE") == null)
        {
            OptionDialogFragment.newInstance(getString(2131559338), titleList, iconList, selectedIndex).show(manager, "DIALOG_STYLE");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored; the bind screen opens only if the service is available after
        // returning from login.
        if ((requestCode == 1111) && (SettingsBindFragment.isServiceAvailable(getActivity())))
        {
            showBindFragment();
        }
    }

    /**
     * Cancelling leaves the setting and its label unchanged.
     */
    @Override
    public void onCancelled(int dialogId, String tag)
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        prefs = AppAccount.getInstance(getContext());
        View layoutRes = inflater.inflate(2131361893, container, false);
        this.rootView = layoutRes;
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();
        this.bindRow = this.rootView.findViewById(2131230775);
        // Without the service, login runs first and onActivityResult opens the bind screen on
        // return.
        this.bindRow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (SettingsBindFragment.isServiceAvailable(getActivity()))
                {
                    showBindFragment();
                }
                else
                {
                    startLogin();
                }
            }
        });
        this.accountRow = this.rootView.findViewById(2131230772);
        this.accountRow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), MAAccountSettingActivity.class);
                Bundle bundle = new Bundle();
                // The account screen receives its title under the "title" extra.
                bundle.putString("title", getString(2131558473));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        this.accountValue = ((TextView)this.rootView.findViewById(2131231165));
        this.unitsRow = this.rootView.findViewById(2131230801);
        this.unitsRow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                prefs = AppAccount.getInstance(getContext());
                showUnitsDialog();
            }
        });
        this.unitsLabel = ((TextView)this.rootView.findViewById(2131231205));
        updateUnitsLabel();
        this.styleRow = this.rootView.findViewById(2131230800);
        this.styleRow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                prefs = AppAccount.getInstance(getContext());
                showStyleDialog(prefs.getStyle());
            }
        });
        this.styleLabel = ((TextView)this.rootView.findViewById(2131231197));
        updateStyleLabel();
        this.rootView.findViewById(2131230793).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                FragmentActivity activity = getActivity();
                // A MainActivity host must report pairing before the status alert screen opens;
                // any other host opens it directly.
                if (((activity instanceof MainActivity)) && (!((MainActivity)activity).ensurePaired()))
                {
                    return;
                }
                Intent intent = new Intent(getActivity(),StatusAlertActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy");
    }

    @Override
    public void onItemSelected(int dialogId, int selectedIndex, String tag)
    {
        // Only the units dialog reports here in this class, so dialogId and tag are not checked;
        // row 0 stores "metric", any other row "imperial".
        prefs = AppAccount.getInstance(getContext());
        prefs.setUnits(selectedIndex == 0 ? "metric" : "imperial");
        updateUnitsLabel();
    }

    /**
     * Inverse of the mapping in showStyleDialog, so row 1 stores style 2. Uses prefs as set by
     * onCreateView or a later tap.
     */
    @Override
    public void onOptionSelected(int selectedIndex)
    {
        // The last entry stands for style 0
        int style = selectedIndex == 3 ? 0 : selectedIndex + 1;
        prefs.setStyle(style);
        updateStyleLabel();
    }

    @Override
    public void onResume()
    {
        // Refreshes the host's action bar with this screen's title string on each resume; the cast
        // assumes a MainActivity host.
        super.onResume();
        ((MainActivity)getActivity()).setActionBarState(false, getString(2131558491));
    }
}
