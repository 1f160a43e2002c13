package jp.renvolin.myahkvoice;

/**
 * The result of a sign in or sign up.
 */
public class LoginChangedEvent {

    public final boolean loginResult;

    public LoginChangedEvent(boolean loginResult) {
        this.loginResult = loginResult;
    }
}
