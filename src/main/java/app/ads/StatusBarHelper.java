/*
 * Reads a window mode stored as a decimal string under "barmode" in a named SharedPreferences file
 * and applies it to an Activity's window. It also maps a theme number and an item number to an int
 * color value. Each mode helper reads the preference, using defaultMode when the entry is absent,
 * and compares the result with the three mode fields. applyFromPrefs hands the mode to applyMode,
 * applyMenuKeyFromPrefs calls AppUtils.enableOverflowMenuKey for the two title-hiding modes, and
 * isCustomMode only tests the value. getPaletteColor reads the static useLightPalette and
 * nightMode flags only when the theme is 6.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper
{
    
    /**
     * Read only for theme 6. When true, items 30, 13, 22, 23 and 10 get fixed values and other
     * items come from theme 5 (items up to 10) or theme 3. When false, theme 4 or 3 is chosen by
     * nightMode.
     */
    public static boolean useLightPalette = true;
    /**
     * Read only for theme 6. It picks theme 4 over 3 when useLightPalette is false and enables the
     * two fixed night values for items 7 and 30. With useLightPalette true it has no effect on the
     * result.
     */
    public static boolean nightMode = false;
    /**
     * The mode values are public, static and not final, so any code can reassign them. The
     * comparisons below use whatever values they hold at call time.
     */
    public static int NO_TITLE_MODE = 1;
    public static int FULLSCREEN_MODE = 0;
    public static int CUSTOM_MODE = 2;
    /**
     * Serves as the fallback when no mode is stored. Its starting value 0 equals FULLSCREEN_MODE,
     * so a missing "barmode" entry applies fullscreen.
     */
    public static int defaultMode = 0;

    public static int getDefaultMode() {
        return defaultMode;
    }

    /**
     * Returns true only when the stored mode equals CUSTOM_MODE. With no stored entry, the default
     * 0 gives false unless defaultMode or CUSTOM_MODE has been reassigned.
     */
    public static boolean isCustomMode(Activity activity, String sharedPrefsFile) {
        SharedPreferences prefs = activity.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
        // Guards a null result, so the method returns false instead of throwing.
        if (prefs == null) {
            return false;
        }
        // The mode is stored as a string and parsed here. A stored value that is not a decimal int
        // makes parseInt throw NumberFormatException, which this method does not catch.
        int mode = Integer.parseInt(prefs.getString("barmode", "" + getDefaultMode()));
        return mode == CUSTOM_MODE;
    }

    /**
     * Only fullscreen and no-title modes lead to AppUtils.enableOverflowMenuKey on the activity's
     * window. Custom mode and any other number do nothing.
     */
    public static void applyMenuKeyFromPrefs(Activity activity, String sharedPrefsFile) {
        SharedPreferences prefs = activity.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int mode = Integer.parseInt(prefs.getString("barmode", "" + getDefaultMode()));
        if (mode == FULLSCREEN_MODE || mode == NO_TITLE_MODE) {
            AppUtils.enableOverflowMenuKey(activity.getWindow());
        }
    }

    /**
     * Android accepts requestWindowFeature only before the window's content is added, so this must
     * run before setContentView. A later call fails inside applyMode's try block and the failure
     * is swallowed.
     */
    public static void applyFromPrefs(Activity activity, String sharedPrefsFile) {
        SharedPreferences prefs = activity.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int mode = Integer.parseInt(prefs.getString("barmode", "" + getDefaultMode()));
        applyMode(activity, mode);
    }

    /**
     * Fullscreen mode removes the title and sets FLAG_FULLSCREEN, while no-title mode only removes
     * the title. Any other value, including CUSTOM_MODE, leaves the window unchanged.
     */
    public static void applyMode(Activity activity, int mode)
    {
        // Every exception from the window calls is caught and dropped. If requestWindowFeature
        // throws, setFlags is skipped and the caller is not told.
        try {
            if (mode == FULLSCREEN_MODE) {
                Window window = activity.getWindow();
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Passing the same value as both flags and mask turns FLAG_FULLSCREEN on and
                // leaves the other window flags as they were.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else if (mode == NO_TITLE_MODE) {
                activity.getWindow();
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up a value for a theme number and an item number. Themes 1 to 5, 7 and 8 each have a
     * table. Theme 6 is first remapped to one of those tables or answered directly, and any other
     * theme gives 0. Within a table, item 30 is checked first, items 1 to 13 go to the outer
     * switch, and items 20 to 26 go to the nested default switch. Any 0 result, from an unknown
     * item or theme, becomes -8355712 on return.
     */
    public static final int getPaletteColor(int theme, int item) {
        // Theme 6 picks one of the other palettes from the night/light settings
        if (theme == 6) {
            // Starting choice for theme 6; the light-palette branch below may overwrite it.
            theme = nightMode ? 4 : 3;
            // With the light palette off, only items 7 and 30 in night mode return early, and
            // everything else uses theme 4 (night) or 3 (day). Example: with nightMode true, item
            // 7 returns -1607945645 here; with nightMode false, item 7 reads theme 3's entry
            // -16764576.
            if (!useLightPalette) {
                if (nightMode && item == 7) {
                    return -1607945645;
                }
                if (nightMode && item == 30) {
                    return -3902943;
                }
            } else if (item == 30) {
                return -2507668;
            } else {
                // These fixed values bypass every table, so editing theme 5 or 3 does not change
                // items 13, 22, 23 or 10 under the light palette.
                if (item == 13) {
                    return -8765184;
                }
                if (item == 22) {
                    return -8765184;
                }
                if (item == 23) {
                    return -10734234;
                }
                if (item == 10) {
                    return -2893873;
                }
                // Other items use theme 5 for numbers up to 10, including zero and negatives, and
                // theme 3 above that. Example: item 5 reads theme 5's 1625329808, and item 21
                // reads theme 3's -11580094.
                theme = item <= 10 ? 5 : 3;
            }
        }
        // This starting value is kept by any case that only breaks, such as item 10 in themes 1,
        // 2, 3, 7 and 8. It is nonzero, so it is returned unchanged.
        int color = -528449408;
        switch (theme) {
            // Example: getPaletteColor(1, 24) misses item 30 and items 1 to 13, so the nested
            // switch sets -11731200. getPaletteColor(1, 15) reaches the nested default, gets 0,
            // and is returned as -8355712.
            case 1:
                if (item == 30) {
                    color = -14325173;
                } else {
                    switch (item) {
                        case 1:
                            color = -1440735200;
                            break;
                        case 2:
                            color = -14254336;
                            break;
                        case 3:
                            color = -2144960768;
                            break;
                        case 4:
                            color = -7303024;
                            break;
                        case 5:
                            color = 1620086928;
                            break;
                        case 6:
                            color = -12541888;
                            break;
                        case 7:
                            color = -12070884;
                            break;
                        case 8:
                        // Items 8 and 12 share one value in this table; themes 4 and 5 give them
                        // separate values.
                        case 12:
                            color = -534765536;
                            break;
                        case 9:
                            color = -1;
                            break;
                        // Nothing is assigned here, so item 10 keeps the starting value
                        // -528449408.
                        case 10:
                            break;
                        case 11:
                            color = -3735778;
                            break;
                        case 13:
                            color = -4728;
                            break;
                        default:
                            // The nested switch runs only for items outside 1 to 13. It tests the
                            // same item value again, so 20 to 26 get entries and every other
                            // number gets 0, which becomes the fallback on return.
                            switch (item) {
                                case 20:
                                    color = -266330080;
                                    break;
                                case 21:
                                    color = -4638;
                                    break;
                                case 22:
                                    color = -4085426;
                                    break;
                                case 23:
                                    color = -5076987;
                                    break;
                                case 24:
                                    color = -11731200;
                                    break;
                                case 25:
                                    color = -7515;
                                    break;
                                case 26:
                                    color = -525437;
                                    break;
                                default:
                                    color = 0;
                                    break;
                            }
                    }
                }
                break;
            // Theme 2 matches theme 1 for items 1, 8, 9, 10, 12 and 20 to 25 and differs for the
            // rest. Items 6 and 7 share one case here.
            case 2:
                if (item == 30) {
                    color = -15724528;
                } else {
                    switch (item) {
                        case 1:
                            color = -1440735200;
                            break;
                        case 2:
                            color = -8355712;
                            break;
                        case 3:
                            color = -2143272896;
                            break;
                        case 4:
                            color = -2060144;
                            break;
                        case 5:
                            color = 1625329808;
                            break;
                        case 6:
                        case 7:
                            color = -6250336;
                            break;
                        case 8:
                        case 12:
                            color = -534765536;
                            break;
                        case 9:
                            color = -1;
                            break;
                        case 10:
                            break;
                        case 11:
                            color = -3735730;
                            break;
                        case 13:
                            color = -4638;
                            break;
                        default:
                            switch (item) {
                                case 20:
                                    color = -266330080;
                                    break;
                                case 21:
                                    color = -4638;
                                    break;
                                case 22:
                                    color = -4085426;
                                    break;
                                case 23:
                                    color = -5076987;
                                    break;
                                case 24:
                                    color = -11731200;
                                    break;
                                case 25:
                                    color = -7515;
                                    break;
                                case 26:
                                    color = -1;
                                    break;
                                default:
                                    color = 0;
                                    break;
                            }
                    }
                }
                break;
            // Theme 3 is also reached from theme 6 in day mode and for light-palette items above
            // 10. Items 8 and 12 share a case, and item 30 gives -1.
            case 3:
                if (item == 30) {
                    color = -1;
                } else {
                    switch (item) {
                        case 1:
                            color = -1440735200;
                            break;
                        case 2:
                            color = -8355712;
                            break;
                        case 3:
                            color = -1073719402;
                            break;
                        case 4:
                            color = -2060144;
                            break;
                        case 5:
                            color = 1625329808;
                            break;
                        case 6:
                            color = -15724512;
                            break;
                        case 7:
                            color = -16764576;
                            break;
                        case 8:
                        case 12:
                            color = -534765536;
                            break;
                        case 9:
                            color = -1;
                            break;
                        case 10:
                            break;
                        case 11:
                            color = -13603280;
                            break;
                        case 13:
                            color = -8402433;
                            break;
                        default:
                            switch (item) {
                                case 20:
                                    color = -266330080;
                                    break;
                                case 21:
                                    color = -11580094;
                                    break;
                                case 22:
                                    color = -10385074;
                                    break;
                                case 23:
                                    color = -8222715;
                                    break;
                                case 24:
                                    color = -16766135;
                                    break;
                                case 25:
                                    color = -16765746;
                                    break;
                                case 26:
                                    color = -14671744;
                                    break;
                                default:
                                    color = 0;
                                    break;
                            }
                    }
                }
                break;
            // Theme 4 is also reached from theme 6 when nightMode is true and useLightPalette is
            // false. Together with theme 5, it is one of two tables that assign item 10 and give
            // items 8 and 12 separate values.
            case 4:
                if (item == 30) {
                    color = -10846572;
                } else {
                    switch (item) {
                        case 1:
                            color = -1440735200;
                            break;
                        case 2:
                            color = -8355712;
                            break;
                        case 3:
                            color = -2143272896;
                            break;
                        case 4:
                            color = -2060144;
                            break;
                        case 5:
                            color = 1625329808;
                            break;
                        case 6:
                            color = -6250336;
                            break;
                        case 7:
                            color = -1607969870;
                            break;
                        case 8:
                            color = -534765536;
                            break;
                        case 9:
                            color = -1;
                            break;
                        case 10:
                            color = -524246880;
                            break;
                        case 11:
                            color = -1522075;
                            break;
                        case 12:
                            color = -14680064;
                            break;
                        case 13:
                            color = -5178;
                            break;
                        default:
                            switch (item) {
                                case 20:
                                    color = -266330080;
                                    break;
                                case 21:
                                    color = -4638;
                                    break;
                                case 22:
                                    color = -1771392;
                                    break;
                                case 23:
                                    color = -5178;
                                    break;
                                case 24:
                                    color = -11731200;
                                    break;
                                case 25:
                                    color = -7515;
                                    break;
                                case 26:
                                    color = -1;
                                    break;
                                default:
                                    color = 0;
                                    break;
                            }
                    }
                }
                break;
            // Theme 5 is also reached from theme 6 under the light palette for items up to 10,
            // apart from item 10, which returns earlier.
            case 5:
                if (item == 30) {
                    color = -6400457;
                } else {
                    switch (item) {
                        case 1:
                            color = -1440735200;
                            break;
                        case 2:
                            color = -8355712;
                            break;
                        case 3:
                            color = -2141167520;
                            break;
                        case 4:
                            color = -2060144;
                            break;
                        case 5:
                            color = 1625329808;
                            break;
                        case 6:
                            color = -15724512;
                            break;
                        case 7:
                            color = -13619152;
                            break;
                        case 8:
                            color = -14671840;
                            break;
                        case 9:
                            color = -1;
                            break;
                        case 10:
                            color = -6250336;
                            break;
                        case 11:
                            color = -525405;
                            break;
                        case 12:
                            color = -534765536;
                            break;
                        case 13:
                            color = -525437;
                            break;
                        default:
                            switch (item) {
                                case 20:
                                    color = -266330080;
                                    break;
                                case 21:
                                    color = -4638;
                                    break;
                                case 22:
                                    color = -4085426;
                                    break;
                                case 23:
                                    color = -5068667;
                                    break;
                                case 24:
                                    color = -11731152;
                                    break;
                                case 25:
                                    color = -7515;
                                    break;
                                case 26:
                                    color = -1;
                                    break;
                                default:
                                    color = 0;
                                    break;
                            }
                    }
                }
                break;
            // Theme 7 repeats theme 3 except for item 13, which is -10503697 here instead of
            // -8402433.
            case 7:
                if (item == 30) {
                    color = -1;
                } else {
                    switch (item) {
                        case 1:
                            color = -1440735200;
                            break;
                        case 2:
                            color = -8355712;
                            break;
                        case 3:
                            color = -1073719402;
                            break;
                        case 4:
                            color = -2060144;
                            break;
                        case 5:
                            color = 1625329808;
                            break;
                        case 6:
                            color = -15724512;
                            break;
                        case 7:
                            color = -16764576;
                            break;
                        case 8:
                        case 12:
                            color = -534765536;
                            break;
                        case 9:
                            color = -1;
                            break;
                        case 10:
                            break;
                        case 11:
                            color = -13603280;
                            break;
                        case 13:
                            color = -10503697;
                            break;
                        default:
                            switch (item) {
                                case 20:
                                    color = -266330080;
                                    break;
                                case 21:
                                    color = -11580094;
                                    break;
                                case 22:
                                    color = -10385074;
                                    break;
                                case 23:
                                    color = -8222715;
                                    break;
                                case 24:
                                    color = -16766135;
                                    break;
                                case 25:
                                    color = -16765746;
                                    break;
                                case 26:
                                    color = -14671744;
                                    break;
                                default:
                                    color = 0;
                                    break;
                            }
                    }
                }
                break;
            // Theme 8 also repeats theme 3 except for items 3, 7 and 13.
            case 8:
                if (item == 30) {
                    color = -1;
                } else {
                    switch (item) {
                        case 1:
                            color = -1440735200;
                            break;
                        case 2:
                            color = -8355712;
                            break;
                        case 3:
                            color = -1064107885;
                            break;
                        case 4:
                            color = -2060144;
                            break;
                        case 5:
                            color = 1625329808;
                            break;
                        case 6:
                            color = -15724512;
                            break;
                        case 7:
                            color = -9748629;
                            break;
                        case 8:
                        case 12:
                            color = -534765536;
                            break;
                        case 9:
                            color = -1;
                            break;
                        case 10:
                            break;
                        case 11:
                            color = -13603280;
                            break;
                        case 13:
                            color = -4556607;
                            break;
                        default:
                            switch (item) {
                                case 20:
                                    color = -266330080;
                                    break;
                                case 21:
                                    color = -11580094;
                                    break;
                                case 22:
                                    color = -10385074;
                                    break;
                                case 23:
                                    color = -8222715;
                                    break;
                                case 24:
                                    color = -16766135;
                                    break;
                                case 25:
                                    color = -16765746;
                                    break;
                                case 26:
                                    color = -14671744;
                                    break;
                                default:
                                    color = 0;
                                    break;
                            }
                    }
                }
                break;
            // Any theme outside 1 to 5, 7 and 8 lands here. Theme 6 never does, because it was
            // remapped or answered above.
            default:
                color = 0;
                break;
        }
        // Zero marks a missing entry, so this method never returns 0 itself. For example,
        // getPaletteColor(9, 1) ends here as -8355712.
        return color != 0 ? color : -8355712;
    }

    
}
