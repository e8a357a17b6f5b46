/*
 * Fixes this build's call flow. secondStep picks which screen a GoToSecondStep action opens, and
 * each entry of buttons gives a main-screen button its image, label string, service type code, tap
 * action and long-press action, in that order, as the tests show for the medical and security
 * buttons.
 */
package hitech.com.safetynetemergency;

/**
 * This variant's main screen buttons and call flow.
 */
public class Config {
    public enum SecondStep {
        ServiceTypes,
        Notes,
    }

    /**
     * ServiceTypes makes GoToSecondStep open the service type list, as the tests see with the
     * civil protection button.
     */
    public static final SecondStep secondStep = SecondStep.ServiceTypes;

    public static final String call_types_json = "call_types.json";

    /**
     * This holds an R.string id, not the URL text, so it must be resolved with getString.
     */
    public static final int privacyNoteUrl = R.string.privacy_note_url;

    // button1 .. button6, fireButton2; service types M, C and F, and S for "Seguridad".
    public static final ButtonConfig[] buttons = new ButtonConfig[]{
            new ButtonConfig(true, R.drawable.button_medical, true, R.string.button_medical, "M", ButtonIntentConfig.GoToSecondStep, ButtonIntentConfig.CreateCall),
            new ButtonConfig(true, R.drawable.button_civil_protection, true, R.string.button_civil_protection, "C", ButtonIntentConfig.GoToSecondStep, ButtonIntentConfig.None),
            new ButtonConfig(true, R.drawable.button_fire, true, R.string.button_fire, "F", ButtonIntentConfig.GoToSecondStep, ButtonIntentConfig.GoToSecondStep),
            new ButtonConfig(true, R.drawable.button_security, true, R.string.button_security, "S", ButtonIntentConfig.GoToSecondStep, ButtonIntentConfig.Dial911),
            new ButtonConfig(true, R.drawable.button_dial_911, true, R.string.button_dial_911, "S", ButtonIntentConfig.Dial911, ButtonIntentConfig.None),
            new ButtonConfig(true, R.drawable.button_alert, true, R.string.button_alert, "S", ButtonIntentConfig.CreateCall, ButtonIntentConfig.None),
            new ButtonConfig(true, R.drawable.button_fire_alert, true, R.string.button_fire_alert, "F", ButtonIntentConfig.CreateCall, ButtonIntentConfig.None),
    };
}
