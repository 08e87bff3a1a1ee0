/*
 * Lists the alert rules that NotifySettings holds for uid, one text row each, in an ArrayAdapter.
 * Tapping a row opens that rule in a dialog unless one is already showing. onConfirm swaps in the
 * confirmed rule by type, saves the list, marks the parent's sync pending and lists the rules
 * again. refresh needs the adapter made in onCreateView, so setUserId before the view exists only
 * stores the uid.
 */
package com.pelvador.icare.ui.notifications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.NotificationSettingsDialog;

import java.util.ArrayList;

/**
 * The alert rules of one cared user, one row each. A tap opens the rule in a
 * NotificationSettingsDialog; a confirmed change is saved and waits to be uploaded.
 */
public class NotifyRuleListFragment extends Fragment
        implements NotificationSettingsDialog.NotificationSettingsListener {
    private long uid;
    /**
     * Row positions index this list; each refresh replaces it with the loaded one.
     */
    private ArrayList<NotifyRule> rules = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static NotifyRuleListFragment newInstance(long uid) {
        NotifyRuleListFragment fragment = new NotifyRuleListFragment();
        Bundle args = new Bundle();
        args.putLong("uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    public void setUserId(long uid) {
        // Kept in the arguments so a recreated view reads the new uid in onCreateView.
        getArguments().putLong("uid", uid);
        this.uid = uid;
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        uid = getArguments().getLong("uid");
        ListView listView = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag check keeps a second quick tap from opening a second dialog.
                if (getChildFragmentManager().findFragmentByTag("DIALOG_RULE") == null)
                    NotificationSettingsDialog.newInstance(rules.get(position))
                            .show(getChildFragmentManager(), "DIALOG_RULE");
            }
        });
        refresh();
        return listView;
    }

    private void refresh() {
        // Before onCreateView there is nothing to fill; onCreateView calls refresh itself.
        if (adapter == null)
            return;
        // A user without stored rules gets the default ones.
        rules = NotifySettings.load(getContext()).getRules(uid);
        String[] prefix = getResources().getStringArray(R.array.notify_prefix);
        String[] suffix = getResources().getStringArray(R.array.notify_suffix);
        adapter.clear();
        for (NotifyRule rule : rules) {
            // The default heart-rate rule reads prefix, "> 120", "< 50" with suffixes, then on or
            // off; the steps rule shows only "< 1000".
            StringBuilder text = new StringBuilder(prefix[rule.type]);
            if (rule.isDefaultType())
                text.append("  > ").append(rule.greaterThan).append(' ').append(suffix[rule.type]);
            if (rule.isRangeType())
                text.append("  < ").append(rule.lessThan).append(' ').append(suffix[rule.type]);
            text.append("  ").append(getString(rule.hasFlag() ? R.string.notify_rule_on : R.string.notify_rule_off));
            adapter.add(text.toString());
        }
    }

    @Override
    public void onConfirm(NotifyRule settings) {
        for (int i = 0; i < rules.size(); i++) {
            // Matches by type, not by position, so every rule of that type is replaced.
            if (rules.get(i).type == settings.type)
                rules.set(i, settings);
        }
        // Loads afresh so that other users' stored rules stay as they are and only this uid's list
        // is written.
        NotifySettings notifySettings = NotifySettings.load(getContext());
        notifySettings.putRules(uid, rules);
        NotifySettings.save(getContext(), notifySettings);
        ((HealthSyncNotificationFragment) getParentFragment()).setSyncPending(true);
        // Lists again from the saved settings so the rows show the stored values.
        refresh();
    }

    /**
     * Cancelling leaves the rules and the stored settings unchanged.
     */
    @Override
    public void onCancel(NotifyRule settings) {
    }
}
