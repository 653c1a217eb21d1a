package com.solnevex.peppertalk.testing;

import android.app.Application;
import android.os.Looper;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.io.AbstractTalkContract;
import com.solnevex.peppertalk.io.ChatService;
import com.solnevex.peppertalk.io.TalkProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the library to a fresh Robolectric application for each test. Robolectric keeps static
 * state between tests, so the library's singletons and the event bus are emptied first; then the
 * provider is created as Android creates it.
 */
public final class TalkTestSupport {

    private TalkTestSupport() {
    }

    public static Application freshApp() {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TalkProvider.class);
        return app;
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private static void resetStatics() {
        try {
            Object bus = BusProvider.getEventBus();
            for (String name : new String[]{"subscriptionsByEventType", "typesBySubscriber", "stickyEvents"}) {
                ((Map<?, ?>) field(bus.getClass(), name).get(bus)).clear();
            }
            Class<?> socketClass = Class.forName("com.solnevex.peppertalk.io.PepperSocket");
            Object socket = field(socketClass, "mWebSocket").get(null);
            if (socket != null) ((com.koushikdutta.async.http.WebSocket) socket).close();
            field(socketClass, "mWebSocket").set(null, null);
            field(socketClass, "singleton").set(null, null);
            field(ChatService.class, "mPepperSocket").set(null, null);
            field(PepperTalk.class, "singleton").set(null, null);
            for (Class<?> helper : AbstractTalkContract.class.getDeclaredClasses()) {
                for (Field f : helper.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
