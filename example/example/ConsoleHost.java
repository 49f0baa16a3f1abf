package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.selreren.MainApplication;
import com.selreren.rctexports.rkcloud.ReactVideoManager;
import com.selreren.rctexports.rkcloud.ReactVideoViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

import stubserver.StubServers;

/**
 * A host console that plays React Native's part for the app's packages, under Robolectric as the
 * Android host. Each input line is "<ModuleName> <method> <args…>" (a JavaScript call of that
 * module's @ReactMethod), "view <nativeId> [zOrderOnTop]" (places an RCTVideoView), "views"
 * (prints what each placed view shows), "sleep <ms>", or "server <command>" when it started the
 * stub servers. $host, $port, $user, $password and $room stand for the settings of those names.
 * Events the modules emit are printed as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    private static final String EOF = "\u0000eof";

    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<ReactVideoViewGroup> views = new ArrayList<>();
    private ReactApplicationContext context;
    private ReactVideoManager videoManager;
    private Activity activity;
    private StubServers servers;

    public static void main(String[] args) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            print("error on thread " + thread.getName() + ": " + trace);
        });
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(ConsoleHost.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? defaultValue : value;
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("servers")) {
            servers = new StubServers(Paths.get(setting("data", "stubs/server/data.json")),
                    Paths.get(setting("keystore", "stubs/server/keystore.p12")), Integer.parseInt(setting("port", "8443")),
                    Integer.getInteger("push.port", 9100), Integer.getInteger("room.port", 8090));
            print("stub servers started");
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> print("event " + name + (data == null ? "" : " " + data)));
        for (ReactPackage appPackage : ((MainApplication) RuntimeEnvironment.getApplication()).getPackages()) {
            for (NativeModule module : appPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager manager : appPackage.createViewManagers(context)) {
                if (manager instanceof ReactVideoManager) {
                    videoManager = (ReactVideoManager) manager;
                }
            }
        }
        print("modules " + modules.keySet() + ", view " + videoManager.getName());

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                print("input closed: " + e);
            }
            lines.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();

        long last = System.currentTimeMillis();
        long pausedUntil = 0;
        long endAt = Long.MAX_VALUE;
        while (System.currentTimeMillis() < endAt) {
            long now = System.currentTimeMillis();
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            } catch (RuntimeException e) {
                print("error on the main thread: " + e);
            }
            last = now;
            if (now < pausedUntil) {
                Thread.sleep(10);
                continue;
            }
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            if (line.equals(EOF)) {
                endAt = now + Long.getLong("linger", 3000);
                continue;
            }
            line = line.trim().replace("$host", setting("host", "localhost")).replace("$port", setting("port", "8443"))
                    .replace("$user", setting("user", "alice")).replace("$password", setting("password", "alice123"))
                    .replace("$room", setting("room", "room1"));
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            try {
                String[] words = line.split("\\s+");
                if (words[0].equals("sleep")) {
                    pausedUntil = now + Long.parseLong(words[1]);
                } else if (words[0].equals("server") && servers != null) {
                    print(servers.command(line.substring(7)));
                } else if (words[0].equals("view")) {
                    placeView(words);
                } else if (words[0].equals("views")) {
                    printViews();
                } else {
                    call(words);
                }
            } catch (Exception e) {
                print("error " + e);
            }
        }
        if (servers != null) {
            servers.stop();
        }
    }

    private void placeView(String[] words) {
        ReactVideoViewGroup view = videoManager.createViewInstance(new ThemedReactContext(context, activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(640, 480));
        views.add(view);
        videoManager.setNativeId(view, words[1]);
        if (words.length > 2) {
            videoManager.setZOrderOnTop(view, Boolean.parseBoolean(words[2]));
        }
    }

    private void printViews() {
        for (ReactVideoViewGroup view : views) {
            SurfaceViewRenderer renderer = view.getVideoView(view);
            VideoFrame frame = renderer == null ? null : renderer.getLastFrame();
            print("view " + view.nativeId + (frame == null ? " shows nothing" : " shows video " + frame.width + "x" + frame.height));
        }
    }

    /**
     * Calls the module's @ReactMethod of that name, converting each word to its parameter's type;
     * a Promise parameter prints how it settles.
     */
    private void call(String[] words) throws Exception {
        NativeModule module = modules.get(words[0]);
        if (module == null || words.length < 2) {
            print("unknown module " + words[0] + "; modules " + modules.keySet());
            return;
        }
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(words[1]) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            int word = 2;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    args[i] = promise(words[0] + "." + words[1]);
                    continue;
                }
                String value = word < words.length ? words[word++] : "";
                value = value.equals("\"\"") ? "" : value;
                if (types[i] == Integer.class || types[i] == int.class) {
                    args[i] = Integer.valueOf(value);
                } else if (types[i] == Boolean.class || types[i] == boolean.class) {
                    args[i] = Boolean.valueOf(value);
                } else {
                    args[i] = value;
                }
            }
            method.invoke(module, args);
            return;
        }
        print("no method " + words[1] + " in " + words[0]);
    }

    private static Promise promise(String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                print(name + " resolved " + value);
            }

            @Override
            public void reject(String code, String message) {
                print(name + " rejected " + code + " " + message);
            }
        };
    }
}
