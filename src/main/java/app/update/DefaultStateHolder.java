package app.update;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class DefaultStateHolder {
    public static final DefaultStateHolder INSTANCE = new DefaultStateHolder();

    /**
     * Built on the first getDefault() call, then shared, so every later call returns the same
     * UpdateChecker instance.
     */
    private static final Lazy<UpdateChecker> defaultState = LazyKt.lazy(DefaultStateHolder::createDefault);

    private DefaultStateHolder() {
    }

    public final UpdateChecker getDefault() {
        return defaultState.getValue();
    }

    // UpdateChecker is a Kotlin object, so the default is that one shared instance
    private static final UpdateChecker createDefault() {
        return UpdateChecker.INSTANCE;
    }
}
