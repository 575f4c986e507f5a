package com.robotium.solo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A class to inspect behavior of threads. Useful to answer questions like:
 *
 * <ul>
 *     <li>Is the main thread idling?</li>
 *     <li>What will be the next message run in a certain thread?</li>
 * </ul>
 */
public class ThreadChecker {

    private final Looper interrogatedLooper = Looper.getMainLooper();
    /**
     * Fetched lazily on first use; volatile so a queue set by one thread is seen by others.
     */
    private volatile MessageQueue interrogatedQueue;
    private static final Method messageQueueNextMethod;
    private static final Field messageQueueHeadField;

    static {
        Method hiddenNextMethod = null;
        Field hiddenHeadField = null;

        // Both members are hidden from the public API; if either lookup fails, both are left null
        // so they are never half set.
        try {
            hiddenNextMethod = MessageQueue.class.getDeclaredMethod("next");
            hiddenNextMethod.setAccessible(true);
            hiddenHeadField = MessageQueue.class.getDeclaredField("mMessages");
            hiddenHeadField.setAccessible(true);
        } catch (Exception ex) {
            hiddenHeadField = null;
            hiddenNextMethod = null;
        }
        messageQueueNextMethod = hiddenNextMethod;
        messageQueueHeadField = hiddenHeadField;
    }

    /**
     * Give the {@link android.os.Message} that is scheduled to run next.
     *
     * @return the message to be run next, if null is returned there is none
     */
    public Message getNextMessage() {
        if (interrogatedQueue == null) {
            initializeQueue();
        }
        try {
            return (Message) messageQueueHeadField.get(interrogatedQueue);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns if the main thread is idling without messages in the messages queue. Providing
     * false doesn't guarantee that the message loop won't resume execution. However, returning
     * true means that at the moment of the method call no message was queued.
     *
     * @return true if main thread looper loop has no messages
     */
    public boolean waitForIdleMainThread() {
        if (interrogatedQueue == null) {
            initializeQueue();
        }
        if (interrogatedQueue == null || messageQueueHeadField == null) {
            // the queue or its hidden head field could not be reached, so idling cannot be confirmed
            return false;
        }
        // access to message queue is sync, needs to be protected from other thread access
        synchronized (interrogatedQueue) {
            Message next;
            try {
                // The head field holds the first pending message; null means nothing is queued at
                // this moment.
                next = (Message) messageQueueHeadField.get(interrogatedQueue);
            } catch (IllegalAccessException e) {
                return false;
            }
            if (next != null) {
                // there are messages scheduled that are not yet delivered to the looper
                return false;
            }
        }
        // no messages in thread looper
        return true;
    }

    /**
     * Initialize this object with {@link MessageQueue} from {@link #interrogatedLooper} so we can
     * inspect its state. If the queue cannot be retrieved, {@code interrogatedQueue} stays null.
     */
    private void initializeQueue() {
        // On the main thread a posted task could not run while this call waits for it, so the
        // queue is read directly instead.
        if (interrogatedLooper == Looper.myLooper()) {
            interrogatedQueue = Looper.myQueue();
        } else {
            Handler handler = new Handler(interrogatedLooper);
            FutureTask<MessageQueue> messageQueueFuture =
                    new FutureTask<>(
                            new Callable<MessageQueue>() {
                                @Override
                                public MessageQueue call() {
                                    // This runs on the main looper's thread, so it yields that
                                    // looper's queue.
                                    return Looper.myQueue();
                                }
                            });
            // Posting at the front lets the main looper answer before work already queued; get()
            // then blocks the calling thread until it has run.
            handler.postAtFrontOfQueue(messageQueueFuture);
            try {
                interrogatedQueue = messageQueueFuture.get();
            } catch (ExecutionException e) {
                // this exception is ignored, queue will be left uninitialized
            } catch (InterruptedException e) {
                // queue will be left uninitialized; the caller keeps its interrupt
                Thread.currentThread().interrupt();
            }
        }
    }

}
