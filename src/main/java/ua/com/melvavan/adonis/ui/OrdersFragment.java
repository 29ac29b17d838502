/*
 * Shows the user's processing and active orders, opens one read-only in OrderActivity, starts a
 * new order, refreshes by swipe, and cancels active orders. The adapter keeps a filtered and
 * sorted copy of the stored orders and rebuilds it from Order.getAll() on every
 * notifyDataSetChanged. The RestClient callbacks for orders update, order creation and logout
 * change or reflect the shared order data and then call that rebuild. An unauthorized update marks
 * the profile as signed out and clears the stored orders.
 */
package ua.com.melvavan.adonis.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.net.RestClient;

public class OrdersFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        RestClient.OrdersUpdatingListener,
        RestClient.OrderCreatingListener,
        AdapterView.OnItemClickListener,
        RestClient.LogoutListener {

    private OrdersAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null root drops the layout parameters of the XML root, hence the lint
        // suppression.
        return inflater.inflate(R.layout.orders_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment registers itself on view creation, once, and keeps listening while its page
        // is off screen; MainActivity removes it when it is destroyed.
        RestClient.getInstance().addOrdersUpdatingListener(this);
        RestClient.getInstance().addOrderCreatingListener(this);
        RestClient.getInstance().addLogoutListener(this);

        ListView mainList = (ListView) view.findViewById(R.id.orders_list);

        final View listHeader = getActivity()
                .getLayoutInflater().inflate(R.layout.orders_list_header, null, false);
        // The header is added as not selectable, and it shifts every item position by one.
        mainList.addHeaderView(listHeader, null, false);

        View listFooter = getActivity()
                .getLayoutInflater().inflate(R.layout.orders_list_footer, null, false);
        mainList.addFooterView(listFooter, null, false);

        // The adapter gets a new ArrayList, so filtering and sorting change only that copy and
        // never the list held by Order.
        adapter = new OrdersAdapter(getActivity(), R.layout.orders_list_item,
                R.id.order_description, new ArrayList<Order>(Order.getAll()));

        mainList.setAdapter(adapter);
        mainList.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        view.findViewById(R.id.create_order_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New orders may only be started when signed in; the activity opens in edit mode.
                if (Profile.getInstance().isSignedIn()) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("info_mode", false);


                    intent.putExtras(bundle);

                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "Чтобы записаться на приём, " +
                            "необходимо сначала зарегистрироваться", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        Date updateDate = Order.getOrdersUpdateDate();

        // Refresh is throttled: a request is sent only when signed in and when the last update is
        // unknown or at least 30000 ms old. For example, if the last update was 12 s ago, nothing
        // is sent and the spinner stops at once.
        if (Profile.getInstance().isSignedIn() && (updateDate == null || System.currentTimeMillis()
                - updateDate.getTime() >= 30000L)) {
            RestClient.getInstance().updateOrders();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onOrdersUpdatingResponse(boolean isSuccessful, int... errorCodes) {
        // A failed response is expected to carry at least one error code, since errorCodes[0] is
        // read without checking the length.
        if (!isSuccessful && errorCodes[0] == RestClient.ErrorsCodes.UNAUTHORIZED_REQUEST) {
            Order.clearAll();
            Profile profile = Profile.getInstance();
            profile.setSignedIn(false);

            profile.save();
        }

        // These callbacks can arrive before onViewCreated has created the adapter and the refresh
        // layout, hence the null checks.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onOrderCreatingResponse(boolean isSuccessful, int... errorCodes) {
        if (isSuccessful) {
            FlurryAgent.logEvent(AppPreferences.STAT_ORDER_CREATED_KEY);

            // Send hit to Google Analytics
            App.getTracker().send(
                    new HitBuilders.EventBuilder()
                    .setCategory(AppPreferences.STAT_USER_ACTIONS_CATEGORY_KEY)
                    .setAction(AppPreferences.STAT_ORDER_CREATED_KEY)
                    .build()
            );

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLogoutResponse(boolean isSuccessful, int... errorCodes) {
        if (isSuccessful) {
            Order.clearAll();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the order read-only; OrderActivity looks the order up again by id.
        Intent intent = new Intent(getActivity(), OrderActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("info_mode", true);

        // position is shifted by the list header
        bundle.putInt("order_id", adapter.getItem(position - 1).getId());

        intent.putExtras(bundle);

        startActivity(intent);
    }

    private class OrdersAdapter extends ArrayAdapter<Order> {

        /**
         * Rebuilds always start from this reference taken at construction, so later calls to
         * Order.getAll() are not reread.
         */
        private final ArrayList<Order> allOrders = Order.getAll();

        private ArrayList<Order> displayedOrders;

        public OrdersAdapter(Context context, int layoutResource, int textViewResourceId,
                             ArrayList<Order> orders) {
            super(context, layoutResource, textViewResourceId, orders);

            // The same list is handed to ArrayAdapter, so the in-place filtering and sorting are
            // exactly what getItem and getCount see.
            displayedOrders = orders;
            filterDisplayedOrders();
            sort();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because a text view id is given, super.getView writes the order's toString into that
            // view; this method then fills in the date and status.
            final View view = super.getView(position, convertView, parent);

            final Order order = getItem(position);
            Date date = order.getReceptionDate();
            ((TextView) view.findViewById(R.id.reception_date_field)).setText(DateFormat
                    .getLongDateFormat(getActivity()).format(date) + ", " + DateFormat
                    .getTimeFormat(getActivity()).format(date));
            ((TextView) view.findViewById(R.id.order_status)).setText(order.statusToString());

            View cancelButton = view.findViewById(R.id.order_cancel_button);
            // Only active orders can be cancelled. The button is hidden with INVISIBLE rather
            // than GONE, so recycled rows keep the same layout.
            if (order.getStatus() == Order.Status.ACTIVE) {
                cancelButton.setVisibility(View.VISIBLE);

                // A new listener is set on each bind because rows are recycled and must cancel the
                // order now shown, not an earlier one.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCancelDialog(order);
                    }
                });
            } else {
                cancelButton.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuild, filter and sort all happen before super.notifyDataSetChanged, so the list
            // redraws from the final order.
            displayedOrders.clear();
            displayedOrders.addAll(allOrders);
            filterDisplayedOrders();
            sort();
            super.notifyDataSetChanged();
        }

        // Keeps only processing and active orders
        private void filterDisplayedOrders() {
            for (int index = 0; index < displayedOrders.size(); index++) {
                int orderStatus = displayedOrders.get(index).getStatus();
                if (orderStatus != Order.Status.PROCESSING
                        && orderStatus != Order.Status.ACTIVE) {
                    displayedOrders.remove(displayedOrders.get(index));
                    // After a removal, the next element shifts into the same slot, so the index
                    // steps back to check it. For example, with [done, done, active], both done
                    // entries are removed and the active one is kept.
                    index--;
                }
            }
        }

        private void sort() {
            Collections.sort(displayedOrders, orderComparator);
        }

        private Comparator<Order> orderComparator = new Comparator<Order>() {
            @Override
            public int compare(Order o1, Order o2) {
                int firstOrderStatus = o1.getStatus();
                int secondOrderStatus = o2.getStatus();
                int result;
                if (firstOrderStatus != secondOrderStatus) {
                    // Orders with a lower numeric status come first; orders with the same status
                    // are sorted by earlier reception date.
                    result = firstOrderStatus < secondOrderStatus ? -1 : 1;
                } else {
                    long firstTime = o1.getReceptionDate().getTime();
                    long secondTime = o2.getReceptionDate().getTime();
                    // Comparing explicitly, rather than subtracting the two longs and casting,
                    // avoids overflow and truncation of the sign.
                    result = firstTime < secondTime ? -1 : (firstTime == secondTime ? 0 : 1);
                }

                return result;
            }
        };

        private void showCancelDialog(final Order order) {
            new MaterialDialog.Builder(getActivity())
                    .title(getResources().getString(R.string.order_cancel_title))
                    .content(getResources().getString(R.string.order_cancel_question))
                    .positiveText(getResources().getString(R.string.yes_button))
                    .negativeText(getResources().getString(R.string.no_button))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Only the request is sent here; the displayed list is not changed by
                            // this call.
                            RestClient.getInstance().cancelOrder(order.getId());
                        }
                    })
                    .show();
        }
    }
}
