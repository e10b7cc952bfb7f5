/*
 * Copies an import file to a new file in the system temp directory, checks that a later read path
 * lies inside that directory, and deletes the copy afterwards.
 */
package kd.hr.hrcs.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 导入文件：把文件服务中的文件复制到本地临时文件，读完后删除
 */
public class ImportFileUtil {
    private static final Path TEMP_DIR = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();

    /**
     * 下载到本地临时文件
     *
     * @param url 文件地址
     * @return 本地路径
     */
    public static String downloadFile(String url) throws IOException {
        // The copy keeps the source extension, so 'a/b.xlsx' gives the suffix '.xlsx' and a name
        // without a dot gets '.tmp'. Its name starts with 'tempfile', which matters for checkUrl.
        String name = new File(url).getName();
        Path local = Files.createTempFile("tempfile", name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".tmp");
        Files.copy(Paths.get(url), local, StandardCopyOption.REPLACE_EXISTING);
        return local.toString();
    }

    public static String downloadTempFile(String url) throws IOException {
        return downloadFile(url);
    }

    /**
     * 本地路径须在临时目录下且名称以类型开头，否则不允许读取
     */
    public static String checkUrl(String type, String path) {
        // Normalizing first resolves '..' segments, so a path like tmp/../other/x no longer starts
        // with the temp directory and is rejected. The file name must also begin with the type
        // prefix.
        Path file = Paths.get(path).toAbsolutePath().normalize();
        if (!file.startsWith(TEMP_DIR) || !file.getFileName().toString().startsWith(type)) {
            throw new KDBizException(ResManager.loadKDString("文件路径不合法。", "ImportFileUtil_0", "hrmp-hrcs-common"));
        }
        return file.toString();
    }

    public static void deleteLocalTempFile(String path) throws IOException {
        if (path != null) {
            Files.deleteIfExists(Paths.get(path));
        }
    }
}
