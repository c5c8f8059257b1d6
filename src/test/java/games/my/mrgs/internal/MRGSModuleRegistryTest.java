/*
 * Checks that the service's module loader starts only the modules that can be loaded and that
 * accept init. createModules gets three class names: one that cannot be loaded, a module that
 * accepts and one that refuses. Only the accepting module should come back, holding the service
 * singleton and its own typed params. A remote config update then shows that the started module
 * also receives config changes. The setup methods point the SDK's host property at a local MRGS
 * server and clear it afterwards.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import games.my.mrgs.server.MRGSServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MRGSModuleRegistryTest {

    @Before
    public void startServer() throws Exception {
        MRGSServer.start();
        // The host property sends the service's requests to the local server, and stopServer
        // clears it again.
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    @Test
    public void presentModulesAreCreatedStartedAndRegistered() {
        MRGServiceParams params = MRGServiceParams.init("id", "secret", MRGSPlatform.ANDROID);
        // Starting the service creates the MRGServiceImpl singleton that the next line reads and
        // that modules are handed.
        MRGService.service(RuntimeEnvironment.getApplication(), params);
        MRGServiceImpl service = MRGServiceImpl.getInstance();
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> typed = new HashMap<>();
        TestParams testParams = new TestParams();
        typed.put(TestParams.class, testParams);

        // The three names cover the cases in turn: a class that cannot be loaded, a module that
        // accepts init, and a module whose init returns false.
        List<MRGSModule> started = service.createModules(Arrays.asList(
                "games.my.mrgs.absent.Module", TestModule.class.getName(), RefusingModule.class.getName()),
                params, typed, Collections.emptyMap());

        // Only TestModule is kept: the missing class is skipped and the refusing module is left
        // out of the result.
        assertEquals(1, started.size());
        TestModule module = (TestModule) started.get(0);
        assertSame(service, module.service);
        // Typed params are found by their class, so the exact TestParams instance reaches the
        // module.
        assertSame(testParams, module.params);
        // useLocale is set only in onConfigUpdated, so this assert shows the started module was
        // hooked to remote config updates.
        MRGSRemoteConfig.getInstance().onConfigReceived(new MRGSMap("useLocaleForMyGames", true));
        assertEquals(Boolean.TRUE, module.useLocale);
    }

    /**
     * An empty params type that serves only as the key for the typed params map.
     */
    static final class TestParams extends MRGSModuleParams {
    }

    /**
     * Takes its name and version methods from RefusingModule and overrides init to accept, while
     * also listening for config updates.
     */
    static final class TestModule extends RefusingModule implements MRGSRemoteConfig.OnUpdateConfigListener {
        MRGService service;
        MRGSModuleParams params;
        Boolean useLocale;

        @Override
        public boolean init(MRGService mrgService, MRGServiceParams serviceParams,
                            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                            Map<String, JSONObject> unknownParams) {
            service = mrgService;
            params = modulesParams.get(TestParams.class);
            return true;
        }

        @Override
        public void onConfigUpdated(MRGSConfig config) {
            // Stores the config flag as a Boolean, so it stays null until an update arrives.
            useLocale = config.shouldUseLocaleForMyGames();
        }
    }

    /**
     * Its init always returns false, so it is the module the loader should leave out.
     */
    static class RefusingModule implements MRGSModule {
        @Override
        public boolean init(MRGService mrgService, MRGServiceParams serviceParams,
                            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                            Map<String, JSONObject> unknownParams) {
            return false;
        }

        @Override
        public String getName() {
            return "Test";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        public String getBuild() {
            return "1";
        }

        @Override
        public String getVersionString() {
            return "1:1";
        }
    }
}
