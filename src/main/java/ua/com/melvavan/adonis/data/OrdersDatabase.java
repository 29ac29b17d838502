/*
 * Stores orders in a local SQLite table, one row per order keyed by its id, and converts between
 * Order objects and rows of strings. Ids and status are written as decimal text, dates as epoch
 * milliseconds, and a missing doctor, clinic, speciality or illness description as the "-1"
 * marker. Each public operation opens the database, runs its queries through the shared
 * SqliteQueriesMaker and closes the database before returning. Reading turns the marker back into
 * null only for the illness description, while doctor, clinic and speciality pass -1 to their own
 * lookups.
 */
package ua.com.melvavan.adonis.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ua.com.melvavan.adonis.app.App;

class OrdersDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "orders_database";
    private static final int DATABASE_VERSION = 1;
    /**
     * Created when the class first loads, which is when App.get() is called for the context; all
     * callers share this one helper.
     */
    private static final OrdersDatabase INSTANCE = new OrdersDatabase();
    private static final String ORDERS_TABLE = "orders_table";
    private static final String UNDEFINED = "-1";

    private SqliteQueriesMaker query;

    private OrdersDatabase(){
        super(App.get(), DATABASE_NAME, null, DATABASE_VERSION);
        query = SqliteQueriesMaker.getInstance();
    }

    static OrdersDatabase getInstance(){
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Columns take the bare key names with no declared type, so SQLite keeps the strings
        // exactly as written.
        query.createTable(sqLiteDatabase, ORDERS_TABLE, OrdersKeys.KEYS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Saving the same order twice leaves one row: a row with the same id text is overwritten,
     * otherwise a new one is inserted. The creation and reception dates must be non-null, because
     * orderToContentValues calls getTime on both.
     */
    void saveOrder(Order order){
        SQLiteDatabase db = this.getWritableDatabase();
        String keyColumn = OrdersKeys.ORDER_ID;
        String keyValue = String.valueOf(order.getId());
        if(query.isRowExists(db, ORDERS_TABLE, keyColumn, keyValue)){
            query.updateRow(db, ORDERS_TABLE, keyColumn, keyValue, orderToContentValues(order));
        }else{
            query.addRow(db, ORDERS_TABLE, orderToContentValues(order));
        }
        db.close();
    }

    void removeOrder(int orderId){
        SQLiteDatabase db = this.getWritableDatabase();
        String keyColumn = OrdersKeys.ORDER_ID;
        String keyValue = String.valueOf(orderId);
        if(query.isRowExists(db, ORDERS_TABLE, keyColumn, keyValue))
            query.deleteRows(db, ORDERS_TABLE, keyColumn, keyValue);
        db.close();
    }

    void removeAllOrders(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Null key and value drop the WHERE clause, so every order row is deleted.
        query.deleteRows(db, ORDERS_TABLE, null, null);
        db.close();
    }

    HashMap<Integer, Order> getOrdersMap(){
        HashMap<Integer, Order> ordersMap = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> orders = query.readTable(db, ORDERS_TABLE, OrdersKeys.ORDER_ID);
        // readTable has already copied the rows into maps and closed its cursor, so the database
        // can be closed before parsing.
        db.close();
        for(HashMap<String, String> order : orders){
            Order o = rowMapToOrder(order);
            // Keyed by order id, so a later row with the same id would replace an earlier one.
            ordersMap.put(o.getId(), o);
        }
        return ordersMap;
    }

    private Order rowMapToOrder(HashMap<String, String> rowMap){
        // Each numeric cell must hold decimal text; a null or non-numeric value makes
        // Integer.valueOf or Long.valueOf throw NumberFormatException.
        Order order = Order.newInstance(Integer.valueOf(rowMap.get(OrdersKeys.ORDER_ID)));
        order.setStatus(Integer.valueOf(rowMap.get(OrdersKeys.ORDER_STATUS)));
        order.setStatusDescription(rowMap.get(OrdersKeys.STATUS_DESCRIPTION));
        order.setCreationDate(new Date(Long.valueOf(rowMap.get(OrdersKeys.CREATION_DATE))));
        order.setReceptionDate(new Date(Long.valueOf(rowMap.get(OrdersKeys.RECEPTION_DATE))));
        order.setDoctor(Doctor.get(Integer.valueOf(rowMap.get(OrdersKeys.DOCTOR))));
        order.setClinic(Clinic.get(Integer.valueOf(rowMap.get(OrdersKeys.CLINIC))));
        order.setSpeciality(Speciality.get(Integer.valueOf(rowMap.get(OrdersKeys.SPECIALITY))));
        order.setIllnessDescription(!rowMap.get(OrdersKeys.ILLNESS_DESCRIPTION).equals(UNDEFINED) ?
            rowMap.get(OrdersKeys.ILLNESS_DESCRIPTION) : null
        );
        return order;
    }

    private ContentValues orderToContentValues(Order order){
        ContentValues values = new ContentValues();
        values.put(OrdersKeys.ORDER_ID, String.valueOf(order.getId()));
        values.put(OrdersKeys.ORDER_STATUS, String.valueOf(order.getStatus()));
        values.put(OrdersKeys.STATUS_DESCRIPTION, order.getStatusDescription());
        values.put(OrdersKeys.CREATION_DATE, String.valueOf(order.getCreationDate().getTime()));
        values.put(OrdersKeys.RECEPTION_DATE, String.valueOf(order.getReceptionDate().getTime()));
        // Writing the marker instead of SQL NULL keeps these cells numeric, so a saved order with
        // no doctor is read back by passing -1 to Doctor.get.
        values.put(OrdersKeys.DOCTOR, order.getDoctor() != null ?
                String.valueOf(order.getDoctor().getId()) : UNDEFINED);
        values.put(OrdersKeys.CLINIC, order.getClinic() != null ?
                String.valueOf(order.getClinic().getId()) : UNDEFINED);
        values.put(OrdersKeys.SPECIALITY, order.getSpeciality() != null ?
                String.valueOf(order.getSpeciality().getId()) : UNDEFINED);
        values.put(OrdersKeys.ILLNESS_DESCRIPTION, order.getIllnessDescription() != null ?
                order.getIllnessDescription() : UNDEFINED);
        return values;
    }

    private static class OrdersKeys{
        static final String ORDER_ID = "order_id";
        static final String ORDER_STATUS = "order_status";
        static final String STATUS_DESCRIPTION = "status_description";
        static final String CREATION_DATE = "creation_date";
        static final String RECEPTION_DATE = "reception_date";
        static final String DOCTOR = "doctor";
        static final String CLINIC = "clinic";
        static final String SPECIALITY = "specials";
        static final String ILLNESS_DESCRIPTION = "description";

        static final String[] KEYS = {
                ORDER_ID,
                ORDER_STATUS,
                STATUS_DESCRIPTION,
                CREATION_DATE,
                RECEPTION_DATE,
                DOCTOR,
                CLINIC,
                SPECIALITY,
                ILLNESS_DESCRIPTION
        };
    }

}
