package ec.gob.aduana.verificame.ui;

import com.belnovik.ssavp.sclib.persistence.ValuesStore;

import ec.gob.aduana.verificame.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void firstLaunchShowsSplashThenTutorial() {
        AppHost host = new AppHost();
        assertTrue(host.launch() instanceof SplashLogoActivity);
        host.advance(2000);
        assertTrue(String.valueOf(host.current()), host.current() instanceof StepsTutorialActivity);
        assertNotNull(ValuesStore.getRegistrationId(RuntimeEnvironment.getApplication()));
    }
}
