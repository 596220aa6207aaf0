/*
 * A base for local Binder objects that take an interface descriptor and route every checked
 * transaction to a single abstract handler.
 */
package binder;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zab;

/**
 * A local Binder for one interface: Play services' binder base checks the interface descriptor
 * of each call and this hands the transaction to dispatchTransaction.
 */
public abstract class BaseBinder extends zab {

    protected BaseBinder(String descriptor) {
        super(descriptor);
    }

    /**
     * Final, so a subclass can only handle calls in dispatchTransaction and cannot bypass this
     * routing.
     */
    @Override
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return dispatchTransaction(code, data, reply, flags);
    }

    /**
     * Handles one transaction whose descriptor has been checked; false when the code is unknown.
     */
    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException;
}
