package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds the string from the set once, at construction, and appends the current contents of
 * gamesSDKRegistrar.getRegisteredVersions() on every call to getUserAgent().
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher
{
    private final String javaSDKVersionUserAgent;
    
    private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;
    
    public static Component<UserAgentPublisher> component() {
        final Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(container -> new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }
    
    @Override
    public String getUserAgent() {
        // With nothing in gamesSDKRegistrar.getRegisteredVersions(), the cached string is returned alone, so no
        // trailing space is added.
        if (this.gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
            return this.javaSDKVersionUserAgent;
        }
        return this.javaSDKVersionUserAgent + " " + toUserAgent(this.gamesSDKRegistrar.getRegisteredVersions());
    }
    
    DefaultUserAgentPublisher(final Set<LibraryVersion> set, final GlobalLibraryVersionRegistrar registry) {
        this.javaSDKVersionUserAgent = toUserAgent(set);
        this.gamesSDKRegistrar = registry;
    }
    
    /**
     * Joins entries as "getLibraryName()/getVersion()" with single spaces between and none at the end. An empty set
     * gives "".
     */
    private static String toUserAgent(final Set<LibraryVersion> set) {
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
