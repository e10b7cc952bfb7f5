// Host platform stand-in: who is told of file uploads.
package kd.bos.form.control.events;

public interface UploadListener {
}
