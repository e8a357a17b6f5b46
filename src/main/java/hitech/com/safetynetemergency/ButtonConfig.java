/*
 * Holds one immutable set of settings for a button: whether it and its label are shown, the image
 * and label resources, a service type string, and the intent types for a normal press and a long
 * press.
 */
package hitech.com.safetynetemergency;

// Encapsulates variables for customizing the application.
public class ButtonConfig {
  public final boolean isVisible;
  public final int imageResource;
  public final boolean isLabelVisible;
  public final int labelStringResource;
  public final String serviceType;
  public final ButtonIntentConfig intentType;
  public final ButtonIntentConfig longPressIntentType;

  public ButtonConfig(boolean isVisible, int imageResource, boolean isLabelVisible, int labelStringResource, String serviceType, ButtonIntentConfig intentType, ButtonIntentConfig longPressIntentType) {
    this.isVisible = isVisible;
    this.imageResource = imageResource;
    this.isLabelVisible = isLabelVisible;
    this.labelStringResource = labelStringResource;
    this.serviceType = serviceType;
    this.intentType = intentType;
    this.longPressIntentType = longPressIntentType;
  }
}
