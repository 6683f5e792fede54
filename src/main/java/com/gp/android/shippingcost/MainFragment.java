/*
 * Entry form for a shipping estimate that collects a domestic or international choice, zip codes
 * or a destination country, weight and package dimensions. The checkbox, when checked, means
 * domestic. Its listener shows the two zip fields and hides the country spinner, or the reverse.
 * That visibility also acts as state: onClick validates zips only while they are visible, and
 * onSaveInstanceState stores it so onCreateView can restore it. A valid submit packs the inputs
 * into a Parcelable SearchCriteria and starts ResultActivity with it.
 */
package com.gp.android.shippingcost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Acts as its own listener for both the ship-type checkbox and the estimate button, so every
 * widget field below must be bound in onCreateView before either callback can run.
 */
public class MainFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Kept so onClick can take its Context from the inflated view.
     */
    View rootView;
    CheckBox shipType;
    EditText fromZip;
    EditText toZip;
    Spinner countryCode;
    Button estimateShippingCost;
    EditText weightLbsEditText;
    EditText weightOzEditText;
    EditText packageHeightEditText;
    EditText packageWidthEditText;
    EditText packageLengthEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        shipType = (CheckBox) rootView.findViewById(R.id.shipTypeCheckBox);
        fromZip = (EditText) rootView.findViewById(R.id.fromZipEditText);
        toZip = (EditText) rootView.findViewById(R.id.toZipEditText);
        countryCode = (Spinner) rootView.findViewById(R.id.countrySpinner);
        estimateShippingCost = (Button) rootView.findViewById(R.id.estimateShippingCostButton);

        weightLbsEditText = (EditText) rootView.findViewById(R.id.weightLbsEditText);
        weightOzEditText = (EditText) rootView.findViewById(R.id.weighOzEditText);

        packageHeightEditText = (EditText) rootView.findViewById(R.id.packageHeight);
        packageWidthEditText = (EditText) rootView.findViewById(R.id.packageWidth);
        packageLengthEditText = (EditText) rootView.findViewById(R.id.packageLength);

        if (shipType != null)
            shipType.setOnCheckedChangeListener(this);

        estimateShippingCost.setOnClickListener(this);

        // A fresh start shows the domestic layout, with zips visible and the country spinner
        // hidden.
        if (savedInstanceState == null) {
            fromZip.setVisibility(View.VISIBLE);
            toZip.setVisibility(View.VISIBLE);
            countryCode.setVisibility(View.INVISIBLE);
        } else {
            // Reads back the keys written by onSaveInstanceState.
            countryCode.setVisibility(savedInstanceState.getBoolean(Constants.CountryVisibility) ? View.VISIBLE : View.INVISIBLE);
            fromZip.setVisibility(savedInstanceState.getBoolean(Constants.FromZipVisibility) ? View.VISIBLE : View.INVISIBLE);
            // toZip is read from the FromZipVisibility key because both zip fields always change
            // visibility together, so one flag covers both.
            toZip.setVisibility(savedInstanceState.getBoolean(Constants.FromZipVisibility) ? View.VISIBLE : View.INVISIBLE);

            fromZip.setText(savedInstanceState.getString(Constants.FromZip));
            toZip.setText(savedInstanceState.getString(Constants.ToZip));
            // The spinner is restored by position, so this assumes the same item list as when it
            // was saved.
            countryCode.setSelection(savedInstanceState.getInt(Constants.Country));
            weightLbsEditText.setText(savedInstanceState.getString(Constants.Lbs));
            weightOzEditText.setText(savedInstanceState.getString(Constants.Oz));
            packageLengthEditText.setText(savedInstanceState.getString(Constants.Length));
            packageHeightEditText.setText(savedInstanceState.getString(Constants.Height));
            packageWidthEditText.setText(savedInstanceState.getString(Constants.Width));

            // Runs after the listener is attached, so if this changes the box's state,
            // onCheckedChanged applies visibility again from the checked value.
            shipType.setChecked(savedInstanceState.getBoolean(Constants.IsDomestic));
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The view's context supplies the string resources, the toasts and the Intent below.
        Context context = rootView.getContext();

        // Each failed check clears this but does not return early, so the user sees every error at
        // once.
        boolean canSubmit = true;

        // Check for zip code values;
        String fromZipCode = fromZip.getText().toString();
        String toZipCode = toZip.getText().toString();
        // Zips are checked only in domestic mode, when the zip fields are visible. A zip passes
        // with at least five characters, so "1234" is flagged and "12345" accepted.
        if(fromZip.getVisibility() == View.VISIBLE) {
            if (fromZipCode == null || fromZipCode.length() < 5) {
                fromZip.setError(context.getString(R.string.zip_validation_message));
                canSubmit = false;
            }

            if (toZipCode == null || toZipCode.length() < 5) {
                toZip.setError(context.getString(R.string.zip_validation_message));
                canSubmit = false;
            }

            // Both fields get their inline error first, then a single toast is shown for the pair.
            if (!canSubmit) {
                Toast.makeText(context, context.getString(R.string.zip_validation_message), Toast.LENGTH_LONG).show();
            }
        }

        String weightLbsText = weightLbsEditText.getText().toString();
        String weightOzText = weightOzEditText.getText().toString();

        String packageLength = packageLengthEditText.getText().toString();
        String packageWidth = packageWidthEditText.getText().toString();
        String packageHeight = packageHeightEditText.getText().toString();

        // At least one of pounds or ounces is required. Only when both are blank are both fields
        // marked and a toast shown, possibly alongside the zip toast.
        if (weightLbsText.length() == 0 && weightOzText.length() == 0) {
            canSubmit = false;
            weightOzEditText.setError(context.getString(R.string.package_weight_validation_message));
            weightLbsEditText.setError(context.getString(R.string.package_weight_validation_message));
            Toast.makeText(context, context.getString(R.string.package_weight_validation_toast_message), Toast.LENGTH_LONG).show();
        }

        if (canSubmit) {
            Intent intent = new Intent(context, ResultActivity.class);

            SearchCriteria searchCriteria = new SearchCriteria();
            searchCriteria.IsDomestic = shipType.isChecked();
            // Zip text is copied even in international mode. ResultActivity shows the zips only
            // when IsDomestic is true.
            searchCriteria.FromZip = fromZipCode;
            searchCriteria.ToZip = toZipCode;

            // A blank pound field becomes 0, so entering only 8 oz sends 0 lb 8 oz.
            if (weightLbsText.length() == 0)
                weightLbsText = "0";

            searchCriteria.Lb = Integer.parseInt(weightLbsText);

            // A blank ounce field becomes 0.
            if (weightOzText.length() == 0)
                weightOzText = "0";

            searchCriteria.Oz = Integer.parseInt(weightOzText);

            // Blank dimensions default to 1, so leaving all three empty sends a 1x1x1 package.
            if (packageLength.length() == 0)
                packageLength = "1";

            searchCriteria.Length = Integer.parseInt(packageLength);

            if (packageHeight.length() == 0)
                packageHeight = "1";

            searchCriteria.Height = Integer.parseInt(packageHeight);

            if (packageWidth.length() == 0)
                packageWidth = "1";

            searchCriteria.Width = Integer.parseInt(packageWidth);

            // The spinner's displayed text becomes the destination country name placed in the
            // international rate request.
            searchCriteria.Country = countryCode.getSelectedItem().toString();

            // ResultActivity reads the parcel back under this same key.
            intent.putExtra(Constants.SearchCriteria, searchCriteria);
            startActivity(intent);
        }
    }

    /**
     * Unchecked means international. INVISIBLE hides the widgets but keeps their layout space, so
     * the form does not shift when toggled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            fromZip.setVisibility(View.INVISIBLE);
            toZip.setVisibility(View.INVISIBLE);

            countryCode.setVisibility(View.VISIBLE);
        } else {
            fromZip.setVisibility(View.VISIBLE);
            toZip.setVisibility(View.VISIBLE);

            countryCode.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves visibility flags, raw field text, spinner position and checkbox state. The text is
     * saved unvalidated so half-typed input survives a rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(Constants.CountryVisibility, countryCode.getVisibility() == View.VISIBLE);
        outState.putBoolean(Constants.FromZipVisibility, fromZip.getVisibility() == View.VISIBLE);
        outState.putString(Constants.FromZip, fromZip.getText().toString());
        outState.putString(Constants.ToZip, toZip.getText().toString());
        outState.putString(Constants.Lbs, weightLbsEditText.getText().toString());
        outState.putString(Constants.Oz, weightOzEditText.getText().toString());
        outState.putString(Constants.Length, packageLengthEditText.getText().toString());
        outState.putString(Constants.Height, packageHeightEditText.getText().toString());
        outState.putString(Constants.Width, packageWidthEditText.getText().toString());
        outState.putInt(Constants.Country, countryCode.getSelectedItemPosition());
        outState.putBoolean(Constants.IsDomestic, shipType.isChecked());
    }
}
