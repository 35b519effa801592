/*
 * Holds the suspended state of FocusFragment.showPremiumUserUI in three saved slots, a label and
 * the last result. On resumption, invokeSuspend records the result, flags label and calls
 * showPremiumUserUI again with this object.
 */
package com.meldevia.alldone.ui.focus;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class ShowPremiumUserUIContinuation extends ContinuationImpl {
    Object savedState0;
    Object savedState1;
    Object savedState2;
    int label;
    Object result;
    final FocusFragment fragment;

    ShowPremiumUserUIContinuation(FocusFragment fragment, Continuation<Object> completion) {
        super(completion);
        this.fragment = fragment;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR with Integer.MIN_VALUE sets only the sign bit and keeps the other bits of label.
        label |= Integer.MIN_VALUE;
        return fragment.showPremiumUserUI(this);
    }
}
