/*
 * Compiles a caller-supplied method body at run time into a new class that extends a template
 * class, and returns one of that class's public methods. getMethod builds the source text and
 * compiles it with the system Java compiler in memory, capturing the class bytes through a
 * forwarding file manager. It then defines those bytes in a fresh class loader whose parent is the
 * template's loader. A shared counter gives every call a new class name, so compilations never
 * clash in the fixed package.
 */
package kd.hr.hrcs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 动态函数编译：把函数体编译成模板类的子类，返回函数方法
 */
public class CodeUtils {

    private static final String PACKAGE_NAME = "kd.hr.hrcs.common.util.dynamic";

    /**
     * Shared across threads; incrementAndGet gives each compilation a distinct name such as
     * Function1, then Function2.
     */
    private static final AtomicInteger CLASS_INDEX = new AtomicInteger();

    private CodeUtils() {
    }

    /**
     * 编译函数体，返回其中声明的第一个公共方法，所在类继承模板类且有无参构造
     *
     * @param templateClass  模板类
     * @param funcExp        函数体，一个或多个方法的声明
     * @param importPackages 引用的包（java.math）、包通配（java.math.*）或类
     * @return 函数方法
     */
    public static Method getMethod(Class<?> templateClass, String funcExp, Set<String> importPackages) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null on a runtime that ships no compiler.
        if (compiler == null) {
            throw new KDBizException(ResManager.loadKDString("当前运行环境没有Java编译器，无法编译函数。", "CodeUtils_0", "hrmp-hrcs-formplugin"));
        }
        String className = "Function" + CLASS_INDEX.incrementAndGet();
        String source = buildSource(templateClass, className, funcExp, importPackages);
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        Map<String, ByteArrayOutputStream> classBytes = new HashMap<>(4);
        StandardJavaFileManager standardManager = compiler.getStandardFileManager(diagnostics, Locale.getDefault(), null);
        // Sends every class file the compiler writes into classBytes, keyed by binary name, so
        // nothing reaches disk; a body declaring nested classes yields several entries.
        JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(standardManager) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classBytes.put(name, out);
                        return out;
                    }
                };
            }
        };
        JavaFileObject sourceFile = new SimpleJavaFileObject(URI.create("string:///" + className + JavaFileObject.Kind.SOURCE.extension),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // The classpath puts the template's own location first so the superclass resolves, and
        // -proc:none skips annotation processing.
        boolean success = compiler.getTask(null, fileManager, diagnostics,
                Arrays.asList("-classpath", classPath(templateClass), "-proc:none"), null,
                Collections.singletonList(sourceFile)).call();
        try {
            fileManager.close();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // Only ERROR diagnostics go into the message, joined with '; '; warnings are dropped.
        if (!success) {
            String errors = diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                    .map(d -> d.getMessage(Locale.getDefault())).collect(Collectors.joining("; "));
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("函数体编译失败：%s", "CodeUtils_1", "hrmp-hrcs-formplugin"), errors));
        }
        Class<?> functionClass = load(templateClass.getClassLoader(), classBytes, PACKAGE_NAME + "." + className);
        // Takes the first public, non-synthetic method that reflection reports for the generated
        // class; inherited template methods are never candidates because getDeclaredMethods lists
        // only the class's own members.
        return Arrays.stream(functionClass.getDeclaredMethods())
                .filter(method -> Modifier.isPublic(method.getModifiers()) && !method.isSynthetic())
                .findFirst()
                .orElseThrow(() -> new KDBizException(
                        ResManager.loadKDString("函数体中没有公共方法。", "CodeUtils_2", "hrmp-hrcs-formplugin")));
    }

    /**
     * Imports pass through a TreeSet, which sorts them and drops duplicates; blank entries are
     * skipped. An entry whose last segment starts with an uppercase letter is imported as a class,
     * an entry ending in '*' is used as is, and anything else gets '.*'. Example: 'java.math'
     * becomes 'import java.math.*;' and 'java.math.BigDecimal' stays a single-type import.
     */
    private static String buildSource(Class<?> templateClass, String className, String funcExp, Set<String> importPackages) {
        StringBuilder source = new StringBuilder("package ").append(PACKAGE_NAME).append(";\n");
        for (String importPackage : new TreeSet<>(importPackages)) {
            String name = importPackage.trim();
            if (name.isEmpty()) {
                continue;
            }
            String last = name.substring(name.lastIndexOf('.') + 1);
            boolean isClass = !last.isEmpty() && Character.isUpperCase(last.charAt(0));
            source.append("import ").append(name).append(name.endsWith("*") || isClass ? "" : ".*").append(";\n");
        }
        // Nested template classes carry '$' in getName; replacing it gives the source form, so
        // Outer$Inner becomes Outer.Inner.
        source.append("public class ").append(className).append(" extends ").append(templateClass.getName().replace('$', '.'))
                .append(" {\n").append(funcExp).append("\n}\n");
        return source.toString();
    }

    /**
     * Puts the template's code location in front of java.class.path. If there is no code source or
     * location, or the URL is not a valid URI, it falls back to the plain classpath.
     */
    private static String classPath(Class<?> templateClass) {
        String classPath = System.getProperty("java.class.path");
        try {
            String templateLocation = new File(templateClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            return templateLocation + File.pathSeparator + classPath;
        } catch (URISyntaxException | NullPointerException e) {
            return classPath;
        }
    }

    /**
     * findClass defines only names found in classBytes and passes the rest to super. loadClass
     * asks the parent first and reaches findClass only when the parent cannot find the name.
     */
    private static Class<?> load(ClassLoader parent, Map<String, ByteArrayOutputStream> classBytes, String className) {
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classBytes.get(name);
                if (bytes == null) {
                    return super.findClass(name);
                }
                byte[] data = bytes.toByteArray();
                return defineClass(name, data, 0, data.length);
            }
        };
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
