package app.signin;

import com.google.android.gms.signin.internal.zak;

/**
 * Adds nothing of its own; all transaction decoding comes from SignInCallbacksStub.
 */
public class SignInCallbacksImpl extends SignInCallbacksStub {

    /**
     * Does nothing with the result by default; code that waits for the account overrides it.
     */
    @Override
    public void onAccountResolved(final zak result) {
    }
}
