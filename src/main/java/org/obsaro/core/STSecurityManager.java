package org.obsaro.core;

import java.security.Permission;

/**
 * STSecurityManager is the security manager that BundleManager installs when
 * none is set.  No policy is defined for the framework, so every permission
 * is granted.
 */
public class STSecurityManager extends SecurityManager
{
    /**
     * An empty body grants every permission.
     */
    public void checkPermission(Permission perm)
    {
    }

    /**
     * The form with a context grants everything too.
     */
    public void checkPermission(Permission perm, Object context)
    {
    }
}
