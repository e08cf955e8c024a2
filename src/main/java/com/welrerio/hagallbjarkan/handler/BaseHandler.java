/*
 * A kind of device that the library's entry (Hagallbjarkan) serves. The entry offers each scanned
 * advertisement to onFilter until a handler claims it, runs the handler's @PeriodCheck methods,
 * and receives its device events through postEvent. Replies that the handler decodes reach the
 * subscribers of their command through dispatch.
 */
package com.welrerio.hagallbjarkan.handler;

import android.bluetooth.le.ScanResult;

import com.welrerio.hagallbjarkan.device.BaseDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class BaseHandler {

    public enum HandlerStatus {
        RUNNING, SHUTDOWN
    }

    protected volatile HandlerStatus handlerStatus = HandlerStatus.RUNNING;

    private final Map<Byte, CopyOnWriteArrayList<Subscriber>> subscribers = new ConcurrentHashMap<>();

    private volatile Consumer<BaseDevice> eventListener;

    public abstract void onAdd();

    public abstract void onRemove();

    public abstract void onShutdown();

    /** Returns true to claim the advertisement. */
    public abstract boolean onFilter(byte[] bytes, ScanResult result);

    public void setHandlerStatus(HandlerStatus handlerStatus) {
        this.handlerStatus = handlerStatus;
    }

    /** Where postEvent sends device events; the entry sets it when the handler is added. */
    public void setEventListener(Consumer<BaseDevice> eventListener) {
        this.eventListener = eventListener;
    }

    public void postEvent(BaseDevice device) {
        Consumer<BaseDevice> listener = eventListener;
        if (listener != null) {
            listener.accept(device);
        }
    }

    public void subscribe(byte command, Subscriber subscriber) {
        subscribers.computeIfAbsent(command, key -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void unSubscribe(Subscriber subscriber) {
        for (CopyOnWriteArrayList<Subscriber> list : subscribers.values()) {
            list.remove(subscriber);
        }
    }

    /** Hands a decoded reply of command from device to that command's subscribers. */
    public void dispatch(byte command, Object data, BaseDevice device) {
        CopyOnWriteArrayList<Subscriber> list = subscribers.get(command);
        if (list != null) {
            for (Subscriber subscriber : list) {
                subscriber.onReceive(command, data, device);
            }
        }
    }
}
