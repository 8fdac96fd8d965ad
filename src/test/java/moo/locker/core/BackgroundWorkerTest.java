/*
 * Robolectric tests of BackgroundWorker: calling executeTask with an id that is still running
 * attaches the new listener instead of starting a second run, and executeNewTask interrupts the
 * running task, and later calls with the same id attach to its replacement. Each Listener blocks
 * its background work on a latch, so the test decides when a task finishes. waitFor pumps the main
 * looper while it polls, so results posted there get delivered.
 */
package moo.locker.core;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import torvito.core.Result;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerTest {

    /** Its background work waits for the gate and hands back its argument "v". */
    private static class Listener implements BackgroundWorker.Callbacks {
        /**
         * The background run blocks here until the test counts this down, which holds the task in
         * its running state.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        final AtomicInteger runs = new AtomicInteger();
        /**
         * Volatile because the worker thread writes it and the test thread reads it.
         */
        volatile boolean interrupted;
        final List<String> delivered = new CopyOnWriteArrayList<>();

        @Override
        public Result executeTaskInBackground(String id, Bundle args) {
            runs.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                interrupted = true;
                // The error result is never delivered; the test checks this by asserting
                // old.delivered stays empty.
                return new Result(Result.Error.NETWORK);
            }
            return new Result(null, args.getString("v"));
        }

        @Override
        public void onBackgroundTaskCompleted(String id, Result result) {
            // The suffix records delivery off the main thread, so the exact-list assertions fail
            // if that happens.
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            delivered.add(id + "=" + result.getData() + (main ? "" : " off the main thread"));
        }
    }

    private final BackgroundWorker worker =
            new BackgroundWorker(Robolectric.buildActivity(FragmentActivity.class).setup().get());

    @Test
    public void theResultReachesTheLatestListenerOnce() throws Exception {
        Listener first = new Listener();
        Listener second = new Listener();
        worker.executeTask("task", args("1"), first);
        // Waiting for the run to start ensures the next call finds the id still running.
        waitFor(() -> first.runs.get() == 1);
        // the same id while it runs: no second run, the new listener gets the result
        worker.executeTask("task", args("2"), second);
        first.gate.countDown();
        waitFor(() -> !second.delivered.isEmpty());

        assertEquals(List.of("task=1"), second.delivered);
        assertEquals(List.of(), first.delivered);
        // A zero count proves the second call reused the first run.
        assertEquals(0, second.runs.get());
    }

    @Test
    public void aNewTaskReplacesTheRunningOneAndStaysTracked() throws Exception {
        Listener old = new Listener();
        Listener replacement = new Listener();
        worker.executeTask("task", args("old"), old);
        waitFor(() -> old.runs.get() == 1);
        worker.executeNewTask("task", args("new"), replacement);
        waitFor(() -> replacement.runs.get() == 1 && old.interrupted);
        // The pause and idle give any late delivery from the cancelled task time to show up in
        // old.delivered.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        // the cancelled task is gone; the replacement still answers for its id
        Listener late = new Listener();
        worker.executeTask("task", args("late"), late);
        replacement.gate.countDown();
        waitFor(() -> !late.delivered.isEmpty());

        assertEquals(List.of("task=new"), late.delivered);
        assertEquals(0, late.runs.get());
        assertEquals(List.of(), old.delivered);
    }

    private static Bundle args(String value) {
        Bundle args = new Bundle();
        args.putString("v", value);
        return args;
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper on each pass; after that it throws
     * AssertionError.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
