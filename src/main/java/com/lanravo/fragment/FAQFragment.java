/*
 * Browses help topics: a spinner of categories and a web view showing the selected category's
 * articles, with optional buttons to contact support and to open the home page in a browser.
 * onCreateView gets the API client and calls setupSpinner, which requests support info. Its help
 * categories URL is then fetched as a JSON array of title/id objects that fills the spinner.
 * Selecting a category fetches that URL plus "/" plus the id, a JSON array of title/body objects
 * rendered as HTML. The contact listener must be set before onCreateView, and the initial title
 * before the categories arrive.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.util.RetrieveData;
import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.LanravoError;

/**
 * Faq fragment
 */
public class FAQFragment extends BaseHomeFragment {

    /**
     * Category title to preselect once categories load; it is ignored if the title is not in the
     * list.
     */
    private String initialPageTitle;
    private Spinner mSpinner;
    /**
     * Base URL for category detail requests, stored when support info arrives; each detail fetch
     * appends "/" and a category id.
     */
    private String mHelpURL;
    private LanravoApi mLanravoAPI;
    /**
     * Parallel arrays: the spinner shows the titles, and a selected position picks the id at the
     * same index.
     */
    private String[] mSubjectTitleArray;
    private String[] mSubjectIDArray;
    private WebView mSubjectBody;
    private ScrollView mContentLayout;
    /**
     * When this is null, onCreateView hides the contact section.
     */
    private Refreshable mContactLanraVoListener;

    /**
     * Creates support info callback
     */
    private Callback<SupportInfo> getSupportTicketSubjectsCallback(){

        // success casts the result and forwards it to onSupportInfoReceived; failure only hides
        // the progress modal, leaving the spinner empty.
        return new LanravoCallback(getActivity(), false) {
            public void onSupportInfoReceived(SupportInfo supportInfo) {

                mHelpURL = supportInfo.getHelpCategoriesUrl();
                RetrieveData data = new RetrieveData();
                data.setListener(new RetrieveData.JsonGetterListener() {
                    @Override
                    public void onJsonStringRetrieved(String jsonString) {
                        // The fetch completes asynchronously; if the fragment was detached in the
                        // meantime, the result is dropped, because getActivity and resource
                        // lookups need an attached fragment.
                        if (!isAdded()) { return; }
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(jsonString);
                            // Both arrays are sized from the same JSON array, so titles and ids
                            // line up by index; an empty array gives an empty spinner.
                            mSubjectTitleArray = new String[jsonArray.length()];
                            mSubjectIDArray = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject helpCategoriesObj = jsonArray.getJSONObject(i);
                                mSubjectTitleArray[i] = helpCategoriesObj.getString("title");
                                mSubjectIDArray[i] = helpCategoriesObj.getString("id");
                            }
                            setSpinnerAdapter();
                        } catch (JSONException e){
                            // On malformed JSON or a missing field, the error is only logged; the
                            // arrays may be partly filled, and the adapter is not set.
                            Timber.e("Getting subject lists error");
                        }
                        // The modal shown by setupSpinner is hidden here whether or not parsing
                        // succeeded.
                        hideProgressModal();
                    }
                });
                data.execute(supportInfo.getHelpCategoriesUrl());
            }

            @Override
            public void failure(LanravoError lanravoError) {
                hideProgressModal();
            }

            @Override
            public void success(Object o) {
                onSupportInfoReceived((SupportInfo) o);
            }
        };
    }

    /**
     * sets the title of the page selected initially
     */
    public void setInitialPageTitle(String pageTitle){
        initialPageTitle = pageTitle;
    }

    /**
     * listener for the contact button
     */
    public void setContactLanraVoListener(Refreshable contactLanraVoListener) {
        mContactLanraVoListener = contactLanraVoListener;
    }

    /**
     * sets adapter for faq spinner
     */
    private void setSpinnerAdapter(){

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.ticket_subject_spinner_item, mSubjectTitleArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        // getPosition compares titles with equals, so only an exact match is selected; the
        // selection fires the listener, which fetches that category's articles.
        if (initialPageTitle != null){
            int index = dataAdapter.getPosition(initialPageTitle);
            if (index != -1){ // if the initial page title is not found, do not set the spinner.
                mSpinner.setSelection(index);
            }
        }

    }

    /**
     * Retrieves and sets spinner adapter
     */
    private void setupSpinner(){

        showProgressModal();
        mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
    }

    /**
     * setup content for each categories
     */
    private void setupSubjectDetail(String subjectID){

        // Each selection shows the modal, and the retrieval listener hides it after handling the
        // response.
        showProgressModal();

        RetrieveData data = new RetrieveData();
        data.setListener(new RetrieveData.JsonGetterListener() {
            @Override
            public void onJsonStringRetrieved(String jsonString) {
                if (!isAdded()) { return; }
                try {
                    StringBuilder webViewText = new StringBuilder();
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject partialObj = (JSONObject) jsonArray.get(i);
                        // Each article is formatted through a resource taking title then body,
                        // then appended, so the page lists all articles in response order.
                        String htmlString = String.format(getString(R.string.skz_faq_subject_format),
                                partialObj.getString("title"),
                                partialObj.getString("body"));
                        webViewText.append(htmlString);
                    }
                    mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
                    // Loads the generated HTML with no base URL, then resets the scroll view to
                    // the top so a new category starts at its first article.
                    mSubjectBody.loadDataWithBaseURL(null, webViewText.toString(), "text/html", "utf-8", null);
                    mContentLayout.scrollTo(0, 0);
                }catch (JSONException e){
                    Timber.e("Getting subject detail error");
                }
                hideProgressModal();
            }
        });
        // For example, a help URL ending in "/help" and the id "12" produce a request for that URL
        // followed by "/help/12".
        data.execute(mHelpURL + "/" + subjectID);
    }

    /**
     * Create view of faq dialog
     * @param inflater inflates the view
     * @param container parent view
     * @param savedInstanceState bundle
     * @return the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The API client is obtained here because setupSpinner uses it at the end of this method.
        mLanravoAPI = ApiClient.getInstance(getActivity()).api();
        View view = inflater.inflate(R.layout.skz_new_faq_dialog, container, false);
        mSpinner = (Spinner)byId(view, R.id.skz_faq_sinpper);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mSubjectBody = (WebView)byId(view, R.id.skz_faq_context_body);
        mContentLayout= (ScrollView)byId(view, R.id.content_layout);

        // contact lanravo button setup
        Button contactLanraVoButton = (Button)byId(view, R.id.skz_contact_custom_service);
        // With a listener, the button pops this fragment off the back stack and then calls
        // refresh; without one, the button is made unclickable and its layout hidden.
        if (mContactLanraVoListener != null) {
            contactLanraVoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                    mContactLanraVoListener.refresh();
                }
            });
        }else {
            contactLanraVoButton.setClickable(false);
            LinearLayout layout = (LinearLayout)byId(view, R.id.cantact_lanravo_layout);
            layout.setVisibility(View.GONE);
        }

        // home page button
        byId(view, R.id.skz_home_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        setupSpinner();
        return view;
    }

    /**
     * shows alert dialog when browser is to be opened
     */
    private void showDialog(){

        //create a dialog with an ok and cancel button
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_title_leave_app,
                R.string.skz_view_page_in_browser, R.string.skz_ok);
        // The positive button opens the home page URL from resources with an ACTION_VIEW intent
        // and dismisses the dialog; the negative button only dismisses it.
        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
            public void onDialogPositiveClick(DialogFragment dialog) {
                //if the positive press intent to go to a web browser.
                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(getString(R.string.skz_home_page_url)));
                startActivity(intent);
                dialog.dismiss();
            }

            public void onDialogNegativeClick(DialogFragment dialog) {
                //If the negative button is clicked, exit the dialog without action
                dialog.dismiss();
            }
        };

        // The listener and button visibility are set through static calls before show.
        GeneralAlertDialog.setListener(listener);
        GeneralAlertDialog.setShowOkButton(true);
        GeneralAlertDialog.setShowCancelButton(true);
        dialog.show(getFragmentManager());
    }

    /**
     * Listener for category selected to dispatch the id if user selects.
     */
    private AdapterView.OnItemSelectedListener    mTicketSubjectSelectedListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(
                AdapterView<?> parentView,
                View view,
                int position,
                long id) {
            // The position indexes the id array built alongside the titles given to the adapter.
            setupSubjectDetail(mSubjectIDArray[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
            // Do nothing
        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

}
