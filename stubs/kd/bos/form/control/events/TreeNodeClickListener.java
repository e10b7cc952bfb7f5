// Host platform stand-in: who is told when a tree node is clicked.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
