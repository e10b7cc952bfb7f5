// Host platform stand-in: listens to node checks of a tree control.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
