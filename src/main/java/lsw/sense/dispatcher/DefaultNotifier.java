/*
 * Process-wide event hub: device code calls the dispatch methods from any thread, and each method
 * posts a task to the main looper that walks a listener set and calls one callback per listener.
 * Connection and color listeners sit in copy-on-write sets, so each dispatch iterates a snapshot
 * in registration order, and a listener added twice is held once. It also offers a single
 * background executor through submit() and main-thread post and postDelayed, which the device uses
 * for its reconnect and its delayed service discovery. The connected-state filters read the device
 * flag at the call, not when the task runs.
 */
package lsw.sense.dispatcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import lsw.sense.devices.ChameListener;
import lsw.sense.devices.ColorSenseDevice;
import lsw.sense.devices.ConnectionListener;

public class DefaultNotifier {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private final static DefaultNotifier INSTANCE = new DefaultNotifier();

    protected final Set<ConnectionListener> mConnectionListeners = new CopyOnWriteArraySet<ConnectionListener>();
    /**
     * Tasks passed to submit run one at a time, in submission order, on one background thread.
     */
    protected final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so every dispatched callback and every posted task runs on the
     * main thread.
     */
    private final Handler mHandler;
    protected final Set<ChameListener> mColorListeners = new CopyOnWriteArraySet<ChameListener>();

    private DefaultNotifier() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A rejected task is logged and dropped; the returned Future is discarded, so an exception
     * thrown by r is kept in it and never reported.
     */
    public void submit(Runnable r) {
        try {
            mExecutorService.submit(r);
        } catch (RejectedExecutionException ex) {
            Log.wtf("Node.Framework", ex);
        }
    }

    public void post(Runnable r) {
        mHandler.post(r);
    }

    public static DefaultNotifier instance() {
        return INSTANCE;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns false and changes nothing when the listener is already registered.
     */
    public boolean addConnectionListener(ConnectionListener l) {
        return this.mConnectionListeners.add(l);
    }

    public boolean removeConnectionListener(ConnectionListener l) {
        return this.mConnectionListeners.remove(l);
    }

    public boolean addChromaListener(ChameListener listener) {
        return mColorListeners.add(listener);
    }

    public boolean removeChromaListener(ChameListener listener) {
        return mColorListeners.remove(listener);
    }


    /**
     * X, Y and Z are captured at the call; an exception from one listener is logged and the
     * remaining listeners are still called.
     */
    public void dispatchDidColorReceived(final int X, final int Y, final int Z){
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final ChameListener l : mColorListeners) {
                    try {
                        l.onColorReceived(X, Y, Z);
                    } catch (Exception e) {
                        Log.e("Node.Framework", "Application threw error during callback", e);
                    }
                }
            }
        });
    }
    public void dispatchOnDisconnect(final ColorSenseDevice device) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onDisconnect(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Dropped, with only a log line, when the device is not connected at the moment of the call.
     */
    public void dispatchOnInitCommunicationCompleted(final ColorSenseDevice node) {
        if (node.isConnected()) {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (final ConnectionListener l : mConnectionListeners) {
                        try {
                            l.onCommunicationInitCompleted(node);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            Log.d("Node.Framework", "Ignoring OnInitCompleted (NODE is not connected)");
        }
    }

    public void dispatchOnDiscovery(final ColorSenseDevice node) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onNodeDiscovered(node);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Suppressed while the device reports connected, so a failure reported after the link came up
     * is not delivered.
     */
    public void dispatchOnConnectFailed(final ColorSenseDevice node, final Exception e) {
        if (node.isConnected()) {
            Log.d("Node.Framework", "Ignoring Connection Failed ( False Negative )");
        } else {
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (final ConnectionListener l : mConnectionListeners) {
                        try {
                            l.onConnectionFailed(node, e);
                        } catch (Exception ex) {
                            Log.e("NodeFramework", "Exception during dispatching onConnectionFailed event.", ex);
                        }
                    }
                }
            });
        }
    }

    public void dispatchOnConnected(final ColorSenseDevice node) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final ConnectionListener listener : mConnectionListeners) {
                    try {
                        listener.onConnected(node);
                    } catch (Exception e) {
                        Log.e("NODE.FRAMEWORK", "Exception during OnConnect Dispatch", e);
                    }
                }
            }
        });
    }

    public void dispatchOnConnecting(final ColorSenseDevice node) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onConnecting(node);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Listener exceptions are not caught here, unlike in the other dispatchers, so a throwing
     * listener ends the loop for the listeners after it.
     */
    public void dispatchNodeInitFailed(final ColorSenseDevice device) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final ConnectionListener l : mConnectionListeners) {
                    l.nodeDeviceFailedToInit(device);
                }
            }
        });

    }

    /**
     * The delay is in milliseconds, and the runnable runs on the main thread.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
}
