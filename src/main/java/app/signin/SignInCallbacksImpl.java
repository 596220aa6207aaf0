package app.signin;

/**
 * Adds nothing of its own; all transaction decoding comes from SignInCallbacksStub.
 */
public class SignInCallbacksImpl extends SignInCallbacksStub {
}
