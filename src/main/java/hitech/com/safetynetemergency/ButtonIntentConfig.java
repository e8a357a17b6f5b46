/*
 * Four values, used by ButtonConfig for intentType and longPressIntentType.
 */
package hitech.com.safetynetemergency;

public enum ButtonIntentConfig {
  GoToSecondStep,
  Dial911,
  CreateCall,
  None,
}
