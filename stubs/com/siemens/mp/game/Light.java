package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight API, which only the phone itself provides. Off the
 * phone there is no backlight to drive, so switching it on does nothing.
 */
public class Light
{
    public static void setLightOn()
    {
    }
}
