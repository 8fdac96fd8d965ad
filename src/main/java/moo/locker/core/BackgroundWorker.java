package moo.locker.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import torvito.core.Result;

/**
 * Runs named tasks through a headless fragment tagged with the activity's class name. A re-created
 * activity finds the same fragment and so the same running tasks.
 */
public class BackgroundWorker {
  
  /**
   * ThreadPoolExecutor adds threads beyond the core size only when the queue is full. Up to 9
   * threads run until 128 tasks wait, then up to 17. Beyond 17 running plus 128 queued, that is
   * 145, executeOnExecutor throws RejectedExecutionException. Extra threads stop after 1 idle
   * second.
   */
  private static final int CPU_COUNT = 8;
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
  private static final int KEEP_ALIVE = 1;
  
  /**
   * One counter serves every pool thread, so names run "BackgroundWorker #1", "#2" and on.
   */
  private static final ThreadFactory sThreadFactory = new ThreadFactory() {
    private final AtomicInteger mCount = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
    }
  };

  private static final BlockingQueue<Runnable> sPoolWorkQueue =
    new LinkedBlockingQueue<Runnable>(128);
  
  private static final Executor THREAD_POOL_EXECUTOR
    = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
        TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
  
  private HeadlessFragment mFragment;
  
  public BackgroundWorker(FragmentActivity activity) {
    String name = activity.getClass().getName();
    FragmentManager manager = activity.getSupportFragmentManager();
    HeadlessFragment fragment = (HeadlessFragment) manager.findFragmentByTag(name);
    
    // A finishing activity gets a fragment that is never added. Its tasks still run but are not
    // retained. If commit throws IllegalStateException, the new fragment is likewise used
    // unattached.
    if (fragment == null && !activity.isFinishing()) {
      fragment = new HeadlessFragment();
      try {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(fragment, name);
        ft.commit();
      } catch (IllegalStateException e) {}
    } else if (fragment == null) {
      fragment = new HeadlessFragment();
    }
    
    mFragment = fragment;
  }
  
  /**
   * Execute a background task. Tasks with the same ID will only run a single
   * time. If a task is currently in the background, it will not run again.
   * The current task's update() method will update the callbacks.
   *
   * @param taskId a unique ID for the task
   * @param args   any arguments that the task needs to execute
   * @param cb     callbacks for the task
   */
  public void executeTask(String taskId, Bundle args, Callbacks cb) {
    mFragment.executeTask(taskId, args, cb);
  }
  
  
  /**
   * Execute and a background task. Each task with the same ID will replace the
   * previous the and run again. The old task will be cancelled and the new
   * task executes repalce it.
   *
   * @param taskId a unique ID for the task
   * @param args   any arguments that the task needs to execute
   * @param cb     callbacks for the task
   */
  public void executeNewTask(String taskId, Bundle args, Callbacks cb) {
    mFragment.executeNewTask(taskId, args, cb);
  }
  
  // --------------------------------
  // ---- Store Background Tasks ----
  // --------------------------------
  
  /**
   * Put an object in the background. This can be a task or some other arbitrary
   * object that must be kept arround and reused.
   *
   * @param key   a unique String key
   * @param obj   the object
   */
  public void put(String key, Object obj) {
    mFragment.put(key, obj);
  }
  
  /**
   * Get an object from the background. This can be a task or some other
   * arbitrary object that must be kept arround and reused.
   *
   * @param key   a unique String key
   * @return the object
   */
  public Object get(String key) {
    if (mFragment != null) {
      return mFragment.get(key);
    }
    return null;
  }
  
  /**
   * Remove and object from the background. Most likel used to clear a
   * completed task.
   *
   * @param key   the object key
   */
  public void remove(String key) {
    mFragment.remove(key);
  }
  
  /**
   * Called by activities to populate the callback arguments
   */
  public interface Callbacks {
    public Result executeTaskInBackground(String id, Bundle args);
    public void onBackgroundTaskCompleted(String id, Result result);
  }
  
  /**
   * Retained fragment that holds background tasks across orientation changes.
   */
  public static class HeadlessFragment extends Fragment {    
    
    /**
     * put, get and remove touch only mObjects. Running tasks live in mTasks and leave it through
     * taskCompleted or executeNewTask.
     */
    private Map<String, Object> mObjects;
    private Map<String, BackgroundTask> mTasks;
    
    public HeadlessFragment() {
      mObjects = new HashMap<String, Object>();
      mTasks = new HashMap<String, BackgroundTask>();
    }
    

    /**
     * Execute a background task. Tasks with the same ID will only run a single
     * time. If a task is currently in the background, it will not run again.
     * The current task's update() method will update the callbacks.
     *
     * @param taskId a unique ID for the task
     * @param args   any arguments that the task needs to execute
     * @param cb     callbacks for the task
     */
    public void executeTask(String taskId, Bundle args, Callbacks cb) {
      // An existing task is not restarted. Only its arguments and callbacks are swapped, so the
      // new callbacks receive the pending result.
      BackgroundTask task = mTasks.get(taskId);
      if (task != null) {
        task.update(args, cb);
      } else {
        task = new BackgroundTask(this, taskId, args, cb);
        mTasks.put(taskId, task);
        
        // From API 11 tasks run in parallel on the shared pool. execute() is used below that.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
          task.executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
          task.execute();
        }
      }
    }
    
    
    /**
     * Execute and a background task. Each task with the same ID will replace the
     * previous the and run again. The old task will be cancelled and the new
     * task executes repalce it.
     *
     * @param taskId a unique ID for the task
     * @param args   any arguments that the task needs to execute
     * @param cb     callbacks for the task
     */
    public void executeNewTask(String taskId, Bundle args, Callbacks cb) {
      // The old task is removed before executeTask runs, so executeTask does not find it and
      // starts a fresh task.
      BackgroundTask old = mTasks.remove(taskId);
      if (old != null) {
        old.cancel(true);
      }
      executeTask(taskId, args, cb);
    }
    
    // --------------------------------
    // ---- Store Background Tasks ----
    // --------------------------------
    
    /**
     * Put an object in the background. This can be a task or some other arbitrary
     * object that must be kept arround and reused.
     *
     * @param key   a unique String key
     * @param obj   the object
     */
    public void put(String key, Object obj) {
      mObjects.put(key, obj);
    }
    
    /**
     * Get an object from the background. This can be a task or some other
     * arbitrary object that must be kept arround and reused.
     *
     * @param key   a unique String key
     * @return the object
     */
    public Object get(String key) {
      return mObjects.get(key);
    }
    
    /**
     * Remove and object from the background. Most likel used to clear a
     * completed task.
     *
     * @param key   the object key
     */
    public void remove(String key) {
      mObjects.remove(key);
    }

    /**
     * Called by a registered background task when completed. This will
     * remove the task from the background state.
     *
     * @param taskId a unique ID for the task
     */
    public void taskCompleted(String taskId) {
      mTasks.remove(taskId);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keeps this instance, and with it both maps, across activity re-creation.
      setRetainInstance(true);
    }
    
    @Override
    public void onDestroy() {
      super.onDestroy();
      
      // Cancelled tasks get onCancelled instead of onPostExecute, so their callbacks never see a
      // result.
      Iterator<Entry<String, BackgroundTask>> iter = mTasks.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, BackgroundTask> entry = iter.next();
        entry.getValue().cancel(true);
      }
      
      mTasks.clear();
      mObjects.clear();
    }
  }
  
  /**
   * AsyncTask that carries around its key and a reference to its fragment.
   */
  public static class BackgroundTask extends AsyncTask<Void, Void, Result> {
    
    private String mId;
    private HeadlessFragment mFragment;
    private Bundle mArgs;
    private Callbacks mCallbacks;
    
    public BackgroundTask(HeadlessFragment fragment, String id,
      Bundle args, Callbacks cb) {
      mFragment = fragment;
      mId = id;
      mArgs = args;
      mCallbacks = cb;
    }
    
    /**
     * Unregisters the task from its fragment and drops the references to the
     * fragment and the callbacks.
     */
    private void release() {
      // A task replaced by executeNewTask leaves the entry of its successor alone.
      if (mFragment.mTasks.get(mId) == this) {
        mFragment.taskCompleted(mId);
      }
      mFragment = null;
      mCallbacks = null;
    }
      
    @Override
    protected void onCancelled() {
      release();
    }
    
    /**
     * If doInBackground has already started, it keeps the arguments it read at start. Only the
     * callbacks change for the result.
     */
    public void update(Bundle args, Callbacks cb) {
      mArgs = args;
      mCallbacks = cb;
    }
    
    @Override
    protected Result doInBackground(Void... params) {
      // Runs on a pool thread, so the callback's executeTaskInBackground must not touch views.
      return mCallbacks.executeTaskInBackground(mId, mArgs);
    }
    
    @Override
    protected void onPostExecute(Result result) {
      // Runs on the main thread once the task finishes without cancellation.
      if (mCallbacks != null) {
        mCallbacks.onBackgroundTaskCompleted(mId, result);
      }
      release();
    }
  }
  
}
