/*
 * Shows one stored list of users in a RecyclerView, in a mode set by an integer type that
 * newInstance puts into the arguments and onCreateView reads back. That type decides whether the
 * mass-action button, the delete button and the page-size dropdown appear, and which actions they
 * run. Every refresh path ends in reloadData: resume, the refresh button, search, the page
 * spinner, quick-action callbacks, the local broadcast and the delete confirmation. reloadData
 * hands the chosen page size to the adapter, asks it to load, and then updates the count text and
 * empty state on the UI thread. The adapter is created in onCreateView, so that method must run
 * before any of these paths. Search input is debounced through one shared handler.
 */
package com.evvirex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvirex.App;
import com.evvirex.CustomView.MassUnfollowDialog;
import com.evvirex.CustomView.MyProgressDialog;
import com.evvirex.Util.AppUtils;
import com.evvirex.activities.BaseActivity;
import com.evvirex.accounts.UserListAdapter;

import java.util.List;
import java.util.Locale;

import followerchief.app.R;
import privateAPI.models.appdata.UserContext;
import privateAPI.services.UnfollowService;

/**
 * Relies on getBaseActivity from BaseListFragment for dialogs, progress display, system services
 * and UI-thread posts. The UserListAdapter receives this fragment in its constructor.
 */
public class FollowListFragment extends BaseListFragment {


    /**
     * Set both by setListType and from the arguments bundle. Read by onCreateView's branches, the
     * quick-actions menu, the dialogs and updateCountText.
     */
    public int listType;
    private RecyclerView userList;
    private RecyclerView.LayoutManager layoutManager;
    private UserListAdapter adapter;
    private TextView countText;
    private ImageView searchButton;
    private ImageView refreshButton;
    private ImageView sortButton;
    private ImageView deleteButton;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private RelativeLayout searchLayout;
    private AppCompatEditText searchEdit;
    private AppCompatImageView searchCloseButton;
    private Button massUnfollowButton;
    private RelativeLayout unfollowLayout;
    private View rootView;
    private AppCompatSpinner pageSpinner;
    /**
     * These are parallel arrays: spinner position i shows pageSizeLabels[i], and selectedPageSize
     * maps that position back to pageSizes[i].
     */
    private Integer pageSizes[] = {5, 10, 25, 50, 100};
    private String pageSizeLabels[] = new String[pageSizes.length];
    private LinearLayout ghostDropdownLayout;
    /**
     * Shared by the search debounce and the delayed focus move. Each
     * removeCallbacksAndMessages(null) call therefore cancels both kinds of pending runnable at
     * once.
     */
    Handler handler = new Handler();
    private RelativeLayout topLayout;


    /**
     * Active only between onStart and onStop for "MASS_UNFOLLOW_BROADCAST", so only an action that
     * finishes while this page is started refreshes it right away.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                MyProgressDialog.showProgress(getBaseActivity().getActivity());
                // The reload waits 600 ms and then runs only if isAdded() still holds at that point. The
                // adapter check skips broadcasts that arrive before the view has been created.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            reloadData();
                        }
                    }
                }, 600);

            }
        }
    };

    /**
     * The type goes into both the field and the arguments bundle. onCreateView reads it from the
     * arguments, so a fragment the system recreates from its arguments keeps its mode. For
     * example, newInstance(7) stores "type" = 7.
     */
    public static FollowListFragment newInstance(int type) {
        FollowListFragment fragment = new FollowListFragment();
        fragment.setListType(type);
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * reloadData is called before super.onResume and uses the adapter built in onCreateView, which
     * the lifecycle runs first. Each return to the foreground reloads, which also covers
     * broadcasts that arrived while the receiver was unregistered.
     */
    @Override
    public void onResume() {
        reloadData();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_follow_list, container, false);
        // Requires an arguments bundle. A fragment created without newInstance has none, and
        // getArguments returns null here.
        listType = getArguments().getInt("type");
        topLayout = (RelativeLayout) rootView.findViewById(R.id.ly_top);
        ghostDropdownLayout = (LinearLayout) rootView.findViewById(R.id.ly_ghost_dropdown);
        pageSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner);

        // 1: unfollowers, 6: friends, 7: ghost followers, 8: ghost followings
        if (listType == 1 || listType == 6 || listType == 7 || listType == 8) {
            massUnfollowButton = (Button) rootView.findViewById(R.id.mass_unfollow);
            massUnfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Types 7 and 8 open the quick-actions list, while types 1 and 6 go straight
                    // to the plain unfollow dialog.
                    if(listType == 7 || listType == 8){
                        showQuickActionsMenu();
                    }else{
                        onMassUnfollowClick();
                    }

                }
            });
            // REBUILD UI
            if(listType == 7 || listType == 8) {
                AppCompatTextView tv_mass = (AppCompatTextView) rootView.findViewById(R.id.tv_mass);
                AppCompatImageView img_fire = (AppCompatImageView) rootView.findViewById(R.id.img_fire);

                tv_mass.setText(R.string.quick_actions);
                img_fire.setImageResource(R.drawable.information_white);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) massUnfollowButton.getLayoutParams();

                // Passing 0 as the anchor removes the left/start alignment, so the button now lays
                // out after the fire icon instead. The start/end rules are added only on API 17
                // and later, where they exist.
                lp.addRule(RelativeLayout.ALIGN_LEFT, 0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    lp.addRule(RelativeLayout.ALIGN_START, 0);
                }
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.img_fire);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    lp.addRule(RelativeLayout.END_OF, R.id.img_fire);
                }

                // The dropdown is made visible only in this branch. selectedPageSize decides
                // separately whether to read the spinner.
                ghostDropdownLayout.setVisibility(View.VISIBLE);

                int labelIndex = 0;
                for (Integer item : pageSizes) {
                    // "%3d" pads each size to width three before the photos string, so 5 becomes "
                    // 5 …", 25 becomes " 25 …" and 100 becomes "100 …". The numbers then line up
                    // in the list.
                    pageSizeLabels[labelIndex++] = String.format(Locale.getDefault(), "%3d %s", item, getString(R.string.photos));
                }
                ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<>(getBaseActivity(),
                        R.layout.spinner_textview_big);
                dropdownAdapter.addAll(pageSizeLabels);
                dropdownAdapter.setDropDownViewResource(R.layout.spinner_textview);
                pageSpinner.setAdapter(dropdownAdapter);
                pageSpinner.setSelected(false);
                // Position 2 is the 25 entry, the same value selectedPageSize falls back to.
                pageSpinner.setSelection(2, true);
                // A new choice reloads the list, and reloadData picks up the selected size through
                // selectedPageSize.
                pageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        MyProgressDialog.showProgress(getBaseActivity().getActivity());
                        reloadData();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // Tapping the icon only shows the refresh-likers explanation. It starts no work.
                img_fire.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        showRefreshInfoDialog();}
                });
            }

        } else {
            unfollowLayout = (RelativeLayout) rootView.findViewById(R.id.rl_unfollow);
            // For the other types the unfollow row is hidden and massUnfollowButton stays
            // unassigned.
            unfollowLayout.setVisibility(View.GONE);

        }

        countText = (TextView) rootView.findViewById(R.id.number_of_items);
        deleteButton = (ImageView) rootView.findViewById(R.id.iv_delete);

        // 3: new unfollowers
        if (listType == 3) {
            // Only type 3 shows the delete button, which asks for confirmation before clearing
            // stored entries.
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteAll();
                }

            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }


        refreshButton = (ImageView) rootView.findViewById(R.id.iv_refresh);
        sortButton = (ImageView) rootView.findViewById(R.id.iv_sorty_by);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ly_nodata);
        emptyText = (TextView) rootView.findViewById(R.id.tv_no_data);

        searchLayout = (RelativeLayout) rootView.findViewById(R.id.ly_search);
        searchEdit = (AppCompatEditText) rootView.findViewById(R.id.et_search);
        searchButton = (ImageView) rootView.findViewById(R.id.iv_search);
        searchCloseButton = (AppCompatImageView) rootView.findViewById(R.id.iv_search_close);

        searchLayout.setVisibility(View.GONE);
        // Text, focus and the adapter query are cleared before the search bar toggles. Opening or
        // closing it therefore reloads the unfiltered list.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                searchEdit.clearFocus();
                adapter.setSearchQuery("");
                searchLayout.setVisibility(searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                reloadData();
            }
        });

        // Unlike the toggle, this button always hides the bar after clearing the query.
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchEdit.setText("");
                searchEdit.clearFocus();
                adapter.setSearchQuery("");
                searchLayout.setVisibility(View.GONE);
                reloadData();
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard whenever the field loses focus, including when the delayed
                // rootView.requestFocus below takes it.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
            }
        });


        searchEdit.addTextChangedListener(new TextWatcher() {
            // lengthBefore holds the text length just before each edit. afterTextChanged uses it
            // to tell a field that was just cleared from one that was already empty.
            int lengthBefore = 0;
            int lengthAfter = 0;

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lengthAfter = charSequence.length();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                lengthBefore = charSequence.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit cancels every pending runnable on the handler. A search therefore runs
                // only after 1000 ms without further typing.
                handler.removeCallbacksAndMessages(null);

                // Example: "ab" trims to 2 and starts nothing, while "abc" searches for "abc" one
                // second later. Deleting the last character of "a" gives lengthBefore 1 and
                // trimmed length 0, so an empty query reloads the full list. The query passed on
                // is the untrimmed text.
                if (editable.toString().trim().length() >= 3 || (lengthBefore > 0 && editable.toString().trim().length() == 0)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // editable is read when the runnable fires, so it carries the text as
                            // it stands at that moment.
                            adapter.setSearchQuery(editable.toString());
                            reloadData();
                        }
                    }, 1000);
                }

                // After two seconds without an edit, focus moves to the root view, which triggers
                // the keyboard-hiding listener. The next keystroke resets that timer through the
                // removal above.
                if (searchEdit.hasFocus()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rootView.requestFocus();
                        }
                    }, 2000);
                }

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key applies the query at once and cancels any pending debounce. Here
                // a trimmed length of 0 qualifies whatever the earlier length was. Returning true
                // consumes the action, while a one- or two-character query returns false and
                // leaves the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handler.removeCallbacksAndMessages(null);

                    if (v.getEditableText().toString().trim().length() >= 3 || v.getEditableText().toString().trim().length() == 0) {
                        if (adapter != null) {
                            adapter.setSearchQuery(v.getEditableText().toString());
                            reloadData();
                        }
                        return true;
                    }

                }

                return false;
            }
        });


        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProgressDialog.showProgress(getBaseActivity().getActivity());
                reloadData();
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the adapter's order and mirrors it in the icon: the reversed order
                // shows the upside icon. No reloadData is called here.
                getAdapter().toggleSortOrder();
                if (getAdapter().getSortOrder() == UserListAdapter.SORT_REVERSED)
                    sortButton.setImageResource(R.drawable.sortbyupside);
                else
                    sortButton.setImageResource(R.drawable.sortby);
            }
        });

        userList = (RecyclerView) rootView.findViewById(R.id.rv_users);
        userList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getBaseActivity());
        userList.setLayoutManager(layoutManager);
        // Every reload path depends on this adapter, so reloadData, the search handlers and the
        // dialogs all need onCreateView to have run first.
        adapter = new UserListAdapter(this);
        userList.setAdapter(adapter);

        if (listType != 6)
            MyProgressDialog.showProgress(getBaseActivity().getActivity());

        ghostDropdownLayout = (LinearLayout) rootView.findViewById(R.id.ly_ghost_dropdown);
        pageSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner);

        return rootView;
    }

    @Override
    public void onStart() {

        super.onStart();
        // Uses the application-wide LocalBroadcastManager, so only in-process broadcasts arrive.
        // It pairs with the unregister call in onStop.
        IntentFilter filter = new IntentFilter("MASS_UNFOLLOW_BROADCAST");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(reloadReceiver, filter);

    }

    @Override
    public void onStop() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(reloadReceiver);
        super.onStop();

    }

    /**
     * onClick dispatches by position, so the order of entries in these arrays must match the
     * branches below. Type 7 builds four entries (positions 0–3) and type 8 builds five (0–4), so
     * position 4 exists only for type 8.
     */
    public void showQuickActionsMenu() {
        final CharSequence dialogItems[];
        if(listType == 7){
            dialogItems = new CharSequence[] {
                    getBaseActivity().getString(R.string.refresh_likers),
                    getBaseActivity().getString(R.string.quick_block),
                    getBaseActivity().getString(R.string.quick_block_unblock),
                    getBaseActivity().getString(R.string.quick_unfollow_friends_inlist)
            };
         } else {
            dialogItems = new CharSequence[] {
                    getBaseActivity().getString(R.string.refresh_likers),
                    getBaseActivity().getString(R.string.quick_block),
                    getBaseActivity().getString(R.string.quick_block_unblock),
                    getBaseActivity().getString(R.string.mass_unfollow),
                    getBaseActivity().getString(R.string.quick_unfollow_unfollowers_inlist)
            };
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
            // The refresh result is not inspected; the reload runs whatever value is reported. It
            // is posted to the UI thread because reloadData touches views.
            private void reloadOnUiThread(Boolean success) {
                getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData();
                    }
                });
            }

            // The raw list from loadMedia goes unchanged to refreshLikers for the current user.
            private void handleUnfollowList(List userIds ){
                UnfollowService.refreshLikers(UserContext.getInstance().getCurrentUser(),
                        userIds, success ->  reloadOnUiThread(success));
            }


            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Position 0 chains three steps: show progress, load media to get user ids, then
                // refresh likers for those ids. The final callback reloads, and reloadData's own
                // callback hides the progress.
                if(item == 0){
                    MyProgressDialog.showProgress(getBaseActivity().getActivity());
                    UnfollowService.loadMedia(UserContext.getInstance().getCurrentUser(), (userIds ) ->  handleUnfollowList(userIds));
                } else if (item == 1){
                    openBlockDialog();
                } else if (item == 2) {
                    openBlockUnblockDialog();
                } else if (item == 3) {
                    onMassUnfollowClick();
                } else if (item == 4) {
                    showMassUnfollowDialog(MassUnfollowDialog.MassUnfollowType.UNFOLLOW_UNFOLLOWERS);
                }
            }
        });
        builder.create();
        builder.show();

    }

    /**
     * Reached from the mass-unfollow button for types 1 and 6, and from menu position 3 for types
     * 7 and 8.
     */
    final void onMassUnfollowClick() {
        showMassUnfollowDialog(MassUnfollowDialog.MassUnfollowType.UNFOLLOW);
    }
    private void showMassUnfollowDialog(MassUnfollowDialog.MassUnfollowType unfollowType){
        // When adapter.getItemCount() is 0, a message is shown instead of the dialog.
        if ( adapter.getItemCount() == 0)
            AppUtils.showMessage(getBaseActivity().getString(R.string.mass_unfollow_nodata), R.drawable.cross_2, getBaseActivity());
        else {
            // The dialog receives the list type and the current item count, and initViews must run
            // before show.
            MassUnfollowDialog unfollowDialog = new MassUnfollowDialog(getBaseActivity(), listType, adapter.getItemCount(), unfollowType);
            unfollowDialog.initViews();
            unfollowDialog.show();
        }
    }
    final void openBlockDialog(){
        // Same empty-list guard as the unfollow dialog, but it shows the block message and opens
        // the dialog in BLOCK mode.
        if (adapter.getItemCount() == 0) {
            AppUtils.showMessage(getString(R.string.block_list_empty), R.drawable.cross_2, getBaseActivity());
        } else {
            MassUnfollowDialog massBlockDialog = new MassUnfollowDialog(getBaseActivity(), listType, adapter.getItemCount(), MassUnfollowDialog.MassUnfollowType.BLOCK);
            massBlockDialog.initViews();
            massBlockDialog.show();

        }

    }

    /**
     * The dialog has only an OK button, which dismisses it. Nothing else happens.
     */
    private void showRefreshInfoDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getBaseActivity());
        builder.setMessage(R.string.refresh_likers_info)
               .setPositiveButton(R.string.ok, dialogClickListener)
               .show();
    }
    final void openBlockUnblockDialog() {
        // Same guard and message as openBlockDialog, but the dialog runs in BLOCK_UNBLOCK mode.
        if (adapter.getItemCount() == 0) {
            AppUtils.showMessage(getString(R.string.block_list_empty), R.drawable.cross_2, getBaseActivity());
        } else {
            MassUnfollowDialog massBlockUnblockDialog = new MassUnfollowDialog(getBaseActivity(), listType, adapter.getItemCount(), MassUnfollowDialog.MassUnfollowType.BLOCK_UNBLOCK);
            massBlockUnblockDialog.initViews();
            massBlockUnblockDialog.show();
        }
    }

    private void confirmDeleteAll() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button does any work. Cancel falls through the switch, and the
                // dialog closes with the stored list untouched.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MyProgressDialog.showProgress(getBaseActivity().getActivity());
                        // deleteAll runs off the main thread. Hiding the progress dialog and the
                        // reload are posted back to the UI thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the stored unfollowers only for the user held by
                                // UserContext.
                                App.getInstance().getDatabase().cachedUserDao().clearUnfollowers(UserContext.getInstance().getCurrentUser());
                                getBaseActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyProgressDialog.hideProgress(getBaseActivity().getActivity());
                                        reloadData();
                                    }
                                });
                            }
                        });
                        thread.start();
                        break;
                }
            }
        };
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getBaseActivity());
        builder.setMessage(R.string.delete_all_new_unfollowers)
               .setPositiveButton(R.string.yes, dialogClickListener)
               .setNegativeButton(R.string.cancel, dialogClickListener)
               .show();
    }

    /**
     * Used by the sort button's handler to flip the order and read back the current order.
     */
    public UserListAdapter getAdapter() {
        return adapter;
    }

    /**
     * The page size is set on the adapter before loadData, so the load uses the size currently
     * selected. Progress shown here is hidden in the load callback.
     */
    public void reloadData() {
        MyProgressDialog.showProgress(getBaseActivity().getActivity());
        adapter.setPageSize(selectedPageSize());
        adapter.loadData(new DataLoadedCallback() {
            @Override
            public void onDataLoaded() {
                // The load callback may come from a worker thread, so view updates are posted to
                // the UI thread. They are dropped if the page has lost its activity or isAdded()
                // no longer holds.
                BaseActivity activity = getBaseActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            MyProgressDialog.hideProgress(getBaseActivity().getActivity());
                            adapter.notifyDataSetChanged();
                            updateCountText(adapter.getItemCount());

                            // Empty-state choice: count 0 with the search bar open gives
                            // no_data_search_newunfollowers for type 3 and no_data_search for
                            // other types. Count 0 with the bar closed gives no_data. Any count
                            // above 0 hides the layout.
                            if (adapter.getItemCount() == 0) {
                                emptyLayout.setVisibility(View.VISIBLE);
                                if (searchLayout.getVisibility() == View.VISIBLE) {
                                    if (listType == 3)
                                        emptyText.setText(R.string.no_data_search_newunfollowers);
                                    else
                                        emptyText.setText(R.string.no_data_search);
                                } else
                                    emptyText.setText(R.string.no_data);
                            } else
                                emptyLayout.setVisibility(View.GONE);
                        }

                    }
                });

            }
        });
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * Chooses a count string by list type and fills in the number, so for example type 2 with 12
     * items uses number_of_fans with 12. Types without a branch, such as 5, leave the previous
     * text.
     */
    public void updateCountText(int count) {

        if (this.listType == 1) {
            countText.setText(getString(R.string.number_of_unfollowers, count));

        } else if (this.listType == 3) {
            countText.setText(getString(R.string.number_of_newunfollowers, count));

        } else if (this.listType == 4) {
            countText.setText(getString(R.string.number_of_whitelist, count));

        } else if (this.listType == 2) {
            countText.setText(getString(R.string.number_of_fans, count));

        } else if (this.listType == 6) {
            countText.setText(getString(R.string.number_of_friends, count));
        } else if (this.listType == 7) {
            countText.setText(getString(R.string.number_of_ghost_followers, count));

        } else if (this.listType == 8) {
            countText.setText(getString(R.string.number_of_ghost_followings, count));
        }
    }
    /**
     * Example: with the spinner visible and position 3 selected, the size is pageSizes[3] = 50. If
     * the spinner's own visibility flag is not VISIBLE, or nothing is selected (INVALID_POSITION),
     * the size stays 25.
     */
    private int selectedPageSize(){
        int pageSize = 25;

        if (pageSpinner.getVisibility() == View.VISIBLE) {
            int position = pageSpinner.getSelectedItemPosition();
            if (position != AdapterView.INVALID_POSITION) {
                pageSize = pageSizes[position];
            }
        }
        return pageSize;
    }

    /**
     * Implemented inline in reloadData and passed to the adapter's loadData. That implementation
     * posts its view work to the UI thread instead of assuming which thread calls it.
     */
    public interface DataLoadedCallback {
        void onDataLoaded();
    }
}
