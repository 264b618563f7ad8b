package selmevia.timetracker;

/**
 * Only the type of MainActivity.screenReceiver, which nothing creates or registers.
 */
public class ScreenReceiver {
}
