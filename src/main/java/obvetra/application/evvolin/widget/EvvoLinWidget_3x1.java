package obvetra.application.evvolin.widget;

/**
 * The 3x1 home-screen widget. It behaves exactly like EvvoLinWidget; its size and layout
 * (widget_layout_3x1) come from res/xml/widget_info_3x1.xml, and EvvoLinWidget picks the parts
 * and font sizes of each layout from the widget's initialLayout.
 */
public class EvvoLinWidget_3x1 extends EvvoLinWidget {
}
