/*
 * Receives push events from MessageCenter; each callback gets the channel name that was used at
 * registration as which.
 */
package app.push;

public interface PushListener {
    void onReceiveMessage( String which,  PushMessage pushMessage);
    void onCommandResult( String which, CommandResult commandResult);
    void onNotificationArrived( String which, PushMessage pushMessage);
    void onNotificationClicked( String which,  PushMessage pushMessage);
}
