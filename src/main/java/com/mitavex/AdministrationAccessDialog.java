/*
 * Shows a titled dialog with a password field and two buttons, and opens the system Settings
 * screen when the entered text matches a fixed string. onCreate inflates the layout, keeps the
 * password field and routes both buttons to onClick, which either closes the dialog or checks the
 * field.
 */
package com.mitavex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mitavex.vhactivity.R;

public class AdministrationAccessDialog extends Dialog implements View.OnClickListener {

    private View rootView;
    private EditText passwordField;

    public AdministrationAccessDialog(Context context) {
        super(context);

    }

    public AdministrationAccessDialog(Context context, int theme) {
        super(context, theme);

    }

    protected AdministrationAccessDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Administration access");

        // The layout is inflated without a parent and passed to setContentView, so child views are
        // looked up on rootView instead of through the dialog.
        rootView = getLayoutInflater().inflate(R.layout.administrator_access_dialog, null);

        passwordField = (EditText) rootView.findViewById(R.id.passwordField);


        rootView.findViewById(R.id.dismissButton).setOnClickListener(this);
        rootView.findViewById(R.id.submitButton).setOnClickListener(this);

        setContentView(rootView);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dismissButton) {
            dismiss();
        } else if (id == R.id.submitButton) {

            // On a mismatch the field is cleared so the next try starts empty; on a match the
            // dialog is not dismissed and Settings opens over it.
            if (passwordField.getText().toString().equals("<ADMIN_PASSWORD>")) {

                Intent intentOpenSettings = new Intent();
                intentOpenSettings.setAction(android.provider.Settings.ACTION_SETTINGS);
                getContext().startActivity(intentOpenSettings);
            } else {
                passwordField.setText("");
            }
        }


    }
}
