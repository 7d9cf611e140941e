package obvetra.application.evvolin.widget;

/**
 * The 4x2 home-screen widget. It behaves exactly like EvvoLinWidget; its size and layout
 * (widget_layout_4x2) come from res/xml/widget_info_4x2.xml, and EvvoLinWidget picks the parts
 * and font sizes of each layout from the widget's initialLayout.
 */
public class EvvoLinWidget_4x2 extends EvvoLinWidget {
}
