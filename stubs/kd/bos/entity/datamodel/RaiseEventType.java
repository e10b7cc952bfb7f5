// Host platform stand-in: when form rules are raised.
package kd.bos.entity.datamodel;

public enum RaiseEventType {
    Initialized, ValueChanged
}
