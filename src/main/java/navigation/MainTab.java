/*
 * Four constants whose ordinals run 0 to 3 in declaration order.
 */
package navigation;

/**
 * The main screen's tabs.
 */
public enum MainTab {
    FAVOURITES,
    HISTORY,
    CONTACTS,
    DIALER
}
