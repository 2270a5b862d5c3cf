/*
 * Lists the states a SyncTask can carry; a new task starts as Add.
 */
package app.library;

public enum SyncAction {
    Add, FinishedWithNoErrors, FinishedWithErrors, InProgress, Scheduled, Folder
}
