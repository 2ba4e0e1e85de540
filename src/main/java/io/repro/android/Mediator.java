/*
 * Turns activity lifecycle callbacks into session commands that run one at a time on a
 * single-thread executor. A resume command runs at once when the session is INACTIVE or ACTIVE,
 * and it is held in a shared pending list while the session is STOPPING or ACTIVATING.
 * sessionStateChanged later drains that list onto the executor in arrival order. A stop waits one
 * second on a fresh timer thread. If the task is then hidden, it clears markup tasks, shuts down
 * the message list fetcher and stops the session, deferring the stop while the session is
 * activating.
 */
package io.repro.android;

import android.app.Activity;

import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

final class Mediator {

    /**
     * Delay in milliseconds (1000) between activityStopped and the visibility check.
     */
    private static final long APP_VISIBILITY_CHECK_WAIT = 1000L;

    /**
     * One worker thread, so commands run strictly one after another in the order they were
     * submitted.
     */
    private static final ExecutorService mExecutor = Utils.newSingleThreadExecutor("io.repro.android.Mediator");

    /**
     * Held only to add to, or to copy and clear, the pending list, never while a command runs.
     */
    private static final Object mFieldLock = new Object();

    /** #mFieldLock による排他制御が必要 */
    private static final LinkedList<Command> mCommandsForSessionStateChanged =
            new LinkedList<Command>();

    // activity の表示状態変更通知
    public static void activityStarted(final Activity activity) {
    }

    public static void activityResumed(final Activity activity) {
        final Command command = new ActivityResumedCommand(activity);

        // The switch has no default branch, so a state not listed here drops the command.
        switch (Session.getState()) {
            case INACTIVE:
                Command.exec(command, mExecutor);
                break;
            // Queued, not run: it waits until sessionStateChanged hands it to the executor.
            case STOPPING:
                synchronized (mFieldLock) {
                    mCommandsForSessionStateChanged.addLast(command);
                }
                break;
            case ACTIVATING:
                synchronized (mFieldLock) {
                    mCommandsForSessionStateChanged.addLast(command);
                }
                break;
            case ACTIVE:
                Command.exec(command, mExecutor);
                break;
        }
    }

    public static void activityPaused(final Activity activity) {
    }

    public static void activityStopped(final Activity activity) {
        // タスク切り替え時に、一呼吸おいてからアプリの表示状態を確認する => タスクが表示されていなければ、アプリはバックグラウンドに入っている
        try {
            // A new Timer and thread are created on each stop; the timer is cancelled by its one
            // task, so that its thread ends.
            final Timer timer = createActivityStoppedTimer();
            // One-shot task that runs on the timer thread after APP_VISIBILITY_CHECK_WAIT.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling first lets the timer thread end once this run returns, since
                    // nothing else is scheduled on it.
                    timer.cancel();
                    if (!TaskManager.isCurrentTaskVisible()) { // => アプリはバックグラウンドに入っている
                        MarkupStore.getInstance().clearAllTasks();

                        MessageListFetcher.getInstance().shutdown();

                        // For INACTIVE and STOPPING there is no session to stop, so only the
                        // cleanup above happens.
                        switch (Session.getState()) {
                            case INACTIVE:
                                // NOP
                                break;
                            case STOPPING:
                                // NOP
                                break;
                            case ACTIVATING:
                                // A stop issued while activating is appended after any commands
                                // already pending, so it runs after them once the state changes.
                                final Command command = new ActivityStoppedCommand();
                                synchronized (mFieldLock) {
                                    mCommandsForSessionStateChanged.addLast(command);
                                }
                                break;
                            case ACTIVE:
                                Command.exec(new ActivityStoppedCommand(), mExecutor);
                                break;
                        }
                    }
                }
            }, APP_VISIBILITY_CHECK_WAIT);
        } catch (InternalError e) {
            // NOP
        }
    }

    /**
     * Each call makes a new named Timer with its own thread.
     */
    private static Timer createActivityStoppedTimer() {
        return new Timer("io.repro.android.Mediator#createActivityStoppedTimer");
    }

    // Session の状態の変化を通知する => 保留中の場合が Command の実行を依頼する
    public static void sessionStateChanged() {
        final Collection<Command> commands;
        synchronized (mFieldLock) {
            // Copies and clears under the lock so the commands are submitted outside it. Commands
            // added after this point wait for the next call.
            commands = new LinkedList<Command>(mCommandsForSessionStateChanged);
            mCommandsForSessionStateChanged.clear();
        }
        for (final Command command : commands) {
            Command.exec(command, mExecutor);
        }
    }

    public static void showInAppMessage(final EventProtocol event) {
        showInAppMessage(event, null);
    }

    /**
     * With runAsync true, startSession runs on the mediator executor behind any commands already
     * submitted. With false, it runs on the caller's thread.
     */
    public static void startSession(final boolean runAsync) {
        if (runAsync) {
            mExecutor.execute(new Runnable() {
                public void run() {
                    startSession();
                }
            });
        } else {
            startSession();
        }
    }

    public static void showInAppMessage(final EventProtocol event, final Activity activity) {
        // Session(セッション)が無効/再生成中/再生成不可の時は、除外する
        if (Session.getState() != Session.State.ACTIVE) {
            Log.v("didn't show in-app message because the Session is not active");
            return;
        }

        // An explicit activity wins, and null falls back to the activity that is visible now.
        Activity targetActivity = activity;
        if (targetActivity == null) {
            targetActivity = TaskManager.currentVisibleActivity();
        }
        // Activity 情報が取得出来ない場合は、アプリの表示状態がこの後に変化した可能性がある
        if (targetActivity == null) {
            Log.v("didn't show in-app message because the parent Activity was not found");
            return;
        }

        InAppMessageManager.getInstance().showMessageIfAvailable(targetActivity, event);
    }

    private static void startSession() {
        // Returns at once when no activation is needed, so repeated calls are harmless.
        if (!Session.isNeedActivate()) {
            return;
        }

        // AAID retrieval starts before the token check, so it runs even when the session is then
        // not started. The callback only stores the value in Config.
        if (AAIDUtil.getAaidCollectionFlag()) {
            AAIDUtil.retrieveAAID(Utils.getApplication(),
                    new AAIDUtil.Callback() {
                        public void onRetrieveAAID(final String adId) {
                            Log.v("AAID: " + adId);
                            Config.setAAID(adId);
                        }
                    }
            );
        }

        // token未設定時セッションを開始せず、tracker.logEvent, inAppMessage送信準備をしない
        // 現状token未設定のケースは、Unity/Cordova/Cocos2d-x時にActivityTrackerが基本初期化されるためcall Session.activate()をトークン設定前に実行する
        if (Config.getToken().isEmpty()) {
            Log.v(
                    "When working on the cross platform, Unity/Cordova/Cocos2d-x, " +
                            "ActivityTracker is started and call Session.activate() before setting token"
            );
            return;
        }

        // Activation is the last step, after the counter reset and foreground tracking.
        OccurrenceTriggerCounter.reset();
        Tracker.trackMoveToForeground();
        Session.activate();
    }

    // Session の停止処理を Command として定義
    public static final class ActivityStoppedCommand extends Command {

        /**
         * Private: only Mediator creates stop commands.
         */
        private ActivityStoppedCommand() {
        }

        @Override
        public void exec() {
            Session.stop();
        }

    }

    /**
     * Command for a resumed activity. It checks at run time, not at queue time, whether a session
     * is needed, because the state may change while it waits. An opted-out user gets only a log
     * line.
     */
    public static final class ActivityResumedCommand extends Command {

        final Activity activity;

        public ActivityResumedCommand(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void exec() {
            if (!Session.isNeedActivate()) {
                return;
            }

            if (!OptInStatus.isOptedIn()) {
                Log.v("Didn't restart session: end user opted out.");
            } else {
                // Runs synchronously here, already on the executor thread.
                startSession();
            }
        }

    }

    // Executor 上で実行される処理の単位
    public abstract static class Command {

        /**
         * Private constructor: only classes nested in Mediator can extend Command.
         */
        private Command() {
        }

        public abstract void exec();

        /**
         * Wraps the command in a Runnable, so exec() runs on the given executor's thread rather
         * than the caller's.
         */
        public static void exec(final Command command, final ExecutorService executor) {
            executor.execute(new Runnable() {
                public void run() {
                    command.exec();
                }
            });
        }

    }

}
