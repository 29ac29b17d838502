/*
 * An appointment order with a status, dates, doctor, clinic, speciality and illness text, plus a
 * static in-memory registry loaded from OrdersDatabase when the class is first used. newInstance
 * returns the registered order for an id, or creates and registers a new one, so each id maps to
 * one object. Setters change only memory until save writes the order through OrdersDatabase.
 * clearAll empties the map, the list and the stored orders.
 */
package ua.com.melvavan.adonis.data;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ua.com.melvavan.adonis.R;
import ua.com.melvavan.adonis.app.App;

public class Order {
    /**
     * The map and the list hold the same Order objects; newly created orders are appended to the
     * end of the list.
     */
    private static final HashMap<Integer, Order> ORDERS_MAP = OrdersDatabase.getInstance().getOrdersMap();
    private static final ArrayList<Order> ORDERS = new ArrayList<>(ORDERS_MAP.values());
    /**
     * Not persisted: it is null after each process start until setOrdersUpdateDate sets it.
     */
    private static Date ordersUpdateDate = null;
    private final int id;
    private int status;
    private String statusDescription;
    private Date creationDate;
    private Date receptionDate;
    private Doctor doctor;
    private Clinic clinic;
    private Speciality speciality;
    private String illnessDescription;

    private Order(int id) {
        this.id = id;
    }

    public static Order newInstance(int id) {
        Order order;
        // With no loaded map, orders are created without being registered, so get will not find
        // them.
        if (ORDERS_MAP == null) {
            order = new Order(id);
        } else {
            order = ORDERS_MAP.get(id);
            if (order == null) {
                order = new Order(id);
                // Adding to both the map and the list keeps getAll in step with get.
                ORDERS_MAP.put(id, order);
                ORDERS.add(order);
            }
        }
        return order;
    }

    public static Order get(int orderId) {
        return ORDERS_MAP != null ? ORDERS_MAP.get(orderId) : null;
    }

    public static ArrayList<Order> getAll() {
        return ORDERS;
    }

    public static void clearAll() {
        ORDERS.clear();
        ORDERS_MAP.clear();
        OrdersDatabase.getInstance().removeAllOrders();
    }

    public static void setOrdersUpdateDate(Date ordersUpdateDate) {
        Order.ordersUpdateDate = ordersUpdateDate;
    }

    public static Date getOrdersUpdateDate() {
        return ordersUpdateDate;
    }

    public void save() {
        // Nothing set through the setters is stored until this call.
        OrdersDatabase.getInstance().saveOrder(this);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setReceptionDate(Date receptionDate) {
        this.receptionDate = receptionDate;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public void setClinic(Clinic clinic) {
        this.clinic = clinic;
    }

    public void setSpeciality(Speciality speciality) {
        this.speciality = speciality;
    }

    public void setIllnessDescription(String illnessDescription) {
        this.illnessDescription = illnessDescription;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getReceptionDate() {
        return receptionDate;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public Speciality getSpeciality() {
        return speciality;
    }

    public String getIllnessDescription() {
        return illnessDescription;
    }

    public String statusToString() {
        Resources resources = App.get().getResources();
        // status is used directly as an index, so status 2 (ACTIVE) shows the third entry; the
        // array must cover every Status code.
        return resources.getStringArray(R.array.orders_statuses)[status];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Tries each source in turn: the doctor with specialities, then the speciality name, then
        // the illness text, then a fixed message.
        if (doctor != null) {
            builder.append(doctor.getName()).append('\n');
            for (Speciality doctorSpeciality : doctor.getSpecialities()) {
                builder.append(doctorSpeciality).append(", ");
            }
            // Removes the trailing ", " that the loop adds after the last speciality, if any.
            if (doctor.getSpecialities().length > 0) {
                builder.setLength(builder.length() - 2);
            }
        } else if (speciality != null) {
            builder.append(speciality.getName());
        } else if (illnessDescription != null) {
            builder.append(illnessDescription);
        } else {
            builder.append("Подробности отсутствуют в базе данных");
        }
        return builder.toString();
    }

    /**
     * The codes are indexes into R.array.orders_statuses used by statusToString, so their numbers
     * matter more than the order they are declared in.
     */
    public static class Status {
        public static final int UNDEFINED = 0;
        public static final int ACTIVE = 2;
        public static final int PROCESSING = 1;
        public static final int STOPPED = 3;
        public static final int CANCELED = 5;
        public static final int WAITING_FOR_CANCEL = 4;
        public static final int COMPLETED_SUCCESSFULLY = 6;
        public static final int COMPLETED_UNSUCCESSFULLY = 7;
    }
}
