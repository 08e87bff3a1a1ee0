/*
 * Reads a numeric user ID, sends it with CareApi.pair, and on a usable answer returns the user
 * built from it and finishes; any failure shows a code in the status line and lets the carer try
 * again. The pair button stays disabled while a request is out, so the carer can't send a second
 * one meanwhile.
 */
package com.pelvador.icare.ui.bindwizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.CareApi;

import org.json.JSONObject;

/**
 * Pairs the carer with a cared person given by user ID. On success the paired user goes back as
 * the Parcelable extra "user_bind" with RESULT_OK.
 */
public class BindWizardActivity extends AppCompatActivity {
    private EditText uidInput;
    private Button pairButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wizard);
        setTitle(R.string.title_bind_wizard);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        uidInput = (EditText) findViewById(R.id.edit_uid);
        statusText = (TextView) findViewById(R.id.text_status);
        pairButton = (Button) findViewById(R.id.button_pair);
        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pair();
            }
        });
    }

    private void pair() {
        long uid;
        try {
            // Empty or non-numeric input, or a number beyond the range of long, marks the field
            // and sends nothing.
            uid = Long.parseLong(uidInput.getText().toString());
        } catch (NumberFormatException e) {
            uidInput.setError(getString(R.string.hint_bind_uid));
            return;
        }
        // The answer is the paired entry of the user, keyed by target_uid.
        ApiRequest request = CareApi.pair(uid, new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response) {
                ApiError error = response.getError();
                MCare.User user = null;
                if (error == null) {
                    try {
                        JSONObject entry = new JSONObject(response.getJson().toString());
                        // MCare.User.fromJson is given a copy of the answer with target_uid copied
                        // into uid.
                        user = MCare.User.fromJson(null, entry.put("uid", entry.getLong("target_uid")));
                    } catch (Exception ignored) {
                    }
                }
                // With no API error but an answer that can't be turned into a user, the code shown
                // is CONNECTION_FAILURE.
                if (user == null) {
                    showFailure(error != null ? error.code : ApiError.CONNECTION_FAILURE);
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("user_bind", user));
                finish();
            }
        });
        // When no request is made, the failure shows at once and the button stays enabled.
        if (request == null) {
            showFailure(6);
            return;
        }
        statusText.setText("");
        // Re-enabled only by showFailure; on success the activity finishes instead.
        pairButton.setEnabled(false);
        request.submit();
    }

    private void showFailure(int code) {
        statusText.setText(getString(R.string.msg_pair_failed, code));
        pairButton.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
