// Stand-in for MPAndroidChart 2.2.x (not served): keeps the data and settings it is given and draws them plainly.
package com.github.mikephil.charting.components;

/** The legend; only its enabled flag is kept (both callers turn it off). */
public class Legend extends ComponentBase {
}
