/*
 * An OSGi bundle activator whose start and stop each throw an unchecked exception, so code that
 * starts or stops the bundle can be tested against a failing activator.
 */
package test.org.obsaro.startup.nullpointer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class NullPointerBundle implements BundleActivator {

    @SuppressWarnings("serial")
    public static class BogusException extends RuntimeException {
        public BogusException() {
            super("a bogus exception thrown for testing purposes");
        }
    }

    @SuppressWarnings("null")
    public void start(BundleContext bc) {
        // Being a RuntimeException, it needs no throws clause on the BundleActivator methods.
        throw new BogusException();
    }

    @SuppressWarnings("null")
    public void stop(BundleContext bc) {
        throw new BogusException();
    }

}
