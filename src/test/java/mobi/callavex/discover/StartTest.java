package mobi.callavex.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mobi.callavex.discover.ui.HomeActivity;
import mobi.callavex.discover.ui.MainActivity;
import mobi.callavex.discover.ui.ServicesActivity;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsBothTabsHintAndServer() throws Exception {
        MainActivity main = startMain().get();
        assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
        assertTrue(tab(main, "home") instanceof HomeActivity);
        assertTrue(tab(main, "services") instanceof ServicesActivity);
        System.out.println(message(latestDialog()));
    }
}
