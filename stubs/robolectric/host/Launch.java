/*
 * The launcher (the host's part, not the app's): starts MainActivity under Robolectric, reads one
 * JSON call a line from the file named by -Dcalls, e.g.
 *   {"pluginId":"PdrkalkSecureStore","methodName":"set","options":{"key":"a","value":"1"}}
 * waits for each call's result, prints every message the bridge sends back, each intent the app
 * starts and each print job, one JSON line each, and destroys the activity at the end of the file.
 * -DinstallUnknownApps=true sets the device setting "install unknown apps" for this app (off by
 * default). Run: mvn -q test -Dtest=Launch -Dcalls=FILE
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(Boolean.getBoolean("installUnknownApps"));
        Host host = Host.start(Launch::print);
        try (BufferedReader calls = Files.newBufferedReader(Paths.get(System.getProperty("calls")))) {
            String line;
            while ((line = calls.readLine()) != null) {
                if (!line.isBlank()) host.call(line);
            }
        }
        host.destroy();
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
