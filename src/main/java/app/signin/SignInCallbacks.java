/*
 * Binder callback interface that receives a resolved sign-in account result.
 */
package app.signin;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onAccountResolved(final zak result);
}
