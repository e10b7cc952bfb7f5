// Host platform stand-in: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm, Floating, NewWindow, NewTabPage, InnerPage
}
