/*
 * Abstract base that vendor notch providers extend instead of the interface.
 */
package app.notch.base;

public abstract class BaseNotch implements NotchProvider{
}
