/*
 * Shows the signed-in user's transaction history as a paged list, filtered by a category spinner,
 * above a footer with the user's balances. onCreateView asks the API for the categories, and when
 * they arrive setupSpinner fills the spinner. Each selection resets the paging state and requests
 * the first page of that category, with this fragment as the callback. success turns each page
 * into BalanceItem rows appended to balanceItemsArray, and the scroll listener requests the next
 * page from the id of the last transaction received. offset, filter, balanceItemsArray, isUpdate
 * and lastVisibleItem are shared by these callbacks and are reset together when the filter
 * changes.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.Transaction;
import com.lanravo.model.TransactionCategory;
import com.lanravo.model.User;
import com.lanravo.userBalance.BalanceItem;
import com.lanravo.userBalance.BalanceItemAdapter;
import com.lanravo.util.NumberUtils;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Formatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own Retrofit callback for first-page requests; next-page requests go through a
 * wrapper in getNextTransactions that forwards here only while the list they were made for is
 * still current.
 */
public class UserTransactionsFragment extends RecyclerViewFragment implements Callback<Transaction[]> {
    public static final String TICKETZ_VALUE_TAG = "ticketz";
    public static final String CASH_VALUE_TAG = "cash";
    public static final String Z_VALUE_TAG = "z";
    /**
     * Extra key for the intents the footer listeners send to HomeActivity; its value is one of the
     * three tags above.
     */
    public static final String BALANCE_TAG = "tag_balance";
    /**
     * Used both as the default filter and, appended to numbers, to turn them into strings.
     */
    public static final String EMPTY_VALUE = "";
    /**
     * Number of transactions asked for per request.
     */
    private final int pageSize = 50;
    /**
     * Paging cursor sent with each request: "0" for the first page, then the id of the last
     * transaction appended, so the next request continues after it.
     */
    private String offset = "0";
    private UserApi userApi;
    private LanravoUserPreferences lanravoPreferences;
    private User user;
    private View result;
    /**
     * Filled from the categories response; spinner position i maps to element i because
     * setupSpinner builds the titles in the same order.
     */
    private ArrayList<TransactionCategory> categoriesArrayList;
    private Spinner transactionFilterSpinner;
    private BalanceItemAdapter balanceItemAdapter;
    /**
     * Rows of the current filter; pages are appended to it, and a filter change replaces it with a
     * new list, which getNextTransactions uses to recognise stale responses.
     */
    private ArrayList<BalanceItem> balanceItemsArray;
    private ListView balanceListView;
    /**
     * Category type sent with each transaction request; empty until the first spinner selection.
     */
    public String filter = EMPTY_VALUE;
    /**
     * True while a next-page request is outstanding; it blocks further scroll-triggered requests
     * and tells the arriving page to restore the scroll position.
     */
    private boolean isUpdate = false;
    /**
     * Row to scroll back to after the next page rebuilds the adapter.
     */
    private int lastVisibleItem = 0;


    public static UserTransactionsFragment newInstance() {
        return new UserTransactionsFragment();
    }

    public UserTransactionsFragment() {
    }

    //    Fragment Life Cycle Methods
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Preferences, API and cached user are taken here so they are set before onCreateView uses
        // them; user may be null, which setupFooter checks.
        lanravoPreferences = LanravoUserPreferences.instance(activity);
        userApi = ApiClient.getInstance(getActivity()).user();
        user = lanravoPreferences.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        result = inflater.inflate(R.layout.fragment_user_transactions, container, false);
        categoriesArrayList = new ArrayList<>();
        // Asynchronous: the spinner and list view references are set only once the categories
        // response arrives, so no transaction is loaded before then.
        getTransactionCategories();
        setupFooter(byId(result, R.id.skz_home_footer));
        return result;
    }



    private void getTransactionCategories(){
        userApi.getTransactionCategories(new Callback<ArrayList<TransactionCategory>>() {
            @Override
            public void success(ArrayList<TransactionCategory> transactionCategories, Response response) {
                onCategoriesLoaded(transactionCategories, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failed categories request is only logged, so the spinner stays empty and no
                // transactions are requested.
                Timber.d("Error: " + retrofitError.toString());
            }

            public void onCategoriesLoaded(ArrayList<TransactionCategory> transactionCategories, Response response){
                categoriesArrayList = transactionCategories;
                setupSpinner();
            }
        });
    }

    /**
     * Fills the spinner with category titles and looks up the list view; transactions are loaded
     * through the selection listener, which Android also calls for the spinner's initial item once
     * the adapter is set.
     */
    private void setupSpinner(){
        ArrayList<String> categoriesTitles = new ArrayList<>();
        for (int i =0; i<categoriesArrayList.size(); i++) {
            categoriesTitles.add(categoriesArrayList.get(i).getText());
        }
        String[] spinnerArray = categoriesTitles.toArray(new String[categoriesTitles.size()]);
        transactionFilterSpinner = byId(result, R.id.spinnerTransactions);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(result.getContext(), R.layout.spinner_user_balance_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transactionFilterSpinner.setAdapter(spinnerArrayAdapter);
        transactionFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                checkSpinnerSelectedItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
        // Looked up here rather than in onCreateView, so balanceListView is null until the
        // categories have loaded.
        balanceListView = byId(result, R.id.balanceListView);
    }

    /**
     * Starts a fresh listing for the selected category: the cursor, row list and scroll position
     * are reset, and the list is hidden until a non-empty page arrives. Replacing
     * balanceItemsArray also marks any next-page request still in flight as stale. For example,
     * picking position 2 sends categoriesArrayList.get(2).getType() as the filter with offset "0".
     */
    public void checkSpinnerSelectedItem(int position) {
                Timber.d("SELECTED ITEM ON SPINNER = " + transactionFilterSpinner.getItemAtPosition(position).toString());
                offset = "0";
                balanceItemsArray = new ArrayList<>();
                lastVisibleItem = 0;
                balanceListView.setVisibility(View.INVISIBLE);
                filter = categoriesArrayList.get(position).getType();
                userApi.getTransactions(user.getId(), pageSize, offset, filter, UserTransactionsFragment.this);
        }

    /**
     * Converts one page of transactions to rows, appends them to balanceItemsArray, rebuilds the
     * adapter over the whole list and sets the scroll listener that fetches further pages.
     */
    private void getTransactionsForListView(Transaction[] transactionsArray) {
        Timber.d("TRANSACTIONS COUNT = " + transactionsArray.length);
        for (Transaction transactionItem : transactionsArray) {
            String matchIdText = "";
            String mainBalanceTabBar = "";
            String transactionNumbers="";
            String transactionBalance="";
            boolean isZ = false;
            boolean isTicketz = false;
            if (transactionItem.getMatchId() != null) {
                matchIdText = "\nMatch ID: " + transactionItem.getMatchId();
            }
            // The first non-zero amount, checked in the order Z, cash, ticketz, picks the currency
            // shown; a transaction with several non-zero amounts shows only the first of them.
            if (transactionItem.getZAmount() != 0){
                mainBalanceTabBar = getString(R.string.skz_user_balance_spinner_z);
                // Appending EMPTY_VALUE turns the Z amount and balance into plain unformatted
                // strings.
                transactionNumbers = transactionItem.getZAmount()+EMPTY_VALUE;
                transactionBalance = transactionItem.getZBalance()+EMPTY_VALUE;
                isZ = true;
            } else if (transactionItem.getCashAmount() != 0) {
                mainBalanceTabBar = getString(R.string.skz_user_balance_spinner_cash);
                Formatter fmt = new Formatter();
                // Cash strictly between -1000 and 1000 keeps cents, e.g. 12.5 becomes "$12.50";
                // anything else is truncated to whole dollars with the default locale's grouping,
                // e.g. 2500.75 and exactly 1000 become "$2,500" and "$1,000".
                if (transactionItem.getCashAmount() < 1000 && transactionItem.getCashAmount() > -1000) {
                    transactionNumbers = "$" + String.format("%.2f", transactionItem.getCashAmount());
                } else {
                    transactionNumbers = "$" + fmt.format("%,d", transactionItem.getCashAmount().intValue());
                }
                if (transactionItem.getCashBalance() < 1000 && transactionItem.getCashBalance() > -1000) {
                    transactionBalance= "$" + String.format("%.2f", transactionItem.getCashBalance());
                } else {
                    transactionBalance = "$" + String.format("%,d", transactionItem.getCashBalance().intValue());
                }

            } else if (transactionItem.getTicketzAmount() != 0){
                mainBalanceTabBar = getString(R.string.skz_user_balance_spinner_ticket_z);
                transactionNumbers = NumberUtils.formatTicketz(transactionItem.getTicketzAmount());
                transactionBalance = NumberUtils.formatTicketz(transactionItem.getTicketzBalance());
                // Ticketz rows set both flags, so isZ alone does not tell them apart from Z rows.
                isZ = true;
                isTicketz = true;
            } else {
                if (transactionItem.getCashAmount() < 1000 && transactionItem.getCashAmount() > -1000){
                    transactionNumbers = "$" + String.format("%.2f", transactionItem.getCashAmount());
                } else {
                    transactionNumbers = "$" + String.format("%,d", transactionItem.getCashAmount().intValue());
                }
                if (transactionItem.getCashBalance() < 1000 && transactionItem.getCashBalance() > -1000){
                    transactionBalance= "$" + String.format("%.2f", transactionItem.getCashBalance());
                } else {
                    transactionBalance = "$" + String.format("%,d", transactionItem.getCashBalance().intValue());
                }
            }
            BalanceItem balanceItem = new BalanceItem(transactionItem.getGameIconUrl(),
                    transactionItem.getType() + matchIdText, transactionItem.getCreatedAt(), transactionNumbers, transactionBalance, isZ, isTicketz, mainBalanceTabBar);
            balanceItemsArray.add(balanceItem);
            // After the loop offset holds the last transaction's id, the cursor for the next page.
            offset = transactionItem.getId();
        }
        // Recomputed over the whole list on each page, giving even positions 0, 2, 4 the gray
        // background so rows alternate.
        for (int i = 0; i < balanceItemsArray.size(); i++) {
            if (i % 2 == 0) {
                balanceItemsArray.get(i).setGrayBackground(R.color.balance_item_gray);
            }
        }
        // A new adapter is built for every page, which puts the list back at the top; the
        // setSelection below returns the user to where they were.
        balanceItemAdapter = new BalanceItemAdapter (result.getContext(), balanceItemsArray);
        if (balanceListView != null) {
        balanceListView.setAdapter(balanceItemAdapter);
        }
        if(isUpdate){
            isUpdate=false;
            // Restores the row recorded when the request was made, so appending a page does not
            // jump the list to the top.
            balanceListView.setSelection(lastVisibleItem);
        }
        balanceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the last row is visible
                if(!isUpdate){
                    // Fires when the last row is visible; e.g. with 50 rows and 8 on screen, last
                    // visible 49 equals 50 - 1, so lastVisibleItem becomes 49 - 8 + 1 = 42, the
                    // first row on screen.
                    if(balanceListView.getLastVisiblePosition() == totalItemCount -1){
                        isUpdate=true;
                        lastVisibleItem = balanceListView.getLastVisiblePosition()-visibleItemCount+1;
                        getNextTransactions();
                    }
                }
            }
        });
    }

    private void getNextTransactions() {
        // A filter change starts a new list; a page that comes back for the old list is dropped.
        final ArrayList<BalanceItem> pageList = balanceItemsArray;
        // Sends the cursor left by the last page together with the current filter.
        userApi.getTransactions(user.getId(), pageSize, offset, filter, new Callback<Transaction[]>() {
            @Override
            public void success(Transaction[] transactionsArray, Response response) {
                // Reference comparison: a filter change assigns a new list, so a response for the
                // old filter no longer matches and is ignored.
                if (pageList == balanceItemsArray) {
                    UserTransactionsFragment.this.success(transactionsArray, response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (pageList == balanceItemsArray) {
                    UserTransactionsFragment.this.failure(retrofitError);
                }
            }
        });
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_user_balance_title);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // Handles failures of both first-page and next-page requests.
        Timber.e("FAILURE GET TRANSACTIONS INFO = " + retrofitError.toString());
        // A failed next page keeps the rows already shown, and a later scroll asks for it again.
        if (isUpdate) {
            isUpdate = false;
            return;
        }
            // A failed first page shows an empty list in place of the previous rows.
            balanceItemAdapter = new BalanceItemAdapter (result.getContext(), new ArrayList<BalanceItem>());
            if (balanceListView != null) {
                balanceListView.setAdapter(balanceItemAdapter);
            }
    }


    @Override
    public void success(Transaction[] transactionsArray, Response response) {
        // A response arriving after the fragment is detached is dropped, since building rows needs
        // getString and the inflated view.
        if (!isAdded()) { return; }
        Timber.d("TRANSACTION LENGTH= " + transactionsArray.length);
        // An empty page changes nothing: the list stays as it was, still hidden if this was the
        // first page of a filter.
        if (transactionsArray.length != 0) {
            balanceListView.setVisibility(View.VISIBLE);
            getTransactionsForListView(transactionsArray);
        }
    }

    /**
     * Each footer balance opens HomeActivity with BALANCE_TAG naming that balance.
     */
    public View.OnClickListener cashListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
            intent.putExtra(BALANCE_TAG, CASH_VALUE_TAG);
            startActivity(intent);
        }
    };

    public View.OnClickListener zListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
            intent.putExtra(BALANCE_TAG, Z_VALUE_TAG);
            startActivity(intent);
        }
    };

    public View.OnClickListener ticketzListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
            intent.putExtra(BALANCE_TAG, TICKETZ_VALUE_TAG);
            startActivity(intent);
        }
    };

    /**
     * Fills the footer from the cached user; with no user the footer keeps its layout defaults and
     * gets no click listeners.
     */
    public void setupFooter(View footer) {
        if (user != null) {
            Picasso.with(footer.getContext())
                    .load(user.getAvatarUrl())
                    .into((ImageView) byId(footer, R.id.skz_home_footer_avatar));
            TextView ticketz = byId(footer, R.id.skz_home_footer_ticketz);
            TextView cash = byId(footer, R.id.skz_home_footer_cash);
            TextView z = byId(footer, R.id.skz_home_footer_z);
            cash.setOnClickListener(cashListener);
            z.setOnClickListener(zListener);
            ticketz.setOnClickListener(ticketzListener);
            // Cash here always shows two decimals, unlike the list rows, which drop cents from
            // 1000 up.
            cash.setText(String.format("%.2f", user.getCashBalance()));
            // The ticketz text is left unset when the user has no ticketz info.
            if (user.getTicketzInfo() != null) {
                ticketz.setText("" + NumberUtils.formatTicketz(user.getTicketzInfo().getBalance()));
            }
            z.setText("" + user.getZBalance());
        }
    }




}
