/*
 * Registers a new customer when Save is pressed, after checking in turn that the agreement is
 * ticked, that name and phone are filled in, and that the phone is not already registered. The
 * first failed check is shown as a toast and the screen stays open. On success,
 * CustomerPresenter.registerCustomer saves the customer with today as the visit date, plus the
 * capture path from the Intent extra if there is one, and the screen closes.
 */
package com.cyvelio.microscope.view.customerinformation;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;

/**
 * The information entry view: the customer agrees to the collection of personal information and
 * gives a name and phone. A capture handed in as INTENT_CAPTURE_IMAGE becomes the new customer's
 * first diagnosis record.
 */
public class PersonalInformationCollectionAgreement extends Activity implements View.OnClickListener {
    /**
     * Extra key for the path of a capture that was taken before the customer existed.
     * ImageCaptureFragment supplies it through the registration it starts.
     */
    public static final String INTENT_CAPTURE_IMAGE = "INTENT_CAPTURE_IMAGE";

    private CheckBox mCheckAgree;
    private EditText mEditName;
    private EditText mEditPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        Common.setActionbar(getActionBar());
        mCheckAgree = findViewById(R.id.check_agree);
        mEditName = findViewById(R.id.edit_name);
        mEditPhone = findViewById(R.id.edit_phone);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    /**
     * The order of the checks decides which message the user sees. For example, an unticked box is
     * reported even when the name is empty.
     */
    @Override
    public void onClick(View v) {
        // Values are trimmed, so input made only of spaces counts as empty.
        String name = mEditName.getText().toString().trim();
        String phone = mEditPhone.getText().toString().trim();
        CustomerPresenter presenter = CustomerPresenter.getInstance(this);
        int message;
        if (!mCheckAgree.isChecked()) {
            message = R.string.str_agree_required;
        } else if (name.isEmpty() || phone.isEmpty()) {
            message = R.string.str_input_name_phone;
        } else if (presenter.getDatabaseManager().isPhoneExist(phone)) {
            message = R.string.str_phone_exist;
        } else if (presenter.registerCustomer(name, phone, getIntent().getStringExtra(INTENT_CAPTURE_IMAGE))) {
            Toast.makeText(this, R.string.str_saved, Toast.LENGTH_SHORT).show();
            // The screen closes only after a successful save. The return keeps the shared toast
            // below from showing as well.
            finish();
            return;
        } else {
            message = R.string.str_save_fail;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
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
