/*
 * Stand-in for DataDroid's RequestManager (DataDroid is not served): runs each request's operation
 * off the main thread, once for equal requests in progress, and calls their listeners back on the
 * main looper.
 */
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RequestManager {

    public interface RequestListener {
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context context;
    private final RequestService service;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Operations run on three threads inside this process, and the service class is only
     * instantiated. The library instead starts that RequestService through an Intent and gets
     * results back through a ResultReceiver.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Listeners are held by strong references here, while the library holds them through weak
     * references. So a listener that is never removed stays reachable until its request ends.
     */
    private final Map<Request, List<RequestListener>> inProgress = new HashMap<>();

    protected RequestManager(Context context, Class<? extends RequestService> serviceClass) {
        this.context = context.getApplicationContext();
        try {
            service = serviceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void execute(final Request request, RequestListener listener) {
        synchronized (inProgress) {
            List<RequestListener> listeners = inProgress.get(request);
            if (listeners != null) {
                if (listener != null && !listeners.contains(listener))
                    listeners.add(listener);
                return;
            }
            listeners = new ArrayList<>();
            if (listener != null)
                listeners.add(listener);
            inProgress.put(request, listeners);
        }
        executor.execute(new Runnable() {
            public void run() {
                process(request);
            }
        });
    }

    private void process(final Request request) {
        Bundle result = null;
        int kind;
        int statusCode = -1;
        try {
            result = service.getOperationForType(request.getRequestType()).execute(context, request);
            kind = 0;
        } catch (ConnectionException e) {
            statusCode = e.getStatusCode();
            kind = 1;
        } catch (CustomRequestException e) {
            result = service.onCustomRequestException(request, e);
            kind = 3;
        } catch (RuntimeException e) {
            kind = 2;
        }
        final Bundle data = result;
        final int type = kind;
        final int code = statusCode;
        mainHandler.post(new Runnable() {
            public void run() {
                List<RequestListener> listeners;
                synchronized (inProgress) {
                    listeners = inProgress.remove(request);
                }
                for (RequestListener listener : listeners) {
                    if (type == 0)
                        listener.onRequestFinished(request, data);
                    else if (type == 1)
                        listener.onRequestConnectionError(request, code);
                    else if (type == 2)
                        listener.onRequestDataError(request);
                    else
                        listener.onRequestCustomError(request, data);
                }
            }
        });
    }

    public boolean isRequestInProgress(Request request) {
        synchronized (inProgress) {
            return inProgress.containsKey(request);
        }
    }

    public void addRequestListener(RequestListener listener, Request request) {
        synchronized (inProgress) {
            List<RequestListener> listeners = inProgress.get(request);
            if (listeners != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeRequestListener(RequestListener listener) {
        synchronized (inProgress) {
            for (List<RequestListener> listeners : inProgress.values())
                listeners.remove(listener);
        }
    }

    public void removeRequestListener(RequestListener listener, Request request) {
        synchronized (inProgress) {
            List<RequestListener> listeners = inProgress.get(request);
            if (listeners != null)
                listeners.remove(listener);
        }
    }

    /** Results are not kept in memory here, so there is never a cached one to deliver. */
    public void callListenerWithCachedData(RequestListener listener, Request request) {
    }
}
