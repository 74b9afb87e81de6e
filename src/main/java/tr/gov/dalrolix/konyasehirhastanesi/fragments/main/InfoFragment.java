/*
 * Displays a place's name, address and phone and offers two actions. Tapping the phone number asks
 * for confirmation in a DuoDialog and then places a call; the detail button reports to the
 * CompletionCallback. isPharmacy only switches the dialog and button texts between pharmacy and
 * hospital wording. One dialog at a time is tracked in the dialog field, and dismissDialog closes
 * it before a new one is built and again in onPause.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import app.map.callback.CompletionCallback;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

public class InfoFragment extends Fragment {

    private TextView nameView, addressView, phoneView;
    private String name, address, phone;
    private Button detailButton;
    private boolean isPharmacy;
    /**
     * Holds the confirmation dialog from the last phone tap, or null. Its button handlers call
     * hide on this field.
     */
    private Dialog dialog = null;
    private CompletionCallback callback;

    /**
     * The values are kept in plain fields, not in an arguments Bundle, so they exist only on this
     * instance.
     */
    public static InfoFragment newInstance(String name, String address, String phone, CompletionCallback callback, boolean isPharmacy) {
        InfoFragment fragment = new InfoFragment();
        fragment.name = name;
        fragment.address = address;
        fragment.phone = phone;
        fragment.isPharmacy = isPharmacy;
        fragment.callback = callback;

        return fragment;


    }

    private void initViews(final View view) {
        nameView = (TextView) view.findViewById(R.id.textview_name);
        addressView = (TextView) view.findViewById(R.id.textview_address);
        phoneView = (TextView) view.findViewById(R.id.textview_phone);
        detailButton = (Button) view.findViewById(R.id.button_detail);

        nameView.setText(name);
        addressView.setText(address);
        phoneView.setText(phone);

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without CALL_PHONE the tap only requests the permission, with request code 4,
                // and shows no dialog. The user must tap again after granting it.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 4);
                }
                else {

                    // Closes any dialog left from an earlier tap so the field never drops a dialog
                    // that is still showing.
                    dismissDialog();

                    String title;
                    String description;

                    if (isPharmacy) {
                        title = getString(R.string.dialog_header_callpharmacy);
                        description = getString(R.string.dialog_text_callpharmacy);
                    }
                    else {
                        title = getString(R.string.dialog_header_callhospital);
                        description = getString(R.string.dialog_text_callhospital);
                    }
                    DuoDialog customDialog = new DuoDialog(getActivity(), DuoDialog.DialogType.QUESTION);

                    customDialog.setDialogTitle(title);
                    customDialog.setDescription(description);
                    customDialog.setPositiveText(getString(R.string.dialog_button_yes));
                    customDialog.setNegativeText(getString(R.string.dialog_button_no));

                    customDialog.setPositiveListener(new DuoDialog.ActionListener() {
                        @Override
                        public void onAction() {
                            // The permission is checked again on confirmation because it can
                            // change while the dialog is open.
                            dialog.hide();
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 4);
                            }
                            else {
                                // ACTION_CALL starts the call directly and needs the CALL_PHONE
                                // permission checked just above; the number is used as given after
                                // "tel:".
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                                getActivity().startActivity(intent);
                            }
                        }
                    });

                    customDialog.setNegativeListener(new DuoDialog.ActionListener() {
                        @Override
                        public void onAction() {
                            dialog.hide();
                        }
                    });

                    // Stored before show so the listeners above and dismissDialog can reach it.
                    dialog = customDialog;
                    dialog.show();
                }

            }
        });

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail button only notifies the callback; the caller decides what comes
                // next.
                callback.onFinished();
            }
        });

        if (isPharmacy)
            detailButton.setText(getString(R.string.button_text_pharmacy_detail));
        else
            detailButton.setText(getString(R.string.button_text_hospital_detail));

    }

    /**
     * Dismisses the dialog only if it is still showing, and clears the field in every case, so a
     * dialog already hidden by a button is just dropped.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;

    }


    @Override
    public void onPause() {
        // The dialog is dismissed before super.onPause() runs.
        dismissDialog();


        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        initViews(view);
        return view;
    }
}
