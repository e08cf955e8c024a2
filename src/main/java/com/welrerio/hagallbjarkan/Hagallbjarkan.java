/*
 * The library's entry. It scans for BLE advertisements while it lives and offers each one to the
 * added handlers in turn until one claims it; it runs each handler's @PeriodCheck methods at
 * their period, hands the handlers' device events to the listener that the caller sets, and on
 * shutdown stops scanning and shuts every handler down.
 */
package com.welrerio.hagallbjarkan;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.handler.BaseHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class Hagallbjarkan {

    private static final String TAG = Hagallbjarkan.class.getName();

    /**
     * Copy-on-write lets the scan callback iterate a snapshot while handlers are added or removed
     * from another thread.
     */
    private final List<BaseHandler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Holds each handler's own futures, so removal cancels exactly that handler's checks.
     */
    private final Map<BaseHandler, List<ScheduledFuture<?>>> periodChecks = new ConcurrentHashMap<>();
    /**
     * One thread runs every handler's checks one at a time, so a slow check delays the others.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothLeScanner scanner;
    private volatile Consumer<BaseDevice> eventListener;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() == null) {
                return;
            }
            byte[] bytes = result.getScanRecord().getBytes();
            for (BaseHandler handler : handlers) {
                // The first handler returning true claims the advertisement and later handlers are
                // not asked, so the order of addHandler calls sets priority.
                if (handler.onFilter(bytes, result)) {
                    return;
                }
            }
        }
    };

    public Hagallbjarkan(Context context) {
        // getBluetoothLeScanner returns null while Bluetooth is off, and startScan would then
        // throw.
        scanner = context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    /** Receives every device event that the handlers post. */
    public void setEventListener(Consumer<BaseDevice> eventListener) {
        this.eventListener = eventListener;
    }

    public void addHandler(BaseHandler handler) {
        handler.setEventListener(device -> {
            // Copying the volatile field into a local keeps a concurrent setEventListener(null)
            // from landing between the null check and the call.
            Consumer<BaseDevice> listener = eventListener;
            if (listener != null) {
                listener.accept(device);
            }
        });
        handlers.add(handler);
        handler.onAdd();
        List<ScheduledFuture<?>> futures = new ArrayList<>();
        for (Method method : handler.getClass().getMethods()) {
            PeriodCheck periodCheck = method.getAnnotation(PeriodCheck.class);
            if (periodCheck != null) {
                long period = periodCheck.milliseconds();
                // The first run comes one period after adding: milliseconds = 500 runs at 500,
                // 1000, 1500 ms. The catch matters because an exception escaping a fixed-rate task
                // suppresses all of its later runs.
                futures.add(scheduler.scheduleAtFixedRate(() -> {
                    try {
                        method.invoke(handler);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        Log.e(TAG, "period check " + method.getName(), e);
                    }
                }, period, period, TimeUnit.MILLISECONDS));
            }
        }
        periodChecks.put(handler, futures);
    }

    public void removeHandler(BaseHandler handler) {
        // remove returns false for a handler never added or already removed, so onRemove runs at
        // most once per add.
        if (handlers.remove(handler)) {
            cancelPeriodChecks(handler);
            handler.onRemove();
        }
    }

    public void shutdown() {
        scanner.stopScan(scanCallback);
        for (BaseHandler handler : handlers) {
            cancelPeriodChecks(handler);
            // The status is set first, so the handler already reads SHUTDOWN while onShutdown
            // runs; onRemove is not called on this path.
            handler.setHandlerStatus(BaseHandler.HandlerStatus.SHUTDOWN);
            handler.onShutdown();
        }
        handlers.clear();
        scheduler.shutdown();
    }

    private void cancelPeriodChecks(BaseHandler handler) {
        List<ScheduledFuture<?>> futures = periodChecks.remove(handler);
        if (futures != null) {
            for (ScheduledFuture<?> future : futures) {
                // false lets a check that is already running finish, but no further runs start.
                future.cancel(false);
            }
        }
    }
}
