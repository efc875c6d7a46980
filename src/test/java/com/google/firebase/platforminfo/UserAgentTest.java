/*
 * Builds DefaultUserAgentPublisher through its component factory and checks that it joins the
 * registered library versions as name/version pairs separated by spaces, appending globally
 * registered versions once any exist.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentContainer;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** DefaultUserAgentPublisher (firebase-common's user-agent publisher), built through its component factory. */
public class UserAgentTest {

    @Test
    public void joinsTheRegisteredVersionsAndAddsTheGlobalOnesOnlyWhenThereAreAny() {
        // A LinkedHashSet keeps insertion order, which fixes the order in the expected string.
        Set<LibraryVersion> versions = new LinkedHashSet<>(Arrays.asList(
                LibraryVersion.create("fire-core", "20.0.0"), LibraryVersion.create("fire-fcm", "22.0.0")));
        // The proxy answers only setOf(LibraryVersion.class), with this set; every other call
        // returns null.
        ComponentContainer container = (ComponentContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ComponentContainer.class},
                (proxy, method, args) -> method.getName().equals("setOf") && args[0] == LibraryVersion.class ? versions : null);
        UserAgentPublisher publisher = DefaultUserAgentPublisher.component().getFactory().create(container);
        assertEquals("fire-core/20.0.0 fire-fcm/22.0.0", publisher.getUserAgent());

        // The second assertion shows that getUserAgent reads the global registrar on each call.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("fire-game", "1.2");
        assertEquals("fire-core/20.0.0 fire-fcm/22.0.0 fire-game/1.2", publisher.getUserAgent());
    }
}
