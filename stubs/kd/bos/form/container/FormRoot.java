// Host platform stand-in: the root control of a form, holding its top-level controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}
