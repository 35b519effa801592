/*
 * Supplies a new TaskRepository over the task DAO of the database held by DatabaseManager, as a
 * shared no-argument function for lazy initialisation.
 */
package com.meldevia.alldone.ui.task;

import com.meldevia.alldone.db.AllDoneDatabase;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.meldevia.alldone.repository.TaskRepository;

import com.meldevia.alldone.db.DatabaseManager;

public final class RepositoryProvider extends Lambda<TaskRepository> implements Function0<TaskRepository> {
    public static final RepositoryProvider INSTANCE = new RepositoryProvider();

    public RepositoryProvider() {
        super(0);
    }

    @Override
    public final TaskRepository invoke() {
        AllDoneDatabase allDoneDatabase = DatabaseManager.allDoneDatabase;
        if (allDoneDatabase != null) {
            return new TaskRepository(allDoneDatabase.taskDao());
        }
        // Fails with a named uninitialized-property error if DatabaseManager's database has not
        // been set before the first call.
        Intrinsics.throwUninitializedPropertyAccessException("allDoneDatabase");
        throw null;
    }
}
