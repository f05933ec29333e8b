package com.pridevex.mydays;

/**
 * Base of the chart screens (basal, weight). They set a ChartView as their whole content, which
 * reads the theme's colours, so this is a themed screen like the others.
 */
public class GraphicsActivity extends ThemedActivity {
}
