// Host platform stand-in: an import plug-in; the host parses the upload (resolveExcel) and then imports the queued rows.
package kd.bos.form.plugin.impt;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    protected abstract void resolveExcel();

    protected abstract void importData() throws Throwable;

    /** The host's run of one import: parse, then import. */
    public void execute() {
        resolveExcel();
        try {
            importData();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
