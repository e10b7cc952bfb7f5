// Host platform stand-in: the kinds of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
