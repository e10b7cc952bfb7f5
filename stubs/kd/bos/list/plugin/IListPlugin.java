// Host platform stand-in: the list plug-in interface; the host calls none of its events on a form.
package kd.bos.list.plugin;

public interface IListPlugin {
}
