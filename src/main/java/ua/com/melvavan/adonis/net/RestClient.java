/*
 * Sends the app's REST calls through one shared Volley request queue and reports each outcome to
 * listeners registered per operation. Callers add a listener and then call a request method. That
 * method builds a JSON request with the session id from the shared Profile appended as a sid query
 * parameter. Its callbacks update the Profile or saved Orders and then notify that operation's
 * listener list. Sign-in needs two calls in order: authorize stores a first sid, then verify sends
 * it with the code, stores the returned sid and marks the profile signed in. Every other request
 * method does nothing until that flag is set.
 */
package ua.com.melvavan.adonis.net;

import android.os.Build;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.melvavan.adonis.BuildConfig;
import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;
import ua.com.melvavan.adonis.app.AppPreferences;
import ua.com.melvavan.adonis.data.Clinic;
import ua.com.melvavan.adonis.data.Doctor;
import ua.com.melvavan.adonis.data.Order;
import ua.com.melvavan.adonis.data.Profile;
import ua.com.melvavan.adonis.data.Speciality;

/**
 * Communication with server
 *
 */
public class RestClient {
    /**
     * Endpoint roots. Each request method appends the sid query to them, and the order methods
     * also insert an order id and a slash before it.
     */
    private static final String AUTHORIZATION_URL = "https://api.medclinic.example/api/v1/auth/",
            VERIFICATION_URL = "https://api.medclinic.example/api/v1/verify/",
            LOGOUT_URL = "https://api.medclinic.example/api/v1/logout/",
            PROFILE_URL = "https://api.medclinic.example/api/v1/profile/",
            ORDER_URL = "https://api.medclinic.example/api/v1/order/";
    /**
     * The push-token endpoint, used by sendPushToken.
     */
    public static final String PUSH_TOKEN_URL = "https://api.medclinic.example/api/v1/token/";

    /**
     * NULL is the text that org.json's getString returns for a JSON null, and jsonToOrder compares
     * against it. SID_PREFIX starts the only query parameter on every authenticated URL.
     */
    private static final String NULL = "null",
            SID_PREFIX = "?sid=";

    /**
     * Built once at class load from the device serial, and sent as the device name during
     * authorization.
     */
    private static final String DEVICE_NAME = "SN:" + Build.SERIAL; // Serial

    /**
     * Sent as the device os field in the authorization body.
     */
    private static final int OS_ANDROID = 2;

    /**
     * The three statics are built in the static block below. The constructor uses none of them, so
     * creating INSTANCE before QUEUE exists is fine.
     */
    private static final RestClient INSTANCE;
    private static final RetryPolicy RETRY_POLICY; // Long timeout, no retries
    private static final RequestQueue QUEUE;

    static {
        INSTANCE = new RestClient();
        // A 180000 ms socket timeout is 180 s per request. With 0 retries the backoff multiplier
        // of 1 never comes into play.
        RETRY_POLICY = new DefaultRetryPolicy(180000, 0, 1f);
        // The queue is created from App.get() at class load, so that call must already return a
        // usable context the first time RestClient is touched.
        QUEUE = Volley.newRequestQueue(App.get(), new OkHttpStack()); // Using Volley with OkHttp
    }

    /**
     * One list per operation. notifyListeners picks the callback to invoke by comparing the list
     * reference against these fields, so each field must keep its own list instance.
     */
    private ArrayList<AuthorizationListener> authorizationListeners;
    private ArrayList<VerificationListener> verificationListeners;
    private ArrayList<LogoutListener> logoutListeners;
    private ArrayList<ProfileUpdatingListener> profileUpdatingListeners;
    private ArrayList<ProfileUploadingListener> profileUploadingListeners;
    private ArrayList<OrdersUpdatingListener> ordersUpdatingListeners;
    private ArrayList<OrderCreatingListener> orderCreatingListeners;

    /**
     * The shared profile whose sid, signed-in flag and fields every request reads when it is built
     * and every response may rewrite.
     */
    private Profile profile;

    /**
     * Each add method only appends, and duplicates are skipped through addOnce. Pair each add with
     * removeListener when the screen is destroyed.
     */
    public void addAuthorizationListener(AuthorizationListener listener) {
        addOnce(authorizationListeners, listener);
    }

    public void addVerificationListener(VerificationListener listener) {
        addOnce(verificationListeners, listener);
    }

    public void addLogoutListener(LogoutListener listener) {
        addOnce(logoutListeners, listener);
    }

    public void addProfileUpdatingListener(ProfileUpdatingListener listener) {
        addOnce(profileUpdatingListeners, listener);
    }

    public void addProfileUploadingListener(ProfileUploadingListener listener) {
        addOnce(profileUploadingListeners, listener);
    }

    public void addOrdersUpdatingListener(OrdersUpdatingListener listener) {
        addOnce(ordersUpdatingListeners, listener);
    }

    public void addOrderCreatingListener(OrderCreatingListener listener) {
        addOnce(orderCreatingListeners, listener);
    }

    /**
     * A screen that registers again, when its view is rebuilt, stays in the list once.
     */
    private static <T> void addOnce(ArrayList<T> listeners, T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener from every list that it was added to, for a screen that is destroyed.
     */
    public void removeListener(Object listener) {
        // ArrayList.remove(Object) is a no-op on lists that never held the listener, so passing
        // one object to all seven lists is harmless.
        authorizationListeners.remove(listener);
        verificationListeners.remove(listener);
        logoutListeners.remove(listener);
        profileUpdatingListeners.remove(listener);
        profileUploadingListeners.remove(listener);
        ordersUpdatingListeners.remove(listener);
        orderCreatingListeners.remove(listener);
    }


    private RestClient() {
        authorizationListeners = new ArrayList<>();
        verificationListeners = new ArrayList<>();
        logoutListeners = new ArrayList<>();
        profileUpdatingListeners = new ArrayList<>();
        profileUploadingListeners = new ArrayList<>();
        ordersUpdatingListeners = new ArrayList<>();
        orderCreatingListeners = new ArrayList<>();

        // The Profile reference is taken once here, and every request reads the session from this
        // same object.
        profile = Profile.getInstance();
    }

    /**
     * The single instance is created in the static block, so this call never returns null.
     */
    public static RestClient getInstance() {
        return INSTANCE;
    }

    /**
     * First sign-in step. It sends the phone number and a device description, and on success only
     * stores the sid the server returns. The profile is not yet marked signed in.
     */
    public void authorize(String phoneNumber) {
        final JSONObject rootJson = new JSONObject(), deviceJson = new JSONObject();

        try {
            rootJson.put(JsonKeys.PHONE, phoneNumber);
            deviceJson.put(JsonKeys.DEVICE_MODEL, Build.MANUFACTURER + " " + Build.MODEL);
            deviceJson.put(JsonKeys.DEVICE_NAME, DEVICE_NAME);
            deviceJson.put(JsonKeys.DEVICE_OS, OS_ANDROID);
            // The device fields go in a nested object. That is why JsonKeys can reuse "name" for
            // both the device name and the profile name.
            rootJson.put(JsonKeys.DEVICE, deviceJson);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        System.out.println(AUTHORIZATION_URL);
        System.out.println(rootJson);
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, AUTHORIZATION_URL, rootJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (BuildConfig.DEBUG) {
                        System.out.println(response.toString());
                    }
                    // A response without a sid string throws here. The catch then reports
                    // BAD_RESPONSE to listeners, but it shows no toast.
                    profile.setSid(response.getString(JsonKeys.SID));
                    notifyListeners(authorizationListeners, true);
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    notifyListeners(authorizationListeners, false, ErrorsCodes.BAD_RESPONSE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are reduced to one code, given to listeners, then
                // shown and tracked through reportAnError.
                int errorCode = getErrorCode(error);
                notifyListeners(authorizationListeners, false, errorCode);
                reportAnError(errorCode);
            }
        });

        // Every request in this class uses the same retry policy, so none of them is resent
        // automatically.
        request.setRetryPolicy(RETRY_POLICY);
        QUEUE.add(request);
    }

    /**
     * Second sign-in step. The sid stored by authorize goes in the URL, so authorize must have
     * succeeded first.
     */
    public void verify(String code) {
        final JSONObject json = new JSONObject();

        try {
            json.put(JsonKeys.CODE, code);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        if (BuildConfig.DEBUG) {
            System.out.println(VERIFICATION_URL + SID_PREFIX + profile.getSid());
            System.out.println(json.toString());
        }
        // The URL is built from the current sid at this moment. A later sid change does not affect
        // this request.
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, VERIFICATION_URL + SID_PREFIX + profile.getSid(), json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (BuildConfig.DEBUG) {
                        System.out.println(response.toString());
                    }
                    // The server issues a new sid on verification, which replaces the one from
                    // authorize.
                    profile.setSid(response.getString(JsonKeys.SID));
                    profile.setSignedIn(true);
                    // The signed-in flag is set before this call. sendPushToken sends nothing
                    // while the profile is not signed in.
                    GcmManager.getInstance().updateToken();
                    notifyListeners(verificationListeners, true);
                } catch (JSONException exc) {
                    exc.printStackTrace();
                    notifyListeners(verificationListeners, false, ErrorsCodes.BAD_RESPONSE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorCode = getErrorCode(error);
                notifyListeners(verificationListeners, false, errorCode);
                reportAnError(errorCode);
            }
        });

        request.setRetryPolicy(RETRY_POLICY);
        QUEUE.add(request);
    }

    /**
     * Sends a GET with the current sid and only reports the result. It changes neither the sid nor
     * the signed-in flag itself.
     */
    public void logout() {
        if (profile.isSignedIn()) {
            final String url = LOGOUT_URL + SID_PREFIX + profile.getSid();
            if (BuildConfig.DEBUG) {
                System.out.println(url);
            }
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response.toString());
                    // A null body from the server would throw on the line above before listeners
                    // are notified.
                    notifyListeners(logoutListeners, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int errorCode = getErrorCode(error);
                    notifyListeners(logoutListeners, false, errorCode);
                    reportAnError(errorCode);
                }
            });

            request.setRetryPolicy(RETRY_POLICY);
            QUEUE.add(request);
        }
    }

    /**
     * Pulls the profile from the server into Profile and saves it. Calls made less than 30 s after
     * the last successful update return without a request and without notifying anyone.
     */
    public void updateProfile() {
        if (profile.isSignedIn()) {
            final Date updateDate = profile.getUpdateDate();

            // The limit is 30000 ms. For example, an update stored 20000 ms ago is skipped, while
            // one 30000 ms or more ago is refetched. A null date means the profile was never
            // updated, so the fetch always runs.
            if (updateDate == null || System.currentTimeMillis() - updateDate.getTime() >= 30000L) { // Check update time limit
                if (BuildConfig.DEBUG) {
                    System.out.println(PROFILE_URL + SID_PREFIX + profile.getSid());
                }
                final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, PROFILE_URL + SID_PREFIX + profile.getSid(), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (BuildConfig.DEBUG) {
                            System.out.println(response.toString());
                        }
                        try {
                            // Profile fields sit under "data", while the refreshed sid sits at the
                            // top level of the response.
                            final JSONObject dataJson = response.getJSONObject(JsonKeys.DATA);

                            profile.setPhone(dataJson.getString(JsonKeys.PHONE));
                            profile.setName(dataJson.getString(JsonKeys.NAME));
                            profile.setDiscount(dataJson.getString(JsonKeys.DISCOUNT));
                            profile.setGender(dataJson.getInt(JsonKeys.GENDER));
                            // The server sends seconds and Profile stores milliseconds, so 90
                            // becomes 90000.
                            profile.setBirthdate(dataJson.getLong(JsonKeys.BIRTHDATE) * 1000);
                            profile.setSmsNotifications(dataJson.getBoolean(JsonKeys.SMS_NOTIFICATIONS));
                            profile.setPromotionsNotifications(dataJson.getBoolean(JsonKeys.PROMOTIONS_NOTIFICATIONS));
                            profile.setNewsNotifications(dataJson.getBoolean(JsonKeys.NEWS_NOTIFICATIONS));
                            profile.setOrdersNotifications(dataJson.getBoolean(JsonKeys.ORDERS_NOTIFICATIONS));
                            // The fields above are set one by one. If a later getter throws, the
                            // earlier ones stay changed in memory but save() is not reached.
                            profile.setSid(response.getString(JsonKeys.SID));
                            profile.setSignedIn(true);
                            // Only a fully parsed response moves the update date forward, so a
                            // failed parse leaves the 30 s limit open.
                            profile.setUpdateDate(new Date(System.currentTimeMillis()));
                            profile.save();
                            notifyListeners(profileUpdatingListeners, true);
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                            notifyListeners(profileUpdatingListeners, false, ErrorsCodes.BAD_RESPONSE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final int errorCode = getErrorCode(error);

                        // A 401 clears the signed-in flag and persists it. After that every
                        // guarded method in this class is a no-op until verify succeeds again.
                        if (errorCode == ErrorsCodes.UNAUTHORIZED_REQUEST) {
                            profile.setSignedIn(false);
                            profile.save();
                        }
                        notifyListeners(profileUpdatingListeners, false, errorCode);
                        reportAnError(errorCode);
                    }
                });

                request.setRetryPolicy(RETRY_POLICY);
                QUEUE.add(request);
            }

        }
    }

    /**
     * Sends the locally edited profile fields. The response body is ignored, and save() runs only
     * after the server accepts the upload.
     */
    public void uploadProfile() {
        if (profile.isSignedIn()) {
            final JSONObject json = new JSONObject();

            try {
                json.put(JsonKeys.NAME, profile.getName());
                json.put(JsonKeys.GENDER, profile.getGender());
                // Milliseconds are turned into whole seconds by integer division, so 90999 becomes
                // 90.
                json.put(JsonKeys.BIRTHDATE, profile.getBirthdate() / 1000);
                json.put(JsonKeys.SMS_NOTIFICATIONS, profile.isSmsNotifications());
                json.put(JsonKeys.ORDERS_NOTIFICATIONS, profile.isOrdersNotifications());
                json.put(JsonKeys.NEWS_NOTIFICATIONS, profile.isNewsNotifications());
                json.put(JsonKeys.PROMOTIONS_NOTIFICATIONS, profile.isPromotionsNotifications());
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            if (BuildConfig.DEBUG) {
                System.out.println(PROFILE_URL + SID_PREFIX + profile.getSid());
            }
            System.out.println(json);
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, PROFILE_URL + SID_PREFIX + profile.getSid(), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Saving after success means a failed upload leaves the edits in memory but
                    // unsaved.
                    profile.save();
                    notifyListeners(profileUploadingListeners, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int errorCode = getErrorCode(error);
                    notifyListeners(profileUploadingListeners, false, errorCode);
                    reportAnError(errorCode);
                }
            });

            request.setRetryPolicy(RETRY_POLICY);
            QUEUE.add(request);
        }
    }

    /**
     * Every argument may be null. A null argument is left out of the request body rather than sent
     * as a JSON null.
     */
    public void createOrder(Doctor doctor, Speciality speciality, Clinic clinic, String illnessDescription, Date receptionDate) {
        if (profile.isSignedIn()) {
            final JSONObject json, infoJson;

            json = new JSONObject();
            infoJson = new JSONObject();
            try {
                // Only ids are sent for the doctor, speciality and clinic, not the whole objects.
                if (doctor != null) {
                    infoJson.put(JsonKeys.DOCTOR, doctor.getId());
                }
                if (speciality != null) {
                    infoJson.put(JsonKeys.SPECIALITY, speciality.getId());
                }
                if (clinic != null) {
                    infoJson.put(JsonKeys.CLINIC, clinic.getId());
                }
                if (illnessDescription != null) {
                    infoJson.put(JsonKeys.ILLNESS_DESCRIPTION, illnessDescription);
                }
                // The info object is always sent, even when all four of its fields were null and
                // it is empty.
                json.put(JsonKeys.ORDER_INFO, infoJson);
                if (receptionDate != null) {
                    // Converted to seconds with integer division, so 1999 ms becomes 1.
                    json.put(JsonKeys.RECEPTION_DATE, receptionDate.getTime() / 1000);
                }
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            if (BuildConfig.DEBUG) {
                System.out.println(ORDER_URL + SID_PREFIX + profile.getSid());
            }
            System.out.println(json);
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ORDER_URL + SID_PREFIX + profile.getSid(), json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        System.out.println(response);
                        // The server answers with the created order in the same shape that
                        // jsonToOrder reads, and it is saved locally before listeners hear of
                        // success.
                        final Order order = jsonToOrder(response);

                        order.save();
                        notifyListeners(orderCreatingListeners, true);
                    } catch (JSONException exc) {
                        exc.printStackTrace();
                        notifyListeners(orderCreatingListeners, false, ErrorsCodes.BAD_RESPONSE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int errorCode = getErrorCode(error);
                    notifyListeners(orderCreatingListeners, false, errorCode);
                    reportAnError(errorCode);
                }
            });

            request.setRetryPolicy(RETRY_POLICY);
            QUEUE.add(request);
        }
    }

    /**
     * Fetches all orders, under the same 30 s limit as updateProfile but with its own stored date
     * from Order.
     */
    public void updateOrders() {
        if (profile.isSignedIn()) {
            final Date updateDate = Order.getOrdersUpdateDate();

            // A null date means the orders have never been fetched, so the request always runs.
            // Otherwise 30000 ms must have passed since the last successful fetch.
            if (updateDate == null || System.currentTimeMillis() - updateDate.getTime() >= 30000L) { // Check update time limit
                final String url = ORDER_URL + SID_PREFIX + profile.getSid();

                if (BuildConfig.DEBUG) {
                    System.out.println(url);
                }
                final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            System.out.println(response);
                            // The list key is written inline here rather than taken from JsonKeys.
                            final JSONArray jsons = response.getJSONArray("items");
                            final int jsonsLength = jsons.length();

                            for (int i = 0; i < jsonsLength; i++) {
                                final JSONObject json = jsons.getJSONObject(i);
                                final Order order = jsonToOrder(json);

                                // Each order is saved as soon as it is parsed. A parse failure
                                // partway through keeps the earlier saves, skips the date update
                                // and reports BAD_RESPONSE.
                                order.save();
                            }
                            // The date is set only after the whole array has been parsed.
                            Order.setOrdersUpdateDate(new Date(System.currentTimeMillis()));
                            notifyListeners(ordersUpdatingListeners, true);
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                            notifyListeners(ordersUpdatingListeners, false, ErrorsCodes.BAD_RESPONSE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int errorCode = getErrorCode(error);
                        notifyListeners(ordersUpdatingListeners, false, errorCode);
                        reportAnError(errorCode);
                    }
                });

                request.setRetryPolicy(RETRY_POLICY);
                QUEUE.add(request);
            }
        }
    }

    /**
     * Refreshes one order by id. For id 42 the URL is the order path, then 42/, then the sid
     * query. It reports to the same listeners as updateOrders and does not touch the 30 s limit
     * date.
     */
    public void updateOrder(final int id) {
        if (profile.isSignedIn()) {
            final String url = ORDER_URL + id + "/" + SID_PREFIX + profile.getSid();

            if (BuildConfig.DEBUG) {
                System.out.println(url);
            }
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        System.out.println(response);
                        final Order order = jsonToOrder(response);

                        order.save();
                        notifyListeners(ordersUpdatingListeners, true);
                    } catch (JSONException exc) {
                        exc.printStackTrace();
                        notifyListeners(ordersUpdatingListeners, false, ErrorsCodes.BAD_RESPONSE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int errorCode = getErrorCode(error);
                    notifyListeners(ordersUpdatingListeners, false, errorCode);
                    reportAnError(errorCode);
                }
            });

            request.setRetryPolicy(RETRY_POLICY);
            QUEUE.add(request);
        }
    }

    /**
     * DELETE on the order's own URL. Success marks the order CANCELED locally without reading the
     * response body.
     */
    public void cancelOrder(final int id) {
        if (profile.isSignedIn()) {
            final String url = ORDER_URL + id + "/" + SID_PREFIX + profile.getSid();

            if (BuildConfig.DEBUG) {
                System.out.println(url);
            }
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    System.out.println(response);
                    // The local order is built from the id captured by the final parameter,
                    // because the response may not describe it.
                    final Order order = Order.newInstance(id);

                    order.setStatus(Order.Status.CANCELED);
                    order.save();
                    // The cancellation is logged to both Flurry and Google Analytics under the
                    // same key.
                    FlurryAgent.logEvent(AppPreferences.STAT_ORDER_CANCELED_KEY);
                    App.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory(AppPreferences.STAT_USER_ACTIONS_CATEGORY_KEY)
                            .setAction(AppPreferences.STAT_ORDER_CANCELED_KEY)
                            .build());
                    // Cancellation reuses the orders-updating listeners, so screens showing orders
                    // refresh their lists.
                    notifyListeners(ordersUpdatingListeners, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    int errorCode = getErrorCode(error);
                    notifyListeners(ordersUpdatingListeners, false, errorCode);
                    reportAnError(errorCode);
                }
            });

            request.setRetryPolicy(RETRY_POLICY);
            QUEUE.add(request);
        }
    }

    /**
     * Registers a push token with the server. It has no listener list. On success the token is
     * remembered in AppPreferences.
     */
    public void sendPushToken(final String token) {
        if (profile.isSignedIn()) {
            final JSONObject json = new JSONObject();

            try {
                json.put(JsonKeys.TOKEN, token);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }

            final String url = PUSH_TOKEN_URL + SID_PREFIX + profile.getSid();

            if (BuildConfig.DEBUG) {
                System.out.println(url);
                System.out.println(json.toString());
            }
            final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (BuildConfig.DEBUG) {
                        System.out.println("Token sending completed: " + token);
                    }
                    // The token is stored only after the server accepts it. A failed send leaves
                    // the previously stored token as it was.
                    AppPreferences.getInstance().putServerToken(token);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure is only printed through getErrorCode. No listener, toast or
                    // analytics event follows.
                    getErrorCode(error);
                }
            });

            request.setRetryPolicy(RETRY_POLICY);
            QUEUE.add(request);
        }
    }


    /**
     * Calls each listener in the given list with the result. errorCodes is empty on success and
     * holds one code on failure in every call made by this class.
     */
    private void notifyListeners(ArrayList listeners, boolean isSuccessful, int... errorCodes) {
        for (int i = 0; i < listeners.size(); i++) {
            final Object listener = listeners.get(i);

            // Null entries are dropped as they are found.
            if (listener != null) {
                // The branch is chosen by reference identity with the fields, so a list that is
                // not one of these seven fields notifies no one.
                if (listeners == authorizationListeners) {
                    ((AuthorizationListener) listener).onAuthorizationResponse(isSuccessful, errorCodes);
                } else if (listeners == verificationListeners) {
                    ((VerificationListener) listener).onVerificationResponse(isSuccessful, errorCodes);
                } else if (listeners == logoutListeners) {
                    ((LogoutListener) listener).onLogoutResponse(isSuccessful, errorCodes);
                } else if (listeners == profileUpdatingListeners) {
                    ((ProfileUpdatingListener) listener).onProfileUpdatingResponse(isSuccessful, errorCodes);
                } else if (listeners == profileUploadingListeners) {
                    ((ProfileUploadingListener) listener).onProfileUploadingResponse(isSuccessful, errorCodes);
                } else if (listeners == ordersUpdatingListeners) {
                    ((OrdersUpdatingListener) listener).onOrdersUpdatingResponse(isSuccessful, errorCodes);
                } else if (listeners == orderCreatingListeners) {
                    ((OrderCreatingListener) listener).onOrderCreatingResponse(isSuccessful, errorCodes);
                }
            } else {
                // Decrementing i after the removal makes the next pass read the element that slid
                // into this index. For example, with [a, null, b], b is still visited.
                listeners.remove(i--);
            }
        }
    }

    /**
     * Without a networkResponse, for example on a timeout or no connection, the code is
     * NOT_RESPONDING, which is 2.
     */
    private int getErrorCode(VolleyError error) {
        int code = ErrorsCodes.NOT_RESPONDING;

        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
        }
        // Any HTTP status outside the ones in ErrorsCodes is folded into UNKNOWN. For example, 403
        // becomes 0, while 404 stays 404.
        if (code != ErrorsCodes.BAD_REQUEST && code != ErrorsCodes.NOT_FOUND && code != ErrorsCodes.UNAUTHORIZED_REQUEST
                && code != ErrorsCodes.NOT_RESPONDING && code != ErrorsCodes.TOO_MANY_REQUESTS) {
            code = ErrorsCodes.UNKNOWN;
        }
        System.out.println("ERROR " + code);
        return code;
    }

    /**
     * Maps a code to a toast text and an analytics action. A code with no branch, such as 401,
     * shows nothing and sends nothing.
     */
    private void reportAnError(int errorCode) {
        String message = null, statAction = null;

        if (errorCode == ErrorsCodes.BAD_REQUEST) {
            message = App.get().getString(R.string.bad_request_toast);
            statAction = ErrorsKeys.BAD_REQUEST;
        } else if (errorCode == ErrorsCodes.BAD_RESPONSE) {
            message = App.get().getString(R.string.bad_response_toast);
            statAction = ErrorsKeys.BAD_RESPONSE;
        } else if (errorCode == ErrorsCodes.NOT_RESPONDING) {
            message = App.get().getString(R.string.not_responding_toast);
            statAction = ErrorsKeys.NOT_RESPONDING;
        } else if (errorCode == ErrorsCodes.NOT_FOUND) {
            message = App.get().getString(R.string.not_found_toast);
            statAction = ErrorsKeys.NOT_FOUND;
        } else if (errorCode == ErrorsCodes.TOO_MANY_REQUESTS) {
            message = App.get().getString(R.string.too_many_requests_toast);
            statAction = ErrorsKeys.TOO_MANY_REQUESTS;
        } else if (errorCode == ErrorsCodes.UNKNOWN) {
            message = App.get().getString(R.string.unknown_error_toast);
            statAction = ErrorsKeys.UNKNOWN;
        }
        // The toast uses the application context, so it does not depend on any screen still being
        // alive.
        if (message != null) {
            Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
        }
        // The event goes to the server-errors category, with the ErrorsKeys text as its action.
        if (statAction != null) {
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(AppPreferences.STAT_SERVER_ERRORS_CATEGORY_KEY)
                    .setAction(statAction)
                    .build());
        }
    }

    /**
     * Create an {@link Order} object from json and return it
     * @throws JSONException
     */
    private Order jsonToOrder(JSONObject response) throws JSONException {
        // Reads every field with strict getters, so any missing key throws JSONException to the
        // caller, which then reports BAD_RESPONSE.
        final Order order = Order.newInstance(response.getInt(JsonKeys.ORDER_ID));
        final JSONObject infoJson;
        String id;

        order.setStatus(response.getInt(JsonKeys.ORDER_STATUS));
        order.setStatusDescription(response.getString(JsonKeys.STATUS_DESCRIPTION));
        // Both dates come in seconds and are scaled to milliseconds, so 90 becomes 90000.
        order.setCreationDate(new Date(response.getLong(JsonKeys.CREATION_DATE) * 1000));
        order.setReceptionDate(new Date(response.getLong(JsonKeys.RECEPTION_DATE) * 1000));
        infoJson = response.getJSONObject(JsonKeys.ORDER_INFO);
        id = infoJson.getString(JsonKeys.DOCTOR);
        // A JSON null arrives as the text "null" and maps to no doctor. Any other value is parsed
        // with Integer.valueOf, so it must be decimal digits.
        order.setDoctor((!id.equals(NULL)) ? Doctor.get(Integer.valueOf(id)) : null);
        id = infoJson.getString(JsonKeys.CLINIC);
        order.setClinic((!id.equals(NULL)) ? Clinic.get(Integer.valueOf(id)) : null);
        id = infoJson.getString(JsonKeys.SPECIALITY);
        order.setSpeciality((!id.equals(NULL)) ? Speciality.get(Integer.valueOf(id)) : null);
        id = infoJson.getString(JsonKeys.ILLNESS_DESCRIPTION);
        // The description follows the same null-text rule as the ids, without any parsing.
        order.setIllnessDescription((!id.equals(NULL)) ? id : null);

        return order;
    }


    /**
     * Values 0 to 2 are produced inside this class. The others are compared against HTTP status
     * codes in getErrorCode.
     */
    public static class ErrorsCodes {

        public static final int UNKNOWN = 0;
        public static final int BAD_RESPONSE = 1;
        public static final int NOT_RESPONDING = 2;
        public static final int BAD_REQUEST = 400;
        public static final int UNAUTHORIZED_REQUEST = 401;
        public static final int NOT_FOUND = 404;
        public static final int TOO_MANY_REQUESTS = 500;
    }

    /**
     * Action texts for the analytics events sent by reportAnError.
     */
    private static class ErrorsKeys {

        public static final String UNKNOWN = "Unknown error",
                BAD_RESPONSE = "Bad response",
                NOT_RESPONDING = "Server not responding",
                BAD_REQUEST = "Bad request",
                UNAUTHORIZED_REQUEST = "Unauthorized request",
                NOT_FOUND = "Not found error",
                TOO_MANY_REQUESTS = "To many requests";
    }

    /**
     * JSON field names for both request bodies and responses. NAME and DEVICE_NAME share "name"
     * because they live in different objects.
     */
    private static class JsonKeys {

        public static final String DATA = "data",
                SID = "sid",
                ORDER_ID = "order_id",
                ORDER_STATUS = "order_status",
                STATUS_DESCRIPTION = "status_description",
                ORDER_INFO = "info",
                NAME = "name",
                CREATION_DATE = "creation_date",
                RECEPTION_DATE = "reception_date",
                DOCTOR = "doctor",
                SPECIALITY = "specials",
                CLINIC = "clinic",
                ILLNESS_DESCRIPTION = "description",
                DEVICE_NAME = "name",
                DEVICE_MODEL = "model",
                DEVICE_OS = "os",
                DEVICE = "device",
                PHONE = "phone",
                DISCOUNT = "discount",
                GENDER = "gender",
                BIRTHDATE = "birthday",
                SMS_NOTIFICATIONS = "sms_notify",
                ORDERS_NOTIFICATIONS = "info_notify",
                NEWS_NOTIFICATIONS = "news_notify",
                PROMOTIONS_NOTIFICATIONS = "advert_subscribe",
                TOKEN = "token",
                CODE = "code";
    }


    /**
     * Each listener receives isSuccessful and zero codes on success, or false and one code from
     * ErrorsCodes on failure.
     */
    public static interface AuthorizationListener {
        public abstract void onAuthorizationResponse(boolean isSuccessful, int... errorCodes);
    }

    public static interface VerificationListener {
        public abstract void onVerificationResponse(boolean isSuccessful, int... errorCodes);
    }

    public static interface LogoutListener {
        public abstract void onLogoutResponse(boolean isSuccessful, int... errorCodes);
    }

    public static interface ProfileUpdatingListener {
        public abstract void onProfileUpdatingResponse(boolean isSuccessful, int... errorCodes);
    }

    public static interface ProfileUploadingListener {
        public abstract void onProfileUploadingResponse(boolean isSuccessful, int... errorCodes);
    }

    public static interface OrdersUpdatingListener {
        public abstract void onOrdersUpdatingResponse(boolean isSuccessful, int... errorCodes);
    }

    public interface OrderCreatingListener {
        public abstract void onOrderCreatingResponse(boolean isSuccessful, int... errorCodes);
    }

}
