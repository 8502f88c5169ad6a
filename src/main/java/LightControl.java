/*
 * Wraps the vendor Light API so callers can switch the backlight on.
 */
import com.siemens.mp.game.Light;

public class LightControl
{
    public LightControl()
    {
    }

    public static void turnOn()
    {
        Light.setLightOn();
    }
}
