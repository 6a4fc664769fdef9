package kr.co.zalvevik.eversafe.keypad.widget.params;

/**
 * Look of the keypad activity's Done and Cancel buttons; same fields as a key.
 */
public class ESBtnViewInfo extends ESKeyViewInfo {
}
