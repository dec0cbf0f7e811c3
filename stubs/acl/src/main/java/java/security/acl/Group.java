/*
 * Stand-in for java.security.acl.Group, which the JDK no longer has (removed in Java 14).
 * Only the members the server calls or implements. Loaded from the boot class path.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
