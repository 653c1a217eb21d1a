/*
 * Shadows ContentResolver so that a change also reaches observers registered on uris below the
 * changed one, not only on the changed uri and its ancestors. notifyChange first lets Robolectric
 * notify as usual, then reads the shadow's private static observer list by reflection and
 * dispatches the change to every observer whose uri lies strictly under the changed path. isBelow
 * does the path comparison.
 */
package com.solnevex.peppertalk.testing;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Makes change notifications reach observers as they do on Android. Android also notifies the
 * observers registered under the changed uri (a change to .../messages reaches a cursor watching
 * .../messages/join/users/bob/topics/t1); Robolectric's resolver only notifies the changed uri and
 * its ancestors. Registered in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class AndroidContentResolverShadow extends ShadowContentResolver {

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        // Robolectric's own notification still runs first and covers the changed uri itself and
        // its ancestors; the loop below adds only the descendants.
        super.notifyChange(uri, observer, flags);
        try {
            // contentObservers is private and static in ShadowContentResolver, which is why it is
            // read with get(null); each entry is then read through its uri and observer fields.
            Field entries = ShadowContentResolver.class.getDeclaredField("contentObservers");
            entries.setAccessible(true);
            for (Object entry : (List<?>) entries.get(null)) {
                Uri observed = (Uri) value(entry, "uri");
                ContentObserver target = (ContentObserver) value(entry, "observer");
                // The observer passed in is skipped, so the caller that made the change is not
                // notified by this loop.
                if (target != observer && isBelow(observed, uri)) {
                    target.dispatchChange(false, uri);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure ends the test with an exception, rather than letting observers
            // silently miss notifications.
            throw new IllegalStateException(e);
        }
    }

    private static Object value(Object entry, String name) throws ReflectiveOperationException {
        Field field = entry.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(entry);
    }

    /**
     * The observed path has to start with the changed path plus "/": a change to /messages matches
     * /messages/join/users/bob but not /messagesX, and never the same path, which super already
     * handled.
     */
    private static boolean isBelow(Uri observed, Uri changed) {
        String path = changed.getPath() == null ? "" : changed.getPath();
        return String.valueOf(observed.getScheme()).equals(changed.getScheme())
                && String.valueOf(observed.getAuthority()).equals(changed.getAuthority())
                && observed.getPath() != null && observed.getPath().startsWith(path + "/");
    }
}
