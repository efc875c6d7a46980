package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds the string from the set once, at construction, and appends the current contents of
 * b.getRegisteredVersions() on every call to getUserAgent().
 */
public class d_2 implements UserAgentPublisher
{
    private final String a;
    
    private final GlobalLibraryVersionRegistrar b;
    
    public static Component<UserAgentPublisher> b() {
        final Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(container -> new d_2(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }
    
    @Override
    public String getUserAgent() {
        // With nothing in b.getRegisteredVersions(), the cached string is returned alone, so no trailing space is
        // added.
        if (this.b.getRegisteredVersions().isEmpty()) {
            return this.a;
        }
        return this.a + " " + d(this.b.getRegisteredVersions());
    }
    
    d_2(final Set<LibraryVersion> set, final GlobalLibraryVersionRegistrar registry) {
        this.a = d(set);
        this.b = registry;
    }
    
    /**
     * Joins entries as "getLibraryName()/getVersion()" with single spaces between and none at the end. An empty set
     * gives "".
     */
    private static String d(final Set<LibraryVersion> set) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<LibraryVersion> iterator = set.iterator();
        while (iterator.hasNext()) {
            final LibraryVersion libraryVersion = iterator.next();
            sb.append(libraryVersion.getLibraryName());
            sb.append('/');
            sb.append(libraryVersion.getVersion());
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
