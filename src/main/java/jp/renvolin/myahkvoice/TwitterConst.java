package jp.renvolin.myahkvoice;

/**
 * The app's Twitter consumer key and secret, and the address Twitter's sign-in returns to.
 */
public class TwitterConst {

    public static final String CONSUMER_KEY = "myahkvoice-consumer-key";
    public static final String CONSUMER_SECRET = "myahkvoice-consumer-secret";
    public static final String CALLBACK_URL = "oauth://myahkvoice";
}
