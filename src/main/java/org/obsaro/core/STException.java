package org.obsaro.core;

import org.osgi.framework.BundleException;

/**
 * STException is the BundleException thrown by the ObsaRo framework
 */
public class STException extends BundleException
{
    public STException(String msg)
    {
        super(msg);
    }

    public STException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * Wraps another exception, keeping its message
     * @param cause the wrapped exception
     */
    public STException(Throwable cause)
    {
        // The message is the cause's message, so it is null when the cause has none.
        super(cause.getMessage(), cause);
    }
}
