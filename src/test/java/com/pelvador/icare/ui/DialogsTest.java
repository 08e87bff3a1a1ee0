/*
 * Robolectric tests of two dialog fragments, driven through a FragmentActivity host that
 * implements both listener interfaces and records each callback in results, so a test reads what
 * the dialog reported. The show helper, which MessageInputDialogsTest also uses, puts a fragment
 * on screen and returns its AlertDialog so tests can reach its buttons and views.
 */
package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.NotificationSettingsDialog;
import com.pelvador.icare.ui.notifications.NotifyRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    public static class Host extends FragmentActivity implements ListDialogFragment.ListDialogListener,
            NotificationSettingsDialog.NotificationSettingsListener {
        /**
         * Entries are mixed: strings for the list and cancel callbacks, and the NotifyRule itself
         * for onConfirm.
         */
        final List<Object> results = new ArrayList<>();

        public void onItemSelected(int id, int itemId, String userData) {
            results.add("item " + id + " " + itemId);
        }

        public void onCancelled(int id, String userData) {
            results.add("cancelled " + id);
        }

        public void onConfirm(NotifyRule rule) {
            results.add(rule);
        }

        public void onCancel(NotifyRule rule) {
            results.add("cancel");
        }
    }

    static AlertDialog show(FragmentActivity host, DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "d");
        // Commits the show transaction now, so the fragment has created its dialog before
        // getDialog is called.
        host.getSupportFragmentManager().executePendingTransactions();
        // Lets work posted during the dialog's setup run before the dialog is returned.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void listChoiceReachesTheHost() {
        Host host = Robolectric.setupActivity(Host.class);
        AlertDialog d = show(host, ListDialogFragment.newInstance(7, "Units", new String[]{"metric", "imperial"}, null, true));
        ListView list = d.getListView();
        // Clicks position 1, "imperial", so the host records dialog id 7 and item 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("item 7 1", host.results.get(0));
    }

    @Test
    public void ruleConfirmsOnlyWithAValueOfOneOrMore() {
        Host host = Robolectric.setupActivity(Host.class);
        NotifyRule rule = new NotifyRule();
        rule.type = NotifyRule.TYPE_HEART_RATE;
        AlertDialog d = show(host, NotificationSettingsDialog.newInstance(rule));
        ((EditText) d.findViewById(R.id.editValue2)).setText("40");
        ((EditText) d.findViewById(R.id.editValue)).setText("0");
        // A value of 0 keeps the positive button disabled even though the second field is filled.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.editValue)).setText("130");
        // performClick returns true when the button has a click listener; the confirmed rule
        // reaches results after the idle below.
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        NotifyRule confirmed = (NotifyRule) host.results.get(0);
        assertEquals(130, confirmed.greaterThan);
        // Traced through the fields: editValue became greaterThan (130) and editValue2 became
        // lessThan (40).
        assertEquals(40, confirmed.lessThan);
        assertTrue(confirmed.hasFlag());
    }
}
