package jp.renvolin.myahkvoice;

/**
 * An entry was posted.
 */
public class PostEntryEvent {
}
