package selmevia.timetracker;

/**
 * Base of EditProjectActivity: the consent and ad methods (and AdFormat) come from AdActivity.
 */
public class BaseActivity extends AdActivity {
}
