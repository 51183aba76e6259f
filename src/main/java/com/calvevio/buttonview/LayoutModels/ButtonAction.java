package com.calvevio.buttonview.LayoutModels;

/**
 * What a Button overlay does when pressed. In an article file each action is written in the
 * camelCase form of its name without the prefix, as Button's kButtonAction_* strings give it
 * ("playVideo", "toggle", "radioAllOff"...).
 */
public enum ButtonAction {
    ButtonActionPlayVideo,
    ButtonActionPauseVideo,
    ButtonActionStopVideo,
    ButtonActionToggle,
    ButtonActionFlip,
    ButtonActionRadio,
    ButtonActionRadioOn,
    ButtonActionRadioOff,
    ButtonActionRadioAllOff,
    ButtonActionLinkApp,
    ButtonActionLinkPage,
    ButtonActionLinkWeb,
    ButtonActionPlayAudio,
    ButtonActionPauseAudio,
    ButtonActionStopAudio;

    /**
     * The action written as name in an article file, or null when no action has that name.
     */
    public static ButtonAction named(String name) {
        for (ButtonAction action : values()) {
            String shortName = action.name().substring("ButtonAction".length());
            if ((Character.toLowerCase(shortName.charAt(0)) + shortName.substring(1)).equals(name)) {
                return action;
            }
        }
        return null;
    }
}
