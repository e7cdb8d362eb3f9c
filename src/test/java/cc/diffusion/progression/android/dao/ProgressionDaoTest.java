/*
 * Saves a task through ProgressionDao, changes its summary and saves it again, then reads it back
 * by code and uid to check that its id, refs, client address, properties and latest summary come
 * back. It runs under the plain Robolectric runner on the application context, with no AppHost or
 * stub server.
 */
package cc.diffusion.progression.android.dao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;

@RunWith(RobolectricTestRunner.class)
public class ProgressionDaoTest {

    /** A synced task is saved in the TASK tables and read back by its uid and code; saving it again updates that row. */
    @Test
    public void savesAndReadsBackATask() {
        ProgressionDao dao = ProgressionDao.getInstance(RuntimeEnvironment.getApplication());
        Task task = new Task();
        task.setId(42L);
        task.setUID("uid-42");
        task.setCode("SC000042");
        task.setSummary("Replace the pump");
        task.setTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_TYPE, 1L, null, "Repair"));
        task.setPriorityRef(RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY, 2L, null, "High"));
        task.setClientRef(RecordsUtils.createRecordRef(RecordType.CLIENT, 7L, "client-7", "ACME"));
        task.setClientAddress(new Address());
        task.getClientAddress().setCity("Montreal");
        task.setProperties(new ArrayOfProperty());
        Property serial = new Property();
        serial.setName("serial");
        serial.setValue("X-100");
        task.getProperties().getProperty().add(serial);
        // Both saves use the same id and uid; reading back the second summary with a single
        // property shows that the second save replaced the row instead of adding one.
        dao.saveRecord(task);
        task.setSummary("Replace the pump and the valve");
        dao.saveRecord(task);

        // The code is used to look up the uid, which then loads the full task.
        assertEquals("uid-42", dao.getTaskUid("SC000042"));
        Task back = dao.getTask("uid-42");
        assertEquals("Replace the pump and the valve", back.getSummary());
        // The id is read back as a Long.
        assertEquals(Long.valueOf(42), back.getId());
        assertEquals("Repair", back.getTypeRef().getLabel());
        assertEquals("ACME", back.getClientRef().getLabel());
        assertEquals("Montreal", back.getClientAddress().getCity());
        assertEquals(1, back.getProperties().getProperty().size());
        assertEquals("X-100", back.getProperties().getProperty().get(0).getValue());
    }
}
