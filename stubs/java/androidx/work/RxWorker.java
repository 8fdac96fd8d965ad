// Stand-in for androidx.work:work-rxjava2 (RxWorker for RxJava 2): the served 2.11.2 does not run on
// the served work-runtime 2.7.1. A ListenableWorker whose work is the Single from createWork(),
// subscribed on the worker's background executor and disposed when the work is stopped.
package androidx.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public abstract class RxWorker extends ListenableWorker {

    private volatile Disposable disposable;

    public RxWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    public abstract Single<Result> createWork();

    @NonNull
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.from(getBackgroundExecutor());
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            disposable = createWork()
                    .subscribeOn(getBackgroundScheduler())
                    .subscribe(completer::set, completer::setException);
            completer.addCancellationListener(this::dispose, Runnable::run);
            return "RxWorker";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
        dispose();
    }

    private void dispose() {
        Disposable current = disposable;
        if (current != null) {
            current.dispose();
        }
    }
}
