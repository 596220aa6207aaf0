/*
 * Drives SignInCallbacksImpl's Binder entry point by hand. The test builds a Parcel the way the
 * callback arrives: the interface token, a non-null marker, then a SafeParcel object holding field
 * 1 (an int) and field 2 (a ConnectionResult). It sends this as transaction 8 and checks that
 * onAccountResolved receives an object whose zaa() returns the same error code. A transaction with
 * the unknown code 42 must return false.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.signin.internal.zak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInCallbacksTest {
    /**
     * Must match the descriptor the stub enforces; a parcel carrying another token is rejected
     * before dispatch.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.signin.internal.ISignInCallbacks";

    @Test
    public void code8ReachesOnAccountResolvedAndAnUnknownCodeIsRefused() throws Exception {
        final zak[] resolved = new zak[1];
        SignInCallbacksImpl callbacks = new SignInCallbacksImpl() {
            @Override
            public void onAccountResolved(zak result) {
                resolved[0] = result;
            }
        };

        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // A 1 tells the stub that a non-null parcelable follows, which it reads before building
        // the result object.
        data.writeInt(1);
        int start = SafeParcelWriter.beginObjectHeader(data);
        SafeParcelWriter.writeInt(data, 1, 1);
        SafeParcelWriter.writeParcelable(data, 2, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), 0, false);
        // Closing the header writes the object's total length, which the reading side uses to find
        // the end of the fields.
        SafeParcelWriter.finishObjectHeader(data, start);
        assertTrue(callbacks.transact(8, data, Parcel.obtain(), 0));
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, resolved[0].zaa().getErrorCode());

        Parcel unknown = Parcel.obtain();
        unknown.writeInterfaceToken(DESCRIPTOR);
        assertFalse(callbacks.transact(42, unknown, Parcel.obtain(), 0));
    }
}
