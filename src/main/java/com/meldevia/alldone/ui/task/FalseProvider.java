/*
 * Supplies one shared no-argument function that always returns false, for use wherever a
 * Function0<Boolean> callback is needed.
 */
package com.meldevia.alldone.ui.task;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FalseProvider extends Lambda implements Function0<Boolean> {
    public static final FalseProvider INSTANCE = new FalseProvider();

    public FalseProvider() {
        super(0);
    }

    @Override
    public final Boolean invoke() {
        return Boolean.FALSE;
    }
}
