/*
 * Unpacks binder transactions sent to the sign-in callbacks interface and hands the value carried
 * by code 8 to onAccountResolved, which subclasses implement. Codes 3, 4, 6, 7 and 9 read their
 * typed arguments from the parcel and go no further. Every handled code ends with an empty success
 * reply and returns true.
 */
package app.signin;

import android.os.Parcel;

import binder.BaseBinder;
import binder.ParcelHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbacksStub extends BaseBinder implements SignInCallbacks {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3: {
                ConnectionResult result = ParcelHelper.readTyped(data, ConnectionResult.CREATOR);
                zaa zaaValue = ParcelHelper.readTyped(data, zaa.CREATOR);
                break;
            }

            case 4:
            case 6: {
                Status status = ParcelHelper.readTyped(data, Status.CREATOR);
                break;
            }

            case 7: {
                Status status = ParcelHelper.readTyped(data, Status.CREATOR);
                GoogleSignInAccount account = ParcelHelper.readTyped(data, GoogleSignInAccount.CREATOR);
                break;
            }

            case 8: {
                zak zakValue = ParcelHelper.readTyped(data, zak.CREATOR);
                onAccountResolved(zakValue);
                break;
            }

            case 9: {
                zag zagValue = ParcelHelper.readTyped(data, zag.CREATOR);
                break;
            }

            // Unknown codes return false before any reply is written, leaving the reply parcel
            // untouched.
            default:
                return false;
        }

        reply.writeNoException();
        return true;
    }
}
