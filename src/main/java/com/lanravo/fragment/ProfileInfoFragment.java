/*
 * Shows the signed-in user's name, email and shipping address in a form, and saves edits back to
 * the server. onAttach loads the stored user and the API client. onCreateView wires the fields,
 * fills a country spinner and fetches the personal info, which fills the form and is kept for
 * later saving. Pressing update first patches the email if it changed, and only after that
 * succeeds does it save the personal info; a successful save shows an alert and pops the back
 * stack. The progress modal opened at the start of each request chain is hidden on each success or
 * failure end of that chain.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.LanravoError;

public class ProfileInfoFragment extends BaseHomeFragment {
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText street;
    private EditText unitNumber;
    private EditText city;
    private EditText state;
    private EditText postalCode;
    private Spinner country;
    private LanravoUserPreferences prefs;
    private UserApi userApi;
    private User user;
    private UserPersonalInfo userPersonalInfo;
    private ArrayAdapter<CountryOption> adapter;
    private List<CountryOption> countryList;
    /**
     * Set from the spinner listener each time a country is picked, and set to the first list entry
     * when nothing is selected.
     */
    private CountryOption selCountry;

    /**
     * Wraps a Locale that holds only a country. toString returns the localized country name, which
     * ArrayAdapter uses as the spinner label.
     */
    class CountryOption {
        Locale locale;

        public CountryOption(Locale locale) {
            this.locale = locale;
        }

        public boolean isUsa() {
            // Compares three-letter ISO codes, so any locale whose country is US matches, whatever
            // its language part.
            return getLocale().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country());
        }

        public Locale getLocale() {
            return locale;
        }

        @Override
        public String toString() {
            return locale.getDisplayCountry();
        }
    }

    /**
     * Builds one option per two-letter code from Locale.getISOCountries, in that array's order.
     * The empty language means display names depend only on the country, rendered in the default
     * locale.
     */
    private List<CountryOption> getAllCountries() {
        List<CountryOption> countryOptions = new ArrayList<>();
        for (String isoCode : Locale.getISOCountries()) {
            Locale tmpLocale = new Locale("", isoCode);
            countryOptions.add(new CountryOption(tmpLocale));
        }
        return countryOptions;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_update_profile);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These fields must be set here, before onCreateView, because the view code and the
        // callbacks read them.
        prefs = LanravoUserPreferences.instance(activity);
        userApi = ApiClient.getInstance(activity).user();
        // The click handler compares the typed email against this snapshot.
        user = prefs.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_profile_info, container, false);
        firstName = (EditText) byId(rootView, R.id.first);
        lastName = (EditText) byId(rootView, R.id.last);
        email = (EditText) byId(rootView, R.id.email);
        street = (EditText) byId(rootView, R.id.street);
        unitNumber = (EditText) byId(rootView, R.id.apt);
        city = (EditText) byId(rootView, R.id.city);
        state = (EditText) byId(rootView, R.id.state);
        postalCode = (EditText) byId(rootView, R.id.post);
        country = (Spinner) byId(rootView, R.id.country);
        country.setOnItemSelectedListener(countrySelectedListener);

        countryList = getAllCountries();
        // Puts the US entry first, then sorts the rest by display name with String.compareTo,
        // which orders by character code rather than by locale collation. For example, US against
        // France returns -1, so US comes before France, while France against Germany is decided by
        // their names.
        Collections.sort(countryList, new Comparator<CountryOption>() {
            @Override
            public int compare(CountryOption countryOption, CountryOption countryOption2) {
                if (countryOption.isUsa()) {
                    return -1;
                } else if (countryOption2.isUsa()) {
                    return 1;
                } else {
                    return countryOption.getLocale().getDisplayCountry()
                            .compareTo(countryOption2.getLocale().getDisplayCountry());
                }
            }
        });

        // The adapter wraps the sorted list itself, so spinner positions equal countryList
        // indices, which the selection listener relies on.
        setSpinnerAdapter();

        byIdWithClick(rootView, R.id.update_personal_info, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressModal();
                // If the email changed, updateEmail runs and calls updatePersonalInfo only on
                // success, so the two saves happen one after the other instead of in parallel.
                if(!user.getEmail().equals(email.getText().toString())){
                    updateEmail();
                }else{
                    updatePersonalInfo();
                }
            }
        });

        // Runs last because its success callback writes into the fields and selects a spinner
        // item, so the views and adapter must already exist.
        loadPersonalInformation();

        return rootView;
    }

    private void loadPersonalInformation() {
        showProgressModal();

        userApi.getUserPersonalInfo(user.getId(), new LanravoCallback<UserPersonalInfo>(getActivity()) {
            @Override
            public void success(UserPersonalInfo personalInfo) {
                // updatePersonalInfo edits and resends this same object, so server fields that the
                // form does not show go back unchanged.
                userPersonalInfo = personalInfo; // Store it, for later update

                firstName.setText(userPersonalInfo.getFirstName());
                lastName.setText(userPersonalInfo.getLastName());
                email.setText(user.getEmail());
                street.setText(userPersonalInfo.getShippingAddress().getAddressLineOne());
                unitNumber.setText(userPersonalInfo.getShippingAddress().getAddressLineTwo());
                city.setText(userPersonalInfo.getShippingAddress().getCity());
                state.setText(userPersonalInfo.getShippingAddress().getState());
                postalCode.setText(userPersonalInfo.getShippingAddress().getZip());

                setSelectedCountry();

                hideProgressModal();
            }

            @Override
            public void failure(LanravoError error) {
                hideProgressModal();
            }
        });
    }

    /**
     * Finds the option whose two-letter code equals the stored address country. If the country is
     * null or nothing matches, the spinner keeps its current selection, which after setup is
     * position 0, the US entry.
     */
    private void setSelectedCountry() {
        for (CountryOption country : countryList) {
            if (userPersonalInfo.getShippingAddress().getCountry() != null) {
                if (country.getLocale().getCountry()
                        .equals(userPersonalInfo.getShippingAddress().getCountry())) {
                    // getPosition works here because the option comes from countryList, the same
                    // instances the adapter holds. CountryOption does not override equals, so only
                    // those exact objects match.
                    this.country.setSelection(adapter.getPosition(country));
                    break;
                }
            }
        }
    }

    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            selCountry = countryList.get(pos);

            // Compares the selected two-letter code with a string resource. Only on a match is the
            // postal code field shown with the state hint; any other country hides it and uses the
            // province hint.
            if (selCountry.getLocale().getCountry().equals(getResources().getString(
                    R.string.skz_personal_info_address_country_list_usa_item))) {
                postalCode.setVisibility(View.VISIBLE);
                state.setHint(R.string.skz_withdrawal_state_hint);
            } else {
                // The hidden field's text is still read and sent by updatePersonalInfo.
                postalCode.setVisibility(View.GONE);
                state.setHint(R.string.skz_personal_info_address_province_hint);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            selCountry = countryList.get(0);
        }
    };

    private void setSpinnerAdapter() {
        adapter = new ArrayAdapter<>(getActivity(), R.layout.ticket_subject_spinner_item, countryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(adapter);
    }

    /**
     * The patch sets only the email field. The result goes to the email callback, which continues
     * the save chain.
     */
    private void updateEmail() {
        UserApi.UserPatch userPatch = new UserApi.UserPatch();
        userPatch.email = email.getText().toString();
        userApi.updateUser(user.getId(), userPatch, getUpdateEmailCallback());
    }

    private void updatePersonalInfo() {
        // Personal info is null if the load failed or has not returned yet. In that case nothing
        // is sent, and the modal opened by the click is closed here.
        if (userPersonalInfo == null) {
            hideProgressModal();
            return;
        }
        userPersonalInfo.setFirstName(firstName.getText().toString());
        userPersonalInfo.setLastName(lastName.getText().toString());

        UserPersonalInfo.Address address = userPersonalInfo.getShippingAddress();
        address.setAddressLineOne(street.getText().toString());
        address.setAddressLineTwo(unitNumber.getText().toString());
        address.setCity(city.getText().toString());
        address.setState(state.getText().toString());
        address.setZip(postalCode.getText().toString());
        // Stores the two-letter code of the spinner selection, the same format setSelectedCountry
        // matches against.
        address.setCountry(((CountryOption)(country.getSelectedItem())).locale.getCountry());

        userPersonalInfo.setShippingAddress(address);

        userApi.updateUserPersonalInfo(user.getId(), this.userPersonalInfo,
                getUpdateUserPersonalInfoCallback());
    }

    /**
     * On success, the stored user in preferences is replaced with the server's copy, and then the
     * personal info save runs. On failure, the chain stops and personal info is not sent.
     */
    private Callback<User> getUpdateEmailCallback(){
        return new LanravoCallback<User>(getActivity()) {
            @Override
            public void success(User user) {
                prefs.updateUser(user);
                updatePersonalInfo();
            }

            @Override
            public void failure(LanravoError error) {
                hideProgressModal();
            }
        };
    }

    private Callback<UserPersonalInfo> getUpdateUserPersonalInfoCallback() {
        // The fragment manager is captured when the request starts, and the success handler uses
        // that reference.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<UserPersonalInfo>(getActivity()) {
            @Override
            public void success(UserPersonalInfo personalInfo) {
                hideProgressModal();
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_update_successful, false, true, false);
                dialog.show(fragmentManager);
                // Leaves this screen after the success dialog has been shown.
                fragmentManager.popBackStack();
            }

            @Override
            public void failure(LanravoError error) {
                hideProgressModal();
            }
        };
    }
}
