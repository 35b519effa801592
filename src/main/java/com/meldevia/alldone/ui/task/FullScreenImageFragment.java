/*
 * Shows a task's stored image full screen, under a toolbar tied to navigation. The constructor
 * sets up three lazy values: a database built from the fragment's context, a task repository from
 * RepositoryProvider, and an image view model built from both. None of them is created until it is
 * first read. After onCreateView inflates the layout, onViewCreated binds the views, reads the uri
 * and taskId arguments and configures the toolbar. When a uri was passed, it then decodes the
 * matching image file on a background coroutine and hands the bitmap to SetBitmapAction on the
 * main dispatcher.
 */
package com.meldevia.alldone.ui.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.LifecycleOwnerKt;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.ui.AppBarConfiguration;

import args.FullScreenImageArgs;

import com.google.android.material.appbar.MaterialToolbar;
import com.meldevia.alldone.R;

import coroutines.CoroutineUtils;

import db.LocalDatabase;

import java.io.File;
import java.util.HashSet;

import kotlin.SynchronizedLazyImpl;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.internal.MainDispatcherLoader;

import listeners.MenuClickListener;

import navigation.FragmentNavigation;

import navigationui.ToolbarNavigation;

import repository.TaskRepository;

import viewmodel.ImageViewModel;

import wrappers.FunctionWrapper;

public final class FullScreenImageFragment extends Fragment {
    /**
     * Built on the first getValue() call, which uses requireContext(), so the first read must
     * happen while the fragment is attached.
     */
    public final SynchronizedLazyImpl database$delegate;

    /**
     * Uses the shared RepositoryProvider, so the first read throws if DatabaseManager's database
     * has not been set yet.
     */
    public final SynchronizedLazyImpl repository$delegate;

    /**
     * The first read of this value also forces the database and repository delegates, because the
     * view model is built from both.
     */
    public final SynchronizedLazyImpl viewModel$delegate;

    /**
     * Assigned in onViewCreated; SetBitmapAction reads it later and throws if it was never bound.
     */
    public AppCompatImageView fullScreenImage;

    public MaterialToolbar toolbar;

    /**
     * Assigned only when a uri argument is present; the background load reads it as non-null.
     */
    public File imageFile;

    /**
     * Parsed from a string argument, so "42" becomes 42, while a non-numeric or missing value
     * leaves it null.
     */
    public Integer taskId;

    /**
     * Only whether this is null matters for loading; its value is not used to locate the image
     * file.
     */
    public String uri;

    public FullScreenImageFragment() {
        final class DatabaseInitializer extends Lambda implements Function0<LocalDatabase> {
            DatabaseInitializer() {
                super(0);
            }

            @Override
            public final LocalDatabase invoke() {
                Context context = FullScreenImageFragment.this.requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                return new LocalDatabase(context);
            }
        }

        this.database$delegate = new SynchronizedLazyImpl<>(new DatabaseInitializer());

        this.repository$delegate = new SynchronizedLazyImpl<>(RepositoryProvider.INSTANCE);

        final class ViewModelInitializer extends Lambda implements Function0<ImageViewModel> {
            ViewModelInitializer() {
                super(0);
            }

            @Override
            public final ImageViewModel invoke() {
                // Reading both delegates here makes the view model share the same database and
                // repository instances that this fragment holds.
                return new ImageViewModel((LocalDatabase) FullScreenImageFragment.this.database$delegate.getValue(), (TaskRepository) FullScreenImageFragment.this.repository$delegate.getValue());
            }
        }

        this.viewModel$delegate = new SynchronizedLazyImpl<>(new ViewModelInitializer());
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        View findViewById = view.findViewById(R.id.full_screen_image);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.full_screen_image)");
        this.fullScreenImage = (AppCompatImageView) findViewById;
        View findViewById2 = view.findViewById(R.id.full_screen_toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.full_screen_toolbar)");
        this.toolbar = (MaterialToolbar) findViewById2;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Uses the args class's loader, so that any parcelable values in the bundle can be
            // unmarshalled.
            arguments.setClassLoader(FullScreenImageArgs.class.getClassLoader());
            // Each key is checked first, so a missing key gives null rather than a default value.
            String uri = arguments.containsKey("uri") ? arguments.getString("uri") : null;
            String taskId = arguments.containsKey("taskId") ? arguments.getString("taskId") : null;
            this.uri = uri;
            this.taskId = taskId != null ? StringsKt.toIntOrNull(taskId) : null;
        }

        MaterialToolbar materialToolbar = this.toolbar;
        // Guards against use before binding; the throw after it is never reached, but it tells the
        // compiler that the branch ends.
        if (materialToolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            throw null;
        }
        NavController findNavController = FragmentNavigation.findNavController(this);
        NavGraph graph = FragmentNavigation.findNavController(this).getGraph();
        FalseProvider falseProvider = FalseProvider.INSTANCE;

        HashSet hashSet = new HashSet();
        // Only the graph's start destination is treated as top-level, so any other screen shows an
        // Up control.
        hashSet.add(Integer.valueOf(NavGraph.Companion.findStartDestination(graph).getId()));
        // The third argument wraps FalseProvider as the fallback for navigate-up, so the fallback
        // always reports that it did not handle Up.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration(hashSet, null, new FunctionWrapper(falseProvider, 5), null);
        ToolbarNavigation.setupWithNavController(materialToolbar, findNavController, appBarConfiguration);

        MaterialToolbar materialToolbar2 = this.toolbar;
        if (materialToolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            throw null;
        }
        // Replaces the navigation icon with the app's back arrow after the toolbar has been
        // attached to navigation.
        materialToolbar2.setNavigationIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back));
        materialToolbar2.inflateMenu(R.menu.image_screen_delete_menu);
        // Clicks on items of the delete menu are handled by MenuClickListener, which is given this
        // fragment.
        materialToolbar2.setOnMenuItemClickListener(new MenuClickListener(this, 19));

        // With no uri, imageFile stays null and the background load below is never launched.
        if (this.uri == null) return;
        // The file name comes from the task id; for example, taskId 7 gives 7.jpg in the app's
        // private files directory.
        String str = this.taskId + ".jpg";
        this.imageFile = new File(requireActivity().getFilesDir(), str);

        // Decodes the stored image in the background, then shows it on the main thread.
        @DebugMetadata(c = "com.meldevia.alldone.ui.task.FullScreenImageFragment$onViewCreated$3", f = "FullScreenImageFragment.kt", l = {}, m = "invokeSuspend")
        final class LoadImageTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
            LoadImageTask(Continuation<? super LoadImageTask> continuation) {
                super(2, (Continuation) continuation);
            }

            @Override
            public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
                return (Continuation<Unit>) (Continuation) new LoadImageTask((Continuation) continuation);
            }

            @Override
            public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
                return ((LoadImageTask) (Continuation) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            }

            @Override
            public final Object invokeSuspend(Object obj) {
                // Rethrows at once if the coroutine was resumed with a failure result, before any
                // file work is done.
                CoroutineUtils.throwOnFailure(obj);
                FullScreenImageFragment fullScreenImageFragment = FullScreenImageFragment.this;
                File file = fullScreenImageFragment.imageFile;
                Intrinsics.checkNotNull(file);
                // A missing file is not treated as an error; the image view simply stays empty.
                if (file.exists()) {
                    File file2 = fullScreenImageFragment.imageFile;
                    Intrinsics.checkNotNull(file2);
                    Bitmap decodeFile = BitmapFactory.decodeFile(file2.getAbsolutePath());
                    // decodeFile returns null for unreadable or non-image data, and that case also
                    // leaves the view unchanged.
                    if (decodeFile == null) return Unit.INSTANCE;
                    // Views may only be changed on the main thread, so the decoded bitmap is
                    // passed to SetBitmapAction on the main dispatcher.
                    CoroutineUtils.launch(LifecycleOwnerKt.getLifecycleScope(fullScreenImageFragment), MainDispatcherLoader.dispatcher, new SetBitmapAction(fullScreenImageFragment, decodeFile, null), 2);
                }
                return Unit.INSTANCE;
            }
        }
        // Decoding runs on the IO dispatcher within the fragment's lifecycle scope, so it is
        // cancelled when that lifecycle is destroyed.
        CoroutineUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.IO, new LoadImageTask(null), 2);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_full_screen_image, container, false);
    }
}
