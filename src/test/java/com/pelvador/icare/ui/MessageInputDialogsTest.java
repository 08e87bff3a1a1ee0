/*
 * Robolectric tests of MessageDialog and InputDialogFragment, which reuse DialogsTest.show to put
 * each dialog on screen. The local Host implements both listener interfaces and writes one string
 * per callback, so a test checks the whole sequence of callbacks by comparing results.toString().
 */
package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.widget.EditText;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageInputDialogsTest {
    public static class Host extends FragmentActivity implements MessageDialog.MessageDialogListener,
            InputDialogFragment.InputListener {
        final List<String> results = new ArrayList<>();

        public void onPositive(int id) {
            results.add("positive " + id);
        }

        public void onNegative(int id) {
            results.add("negative " + id);
        }

        public void onSubmitted(int id, String text) {
            results.add("submitted " + id + " " + text);
        }

        public void onCancelled(int id) {
            results.add("cancelled " + id);
        }
    }

    @Test
    public void messageButtonsReachTheHost() {
        Host host = Robolectric.setupActivity(Host.class);
        // Shows a new dialog for each button; positive comes first, so the expected order in
        // results is positive, then negative.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            AlertDialog d = DialogsTest.show(host,
                    MessageDialog.newInstance(5, R.drawable.logo, "Unpair", "Sure?", "Yes", "No"));
            d.getButton(which).performClick();
            // Delivers the callback the click posted before the next dialog is shown.
            ShadowLooper.idleMainLooper();
        }
        assertEquals("[positive 5, negative 5]", host.results.toString());
    }

    @Test
    public void inputRejectsAnEmptyAndATooShortText() {
        Host host = Robolectric.setupActivity(Host.class);
        AlertDialog d = DialogsTest.show(host,
                InputDialogFragment.newInstance(1, InputType.TYPE_CLASS_TEXT, "Name", "", 16, 3, true));
        EditText text = d.findViewById(R.id.et_data);
        // The initial text is empty, so the positive button starts disabled.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        text.setText("ab");
        // Two characters still leave it disabled.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        text.setText("abc ");
        // The text typed is "abc " but the submitted text below is "abc", so the trailing space is
        // dropped before onSubmitted.
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        assertEquals("[submitted 1 abc]", host.results.toString());
    }
}
