/*
 * The host's part of the launcher and the tests (not the app's): Android starting MainActivity
 * under Robolectric, and JavaScript sending calls through the bridge. It collects every message the
 * bridge sends back, and each intent the app asks the system to start and each print job the
 * spooler stand-in wrote, and hands all of them, one JSON line each, to an echo.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import ch.pellerio.pdrkalk.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Host {

    private static final long TIMEOUT_MS = 60_000;

    private final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<JSONObject> messages = new ArrayList<>();
    public final List<Intent> startedIntents = new ArrayList<>();
    private final Consumer<String> echo;
    private int reportedPrintJobs = ShadowSpoolerPrintManager.SPOOLED.size();

    private Host(Consumer<String> echo) {
        this.echo = echo;
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getBridge().setMessageHandler(this::receive);
    }

    public static Host start(Consumer<String> echo) {
        return new Host(echo);
    }

    public static Host start() {
        return new Host(line -> {});
    }

    private synchronized void receive(String message) {
        echo.accept(message);
        try {
            messages.add(new JSONObject(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        notifyAll();
    }

    /** Sends one call as JavaScript does and waits for its result message. */
    public JSONObject call(String json) throws Exception {
        String callbackId = activity.getBridge().postMessage(json);
        return await(m -> callbackId.equals(m.optString("callbackId")));
    }

    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return call(new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
                .put("options", new JSONObject(options)).toString());
    }

    /** The data of a resolved call. */
    public JSONObject data(String pluginId, String methodName, String options) throws Exception {
        JSONObject result = call(pluginId, methodName, options);
        if (!result.getBoolean("success")) throw new AssertionError("rejected: " + result);
        return result.getJSONObject("data");
    }

    /** Waits for a message that matches, idling the main looper meanwhile as Android would run it. */
    public JSONObject await(Predicate<JSONObject> wanted) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            JSONObject found = null;
            synchronized (this) {
                for (JSONObject m : messages) if (found == null && wanted.test(m)) found = m;
            }
            reportSystemSide();
            if (found != null) return found;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no such message in " + messages);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (this) {
                wait(5);
            }
        }
    }

    /** Waits for an event of that plugin, name and data type ("type" field, null for any). */
    public JSONObject awaitEvent(String pluginId, String eventName, String type) throws Exception {
        return await(m -> pluginId.equals(m.optString("pluginId")) && eventName.equals(m.optString("eventName"))
                && (type == null || type.equals(m.optJSONObject("data").optString("type"))));
    }

    private void reportSystemSide() throws JSONException {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            startedIntents.add(intent);
            echo.accept(new JSONObject().put("startActivity", new JSONObject()
                    .put("action", intent.getAction())
                    .put("data", intent.getDataString())
                    .put("type", intent.getType())
                    .put("flags", intent.getFlags())).toString());
        }
        while (reportedPrintJobs < ShadowSpoolerPrintManager.SPOOLED.size()) {
            File spool = ShadowSpoolerPrintManager.SPOOLED.get(reportedPrintJobs++);
            echo.accept(new JSONObject().put("printJob", new JSONObject()
                    .put("spoolFile", spool.getAbsolutePath())
                    .put("bytes", spool.length())).toString());
        }
    }

    public void destroy() throws JSONException {
        reportSystemSide();
        controller.pause().stop().destroy();
    }
}
