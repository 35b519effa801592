/*
 * Coroutine body that puts an already decoded bitmap into a FullScreenImageFragment's image view.
 * The fragment's background load launches it on the main dispatcher, because views may only be
 * changed on the main thread. The fragment and the bitmap are captured when it is constructed and
 * carried into each copy that create makes.
 */
package com.meldevia.alldone.ui.task;

import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

import coroutines.CoroutineUtils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "com.meldevia.alldone.ui.task.FullScreenImageFragment$onViewCreated$3$1", f = "FullScreenImageFragment.kt", l = {}, m = "invokeSuspend")
public final class SetBitmapAction extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Bitmap $bitmap;
    public final FullScreenImageFragment fragment;

    public SetBitmapAction(FullScreenImageFragment fullScreenImageFragment, Bitmap bitmap, Continuation<? super SetBitmapAction> continuation) {
        super(2, (Continuation) continuation);
        this.fragment = fullScreenImageFragment;
        this.$bitmap = bitmap;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        // Passes the same fragment and bitmap on to the new instance, so every invocation shows
        // the same image.
        return (Continuation<Unit>) (Continuation) new SetBitmapAction(this.fragment, this.$bitmap, (Continuation) continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((SetBitmapAction) (Continuation) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows at once if the coroutine was resumed with a failure result, so nothing is drawn
        // in that case.
        CoroutineUtils.throwOnFailure(obj);
        FullScreenImageFragment fullScreenImageFragment = this.fragment;
        AppCompatImageView appCompatImageView = fullScreenImageFragment.fullScreenImage;
        // Throws a named error if the fragment's image view was never bound in onViewCreated.
        if (appCompatImageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fullScreenImage");
            throw null;
        }
        appCompatImageView.setImageBitmap(this.$bitmap);
        return Unit.INSTANCE;
    }
}
