// Host platform stand-in: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel
}
