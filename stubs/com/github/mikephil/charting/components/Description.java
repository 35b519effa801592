// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves:
// the description text of a chart.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
