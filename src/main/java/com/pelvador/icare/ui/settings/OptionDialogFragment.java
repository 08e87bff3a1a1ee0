/*
 * Shows a single-choice list dialog whose rows each have a title, an icon and a check mark, and
 * reports the tapped row to a listener. newInstance stores the title, titles, icons and
 * preselected index as arguments; onCreateDialog reads them, prefers saved state when present, and
 * builds an AlertDialog over an adapter that reads the same fields. A tap passes the position to
 * the parent fragment or activity through OptionSelectedListener and dismisses the dialog.
 * onSaveInstanceState writes the fields back under the same keys so a recreated dialog shows the
 * same list.
 */
package com.pelvador.icare.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.common.R;
import com.pelvador.icare.util.DensityUtil;

public class OptionDialogFragment extends DialogFragment
{
    private static final String TAG = "a";
    private AlertDialog dialog;

    private String title;
    private String[] titleList;
    private int[] iconList;
    /**
     * Row shown checked and scrolled to; -1 means no preselection.
     */
    private int selectedIndex;

    /**
     * The keys written here must match those read in onCreateDialog and written in
     * onSaveInstanceState. iconList needs an entry for every title, since each row reads its icon
     * by position.
     */
    public static OptionDialogFragment newInstance(String title, String[] titleList, int[] iconList, int defaultIndex)
    {
        OptionDialogFragment fragment = new OptionDialogFragment();
        Bundle inParam = new Bundle();

        inParam.putString("m_title", title);
        inParam.putStringArray("m_titleList", titleList);
        inParam.putIntArray("m_iconList", iconList);
        inParam.putInt("m_defIdx", defaultIndex);

        fragment.setArguments(inParam);
        return fragment;
    }

    public OptionDialogFragment()
    {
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
        final FragmentActivity activity = getActivity();

        title = getArguments().getString("m_title");
        titleList = getArguments().getStringArray("m_titleList");
        iconList = getArguments().getIntArray("m_iconList");
        // Arguments give the initial values; saved state, when present, replaces all four of them.
        selectedIndex = getArguments().getInt("m_defIdx");

        if (savedInstanceState != null)
        {
            title = savedInstanceState.getString("m_title");
            titleList = savedInstanceState.getStringArray("m_titleList");
            iconList = savedInstanceState.getIntArray("m_iconList");
            selectedIndex = savedInstanceState.getInt("m_defIdx");
        }

        final OptionAdapter adapter = new OptionAdapter(activity, titleList);

        // No click listener goes to the builder; the listener set on the dialog's ListView below
        // handles taps instead.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setAdapter(adapter, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final ListView listView = dialog.getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Rows are rebound and the choice is passed on before dismiss, while
                // getParentFragment and getActivity still resolve to the host.
                adapter.notifyDataSetChanged();
                dispatchSelection(position);
                dismiss();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dlg)
            {
                // Waits until the dialog is shown before scrolling the list to the preselected
                // row.
                if (selectedIndex != -1)
                {
                    listView.setSelection(selectedIndex);
                }
            }});

        // Kept so onPause can reach the dialog's list view.
        this.dialog = dialog;

        return dialog;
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
        DensityUtil.resetPressedState(dialog.getListView());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Same keys as newInstance, so onCreateDialog restores the dialog's contents after
        // recreation.
        outState.putString("m_title", title);
        outState.putStringArray("m_titleList", titleList);
        outState.putIntArray("m_iconList", iconList);
        outState.putInt("m_defIdx", selectedIndex);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    // Notifies the parent fragment, or else the activity, of the chosen option
    private void dispatchSelection(int selectedIndex)
    {
        OptionSelectedListener listener;

        listener = null;

        // A parent fragment takes precedence over the activity; if neither implements the
        // interface the choice is dropped without notice.
        if (getParentFragment() instanceof OptionSelectedListener)
        {
            listener = (OptionSelectedListener) getParentFragment();
        }
        else if (getActivity() instanceof OptionSelectedListener)
        {
            listener = (OptionSelectedListener) getActivity();
        }

        if (listener != null)
        {
            listener.onOptionSelected(selectedIndex);
        }
    }

    /**
     * Row adapter over the titles; the icons and the checked state come from the enclosing
     * fragment's iconList and selectedIndex.
     */
    private class OptionAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private String[] titles;

        public OptionAdapter(Context context, String[] titles)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.titles = titles;
        }

        @Override
        public int getCount()
        {
            return titles.length;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused, so the title and icon below are rewritten for every
            // position.
            if (convertView == null)
            {
                convertView = inflater.inflate(2131361928, null);
            }

            TextView titleTextView = (TextView) convertView.findViewById(2131231198);
            titleTextView.setText(titles[position]);

            ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
            icon.setImageResource(iconList[position]);

            CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(2131230835);

            // With -1 the check mark is left as inflated; otherwise only the row at selectedIndex
            // is checked, so 2 checks the third row.
            if (selectedIndex != -1)
            {
                checkedTextView.setChecked(selectedIndex == position);
            }

            return convertView;
        }
    }

    public interface OptionSelectedListener
    {
        /**
         * Receives the zero-based position of the tapped row.
         */
        void onOptionSelected(int selectedIndex);
    }
}
