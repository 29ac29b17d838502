/*
 * Saves two orders to SQLite, one with only a status and dates and one with every part set. It
 * then changes the in-memory objects and reloads the orders map, to check that the stored values
 * come back into the same Order objects.
 */
package ua.com.melvavan.adonis.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrdersDataTest {

    @Test
    public void ordersRoundTripThroughSqliteWithAbsentPartsAsNull() {
        Order bare = Order.newInstance(41);
        bare.setStatus(Order.Status.PROCESSING);
        bare.setCreationDate(new Date(1500000000000L));
        // One day after the creation date: 1500000000000 plus 86400000 ms. The full order below is
        // two days after it.
        bare.setReceptionDate(new Date(1500086400000L));
        bare.save();
        Order full = Order.newInstance(42);
        full.setStatus(Order.Status.ACTIVE);
        full.setStatusDescription("Подтверждена");
        full.setCreationDate(new Date(1500000000000L));
        full.setReceptionDate(new Date(1500172800000L));
        full.setDoctor(Doctor.get(1));
        full.setClinic(Clinic.get(2));
        full.setSpeciality(Speciality.get(3));
        full.setIllnessDescription("Давление");
        full.save();

        // Unsaved changes are replaced by what the database holds, as after a restart.
        bare.setDoctor(Doctor.get(2));
        bare.setIllnessDescription("не сохранено");
        full.setStatus(Order.Status.CANCELED);
        // The reload writes the database's values into the Order instances held above, so the
        // asserts read bare and full directly; the bare order's unsaved doctor and text turn back
        // into null.
        OrdersDatabase.getInstance().getOrdersMap();

        assertNull(bare.getDoctor());
        assertNull(bare.getClinic());
        assertNull(bare.getSpeciality());
        assertNull(bare.getIllnessDescription());
        assertEquals(1500086400000L, bare.getReceptionDate().getTime());
        assertEquals(Order.Status.ACTIVE, full.getStatus());
        assertEquals("Подтверждена", full.getStatusDescription());
        assertSame(Doctor.get(1), full.getDoctor());
        assertSame(Clinic.get(2), full.getClinic());
        assertSame(Speciality.get(3), full.getSpeciality());
        assertEquals("Давление", full.getIllnessDescription());
    }
}
