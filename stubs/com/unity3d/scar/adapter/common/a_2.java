/* Stand-in for the Unity Ads SCAR adapter's signal collector (shrunk name kept; not available here):
 * gathers the query signal reported for each placement. */
package com.unity3d.scar.adapter.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    public final Map<String, String> signals = new LinkedHashMap<>();
}
