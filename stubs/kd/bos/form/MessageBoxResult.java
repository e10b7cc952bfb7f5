// Host platform stand-in: the button a user answered a confirm box with.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No, Abort, Retry, Ignore
}
