package cc.diffusion.progression.android;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host; Hessian stays outside the sandbox, as its serializer factory loads its own classes by
 * name from the system class loader.
 */
public class ProgressionTestRunner extends RobolectricTestRunner {

    public ProgressionTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * A device's runtime has its own crash handler, which the app's (intelcom.Progression) wraps and hands crashes on
     * to. Each test's app is given a fresh one here; else it would wrap the app of the test before, and so on, down to
     * none at all.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.caucho")
                .build();
    }
}
