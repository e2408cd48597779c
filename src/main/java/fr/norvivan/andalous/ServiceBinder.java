package fr.norvivan.andalous;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that the app's services return from onBind: it hands the bound component the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
