package com.google.firebase.p;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds the string from the set once, at construction, and appends the current contents of b.b()
 * on every call to a().
 */
public class d_2 implements i
{
    private final String a;
    
    private final e_2 b;
    
    public static Component<i> b() {
        final Component.Builder<i> builder = Component.a(i.class);
        builder.add(Dependency.j(g.class));
        builder.factory(container -> new d_2(container.c(g.class), e_2.a()));
        return builder.d();
    }
    
    @Override
    public String a() {
        // With nothing in b.b(), the cached string is returned alone, so no trailing space is
        // added.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + " " + d(this.b.b());
    }
    
    d_2(final Set<g> set, final e_2 registry) {
        this.a = d(set);
        this.b = registry;
    }
    
    /**
     * Joins entries as "b()/c()" with single spaces between and none at the end. An empty set
     * gives "".
     */
    private static String d(final Set<g> set) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<g> iterator = set.iterator();
        while (iterator.hasNext()) {
            final g libraryVersion = iterator.next();
            sb.append(libraryVersion.b());
            sb.append('/');
            sb.append(libraryVersion.c());
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
