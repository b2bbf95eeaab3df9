/*
 * Two hooks that the dialog click listeners call, one per button.
 */
package app.dialog;

public interface DialogCallback {

  void onPositive();

  void onNegative();
}
