/*
 * Collects and confirms the signed-in user's name, phone and shipping address before a withdrawal
 * of a given amount. On start it loads the saved personal info from the API into the form and
 * reports the first empty required field. On submit, the form is validated. If it differs from the
 * loaded copy, the user either saves the edits, whose server reply is written back and checked
 * again, or discards them. An unchanged form moves on to the completion screen. mUserPersonalInfo
 * is the baseline for every comparison and reset, and the country spinner switches the zip input
 * type and the state hint.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.LanravoError;

public class WithdrawalPersonalInfoFragment extends BaseHomeFragment {

    /**
     * Bundle key for the withdrawal amount; newInstance writes it and onCreate reads it back, so
     * both must use this same key.
     */
    private static final String ARG_AMOUNT = ".amount";
    private Button mSubmit;
    /**
     * Country adapter kept so setSelectedCountry can map a CountryEntry to its position in the
     * sorted spinner.
     */
    ArrayAdapter<CountryEntry> adapter;
    /**
     * Last personal info known from the server, or a new empty object after a failed load;
     * infoHasChanged compares the form against it and setFragmentValues restores the form from it.
     */
    private UserPersonalInfo mUserPersonalInfo;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhone;
    private EditText mStreet;
    private EditText mUnitNumber;
    private EditText mCity;
    private EditText mState;
    private EditText mZipCode;
    private Spinner mCountry;
    /**
     * One entry per ISO country code, built in onCreateView; the selection listener indexes it by
     * spinner position.
     */
    private List<CountryEntry> countryList;
    private CountryEntry selCountry;
    private User mUser;
    /**
     * Withdrawal amount read from the arguments and passed on unchanged to
     * WithdrawalCompleteFragment.
     */
    private String amount;

    private View.OnClickListener mSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            confirmPersonalInfo(getFragmentManager());
        }
    };

    /**
     * Adapts the address fields to the chosen country: when the selected entry's two-letter code
     * equals the US string resource, zip input is numeric and the state field hints for a state;
     * any other country gets free text and a province hint.
     */
    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            selCountry = countryList.get(position);
            String usa = getResources().getString(R.string.skz_personal_info_address_country_list_usa_item);
            if (selCountry.getLocale().getCountry().equals(usa)) {
                mZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                mState.setHint(getResources().getString(R.string.skz_personal_info_address_state_hint));

            } else {
                mZipCode.setInputType(InputType.TYPE_CLASS_TEXT);
                mState.setHint(getResources().getString(R.string.skz_personal_info_address_province_hint));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With no selection the first country entry is taken as the fallback.
            selCountry = countryList.get(0);
        }
    };

    /**
     * Runs on submit and again after a successful save. Invalid input stops here with an error
     * dialog. Valid but edited input asks whether to save: yes sends the form through
     * syncUserInfo, whose reply re-enters this method; no resets the form to the stored copy.
     * Unchanged input goes straight to the completion screen.
     */
    private void confirmPersonalInfo(FragmentManager manager) {
        if (isInfoValid(manager)) {
            ViewUtils.hideKeyboard(mSubmit);

            if (infoHasChanged()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.skz_withdrawal_info_changed_dialog_title)
                        .setMessage(R.string.skz_withdrawal_info_changed_dialog_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                syncUserInfo();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setFragmentValues();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // Nothing differs from the server copy, so the amount is passed on to the final
                // withdrawal step.
                navigateTo(WithdrawalCompleteFragment.newInstance(amount));
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    /**
     * Builds entries from Locale.getISOCountries with an empty language, so each Locale carries
     * only a region code such as US and its display name comes from the device's default locale.
     */
    private List<CountryEntry> getAllCountries() {
        List<CountryEntry> countryList = new ArrayList<CountryEntry>();
        String[] countries = Locale.getISOCountries();
        for (String country : countries) {
            Locale locale = new Locale("", country);
            countryList.add(new CountryEntry(locale));
        }
        return countryList;
    }

    /**
     * Returns true at the first field that differs from the stored info, checking names, phone,
     * address lines, city, state, zip and then the spinner's country code. TextUtils.equals
     * compares content, so a null stored value matches neither an empty nor a filled field. The
     * unit number is the exception: it goes through nullSafetyTextEquals, where a null stored unit
     * and an empty or blank field count as equal.
     */
    private boolean infoHasChanged() {
        if (!TextUtils.equals(mUserPersonalInfo.getFirstName(), mFirstName.getText())) {
            return true;
        } else if (!TextUtils.equals(mUserPersonalInfo.getLastName(), mLastName.getText())) {
            return true;
        } else if (!TextUtils.equals(mUserPersonalInfo.getPhoneNumber(), mPhone.getText())) {
            return true;
        } else if (!TextUtils.equals(mUserPersonalInfo.getShippingAddress().getAddressLineOne(), mStreet.getText())) {
            return true;
        } else if (!nullSafetyTextEquals(mUserPersonalInfo.getShippingAddress().getAddressLineTwo(), mUnitNumber.getText().toString())) {
            return true;
        } else if (!TextUtils.equals(mUserPersonalInfo.getShippingAddress().getCity(), mCity.getText())) {
            return true;
        } else if (!TextUtils.equals(mUserPersonalInfo.getShippingAddress().getState(), mState.getText())) {
            return true;
        } else if (!TextUtils.equals(mUserPersonalInfo.getShippingAddress().getZip(), mZipCode.getText())) {
            return true;
        } else if (!TextUtils.equals(mUserPersonalInfo.getShippingAddress().getCountry(), ((CountryEntry) mCountry.getSelectedItem()).getLocale().getCountry())) {
            return true;
        }
        return false;
    }

    /**
     * Checks required fields in a fixed order and reports only the first empty one: one dialog,
     * focus moved to that field, false returned. Unit number and country are never checked.
     * TextUtils.isEmpty only catches null or zero length, so a field holding just spaces passes.
     */
    private boolean isInfoValid(FragmentManager manager) {
        boolean validInfo = true;

        if (TextUtils.isEmpty(mFirstName.getText())) {
            GeneralAlertDialog.newInstance(R.string.skz_withdrawal_first_name_error, false, true).show(manager);
            mFirstName.requestFocus();
            validInfo = false;
        } else if (TextUtils.isEmpty(mLastName.getText())) {
            GeneralAlertDialog.newInstance(R.string.skz_withdrawal_last_name_error, false, true).show(manager);
            mLastName.requestFocus();
            validInfo = false;
        } else if (TextUtils.isEmpty(mStreet.getText())) {
            GeneralAlertDialog.newInstance(R.string.skz_withdrawal_street_address_error, false, true).show(manager);
            mStreet.requestFocus();
            validInfo = false;
        } else if (TextUtils.isEmpty(mCity.getText())) {
            GeneralAlertDialog.newInstance(R.string.skz_withdrawal_city_error, false, true).show(manager);
            mCity.requestFocus();
            validInfo = false;
        } else if (TextUtils.isEmpty(mState.getText())) {
            GeneralAlertDialog.newInstance(R.string.skz_withdrawal_province_error, false, true).show(manager);
            mState.requestFocus();
            validInfo = false;
        } else if (TextUtils.isEmpty(mZipCode.getText())) {
            GeneralAlertDialog.newInstance(R.string.skz_withdrawal_zip_code_error, false, true).show(manager);
            mZipCode.requestFocus();
            validInfo = false;
        } else if (TextUtils.isEmpty(mPhone.getText())) {
            GeneralAlertDialog.newInstance(R.string.skz_withdrawal_phone_number_error, false, true).show(manager);
            mPhone.requestFocus();
            validInfo = false;
        }

        return validInfo;
    }

    /**
     * Creates the fragment with the amount stored in a fresh arguments Bundle, which the framework
     * keeps across fragment recreation.
     */
    public static WithdrawalPersonalInfoFragment newInstance(String amount) {
        WithdrawalPersonalInfoFragment fragment = new WithdrawalPersonalInfoFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString(ARG_AMOUNT, amount);
        return fragment;
    }

    /**
     * Compares two strings after trimming, treating null as empty; for example null and "  " both
     * become "" and count as equal, and "4B" matches " 4B ".
     */
    private boolean nullSafetyTextEquals(String text1, String text2) {
        text1 = text1 == null ? "" : text1.trim();
        text2 = text2 == null ? "" : text2.trim();
        return TextUtils.equals(text1, text2);
    }

    /**
     * Copies the stored info into every field and then reselects its country; used after loading
     * and when the user declines to save edits.
     */
    private void setFragmentValues() {
        mFirstName.setText(mUserPersonalInfo.getFirstName());
        mLastName.setText(mUserPersonalInfo.getLastName());
        mPhone.setText(mUserPersonalInfo.getPhoneNumber());
        mStreet.setText(mUserPersonalInfo.getShippingAddress().getAddressLineOne());
        mUnitNumber.setText(mUserPersonalInfo.getShippingAddress().getAddressLineTwo());
        mCity.setText(mUserPersonalInfo.getShippingAddress().getCity());
        mState.setText(mUserPersonalInfo.getShippingAddress().getState());
        mZipCode.setText(mUserPersonalInfo.getShippingAddress().getZip());
        setSelectedCountry();
    }

    /**
     * Selects the spinner item whose code equals the stored country. A null stored country breaks
     * out at once and leaves the current selection, as does a code with no matching entry.
     */
    private void setSelectedCountry() {
        for (CountryEntry country : countryList) {
            if (null == mUserPersonalInfo.getShippingAddress().getCountry())
                break;
            if (country.getLocale().getCountry().equals(mUserPersonalInfo.getShippingAddress().getCountry())) {
                mCountry.setSelection(adapter.getPosition(country));
                break;
            }
        }
    }

    /**
     * Wraps countryList in an adapter whose rows show CountryEntry.toString, and sorts entries by
     * display name before attaching it to the spinner.
     */
    private void setSpinnerAdapter() {
        adapter = new ArrayAdapter<CountryEntry>(getActivity(),
                R.layout.ticket_subject_spinner_item, countryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapter.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareCountries((CountryEntry) o1, (CountryEntry) o2);
            }

            public int compareCountries(CountryEntry c1, CountryEntry c2) {
                // String.compareTo orders by UTF-16 code units, not by locale rules, so an English
                // display name starting with Å (U+00C5) sorts after Zimbabwe (Z is U+005A).
                int ret = c1.getLocale().getDisplayCountry()
                        .compareTo(c2.getLocale().getDisplayCountry());
                return ret;
            }
        });
        mCountry.setAdapter(adapter);
    }

    /**
     * Shows the progress modal and then starts the load; each callback in updateUserInfo dismisses
     * it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showProgressModal();
        updateUserInfo();
    }

    /**
     * Fetches personal info for the signed-in user. The activity and fragment manager are captured
     * when the callback is built, so the reply can still close the modal through that manager
     * after the fragment has been detached.
     */
    private void updateUserInfo() {
        ApiClient.getInstance(getActivity()).user().getUserPersonalInfo(mUser.getId(), new LanravoCallback<UserPersonalInfo>(getActivity()) {
            final Activity activity = getActivity();
            final FragmentManager fragmentManager = getFragmentManager();

            public void success(final UserPersonalInfo userPersonalInfo) {
                handleUserPersonalInfo(userPersonalInfo);
            }

            public void failure(LanravoError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                Timber.e(error, "Failed to fetch personal info!");
                mUserPersonalInfo = new UserPersonalInfo();
            }

            private void handleUserPersonalInfo(UserPersonalInfo userPersonalInfo) {
                // The modal is closed before the attachment check, so it is dismissed even when
                // the fragment is gone by the time the reply arrives.
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity == null || !isAdded())
                    return;

                mUserPersonalInfo = userPersonalInfo;
                setFragmentValues();

                // Validation runs at once on the loaded data, so a missing required field is
                // reported as soon as the screen opens; the result is ignored.
                isInfoValid(fragmentManager);
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved user supplies the id for both the load and the update request.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        amount = getArguments().getString(ARG_AMOUNT);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.skz_fragment_withdrawal_info, container, false);

        // The country list must exist before setSpinnerAdapter wraps it and before the selection
        // listener can index into it.
        countryList = getAllCountries();

        mFirstName = byId(v, R.id.first);
        mLastName = byId(v, R.id.last);
        mPhone = byId(v, R.id.phone);
        mStreet = byId(v, R.id.street);
        mUnitNumber = byId(v, R.id.apt);
        mCity = byId(v, R.id.city);
        mState = byId(v, R.id.state);
        mZipCode = byId(v, R.id.zipcode);
        mCountry = byId(v, R.id.country);
        mCountry.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        setSpinnerAdapter();

        mSubmit = byIdWithClick(v, R.id.skz_withdrawal_confirm, mSubmitListener);

        return v;
    }

    /**
     * Builds a fresh UserPersonalInfo from every field and the selected country's code, shows the
     * progress modal and sends it as an update for the signed-in user.
     */
    public void syncUserInfo() {
        final UserPersonalInfo userPersonalInfo = new UserPersonalInfo();
        userPersonalInfo.setFirstName(mFirstName.getText().toString());
        userPersonalInfo.setLastName(mLastName.getText().toString());
        userPersonalInfo.setPhoneNumber(mPhone.getText().toString());

        final UserPersonalInfo.Address address = new UserPersonalInfo.Address();
        address.setAddressLineOne(mStreet.getText().toString());
        address.setAddressLineTwo(mUnitNumber.getText().toString());
        address.setCity(mCity.getText().toString());
        address.setState(mState.getText().toString());
        address.setZip(mZipCode.getText().toString());
        address.setCountry(((CountryEntry) mCountry.getSelectedItem()).getLocale().getCountry());

        userPersonalInfo.setShippingAddress(address);

        showProgressModal();
        ApiClient.getInstance(getActivity()).user().updateUserPersonalInfo(mUser.getId(), userPersonalInfo, new LanravoCallback<UserPersonalInfo>(getActivity()) {
            FragmentManager fragmentManager = getFragmentManager();
            Activity activity = getActivity();

            public void success(final UserPersonalInfo userPersonalInfo) {
                handleUserPersonalInfo(userPersonalInfo);
            }

            public void failure(LanravoError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                Timber.e(error, "Failed to update personal info!");
            }

            // When still attached, takes the server's reply as the new baseline and writes its
            // text fields back; the country spinner is left as it is. confirmPersonalInfo then
            // runs again: if the reply equals the form it navigates on, otherwise it asks again.
            // The modal is dismissed last in either case.
            private void handleUserPersonalInfo(UserPersonalInfo userPersonalInfo) {
                if (activity != null && isAdded()) {
                    mUserPersonalInfo = userPersonalInfo;
                    mFirstName.setText(mUserPersonalInfo.getFirstName());
                    mLastName.setText(mUserPersonalInfo.getLastName());
                    mPhone.setText(mUserPersonalInfo.getPhoneNumber());
                    mStreet.setText(mUserPersonalInfo.getShippingAddress().getAddressLineOne());
                    mUnitNumber.setText(mUserPersonalInfo.getShippingAddress().getAddressLineTwo());
                    mCity.setText(mUserPersonalInfo.getShippingAddress().getCity());
                    mState.setText(mUserPersonalInfo.getShippingAddress().getState());
                    mZipCode.setText(mUserPersonalInfo.getShippingAddress().getZip());

                    confirmPersonalInfo(fragmentManager);

                }
                ProgressModalDialog.dismiss(fragmentManager);
            }
        });


    }

    /**
     * Spinner item wrapping a region-only Locale; ArrayAdapter shows its toString, which is the
     * country's display name in the default locale.
     */
    class CountryEntry {
        Locale locale;

        public CountryEntry(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        @Override
        public String toString() {
            return locale.getDisplayCountry();
        }
    }
}
