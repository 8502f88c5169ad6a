/**
 * A screen with no actions that shows integers as text and pauses itself when hidden.
 */
public class InfoScreen extends BaseScreen {
    public void onAction(int i) {}
    public String formatValue(int i) { return "" + i; }
    public void hideNotify() {
        boolean was_shown = running && !isPaused();
        super.hideNotify();
        if (was_shown) pause();
    }
}
