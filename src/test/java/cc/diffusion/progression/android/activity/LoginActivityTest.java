package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.dao.ProgressionDao;

@RunWith(ProgressionTestRunner.class)
public class LoginActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loginLoadsProfileAndTasks() {
        MainActivity main = host.login();
        ProgressionDao dao = ProgressionDao.getInstance(main);
        assertNotNull(dao.getCurrentHumanResource());
        AppHost.waitFor(() -> dao.getTaskUid("SC000001") != null);
        assertEquals("Tom Tech", dao.getCurrentHumanResource().getLabel());
    }
}
