// Host platform stand-in: asked for a node's children when the user expands it in a lazy tree.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
