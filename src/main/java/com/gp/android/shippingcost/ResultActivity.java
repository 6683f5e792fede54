/*
 * Displays a shipping estimate. PlaceholderFragment reads the SearchCriteria from the hosting
 * activity's Intent, writes a summary of route, weight and dimensions, and attaches a
 * SearchResultAdapter to the list. Creating that adapter itself starts the rate request, and the
 * list fills in once the response arrives.
 */
package com.gp.android.shippingcost;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class ResultActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
    }

    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);

            Intent intent = this.getActivity().getIntent();
            // Read under the same key MainFragment used for putExtra, and rebuilt through
            // SearchCriteria.CREATOR.
            SearchCriteria searchCriteria = intent.getParcelableExtra(Constants.SearchCriteria);

            TextView packageFromAndToTextView = (TextView) rootView.findViewById(R.id.packageFromAndToTextView);
            TextView packageWeightTextView = (TextView) rootView.findViewById(R.id.packageWeightTextView);
            TextView packageDimensionsTextView = (TextView) rootView.findViewById(R.id.packageDimensionsTextView);

            // Domestic results show the two zips. International results show a fixed "USA" origin
            // and the chosen country name.
            if (searchCriteria.IsDomestic)
                packageFromAndToTextView.setText("From: " + searchCriteria.FromZip + " To: " + searchCriteria.ToZip);
            else
                packageFromAndToTextView.setText("From: USA To: " + searchCriteria.Country);

            packageWeightTextView.setText("Package Weight: " + searchCriteria.Lb + " Lb(s) " + searchCriteria.Oz + " Oz");
            // Example: length 10, width 6, height 4 prints "10(L)x6(W)x4(H)".
            packageDimensionsTextView.setText("Package Dimesions: " + searchCriteria.Length + "(L)x" + searchCriteria.Width + "(W)x" + searchCriteria.Height + "(H)\n");

            ListView listView = (ListView) rootView.findViewById(R.id.listViewShippingCost);

            // The three ids are row view ids that getView looks up inside each inflated list_item.
            SearchResultAdapter searchResultAdapter = new SearchResultAdapter(this.getActivity(), searchCriteria, R.id.priceTextView, R.id.shippingTypeTextView, R.id.shippingProviderTextView);

            listView.setAdapter(searchResultAdapter);

            return rootView;
        }
    }
}
