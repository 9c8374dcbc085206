package app.loader;

/**
 * Counts the messages that SmsSender has sent.
 */
final class SmsStats {
    int sentCount;
}
