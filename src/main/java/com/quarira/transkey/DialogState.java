package com.quarira.transkey;

/**
 * The input state of a keypad controller: what was typed (cipher blocks, dummy characters, count) and the options
 * read from the intent. TransKeyCtrl, TransKeyDialog and TransKeyPopOver each keep to their own names.
 */
class DialogState {
    byte[] cipherData;
    String dummyData = "";
    String typedChars = "";
    String hint;
    String hintText;
    String label;
    String labelText;
    String alertTitle;
    String disableSymbolMessage;
    String maxLengthMessage;
    String minLengthMessage;
    int inputLength;
    int inputCount;
    int inputType;
    int keypadType;
    int initialKeypadType;
    int currentKeypadType;
    int currentKeypad;
    int previousKeypadType;
    int lastKeypadType;
    int pendingKeypadType;
    int maxLength;
    int minLength;
    int naviLang;
    int minLengthAlertType;
    int commonTextMode;
    int hintTextSize;
    int keypadMargin;
    int keypadTopMargin;
    int keypadHighestTopMargin;
    int editCharReduceRate;
    int hintScalePercent;
    int buttonEventListenerType;
    int buttonEventType;
    int buttonListenerType;
    int leftRightMargin;
    int language;
    boolean disableSymbol;
    boolean disableSpace;
    boolean sequentialKey;
    boolean showCursor;
    boolean playResButtonSound;
    boolean useTalkBack;
    boolean supportSpeakPassword;
    boolean useShiftOption;
    boolean useClearButton;
    boolean clearButtonEnabled;
    boolean shiftOn;
    boolean hideImmediately;
    boolean noHideTimer;
    boolean keepVisible;
    Object[] keyLayouts = new Object[1];
    Object[] keypadViews = new Object[1];
}
