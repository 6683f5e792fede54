/*
 * Backs the results list with live USPS rates. The constructor shows a progress dialog and issues
 * an asynchronous GET to the USPS rate API, using a RateV4 request when domestic and IntlRateV2
 * when international, built from the SearchCriteria. The list starts empty. On success the
 * callback pull-parses the XML into SearchResult objects, sorts them by ascending cost and hands
 * them to UpdateData, which notifies the ListView. getView recycles rows through a ViewHolder and
 * formats each cost to two decimals.
 */
package com.gp.android.shippingcost;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchResultAdapter extends BaseAdapter {
    private int mPriceTextViewId;
    private int mShippingTypeTextViewId;
    private int mShippingProviderTextViewId;
    private Activity resultActivity;
    private ProgressDialog mProgressDialog;
    /**
     * Sent as the USERID attribute of both request documents.
     */
    private String uspsUserId = "YOUR_USPS_USER_ID";

    // Properties;
    private SearchCriteria mSearchCriteria;
    /**
     * Pattern "###.00" gives two fixed decimals and no forced integer digit, so 5.5 formats as
     * "5.50" and 0.75 as ".75".
     */
    private DecimalFormat df;

    /**
     * Starts as the list returned by getDataForListView and is reassigned by UpdateData.
     */
    List<SearchResult> mSearchResultList;

    public SearchResultAdapter(Activity activity, SearchCriteria searchCriteria, int priceTextViewId, int shippingTypeTextViewId, int shippingProviderTextViewId) {
        resultActivity = activity;
        mProgressDialog = new ProgressDialog(resultActivity);
        mSearchCriteria = searchCriteria;
        mPriceTextViewId = priceTextViewId;
        mShippingTypeTextViewId = shippingTypeTextViewId;
        mShippingProviderTextViewId = shippingProviderTextViewId;

        // Must come after the dialog, criteria and ids are set, because the request reads them and
        // shows the dialog immediately. It returns an empty list that the callback later fills.
        mSearchResultList = getDataForListView(this);
        df = new DecimalFormat("###.00");
        df.setMaximumFractionDigits(2);
    }

    @Override
    public int getCount() {
        // Stays zero until a successful response has been parsed, and for good if the request
        // fails.
        return mSearchResultList.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mSearchResultList.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A row is inflated and its three TextViews are cached in a tag only when none is recycled.
     * Recycled rows reuse the cached holder and skip findViewById.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) resultActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.priceTextView = (TextView)convertView.findViewById(mPriceTextViewId);
            viewHolder.shippingTypeTextView = (TextView)convertView.findViewById(mShippingTypeTextViewId);
            viewHolder.shippingProviderTextView = (TextView)convertView.findViewById(mShippingProviderTextViewId);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        SearchResult searchResult = mSearchResultList.get(position);

        // Example: a cost of 12.3 displays as "12.30".
        String priceText = df.format(searchResult.getCost());
        viewHolder.priceTextView.setText(priceText);
        // The service name was unescaped during parsing, so any markup it contained is rendered
        // here rather than shown as raw tags.
        viewHolder.shippingTypeTextView.setText(Html.fromHtml(searchResult.getServiceName()));
        viewHolder.shippingProviderTextView.setText(searchResult.getProvider());

        return convertView;
    }

    private static class ViewHolder {
        public TextView priceTextView;
        public TextView shippingTypeTextView;
        public TextView shippingProviderTextView;
    }

    /**
     * Same lookup as getItem.
     */
    public SearchResult GetSearchResult(int position) {
        return mSearchResultList.get(position);
    }

    /**
     * The system property "usps.api.url" overrides the default endpoint. Field initializers run
     * before the constructor body, so this is already set when the constructor starts the request.
     */
    private String apiUrl = System.getProperty("usps.api.url", "https://production.shippingapis.com/ShippingAPI.dll");
    /**
     * Takes the adapter to refresh, which the constructor passes as this, and returns at once with
     * the empty list that the response callback will fill.
     */
    public List<SearchResult> getDataForListView(final SearchResultAdapter searchResultAdapter) {
        final List<SearchResult> searchResultList = new ArrayList<SearchResult>();

        // Dismissed again in both callbacks.
        mProgressDialog.show();

        RequestParams requestParams = new RequestParams();

        // Domestic requests ask for all services between two zips. Zip text is XML-escaped, while
        // numbers are inserted directly, so 0 lb 8 oz becomes
        // <Pounds>0</Pounds><Ounces>8</Ounces>.
        if (mSearchCriteria.IsDomestic) {
            requestParams.add("API", "RateV4");
            requestParams.add("XML", "<RateV4Request USERID=\"" + uspsUserId + "\">" +
                    "     <Revision>2</Revision>" +
                    "     <Package ID=\"1\">" +
                    "         <Service>ALL</Service>" +
                    "         <FirstClassMailType/>" +
                    "         <ZipOrigination>" + StringEscapeUtils.escapeXml(mSearchCriteria.FromZip) + "</ZipOrigination>" +
                    "         <ZipDestination>" + StringEscapeUtils.escapeXml(mSearchCriteria.ToZip) + "</ZipDestination>" +
                    "         <Pounds>" + mSearchCriteria.Lb + "</Pounds>" +
                    "         <Ounces>" + mSearchCriteria.Oz + "</Ounces>" +
                    "         <Container/>" +
                    "         <Size>REGULAR</Size>" +
                    "         <Width>" + mSearchCriteria.Width + "</Width>" +
                    "         <Length>" + mSearchCriteria.Length + "</Length>" +
                    "         <Height>" + mSearchCriteria.Height + "</Height>" +
                    "         <Girth/>" +
                    "         <Machinable>true</Machinable>" +
                    "     </Package>" +
                    " </RateV4Request> ");
        }
        else {
            // International requests send the country name, escaped, plus a fixed contents value
            // of 1.00 and a commercial flag.
            requestParams.add("API", "IntlRateV2");
            requestParams.add("XML", "<IntlRateV2Request USERID=\"" + uspsUserId + "\">" +
                    "   <Revision>2</Revision>" +
                    "   <Package ID=\"1\">" +
                    "     <Pounds>" + mSearchCriteria.Lb + "</Pounds>" +
                    "     <Ounces>" + mSearchCriteria.Oz + "</Ounces>" +
                    "     <MailType>All</MailType>" +
                    "     <GXG>" +
                    "       <POBoxFlag>N</POBoxFlag>" +
                    "       <GiftFlag>N</GiftFlag>" +
                    "     </GXG>" +
                    "     <ValueOfContents>1.00</ValueOfContents>" +
                    "     <Country>" + StringEscapeUtils.escapeXml(mSearchCriteria.Country) + "</Country>" +
                    "     <Container>RECTANGULAR</Container>" +
                    "     <Size>Regular</Size>" +
                    "     <Width>" + mSearchCriteria.Width + "</Width>" +
                    "     <Length>" + mSearchCriteria.Length + "</Length>" +
                    "     <Height>" + mSearchCriteria.Height + "</Height>" +
                    "     <Girth />" +
                    "     <CommercialFlag>y</CommercialFlag>" +
                    "   </Package>" +
                    " </IntlRateV2Request> ");
        }

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The parameters go into the GET query string, so the XML document is URL-encoded there.
        asyncHttpClient.get(apiUrl, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String xmlResponse = new String(responseBody, "UTF-8");
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = parserFactory.newPullParser();
                    // With namespaces off, getName returns the raw tag names compared below.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                    // Holds the latest TEXT event. Because a leaf's text comes just before its end
                    // tag, <Rate>7.85</Rate> leaves "7.85" here when END_TAG Rate is handled.
                    String text = "";
                    parser.setInput(new StringReader(xmlResponse));
                    int eventType = parser.getEventType();
                    // A placeholder so setters on stray tags before the first rate element act on
                    // an object rather than null.
                    SearchResult searchResult = new SearchResult();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagname = parser.getName();
                        // In a domestic response, each Postage element is one rate, MailService
                        // supplies its name and Rate its cost, and it is added to the list at its
                        // closing tag.
                        if (mSearchCriteria.IsDomestic) {
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    if (tagname.equalsIgnoreCase("Postage")) {
                                        searchResult = new SearchResult();
                                        searchResult.setProvider("USPS");
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    text = parser.getText();
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (tagname.equalsIgnoreCase("Postage")) {
                                        searchResultList.add(searchResult);
                                        break;
                                    }

                                    if (tagname.equalsIgnoreCase("MailService")) {
                                        searchResult.setServiceName(StringEscapeUtils.unescapeHtml(text));
                                        break;
                                    }

                                    if (tagname.equalsIgnoreCase("Rate")) {
                                        searchResult.setCost(Double.parseDouble(text));
                                        break;
                                    }
                            }
                        } else {
                            // In an international response, each Service element is one rate,
                            // SvcDescription supplies its name and Postage its cost, so "Postage"
                            // means a price here but a whole rate above.
                            switch (eventType) {
                                case XmlPullParser.START_TAG:
                                    if (tagname.equalsIgnoreCase("Service")) {
                                        searchResult = new SearchResult();
                                        searchResult.setProvider("USPS");
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    text = parser.getText();
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (tagname.equalsIgnoreCase("Service")) {
                                        searchResultList.add(searchResult);
                                        break;
                                    }

                                    if (tagname.equalsIgnoreCase("SvcDescription")) {
                                        searchResult.setServiceName(StringEscapeUtils.unescapeHtml(text));
                                        break;
                                    }

                                    if (tagname.equalsIgnoreCase("Postage")) {
                                        searchResult.setCost(Double.parseDouble(text));
                                        break;
                                    }
                            }
                        }
                        eventType = parser.next();
                    }

                } catch (UnsupportedEncodingException e) {
                    Log.e("UnsupportedEncodingException", e.getMessage());
                } catch (XmlPullParserException e) {
                    Log.e("XmlPullParserException", e.getMessage());
                } catch (IOException e) {
                    Log.e("IOException", e.getMessage());
                }

                mProgressDialog.dismiss();

                // Sorts ascending, so rates of 7.85 and 3.50 list 3.50 first.
                Collections.sort(searchResultList, new Comparator<SearchResult>() {
                    @Override
                    public int compare(SearchResult lhs, SearchResult rhs) {
                        return Double.compare(lhs.getCost(), rhs.getCost());
                    }
                });

                // Publishes the filled list, which is the same instance first returned to the
                // constructor.
                searchResultAdapter.UpdateData(searchResultList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                mProgressDialog.dismiss();
            }
        });

        return searchResultList;
    }

    /**
     * notifyDataSetChanged makes the ListView call getCount and getView again with the new data.
     */
    private void UpdateData(List<SearchResult> data) {
        mSearchResultList = data;

        notifyDataSetChanged();
    }
}
